/*
 * Builds Groovy content-converter scripts for the FileCSV channels of an integrated configuration.
 * getFileContentConverterData picks the inbound and outbound channel IDs that the profile type
 * allows and looks each one up in the input's channel map. For each FileCSV channel it either
 * reuses a payload from the shared artifact registry or renders one from a ConversionConfig
 * through the two format templates. Each script is appended to the returned
 * FileContentConverterData. A failure on one channel becomes a migration warning and does not stop
 * the others, and options the converter will not apply are reported as a separate warning.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.content.converter.ConversionConfig;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.InboundProcessing;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.GroovyLiteralUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.mapping.FileContentConverterData;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Holds no instance state; each call works only on its arguments and the two static templates.
 */
@Slf4j
public class FileContentConverterGenerator {

    /**
     * The rendered script reads the body as bytes, converts it with the converter chosen by the
     * conversion type, and replaces the body. On ContentConversionException it attaches the
     * original payload and the error text to the message log, then rethrows. The two enum slots
     * take bare constant names, resolved by the static imports. The %b slots take booleans, the
     * other %s slots take prepared literals or null, and the last slot takes the joined section
     * entries.
     */
    private static final String CONVERSION_CONFIG_TEMPLATE =
        "import com.sap.gateway.ip.core.customdev.util.Message\n" +
        "import com.garravan.content.converter.*\n" +
        "import java.io.ByteArrayInputStream\n" +
        "import static com.garravan.content.converter.enumeration.ContentConversionType.*\n" +
        "import static com.garravan.content.converter.enumeration.LineEnding.*\n" +
        "\n" +
        "def Message processData(Message message) {\n" +
        "    def conversionConfig = createConversionConfig()\n" +
        "    byte[] inputByteArray = message.getBody(byte[].class)\n" +
        "    ContentConverter contentConverter = ContentConverterFactory.initializeContentConverter(conversionConfig.getContentConversionType())\n" +
        "\n" +
        "    try {\n" +
        "        byte[] conversionResult = contentConverter.convert(inputByteArray, conversionConfig)\n" +
        "        message.setBody(new ByteArrayInputStream(conversionResult))\n" +
        "    } catch (ContentConversionException ex) {\n" +
        "        def messageLog = messageLogFactory.getMessageLog(message)\n" +
        "        messageLog.addAttachmentAsString(\"OriginalPayload\", message.getBody(String), \"text/plain\")\n" +
        "        messageLog.addAttachmentAsString(\"ContentConversionException\", ex.getMessage(), \"text/plain\")\n" +
        "        throw ex\n" +
        "    }\n" +
        "\n" +
        "    return message\n" +
        "}\n" +
        "\n" +
        "def static ConversionConfig createConversionConfig() {\n" +
        "    return new ConversionConfig(\n" +
        "        contentConversionType: %s,\n" +
        "        lineEnding: %s,\n" +
        "        recordsetStructure: %s,\n" +
        "        documentName: %s,\n" +
        "        documentNamespace: %s,\n" +
        "        recordsetName: %s,\n" +
        "        recordsetNamespace: %s,\n" +
        "        ignoreRecordsetName: %b,\n" +
        "        keyFieldName: %s,\n" +
        "        targetFileName: %s,\n" +
        "        beautifyOutput: %b,\n" +
        "        sectionParameters: [\n" +
        "%s\n" +
        "        ]\n" +
        "    )\n" +
        "}";

    /**
     * One map entry per section. The first slot is the section key, and the fourteen remaining
     * slots each take a wrapped string or null.
     */
    private static final String SECTION_PARAMETERS_TEMPLATE =
        "           %s: new ConversionConfig.SectionParameters(\n" +
        "                        fieldFixedLengths: %s,\n" +
        "                        fieldNames: %s,\n" +
        "                        keyFieldValue: %s,\n" +
        "                        fieldSeparator: %s,\n" +
        "                        enclosureSign: %s,\n" +
        "                        enclosureSignEnd: %s,\n" +
        "                        fieldContentFormatting: %s,\n" +
        "                        addHeaderLine: %s,\n" +
        "                        headerLine: %s,\n" +
        "                        fixedLengthTooShortHandling: %s,\n" +
        "                        missingLastFields: %s,\n" +
        "                        additionalLastFields: %s,\n" +
        "                        beginSeparator: %s,\n" +
        "                        endSeparator: %s\n" +
        "                    )";

