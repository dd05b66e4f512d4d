package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * An imported archives artifact held as its bundled model (archives under src/main/resources/archive).
 */
public class CpiImportedArchivesModel extends CpiObjectModel {

    public static CpiImportedArchivesModel create(String technicalName, byte[] bundledModel) {
        CpiImportedArchivesModel model = new CpiImportedArchivesModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private CpiImportedArchivesModel() {
    }

    /**
     * The manifest, which lists the imported archives.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> modelFile = findEntry(path -> path.equals(MANIFEST_FILE_NAME));
        return modelFile != null ? modelFile : findEntry(MANIFEST_FILE_NAME::equals);
    }

    @Override
    public String getPayloadExtension() {
        MutablePair<String, byte[]> modelFile = getModelXml();
        return modelFile != null && MANIFEST_FILE_NAME.equals(modelFile.getLeft()) ? "MF" : "MF";
    }

    /**
     * Gives the object a new id and name inside its archive.
     */
    public void replacePartsOfImportedArchivesIfNeeds(String prevId, String newId, String newName) {
        renameInBundle(prevId, newId, newName);
    }
}
