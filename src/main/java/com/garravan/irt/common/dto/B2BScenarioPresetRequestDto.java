package com.garravan.irt.common.dto;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.B2BPresetColumnRegistry;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Name and column keys of a custom B2B scenario preset to create or update.
 */
@Getter
@Setter
@ToString
public class B2BScenarioPresetRequestDto {

    private String b2bScenarioPresetName;
    private List<String> b2bScenarioColumns;

    /**
     * A name and at least one column are required, and every column must be a known column key.
     */
    public void validate() {
        if (StringUtils.isBlank(b2bScenarioPresetName)) {
            throw new ApplicationException("B2B scenario preset name must not be empty");
        }
        if (b2bScenarioColumns == null || b2bScenarioColumns.isEmpty()) {
            throw new ApplicationException("B2B scenario preset must contain at least one column");
        }
        for (String column : b2bScenarioColumns) {
            if (!B2BPresetColumnRegistry.isValidColumnKey(column)) {
                throw new ApplicationException(String.format("Unknown B2B scenario preset column: %s", column));
            }
        }
    }
}
