package com.garravan.irt.testing.testcase.creation.dto;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An uploaded message of a B2B scenario; its interchange parameters are read from the payload.
 */
@NoArgsConstructor
@ToString(callSuper = true)
public class B2BScenarioUploadedMessageDto extends AbstractUploadedMessageDto {
}
