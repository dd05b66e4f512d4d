package com.garravan.irt.devops.pitocpimigration.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The log of one migration (or migration check): the messages shown to the user, in the order they were added.
 */
@Data
public class MigrationLogData implements Serializable {

    private List<MigrationLogMessage> messages = new ArrayList<>();
}
