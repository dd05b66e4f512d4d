package com.garravan.irt.pro.integration.util;

import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ChannelInfo.GarravanModuleType;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Sorts the module chain of a PI/PO communication channel into the tool's own module, SAP's
 * standard adapter modules, EDI converter modules and custom modules.
 */
public final class ChannelInfoUtils {

    private static final String LOCAL_EJBS_PREFIX = "localejbs/";
    private static final String CALL_SAP_ADAPTER = "CallSapAdapter";
    private static final String SAP_ADAPTER_PREFIX = "sap.com/com.sap.aii.af.";
    private static final String B2B_ADDON_MARKER = "com.sap.aii.b2b";
    private static final String EDI_CONVERTER_SUFFIX = "ConverterModule";

    private ChannelInfoUtils() {
    }

    /**
     * Adds every module of the channel, in chain order, to moduleEntities with its kind, and the
     * process steps of custom and EDI modules to filteredProcessSteps. A channel without a module
     * process adds nothing.
     */
    public static void filteredProcessSteps(CommunicationChannel communicationChannel,
                                            List<ProcessStep> filteredProcessSteps,
                                            List<ChannelInfo.ModuleEntity> moduleEntities) {
        if (communicationChannel == null || communicationChannel.getModuleProcess() == null
            || communicationChannel.getModuleProcess().getProcessStep() == null) {
            return;
        }
        for (ProcessStep processStep : communicationChannel.getModuleProcess().getProcessStep()) {
            if (processStep == null || StringUtils.isBlank(processStep.getModuleName())) {
                continue;
            }
            GarravanModuleType moduleType = getModuleType(processStep.getModuleName());
            moduleEntities.add(new ChannelInfo.ModuleEntity(processStep, moduleType));
            if (GarravanModuleType.CUSTOM_MODULE.equals(moduleType) || GarravanModuleType.EDI_MODULE.equals(moduleType)) {
                filteredProcessSteps.add(processStep);
            }
        }
    }

    /**
     * The kind of a module by its name, "localejbs/" left aside.
     */
    public static GarravanModuleType getModuleType(String moduleName) {
        String name = StringUtils.removeStart(StringUtils.trimToEmpty(moduleName), LOCAL_EJBS_PREFIX);
        if (name.toLowerCase(Locale.ROOT).contains(IntegrationConstants.IRT_MODULE_NAME_MARKER)) {
            return GarravanModuleType.IRT_MODULE;
        }
        if (CALL_SAP_ADAPTER.equals(name) || name.startsWith(SAP_ADAPTER_PREFIX)) {
            return GarravanModuleType.STANDARD_ADAPTER_MODULE;
        }
        if (name.contains(B2B_ADDON_MARKER) || name.endsWith(EDI_CONVERTER_SUFFIX)) {
            return GarravanModuleType.EDI_MODULE;
        }
        return GarravanModuleType.CUSTOM_MODULE;
    }
}
