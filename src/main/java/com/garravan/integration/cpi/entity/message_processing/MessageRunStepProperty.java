package com.garravan.integration.cpi.entity.message_processing;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A name/value property of a run step or trace message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageRunStepProperty {

    private String name;
    private String value;
}
