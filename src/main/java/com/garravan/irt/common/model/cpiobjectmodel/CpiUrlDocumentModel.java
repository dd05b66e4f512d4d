package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A URL document of an integration package held as the content behind its URL.
 */
public class CpiUrlDocumentModel extends CpiObjectModel {

    public static CpiUrlDocumentModel create(String technicalName, byte[] bundledModel) {
        CpiUrlDocumentModel model = new CpiUrlDocumentModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private CpiUrlDocumentModel() {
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
        return "txt";
    }

    @Override
    protected boolean isArchive() {
        return false;
    }
}
