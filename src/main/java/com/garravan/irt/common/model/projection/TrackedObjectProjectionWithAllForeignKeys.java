package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tracked object's id with every id that refers from it to other rows (group, payloads), read
 * when tracked objects are deleted.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectProjectionWithAllForeignKeys implements Serializable {

    private String id;

    private String groupId;

    private String payloadId;

    private String internalPayloadId;
}
