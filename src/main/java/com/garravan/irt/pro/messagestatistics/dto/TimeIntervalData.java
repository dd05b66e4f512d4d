package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The monthly time intervals the message statistics servlet offers, each as its element map
 * (e.g. Begin and End).
 */
@Data
public class TimeIntervalData {

    private List<Map<String, String>> intervals;
}
