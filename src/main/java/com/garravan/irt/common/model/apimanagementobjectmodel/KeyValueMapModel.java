package com.garravan.irt.common.model.apimanagementobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A key value map of API Management, held as its (pretty-printed JSON) content; the model file is
 * "<name>.json".
 */
public class KeyValueMapModel extends ApiManagementObjectModel {

    public static KeyValueMapModel create(String keyValueMapName, byte[] keyValueMap) {
        KeyValueMapModel keyValueMapModel = new KeyValueMapModel();
        keyValueMapModel.apiManagementObjectName = keyValueMapName;
        keyValueMapModel.bundledModel = keyValueMap;
        return keyValueMapModel;
    }

    /**
     * Instances are built only through create.
     */
    private KeyValueMapModel() {
    }

    @Override
    public MutablePair<String, byte[]> getApiManagementObjectModel() {
        return new MutablePair<>(String.format("%s.json", apiManagementObjectName), bundledModel);
    }
}
