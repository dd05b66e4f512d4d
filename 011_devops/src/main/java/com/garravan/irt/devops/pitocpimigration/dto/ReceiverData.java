package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.Data;

/**
 * TODO-DOC ReceiverData.
 */
@Data
public class ReceiverData {
}
