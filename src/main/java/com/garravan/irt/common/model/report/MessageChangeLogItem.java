package com.garravan.irt.common.model.report;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a message's change log: who changed it, when, and a readable description of the
 * changes.
 */
@Data
@NoArgsConstructor
public class MessageChangeLogItem implements Serializable {

    private String userId;

    private Date changeDate;

    private String description;

    public MessageChangeLogItem(String userId, String description) {
        this.userId = userId;
        this.description = description;
        this.changeDate = new Date();
    }
}
