package com.garravan.irt.common.model.cpiobjectmodel;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A message mapping held as its bundled model; the mapping is the .mmap file under src/main/resources/mapping.
 */
public class CpiMessageMappingModel extends CpiObjectModel {

    public static CpiMessageMappingModel create(String technicalName, byte[] bundledModel) {
        CpiMessageMappingModel model = new CpiMessageMappingModel();
        model.technicalName = technicalName;
        model.bundledModel = bundledModel;
        return model;
    }

    /**
     * Instances are built only through create.
     */
    private CpiMessageMappingModel() {
    }

    /**
     * The .mmap file (the manifest when there is none).
     */
    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> modelFile = findEntry(path -> path.startsWith("src/main/resources/mapping/") && path.endsWith(".mmap"));
        return modelFile != null ? modelFile : findEntry(MANIFEST_FILE_NAME::equals);
    }

    @Override
    public String getPayloadExtension() {
        MutablePair<String, byte[]> modelFile = getModelXml();
        return modelFile != null && MANIFEST_FILE_NAME.equals(modelFile.getLeft()) ? "MF" : "mmap";
    }

    /**
     * Gives the object a new id and name inside its archive and points its references to external
     * resources at the target system's names.
     */
    public void replacePartsOfCpiMessageMappingIfNeeds(String prevId, String newId, String newName,
                    List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        renameInBundle(prevId, newId, newName);
        replaceReferencedResources(referenceResourcesReplacementInfoList);
    }

    public void replaceResourcesInfoIfNeeds(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        replaceReferencedResources(referenceResourcesReplacementInfoList);
    }

    /**
     * Removes metainfo.prop from the archive.
     */
    public void deleteMetaInfoFile() {
        Map<String, byte[]> entries = readEntries();
        if (entries.remove(METAINFO_FILE_NAME) != null) {
            writeEntries(entries);
        }
    }
}
