package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where the messages of a test case come from (testing results, an alert, a projection of another
 * test case) and a readable description of it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SourceOfData implements Serializable {

    public static final String UNKNOWN_SOURCE_DESCRIPTION = "Unknown source of data";

    private TestCaseSourceDataType testCaseSourceDataType;

    private String integrationObjectName;

    private String deployedVersion;

    private Date creationDate;

    private Date lastChangeDate;

    private boolean hasManuallyAppendedMessages;

    private String sourceOfDataFormattedDescription;

    /**
     * A source of data whose origin is not known: a projection without a description of its parent.
     */
    public static SourceOfData unknown() {
        return SourceOfData.builder()
            .testCaseSourceDataType(TestCaseSourceDataType.PROJECTION)
            .lastChangeDate(new Date())
            .sourceOfDataFormattedDescription(UNKNOWN_SOURCE_DESCRIPTION)
            .build();
    }
}