    /**
     * PIPELINE_INBOUND and PIPELINE_OUTBOUND skip the inbound channel, and profiles matched by
     * isPipelineInboundProcessingOrConversionProfile skip the outbound channels. The result is
     * never null; it can hold an empty script list.
     */
    public FileContentConverterData getFileContentConverterData(
        ConversionInputData conversionInputData,
        ProfileType profileType,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        FileContentConverterData fileContentConverterData = new FileContentConverterData();
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();

        // Insertion order puts the inbound channel first and the outbound channels after it in
        // configuration order. The set also drops repeated IDs, so each channel yields at most one
        // script.
        Set<CommunicationChannelID> channelIds = new LinkedHashSet<>();
        if (!Arrays.asList(ProfileType.PIPELINE_INBOUND, ProfileType.PIPELINE_OUTBOUND).contains(profileType)) {
            InboundProcessing inboundProcessing = integratedConfiguration.getInboundProcessing();
            if (inboundProcessing != null) {
                channelIds.add(inboundProcessing.getCommunicationChannel());
            }
        }
        if (!ProfileType.isPipelineInboundProcessingOrConversionProfile(profileType)) {
            for (OutboundProcessing outboundProcessing : integratedConfiguration.getOutboundProcessing()) {
                channelIds.add(outboundProcessing.getCommunicationChannel());
            }
        }

        // Every script goes into the data object's own list, in the set's order.
        for (CommunicationChannelID channelId : channelIds) {
            generateGroovyScriptDataForFileCsvChannels(
                fileContentConverterData.getGroovyScriptDataList(),
                conversionInputData,
                channelId,
                sharedArtifactRegistry
            );
        }
        return fileContentConverterData;
    }

    /**
     * Channel IDs missing from the channel map, and channels whose protocol is not exactly
     * FileCSV, are skipped without any log entry.
     */
    private void generateGroovyScriptDataForFileCsvChannels(
        List<FileContentConverterData.GroovyScriptData> groovyScriptDataList,
        ConversionInputData conversionInputData,
        CommunicationChannelID communicationChannelID,
        SharedArtifactRegistry sharedArtifactRegistry
    ) {
        ChannelData channelData = conversionInputData.getChannelsMap().get(communicationChannelID);
        if (channelData != null && "FileCSV".equals(channelData.getCommunicationChannel().getMessageProtocol())) {
            try {
                FileContentConverterData.GroovyScriptData groovyScriptData = generateGroovyScriptData(
                    channelData.getCommunicationChannel(),
                    sharedArtifactRegistry
                );
                // The script is added before the option check runs. An exception from that check
                // therefore leaves the script in the list while the catch still logs a generation
                // warning.
                groovyScriptDataList.add(groovyScriptData);
                logUnsupportedConversionParameters(conversionInputData.getMigrationLogData(), channelData.getCommunicationChannel());
            } catch (Exception ex) {
                log.warn("Can't generate file content converter script data: ", ex);
                MigrationLogger.addMessage(
                    conversionInputData.getMigrationLogData(),
                    MigrationLogType.WARNING,
                    MigrationLogStage.FILE_CONTENT_CONVERTER_GENERATION,
                    String.format("Can't generate file content converter script data: %s", ExceptionUtils.getMessage(ex)),
                    communicationChannelID.toString()
                );
            }
        }
    }

    /**
     * The script name is derived from the channel ID alone, so the shared lookup and the generated
     * script use the same name. A null registry always leads to generation.
     */
    FileContentConverterData.GroovyScriptData generateGroovyScriptData(CommunicationChannel communicationChannel, SharedArtifactRegistry sharedArtifactRegistry) {
        String groovyScriptName = MigrationUtils.buildContentConverterGroovyScriptName(communicationChannel.getCommunicationChannelID());

        byte[] scriptPayload = null;
        if (sharedArtifactRegistry != null) {
            // Passes the script name tagged as SCRIPT and the channel ID tagged as CHANNEL. A null
            // reply leaves scriptPayload null, and the payload is then generated below.
            byte[] sharedScriptPayload = sharedArtifactRegistry.matchWithSharedArtifact(
                groovyScriptName,
                TrackedObjectType.SCRIPT,
                communicationChannel.getCommunicationChannelID().toString(),
                TrackedObjectType.CHANNEL
            );
            if (sharedScriptPayload != null) {
                scriptPayload = sharedScriptPayload;
            }
        }
        if (scriptPayload == null) {
            scriptPayload = generateFileContentConverterGroovyScript(communicationChannel);
        }

        return new FileContentConverterData.GroovyScriptData(groovyScriptName, scriptPayload);
    }

