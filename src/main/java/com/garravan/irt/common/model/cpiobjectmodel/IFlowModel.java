package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * An integration flow held as its bundled model. The BPMN model is the .iflw file under
 * src/main/resources/scenarioflows/integrationflow.
 */
public class IFlowModel extends CpiObjectModel {

    public static final String IFLOW_EXTENSION = "iflw";

    public static final String BPMN_MODEL_FOLDER = "src/main/resources/scenarioflows/integrationflow/";

    public static final String PARAMETERS_PROP_PATH = "src/main/resources/parameters.prop";

    public static IFlowModel create(String technicalName, byte[] bundledModel) {
        IFlowModel iFlowModel = new IFlowModel();
        iFlowModel.technicalName = technicalName;
        iFlowModel.bundledModel = bundledModel;
        return iFlowModel;
    }

    /**
     * Instances are built only through create.
     */
    private IFlowModel() {
    }

    @Override
    public MutablePair<String, byte[]> getModelXml() {
        MutablePair<String, byte[]> bpmnModel = findEntry(IFlowModel::isBpmnModelPath);
        if (bpmnModel == null) {
            throw new ApplicationModelException(String.format("IFlow %s has no BPMN model", technicalName));
        }
        return bpmnModel;
    }

    @Override
    public String getPayloadExtension() {
        return IFLOW_EXTENSION;
    }

    /**
     * Reads the BPMN model, parameters.prop and metainfo.prop; throws when there is no BPMN model.
     */
    public IFlowModelFiles getIFlowModelFiles() {
        IFlowModelFiles iFlowModelFiles = new IFlowModelFiles();
        for (Map.Entry<String, byte[]> entry : readEntries().entrySet()) {
            String path = entry.getKey();
            if (isBpmnModelPath(path) && iFlowModelFiles.getBpmnModel() == null) {
                iFlowModelFiles.setBpmnModelPath(path);
                iFlowModelFiles.setBpmnModel(entry.getValue());
            } else if (PARAMETERS_PROP_PATH.equals(path)) {
                iFlowModelFiles.setParametersProp(new String(entry.getValue(), StandardCharsets.UTF_8));
            } else if (METAINFO_FILE_NAME.equals(path)) {
                iFlowModelFiles.setMetainfoContent(new String(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        if (iFlowModelFiles.getBpmnModel() == null) {
            throw new ApplicationModelException(String.format("IFlow %s has no BPMN model", technicalName));
        }
        return iFlowModelFiles;
    }

    /**
     * Gives the iFlow a new id and name (manifest, project, BPMN file name and the id inside it).
     */
    public void rename(String newTechnicalName, String newName) {
        renameInBundle(technicalName, newTechnicalName, newName);
    }

    public void replaceResourcesInfoIfNeeds(List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList) {
        replaceReferencedResources(referenceResourcesReplacementInfoList);
    }

    /**
     * Replaces the content of the entry with the given path, or of the first entry whose file name
     * is the given name; the entry is added under src/main/resources when there is none.
     */
    public void replaceResource(String pathOrFileName, byte[] content) {
        Map<String, byte[]> entries = readEntries();
        String path = entries.containsKey(pathOrFileName)
            ? pathOrFileName
            : entries.keySet().stream()
                .filter(name -> name.endsWith("/" + pathOrFileName))
                .findFirst()
                .orElse("src/main/resources/" + pathOrFileName);
        entries.put(path, content);
        writeEntries(entries);
    }

    /**
     * Replaces the BPMN model with the given content.
     */
    public void replaceBpmnModel(byte[] bpmnModel) {
        replaceResource(getModelXml().getLeft(), bpmnModel);
    }

    /**
     * The content of the manifest, or null.
     */
    public String getManifest() {
        byte[] manifest = readEntries().get(MANIFEST_FILE_NAME);
        return manifest != null ? new String(manifest, StandardCharsets.UTF_8) : null;
    }

    public void replaceManifest(String manifest) {
        replaceResource(MANIFEST_FILE_NAME, manifest.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isBpmnModelPath(String path) {
        return path.startsWith(BPMN_MODEL_FOLDER) && path.endsWith("." + IFLOW_EXTENSION);
    }
}
