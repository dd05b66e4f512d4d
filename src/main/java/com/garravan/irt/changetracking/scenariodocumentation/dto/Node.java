package com.garravan.irt.changetracking.scenariodocumentation.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A step of an iFlow's process in the flow description of the scenario documentation: its links
 * to the steps before and after it, and its order number, whose parts number the branches (e.g.
 * 3.2.1).
 */
@Getter
@Setter
@ToString
public class Node {

    private String nodeId;
    private boolean startElement;
    private boolean orphan;
    private boolean visited;
    private int orderNumber;
    private List<Integer> complexOrderNumber = new ArrayList<>();
    private List<String> relatedPreviousNodeIds = new ArrayList<>();
    private List<String> relatedNextNodeIds = new ArrayList<>();

    /**
     * The order number as text, its parts joined with dots.
     */
    public String getStringComplexOrderNumber() {
        return complexOrderNumber.stream().map(String::valueOf).collect(Collectors.joining("."));
    }
}
