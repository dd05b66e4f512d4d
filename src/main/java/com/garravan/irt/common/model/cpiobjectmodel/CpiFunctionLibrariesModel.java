package com.garravan.irt.common.model.cpiobjectmodel;

import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A function libraries artifact (of message mappings) held as its bundled model.
 */
public class CpiFunctionLibrariesModel extends CpiObjectModel {

    public static CpiFunctionLibrariesModel create(String technicalName, byte[] bundledModel) {
        CpiFunctionLibrariesModel model = new CpiFunctionLibrariesModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private CpiFunctionLibrariesModel() {
    }

    /**
     * The function library definition (.fl), the manifest when there is none.
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> modelFile = findEntry(path -> path.endsWith(".fl"));
        return modelFile != null ? modelFile : findEntry(MANIFEST_FILE_NAME::equals);
    }

    @Override
    public String getPayloadExtension() {
        MutablePair<String, byte[]> modelFile = getModelXml();
        return modelFile != null && MANIFEST_FILE_NAME.equals(modelFile.getLeft()) ? "MF" : "fl";
    }

    /**
     * Gives the object a new id and name inside its archive and points its references to external
     * resources at the target system's names.
     */
    public void replacePartsOfFunctionLibrariesIfNeeds(String prevId, String newId, String newName,
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        renameInBundle(prevId, newId, newName);
        replaceReferencedResources(referenceResourcesReplacementInfoList);
    }

    public void replaceResourcesInfoIfNeeds(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        replaceReferencedResources(referenceResourcesReplacementInfoList);
    }
}
