package com.garravan.irt.common.model.ctt.taggingrule;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of the last run of a tagging rule.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaggingProcessInfo implements Serializable {

    private Date lastProcessingDate;

    private int taggedObjectsCount;

    private String errorMessage;
}
