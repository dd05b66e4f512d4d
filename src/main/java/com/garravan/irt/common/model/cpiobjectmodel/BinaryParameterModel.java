package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A binary parameter of the Partner Directory held as its (decoded) value with its content type.
 */
public class BinaryParameterModel extends CpiObjectModel {

    private String contentType;

    @Override
    public String getContentType() {
        return contentType;
    }

    public static BinaryParameterModel create(String technicalName, String contentType, byte[] bundledModel) {
        BinaryParameterModel model = new BinaryParameterModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        model.contentType = contentType;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private BinaryParameterModel() {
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
        return StringUtils.defaultIfBlank(contentType, "bin");
    }

    @Override
    protected boolean isArchive() {
        return false;
    }
}
