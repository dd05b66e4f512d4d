package com.garravan.integration.cpi.entity.message_processing;

@lombok.Data
public class MessageRunStepProperty {
}
