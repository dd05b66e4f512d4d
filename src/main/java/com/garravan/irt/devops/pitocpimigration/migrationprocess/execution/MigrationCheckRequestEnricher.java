/*
 * Merges stored migration settings into an incoming migration check request, changing the request
 * in place. XSLT keys, receiver settings and CPI resources are always copied across, then the
 * method stops if no options are stored. Otherwise request options that carry a profile type get
 * their null fields filled from the stored options; options without a profile type are replaced by
 * the stored options object itself, keeping only the request's runtime profile. Inbound iFlows
 * without a profile type then take the stored options, and the PIPELINE_ALL profile type decides
 * whether receiver iFlow data is cleared or the inbound iFlow list is taken from the settings.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationSettings;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import org.apache.commons.collections4.CollectionUtils;

class MigrationCheckRequestEnricher {

    public static void enrichMigration(
            MigrationCheckRequest migrationCheckRequest,
            MigrationSettings migrationSettings
    ) {

        // These three fields are overwritten unconditionally, also when the settings hold null for
        // them.
        migrationCheckRequest.setXsltKeysWithFilePath(migrationSettings.getXsltKeyWithFilePaths());
        migrationCheckRequest.setReceiverSettingsList(migrationSettings.getReceiverSettingsList());
        migrationCheckRequest.setCpiResources(migrationSettings.getCpiResources());

        // enrich request migration options with the stored ones
        MigrationOptions migrationCheckRequestMigrationOptions = migrationCheckRequest.getMigrationOptions();
        MigrationOptions storedMigrationOptions = migrationSettings.getMigrationOptions();

        // Returning here leaves options and inbound iFlows untouched, but the three fields above
        // are already replaced.
        if (storedMigrationOptions == null) {
            return;
        }

        // With a profile type present, request values win: each listed field is taken from the
        // stored options only where the request's value is null, and fields not listed, including
        // the profile type, are never changed.
        if (migrationCheckRequestMigrationOptions != null && migrationCheckRequestMigrationOptions.getProfileType() != null) {

            if (migrationCheckRequestMigrationOptions.getSenderName() == null && storedMigrationOptions.getSenderName() != null) {
                migrationCheckRequestMigrationOptions.setSenderName(storedMigrationOptions.getSenderName());
            }
            if (migrationCheckRequestMigrationOptions.getSenderInterface() == null && storedMigrationOptions.getSenderInterface() != null) {
                migrationCheckRequestMigrationOptions.setSenderInterface(storedMigrationOptions.getSenderInterface());
            }
            if (migrationCheckRequestMigrationOptions.getPartnerId() == null && storedMigrationOptions.getPartnerId() != null) {
                migrationCheckRequestMigrationOptions.setPartnerId(storedMigrationOptions.getPartnerId());
            }
            if (migrationCheckRequestMigrationOptions.getXsltMode() == null && storedMigrationOptions.getXsltMode() != null) {
                migrationCheckRequestMigrationOptions.setXsltMode(storedMigrationOptions.getXsltMode());
            }
            if (migrationCheckRequestMigrationOptions.getInboundProcessingQueueName() == null && storedMigrationOptions.getInboundProcessingQueueName() != null) {
                migrationCheckRequestMigrationOptions.setInboundProcessingQueueName(storedMigrationOptions.getInboundProcessingQueueName());
            }
            if (migrationCheckRequestMigrationOptions.getFileContentConversionMode() == null && storedMigrationOptions.getFileContentConversionMode() != null) {
                migrationCheckRequestMigrationOptions.setFileContentConversionMode(storedMigrationOptions.getFileContentConversionMode());
            }
            if (migrationCheckRequestMigrationOptions.getRuntimeProfile() == null && storedMigrationOptions.getRuntimeProfile() != null) {
                migrationCheckRequestMigrationOptions.setRuntimeProfile(storedMigrationOptions.getRuntimeProfile());
            }
            if (migrationCheckRequestMigrationOptions.getSenderAgreementId() == null && storedMigrationOptions.getSenderAgreementId() != null) {
                migrationCheckRequestMigrationOptions.setSenderAgreementId(storedMigrationOptions.getSenderAgreementId());
            }
        } else {
            // The runtime profile is captured before the request's options are replaced; it is
            // then written into the stored options object, which is the same object the request
            // now holds. Example: request options with only runtimeProfile "R" become the stored
            // options with runtimeProfile "R".
            String migrationCheckRequestRuntimeProfile = migrationCheckRequestMigrationOptions != null ? migrationCheckRequestMigrationOptions.getRuntimeProfile() : null;
            migrationCheckRequestMigrationOptions = storedMigrationOptions;
            migrationCheckRequest.setMigrationOptions(storedMigrationOptions);
            if (migrationCheckRequestRuntimeProfile != null) {
                migrationCheckRequestMigrationOptions.setRuntimeProfile(migrationCheckRequestRuntimeProfile);
            }
        }

        // The inbound list must not be null here. Every iFlow without a profile type gets the same
        // stored options instance, which in the else branch above may already carry the request's
        // runtime profile.
        for (IFlowMigrationData iFlowMigrationData : migrationCheckRequest.getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.getMigrationOptions() == null || iFlowMigrationData.getMigrationOptions().getProfileType() == null) {
                iFlowMigrationData.setMigrationOptions(storedMigrationOptions);
            }
        }

        // Not null at this point: it is either the request's own options with a profile type or
        // the stored options.
        ProfileType migrationCheckRequestProfileType = migrationCheckRequestMigrationOptions.getProfileType();
        ProfileType storedMigrationOptionsProfileType = storedMigrationOptions.getProfileType();
        //if profile types don't equal and stored profile type is PIPELINE_ALL
        if (
            !ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
            && ProfileType.PIPELINE_ALL.equals(storedMigrationOptionsProfileType)
            && CollectionUtils.isNotEmpty(migrationCheckRequest.getReceiverSettingsList())
        ) {
            // Applies when the stored profile is PIPELINE_ALL but the request's is not; every
            // interface of every receiver copied from the settings loses its iFlow migration data,
            // so each receiver's interface list must not be null.
            for (ReceiverSettings receiverSettings : migrationCheckRequest.getReceiverSettingsList()) {
                for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                    interfaceSettings.setIflowMigrationData(null);
                }
            }
        }

        if (
            ProfileType.PIPELINE_ALL.equals(migrationCheckRequestProfileType)
            && ProfileType.PIPELINE_ALL.equals(storedMigrationOptionsProfileType)
            && migrationSettings.getInboundIflowMigrationDataList() != null
        ) {
            // Only when both sides are PIPELINE_ALL does the settings' inbound list replace the
            // request's; the assignment loop above ran on the request's previous list.
            migrationCheckRequest.setInboundIflowMigrationDataList(migrationSettings.getInboundIflowMigrationDataList());
        }
    }
}
