package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A value mapping held as its bundled model; the mappings are in value_mapping.xml.
 */
public class ValueMappingModel extends CpiObjectModel {

    public static ValueMappingModel create(String technicalName, byte[] bundledModel) {
        ValueMappingModel model = new ValueMappingModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private ValueMappingModel() {
    }

    /**
     * The value_mapping.xml file (the manifest when there is none).
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> modelFile = findEntry(path -> path.equals("value_mapping.xml"));
        return modelFile != null ? modelFile : findEntry(MANIFEST_FILE_NAME::equals);
    }

    @Override
    public String getPayloadExtension() {
        MutablePair<String, byte[]> modelFile = getModelXml();
        return modelFile != null && MANIFEST_FILE_NAME.equals(modelFile.getLeft()) ? "MF" : "xml";
    }

    /**
     * Gives the object a new id and name inside its archive.
     */
    public void replacePartsOfValueMappingIfNeeds(String prevId, String newId, String newName) {
        renameInBundle(prevId, newId, newName);
    }
}
