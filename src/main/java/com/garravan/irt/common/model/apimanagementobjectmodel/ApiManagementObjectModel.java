package com.garravan.irt.common.model.apimanagementobjectmodel;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * An API Management object (API proxy, key value map ...) held as its bundled (zipped) model.
 */
@Getter
@Setter
public abstract class ApiManagementObjectModel implements Serializable {

    protected String apiManagementObjectName;

    protected byte[] bundledModel;

    /**
     * The file name and content of the object's main model file.
     */
    public abstract MutablePair<String, byte[]> getApiManagementObjectModel();
}
