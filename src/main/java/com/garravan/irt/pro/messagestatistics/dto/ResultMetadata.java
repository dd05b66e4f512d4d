package com.garravan.irt.pro.messagestatistics.dto;

import lombok.Data;

/**
 * The Result element of a message statistics answer: code, text and details.
 */
@Data
public class ResultMetadata {

    private String code;
    private String details;
    private String text;
}
