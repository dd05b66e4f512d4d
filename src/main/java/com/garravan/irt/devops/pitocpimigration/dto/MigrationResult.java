/*
 * Collects the outcome of a migration run: the per-iFlow results, channel mappings, templates, log
 * data, and extras filled in later such as the archive name, receiver settings, CPI resources,
 * options and sender agreements. A producer builds it with a constructor and fills optional parts
 * through the field setters. It then calls toMigrationPreview, which splits the per-iFlow results
 * into inbound and outbound previews and passes every other field through unchanged. The nested
 * IFlowMigrationResult holds one iFlow's migration data, its BPMN conversion result, its bundled
 * model bytes and its channel mappings.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.dto.response.SenderAgreementOption;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class MigrationResult {

    private List<IFlowMigrationResult> iflowMigrationResults;
    private Set<ChannelMapping> channelsMapping;
    @Setter
    private List<MigrationTemplate> migrationTemplates;
    private MigrationLogData migrationLogData;
    @Setter
    private String inputDataArchiveName;
    @Setter
    private MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult;
    @Setter
    private List<ReceiverSettings> receiverSettingsList;
    @Setter
    private List<CpiResource> cpiResources;
    @Setter
    private MigrationOptions migrationOptions;
    @Setter
    private boolean hasChannelsWithCsvConversion;
    /**
     * The empty-list initializer keeps this non-null unless a null is passed through a constructor
     * or the setter.
     */
    @Setter
    private List<SenderAgreementOption> senderAgreements = Collections.emptyList();

    /**
     * The fields not taken here keep their defaults: null references, a false CSV flag, and empty
     * sender agreements.
     */
    public MigrationResult(List<IFlowMigrationResult> iflowMigrationResults, Set<ChannelMapping> channelsMapping, List<MigrationTemplate> migrationTemplates, MigrationLogData migrationLogData) {
        this.iflowMigrationResults = iflowMigrationResults;
        this.channelsMapping = channelsMapping;
        this.migrationTemplates = migrationTemplates;
        this.migrationLogData = migrationLogData;
    }

    /**
     * Starts with a new ArrayList of iFlow results so that entries can be added to it.
     * channelsMapping has no setter, so it stays null for objects built this way.
     */
    public MigrationResult(MigrationLogData migrationLogData, String inputDataArchiveName) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.iflowMigrationResults = new ArrayList<>();
    }

    /**
     * The loop requires iflowMigrationResults to be non-null, and every entry must carry migration
     * data with its options set.
     */
    public MigrationPreview toMigrationPreview() {
        List<MigrationPreview.IFlowPreviewData> inboundIflowPreviewDataList = new ArrayList<>();
        List<MigrationPreview.IFlowPreviewData> outboundIflowPreviewDataList = new ArrayList<>();

        for (MigrationResult.IFlowMigrationResult iflowMigrationResult : iflowMigrationResults) {
            MigrationPreview.IFlowPreviewData iFlowPreviewData;
            // Excluded iFlows are previewed from their migration data alone, so their conversion
            // result and archive name are never read.
            if (iflowMigrationResult.getIflowMigrationData().isExcluded()) {
                iFlowPreviewData = new MigrationPreview.IFlowPreviewData(
                     iflowMigrationResult.getIflowMigrationData()
                );
            } else {
                // Included iFlows must carry a conversion result, whose BPMN XML is combined with
                // the entry's own archive name rather than the result-wide one.
                iFlowPreviewData = new MigrationPreview.IFlowPreviewData(
                    iflowMigrationResult.getGraphToBpmnConversionResult().getBpmnXmlCpiIflow(),
                    iflowMigrationResult.getIflowMigrationData(),
                    iflowMigrationResult.getInputDataArchiveName()
                );
            }

            // Only PIPELINE_OUTBOUND goes to the outbound list, and any other profile type goes to
            // the inbound list, including null because the comparison is constant-first. For
            // example, LOCAL_PROCESSES lands in the inbound list.
            if (ProfileType.PIPELINE_OUTBOUND.equals(iflowMigrationResult.getIflowMigrationData().getMigrationOptions().getProfileType())) {
                outboundIflowPreviewDataList.add(iFlowPreviewData);
            } else {
                inboundIflowPreviewDataList.add(iFlowPreviewData);
            }
        }
        // Both lists keep the order of iflowMigrationResults.
        return new MigrationPreview(
            inboundIflowPreviewDataList,
            outboundIflowPreviewDataList,
            channelsMapping,
            migrationTemplates,
            migrationLogData,
            inputDataArchiveName,
            migrationTemplatesDirectoryExistenceValidationResult,
            receiverSettingsList,
            cpiResources,
            migrationOptions,
            hasChannelsWithCsvConversion,
            senderAgreements
        );
    }

    /**
     * toString includes only the migration data, so the model bytes and the conversion result stay
     * out of log output.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @ToString(of = "iflowMigrationData")
    public static class IFlowMigrationResult {
        private IFlowMigrationData iflowMigrationData;
        private GraphToBpmnConversionResult graphToBpmnConversionResult;
        private byte[] bundledModel;
        private Set<ChannelMapping> channelMappings;
        private String inputDataArchiveName;

        /**
         * Sets only the archive name and leaves all other fields null.
         */
        public IFlowMigrationResult(String inputDataArchiveName) {
            this.inputDataArchiveName = inputDataArchiveName;
        }

        /**
         * Leaves inputDataArchiveName null until it is set, and toMigrationPreview then passes
         * that null into the preview for an included iFlow.
         */
        public IFlowMigrationResult(IFlowMigrationData iflowMigrationData, GraphToBpmnConversionResult graphToBpmnConversionResult, byte[] bundledModel, Set<ChannelMapping> channelMappings) {
            this.iflowMigrationData = iflowMigrationData;
            this.graphToBpmnConversionResult = graphToBpmnConversionResult;
            this.bundledModel = bundledModel;
            this.channelMappings = channelMappings;
        }

        /**
         * Sets only the migration data, which is all the excluded branch of toMigrationPreview
         * reads.
         */
        public IFlowMigrationResult(IFlowMigrationData iflowMigrationData) {
            this.iflowMigrationData = iflowMigrationData;
        }
    }

}
