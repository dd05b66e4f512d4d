/*
 * Describes one selectable sender agreement; Lombok generates getters, toString and an all-fields
 * constructor, and there are no setters.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.enumeration.AdapterType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class SenderAgreementOption {

    private String id;
    private String title;
    private String senderParty;
    private String senderComponent;
    private String channelId;
    private AdapterType adapterType;
}
