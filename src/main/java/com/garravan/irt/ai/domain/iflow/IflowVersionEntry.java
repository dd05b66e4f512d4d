package com.garravan.irt.ai.domain.iflow;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One version of an iFlow; the id is the tracked object id of that version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IflowVersionEntry {

    private String id;
    private String version;
    private int revision;
    private String displayedName;
    private String changeBy;
    private Date lastChangeDate;
}
