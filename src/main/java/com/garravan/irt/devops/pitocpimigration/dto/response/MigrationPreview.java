/*
 * Holds the outcome of a migration preview: inbound and outbound iflow previews, channel mappings,
 * templates, log data, receiver settings, CPI resources, options, sender agreements and a
 * CSV-conversion flag. Lombok generates getters, toString and a constructor taking every field in
 * declaration order, and no setters exist, so the references are fixed once it is built. A shorter
 * constructor fills only the log data, archive name and resources. The nested type pairs one
 * iflow's migration data with its BPMN XML and archive name.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.domain.MigrationTemplatesDirectoryExistenceValidationResult;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class MigrationPreview {

    private List<IFlowPreviewData> inboundIflowPreviewDataList;
    private List<IFlowPreviewData> outboundIflowPreviewDataList;
    private Set<ChannelMapping> channelsMapping;
    private List<MigrationTemplate> migrationTemplates;
    private MigrationLogData migrationLogData;
    private String inputDataArchiveName;
    private MigrationTemplatesDirectoryExistenceValidationResult migrationTemplatesDirectoryExistenceValidationResult;
    private List<ReceiverSettings> receiverSettingsList;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;
    private boolean hasChannelsWithCsvConversion;
    private List<SenderAgreementOption> senderAgreements;

    /**
     * Every field this constructor does not set keeps its default: the lists, mapping, options and
     * validation result stay null and hasChannelsWithCsvConversion stays false, so readers of
     * those getters must allow for null.
     */
    public MigrationPreview(MigrationLogData migrationLogData, String inputDataArchiveName, List<CpiResource> cpiResources) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
        this.cpiResources = cpiResources;
    }

    @Getter
    @ToString
    @AllArgsConstructor
    public static class IFlowPreviewData {

        private String bpmnXml;
        private IFlowMigrationData iflowMigrationData;
        private String inputDataArchiveName;

        /**
         * Leaves bpmnXml and inputDataArchiveName null; the generated all-args constructor is
         * needed to set all three fields.
         */
        public IFlowPreviewData(IFlowMigrationData iflowMigrationData) {
            this.iflowMigrationData = iflowMigrationData;
        }
    }
}
