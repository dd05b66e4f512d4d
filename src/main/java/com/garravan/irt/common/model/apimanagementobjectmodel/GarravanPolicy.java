package com.garravan.irt.common.model.apimanagementobjectmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A policy this tool adds to API proxies (to record or test their traffic), with its condition
 * and the file resources (scripts) it needs.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GarravanPolicy implements Serializable {

    private String name;

    private String type;

    private String condition;

    private byte[] content;

    private List<Resource> resources = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Resource implements Serializable {

        private String name;

        private String extension;

        private byte[] content;
    }
}
