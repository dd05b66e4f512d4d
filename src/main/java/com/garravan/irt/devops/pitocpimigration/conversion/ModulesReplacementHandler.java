/*
 * Walks the adapter module chain of a communication channel. For each custom module that has a
 * configured replacement, it appends a Groovy script step to the conversion result, preceded by a
 * content modifier that creates the module's parameters as properties. The four final fields are
 * set through the Lombok constructor and shared by every call: the replacements to match against,
 * the log for warnings, info and manual-action messages, the conversion result that gains vertices
 * and script collection names, and the routing info for new components. Each call handles the
 * modules on one side of the standard adapter modules and returns the last vertex, so calls chain.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ParameterGroup;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.RestrictedGenericProperty;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.devops.pitocpimigration.dto.GroovyScriptForModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;

import static com.garravan.irt.devops.pitocpimigration.constants.MigrationConstants.MESSAGE_TRANSFORM_BEAN;

@RequiredArgsConstructor
public class ModulesReplacementHandler {

    private final List<ModuleReplacement> moduleReplacements;
    private final MigrationLogData migrationLogData;
    private final MainProcessConversionResult conversionResult;
    private final RoutingInfo routingInfo;

    /**
     * Returns parentVertex unchanged when channelData is null or no module is replaced; otherwise
     * returns the last component added. New components follow the order of the channel's module
     * list.
     */
    public CPIFlowComponent replaceCustomModulesWithGroovyScripts(
        ChannelData channelData,
        CPIFlowComponent parentVertex,
        GroovyScriptForModuleReplacement.Position position) {
        if (channelData == null) {
            return parentVertex;
        }
        CommunicationChannel communicationChannel = channelData.getCommunicationChannel();

        // get all modules (including standard adapters)
        List<ProcessStep> filteredProcessSteps = new ArrayList<>();
        List<ChannelInfo.ModuleEntity> moduleEntities = new ArrayList<>();
        // ChannelInfoUtils fills both lists passed in; only moduleEntities is used afterwards.
        ChannelInfoUtils.filteredProcessSteps(communicationChannel, filteredProcessSteps, moduleEntities);
        String adapterName = communicationChannel.getAdapterMetadata().getName();
        // The adapter type is needed below to recognise which module parameters are passwords for
        // this adapter.
        AdapterType adapterType = AdapterType.createFromAdapterMetadataName(adapterName);
        // iterate all modules to replace them
        ModuleProcess moduleProcess = communicationChannel.getModuleProcess();
        // Indexes parameter groups by ID so each module can look up its own parameters.
        Map<String, ParameterGroup> parameterGroupMap = Utils.buildIdToObjectMap(moduleProcess.getParameterGroup(), ParameterGroup::getParameterGroupID);

        // Becomes true at the first standard adapter module, which splits the chain into modules
        // before and after the defaults.
        boolean defaultModulesFound = false;

        for (ChannelInfo.ModuleEntity moduleEntity : moduleEntities) {
            // IRT modules are skipped without any log message.
            if (ChannelInfo.GarravanModuleType.IRT_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                continue;
            }

            if (ChannelInfo.GarravanModuleType.STANDARD_ADAPTER_MODULE.equals(moduleEntity.getGarravanModuleType())) {
                defaultModulesFound = true;
                continue;
            }

            // With modules [A, standard, B], position AFTER_DEFAULT_MODULES skips A because no
            // default module has been seen yet and processes B, while BEFORE_DEFAULT_MODULES
            // processes only A. MessageTransformBean is skipped in every case.
            if (
                (defaultModulesFound && GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES.equals(position)) ||
                    (!defaultModulesFound && GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES.equals(position)) ||
                    MigrationUtils.normalizeModuleName(moduleEntity.getModuleName()).equals(MESSAGE_TRANSFORM_BEAN)
            ) {
                continue;
            }

            ModuleReplacement moduleReplacement = findModuleReplacementByModuleName(moduleEntity.getModuleName(), moduleReplacements);
            // A module with no matching replacement is logged as a warning and adds no component.
            if (moduleReplacement == null) {
                MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.WARNING,
                    MigrationLogStage.MODULES_REPLACEMENT,
                    String.format("Module %s is skipped. Add it manually or use Modules Replacement feature.", moduleEntity.getModuleName()),
                    communicationChannel.getCommunicationChannelID().toString()
                );
                continue;
            }

            MigrationLogger.addMessage(
                migrationLogData,
                MigrationLogType.INFO,
                MigrationLogStage.MODULES_REPLACEMENT,
                String.format(
                    "Module %s is replaced with script %s",
                    moduleReplacement.getModuleName(),
                    moduleReplacement.getCpiScript().getScriptName()
                ),
                communicationChannel.getCommunicationChannelID().toString()
            );

            GroovyScriptForModuleReplacement groovyScriptForModuleReplacement = new GroovyScriptForModuleReplacement();
            // The recorded position comes from where this module sits relative to the standard
            // modules.
            groovyScriptForModuleReplacement.setPosition(
                !defaultModulesFound
                    ? GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES
                    : GroovyScriptForModuleReplacement.Position.AFTER_DEFAULT_MODULES
            );

            groovyScriptForModuleReplacement.setScriptCollectionName(moduleReplacement.getCpiScript().getScriptCollectionName());
            groovyScriptForModuleReplacement.setScriptName(MigrationUtils.getScriptNameFromFullScriptName(moduleReplacement.getCpiScript().getScriptName()));
            groovyScriptForModuleReplacement.setScriptFunctionName(moduleReplacement.getCpiScript().getScriptFunctionName());
            groovyScriptForModuleReplacement.setModuleName(moduleReplacement.getModuleName());

            // A module whose parameter group is not found gets no parameters, so no content
            // modifier is created for it.
            ParameterGroup parameterGroup = parameterGroupMap.get(moduleEntity.getParameterGroupID());

            if (parameterGroup != null) {
                for (RestrictedGenericProperty property : parameterGroup.getParameter()) {
                    // Password parameters get an empty value plus a manual-action log entry, so
                    // their values are not copied into the flow; all other parameters keep their
                    // value.
                    if (ProChannelTransportConfigurationParameterMetadata.isParameterPasswordForModuleProperty(adapterType, property.getName())) {
                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), "");
                        MigrationLogger.addMessage(
                            migrationLogData,
                            MigrationLogType.MANUAL_ACTION_REQUIRED,
                            MigrationLogStage.MODULES_REPLACEMENT,
                            String.format("Please provide a value of the password parameter '%s' related to the '%s' module", property.getName(), moduleEntity.getModuleName()),
                            communicationChannel.getCommunicationChannelID().toString()
                        );
                    } else {
                        groovyScriptForModuleReplacement.getParameters().put(property.getName(), property.getValue());
                    }
                }
            }
            // The last argument is true only for a receiver channel when handling modules before
            // the defaults, and it is set on each new component. The returned vertex becomes the
            // parent for the next module.
            parentVertex = createGroovyScriptComponentForModuleReplacementResult(
                conversionResult,
                groovyScriptForModuleReplacement,
                parentVertex,
                routingInfo,
                communicationChannel.getDirection().equals(CommunicationChannelDirection.RECEIVER) && GroovyScriptForModuleReplacement.Position.BEFORE_DEFAULT_MODULES.equals(position)
            );
            // Records the script collection of each replaced module in the conversion result.
            conversionResult.getLinkedScriptCollectionNames().add(groovyScriptForModuleReplacement.getScriptCollectionName());
        }

        return parentVertex;
    }

    /**
     * Both sides are compared after normalizeModuleName; the first match in list order wins, and
     * null means no replacement is configured.
     */
    private ModuleReplacement findModuleReplacementByModuleName(String moduleName, List<ModuleReplacement> moduleReplacements) {
        moduleName = MigrationUtils.normalizeModuleName(moduleName);
        for (ModuleReplacement moduleReplacement : moduleReplacements) {
            String currentModuleName = MigrationUtils.normalizeModuleName(moduleReplacement.getModuleName());
            if (currentModuleName.equals(moduleName)) {
                return moduleReplacement;
            }
        }

        return null;
    }

    private CPIFlowComponent createGroovyScriptComponentForModuleReplacementResult(
        MainProcessConversionResult resultFromPreviousStage,
        GroovyScriptForModuleReplacement groovyScriptForModuleReplacement,
        CPIFlowComponent previousComponent,
        RoutingInfo routingInfo,
        boolean putInOutboundConversionLocalProcess
    ) {
        // With parameters, the chain becomes previous, then the content modifier, then the script;
        // without them, the script follows previous directly.
        if (!groovyScriptForModuleReplacement.getParameters().isEmpty()) {
            ContentModifier contentModifier = buildContentModifier(groovyScriptForModuleReplacement.getParameters());
            CPIFlowComponent nextParentVertex = CPIFlowComponentUtils.createContentModifier(
                contentModifier,
                String.format("Params for %s", groovyScriptForModuleReplacement.getModuleName()),
                routingInfo
            );
            nextParentVertex.setPutInOutboundConversionLocalProcess(putInOutboundConversionLocalProcess);
            previousComponent = ConversionUtils.addNextVertex(resultFromPreviousStage, previousComponent, nextParentVertex);
        }

        CPIFlowComponent nextParentVertex = CPIFlowComponentUtils.createGroovyScriptComponent(
            groovyScriptForModuleReplacement.getScriptCollectionName(),
            groovyScriptForModuleReplacement.getScriptName(),
            groovyScriptForModuleReplacement.getScriptFunctionName(),
            groovyScriptForModuleReplacement.getModuleName(),
            routingInfo
        );
        nextParentVertex.setPutInOutboundConversionLocalProcess(putInOutboundConversionLocalProcess);
        return ConversionUtils.addNextVertex(resultFromPreviousStage, previousComponent, nextParentVertex);
    }

    private ContentModifier buildContentModifier(Map<String, String> parameters) {
        StringBuilder propertyTableBuilder = new StringBuilder();

        // Values and names go into the XML text with XML special characters escaped; each one
        // becomes a constant property created before the script runs.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // A parameter named mode with value a<b yields a row whose Value cell is a&lt;b and
            // whose Name cell is mode.
            propertyTableBuilder.append(String.format(
                "<row>" +
                    "<cell id='Action'>Create</cell>" +
                    "<cell id='Type'>constant</cell>" +
                    "<cell id='Value'>%s</cell>" +
                    "<cell id='Default'></cell>" +
                    "<cell id='Name'>%s</cell>" +
                    "<cell id='Datatype'></cell>" +
                    "</row>",
                StringEscapeUtils.escapeXml11(entry.getValue()),
                StringEscapeUtils.escapeXml11(entry.getKey())
            ));
        }
        // Only the property table carries data; the header table and wrapContent are empty strings
        // and the body type is CONSTANT.
        return ContentModifier.builder()
            .bodyType(ContentModifierBodyType.CONSTANT)
            .propertyTable(propertyTableBuilder.toString())
            .headerTable("")
            .wrapContent("")
            .build();
    }

}