    private byte[] generateFileContentConverterGroovyScript(CommunicationChannel communicationChannel) {
        // The factory turns the channel's settings into the config that every slot below reads
        // from.
        ConversionConfig conversionConfig = ConversionConfigFactory.createConversionConfig(communicationChannel);
        List<String> sectionParametersList = new ArrayList<>();

        // Sections are rendered in the map's iteration order. The key goes through the same
        // wrapping as the values, so a section such as Row is written as a string literal, not a
        // bare name.
        for (Map.Entry<String, ConversionConfig.SectionParameters> entry : conversionConfig.getSectionParameters().entrySet()) {
            String key = entry.getKey();
            ConversionConfig.SectionParameters sectionParameters = entry.getValue();
            sectionParametersList.add(
                String.format(
                    SECTION_PARAMETERS_TEMPLATE,
                    getWrappedValueOrNull(key),
                    getWrappedValueOrNull(sectionParameters.getFieldFixedLengths()),
                    getWrappedValueOrNull(sectionParameters.getFieldNames()),
                    getWrappedValueOrNull(sectionParameters.getKeyFieldValue()),
                    getWrappedValueOrNull(sectionParameters.getFieldSeparator()),
                    getWrappedValueOrNull(sectionParameters.getEnclosureSign()),
                    getWrappedValueOrNull(sectionParameters.getEnclosureSignEnd()),
                    getWrappedValueOrNull(sectionParameters.getFieldContentFormatting()),
                    getWrappedValueOrNull(sectionParameters.getAddHeaderLine()),
                    getWrappedValueOrNull(sectionParameters.getHeaderLine()),
                    getWrappedValueOrNull(sectionParameters.getFixedLengthTooShortHandling()),
                    getWrappedValueOrNull(sectionParameters.getMissingLastFields()),
                    getWrappedValueOrNull(sectionParameters.getAdditionalLastFields()),
                    getWrappedValueOrNull(sectionParameters.getBeginSeparator()),
                    getWrappedValueOrNull(sectionParameters.getEndSeparator())
                )
            );
        }

        // The conversion type and line ending are formatted through toString, so their constant
        // names land bare in the script and resolve through the static imports. The section
        // entries are joined with a comma and newline into the final slot.
        String scriptString = String.format(
            CONVERSION_CONFIG_TEMPLATE,
            conversionConfig.getContentConversionType(),
            conversionConfig.getLineEnding(),
            getWrappedValueOrNull(conversionConfig.getRecordsetStructure()),
            getWrappedValueOrNull(conversionConfig.getDocumentName()),
            getWrappedValueOrNull(conversionConfig.getDocumentNamespace()),
            getWrappedValueOrNull(conversionConfig.getRecordsetName()),
            getWrappedValueOrNull(conversionConfig.getRecordsetNamespace()),
            conversionConfig.isIgnoreRecordsetName(),
            getWrappedValueOrNull(conversionConfig.getKeyFieldName()),
            getWrappedValueOrNull(conversionConfig.getTargetFileName()),
            conversionConfig.isBeautifyOutput(),
            StringUtils.join(sectionParametersList, ",\n")
        );
        // UTF-8 keeps non-ASCII separators, names and header text intact in the payload bytes.
        return scriptString.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Single point where config strings become script text, so every string slot in both templates
     * is rendered the same way by GroovyLiteralUtils.
     */
    private String getWrappedValueOrNull(String value) {
        return GroovyLiteralUtils.wrapAsGroovyStringLiteralOrNull(value);
    }

    /**
     * CollectionUtils.isEmpty covers both a null and an empty list, and neither one logs anything.
     * Otherwise the warning lists the name=value pairs separated by commas and is tied to the
     * channel ID.
     */
    private void logUnsupportedConversionParameters(MigrationLogData migrationLogData, CommunicationChannel communicationChannel) {
        List<String> unsupportedParameters = UnsupportedConversionParametersDetector.findUnsupportedConversionParameters(communicationChannel);
        if (CollectionUtils.isEmpty(unsupportedParameters)) {
            return;
        }
        MigrationLogger.addMessage(
            migrationLogData,
            MigrationLogType.WARNING,
            MigrationLogStage.FILE_CONTENT_CONVERTER_GENERATION,
            String.format(
                "The channel uses File Content Conversion options that the Garravan content converter does not apply for this conversion direction: %s. " +
                    "The conversion result in CPI can differ from the PI channel for these options.",
                String.join(", ", unsupportedParameters)
            ),
            communicationChannel.getCommunicationChannelID().toString()
        );
    }
}
