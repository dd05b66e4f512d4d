package com.garravan.irt.pro.messagestatistics.dto;

import lombok.Data;

/**
 * The answer of the message statistics overview servlet: its result metadata and data table.
 */
@Data
public class MessageStatisticsQueryResults {

    private ResultMetadata resultMetadata;
    private ResultData resultData;
}
