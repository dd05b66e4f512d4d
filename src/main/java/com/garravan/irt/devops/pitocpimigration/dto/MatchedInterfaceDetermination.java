/*
 * Pairs an interface determination with the sender and receiver communication components it was
 * matched for; DualStackData reduces lists of these to distinct determinations by their ID.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.InterfaceDetermination;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MatchedInterfaceDetermination {

    private CommunicationComponentID sender;
    private CommunicationComponentID receiver;
    private InterfaceDetermination interfaceDetermination;

}
