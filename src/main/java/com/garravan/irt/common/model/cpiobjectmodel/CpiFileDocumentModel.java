package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A file document of an integration package held as the file content with its file name.
 */
public class CpiFileDocumentModel extends CpiObjectModel {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public static CpiFileDocumentModel create(String technicalName, byte[] bundledModel, String fileName) {
        CpiFileDocumentModel model = new CpiFileDocumentModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        model.fileName = fileName;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private CpiFileDocumentModel() {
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
        return StringUtils.defaultIfBlank(StringUtils.substringAfterLast(fileName, "."), "bin");
    }

    @Override
    protected boolean isArchive() {
        return false;
    }
}
