package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A string parameter of the Partner Directory held as its value.
 */
public class StringParameterModel extends CpiObjectModel {

    public static StringParameterModel create(String technicalName, byte[] bundledModel) {
        StringParameterModel model = new StringParameterModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private StringParameterModel() {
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
