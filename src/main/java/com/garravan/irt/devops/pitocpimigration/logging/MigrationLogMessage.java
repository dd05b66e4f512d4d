package com.garravan.irt.devops.pitocpimigration.logging;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One message of a migration log: its type, the stage it was raised in, the text and the object it is about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MigrationLogMessage implements Serializable {

    private MigrationLogType type;
    private MigrationLogStage stage;
    private String message;
    private String objectName;
}
