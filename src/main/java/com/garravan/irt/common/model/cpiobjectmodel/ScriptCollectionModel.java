package com.garravan.irt.common.model.cpiobjectmodel;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A script collection held as its bundled model (scripts under src/main/resources/script).
 */
public class ScriptCollectionModel extends CpiObjectModel {

    public static ScriptCollectionModel create(String technicalName, byte[] bundledModel) {
        ScriptCollectionModel model = new ScriptCollectionModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private ScriptCollectionModel() {
    }

    /**
     * The first script of the collection (the manifest when there is none).
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> modelFile = findEntry(path -> path.startsWith("src/main/resources/script/") && path.endsWith(".groovy"));
        return modelFile != null ? modelFile : findEntry(MANIFEST_FILE_NAME::equals);
    }

    @Override
    public String getPayloadExtension() {
        MutablePair<String, byte[]> modelFile = getModelXml();
        return modelFile != null && MANIFEST_FILE_NAME.equals(modelFile.getLeft()) ? "MF" : "groovy";
    }

    /**
     * Gives the object a new id and name inside its archive.
     */
    public void replacePartsOfScriptCollectionIfNeeds(String prevId, String newId, String newName) {
        renameInBundle(prevId, newId, newName);
    }
}
