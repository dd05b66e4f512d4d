package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;

import lombok.Data;

/**
 * The Data element of a message statistics answer: the column names and the values of each row.
 */
@Data
public class ResultData {

    private List<String> columnNames;
    private List<List<String>> rowValues;
}
