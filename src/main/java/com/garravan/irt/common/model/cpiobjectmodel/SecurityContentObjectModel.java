package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A security content object (user credentials, OAuth2 client credentials, secure parameter) held as its JSON description.
 */
public class SecurityContentObjectModel extends CpiObjectModel {

    public static SecurityContentObjectModel create(String technicalName, byte[] bundledModel) {
        SecurityContentObjectModel model = new SecurityContentObjectModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private SecurityContentObjectModel() {
    }

    /**
     * The content itself, named after the object.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        return new MutablePair<>(String.format("%s.%s", technicalName, getPayloadExtension()), bundledModel);
    }

    @Override
    public String getPayloadExtension() {
        return "json";
    }

    @Override
    protected boolean isArchive() {
        return false;
    }
}
