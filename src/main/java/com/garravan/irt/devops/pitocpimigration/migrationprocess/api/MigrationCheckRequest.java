/*
 * Carries the parameters of a migration check, plus helpers that fill defaults, derive sender
 * names, find duplicate iflow names and validate. The inbound list getter replaces null with a
 * stored empty list, so the loops here never meet a null list. Defaults should be filled with
 * initProfileTypeIfNull before initRuntimeProfileIfNull, because the latter acts only on existing
 * options. JsonIgnore keeps the derived getters out of JSON output.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class MigrationCheckRequest extends AbstractProcessRequest {

    private String piIntegrationObjectId;
    private String cpiAgentId;
    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;
    private boolean initialCheck;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;
    private String packageName;
    private List<XsltKeyWithFilePath> xsltKeysWithFilePath;
    private List<ReceiverSettings> receiverSettingsList;
    private List<CpiResource> cpiResources;
    private MigrationOptions migrationOptions;

    /**
     * Only null options are replaced, on the request and on every inbound entry, including
     * excluded ones; options that already exist are left unchanged.
     */
    public void initProfileTypeIfNull() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
        for (IFlowMigrationData iFlowMigrationData: getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.getMigrationOptions() == null) {
                iFlowMigrationData.setMigrationOptions(new MigrationOptions());
            }
        }
    }

    /**
     * With null request options nothing happens, so the "iflmap" default applies only if options
     * were created earlier.
     */
    public void initRuntimeProfileIfNull() {
        if (migrationOptions != null && migrationOptions.getRuntimeProfile() == null) {
            migrationOptions.setRuntimeProfile("iflmap");
        }
    }

    /**
     * The new list is stored in the field, so later calls return the same instance and additions
     * made through it persist.
     */
    public List<IFlowMigrationData> getInboundIflowMigrationDataList() {
        if (inboundIflowMigrationDataList == null) {
            inboundIflowMigrationDataList = new ArrayList<>();
        }
        return inboundIflowMigrationDataList;
    }

    @JsonIgnore
    public IFlowMigrationData getFirstIflowMigrationData() {
        // Throws IndexOutOfBoundsException when there are no inbound entries, because the getter
        // yields an empty list, not null.
        return getInboundIflowMigrationDataList().get(0);
    }

    @JsonIgnore
    public Set<String> getInboundProcessingSenderNames() {
        // LinkedHashSet keeps names in first-seen order and drops repeats; entries naming senders
        // A, B, A give [A, B].
        Set<String> senderNames = new LinkedHashSet<>();
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            MigrationOptions iflowMigrationOptions = iFlowMigrationData.getMigrationOptions();
            if (iFlowMigrationData.isExcluded()) {
                continue;
            }
            // An entry adds its name only if its options have the pipeline inbound profile and a
            // non-blank sender name.
            if (iflowMigrationOptions != null
                    && ProfileType.PIPELINE_INBOUND.equals(iflowMigrationOptions.getProfileType())
                    && StringUtils.isNotBlank(iflowMigrationOptions.getSenderName())) {
                senderNames.add(iflowMigrationOptions.getSenderName());
            }
        }
        // The request-level sender name is a fallback, used only when no entry added a name.
        if (senderNames.isEmpty() && migrationOptions != null && StringUtils.isNotBlank(migrationOptions.getSenderName())) {
            senderNames.add(migrationOptions.getSenderName());
        }
        return senderNames;
    }

    @JsonIgnore
    public List<String> findDuplicateTechnicalNames() {
        // Names are gathered with repeats kept, since the duplicate search needs every occurrence.
        List<String> technicalNames = new ArrayList<>();
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.isExcluded()) {
                continue;
            }
            technicalNames.add(iFlowMigrationData.getIflowTechnicalName());
            MigrationOptions iflowMigrationOptions = iFlowMigrationData.getMigrationOptions();
            // Requires non-null request options. Under the pipeline-all profile, an
            // inbound-profile entry also adds a chain iflow name, built from the prefix, a sender
            // name derived from the entry's name and qualifier and the request's sender, and the
            // request's sender interface.
            if (ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType()) && iflowMigrationOptions != null
                    && ProfileType.PIPELINE_INBOUND.equals(iflowMigrationOptions.getProfileType())) {
                String chainSenderName = MigrationUtils.buildChainSenderName(iflowMigrationOptions.getSenderName(), iflowMigrationOptions.getSenderQualifier(), migrationOptions.getSenderName());
                technicalNames.add(MigrationUtils.buildIflowChainTechnicalName(
                        iflowTechnicalNamePrefix,
                        chainSenderName,
                        migrationOptions.getSenderInterface()
                ));
            }
        }
        // Outbound names come from each interface of each receiver. Excluded receivers, null
        // interface lists, excluded interfaces and missing or excluded iflow data add nothing.
        if (receiverSettingsList != null) {
            for (ReceiverSettings receiverSettings : receiverSettingsList) {
                if (receiverSettings.isExcluded() || receiverSettings.getInterfaceSettingsList() == null) {
                    continue;
                }
                for (InterfaceSettings interfaceSettings : receiverSettings.getInterfaceSettingsList()) {
                    IFlowMigrationData outboundIflowMigrationData = interfaceSettings.getIflowMigrationData();
                    if (interfaceSettings.isExcluded() || outboundIflowMigrationData == null || outboundIflowMigrationData.isExcluded()) {
                        continue;
                    }
                    technicalNames.add(outboundIflowMigrationData.getIflowTechnicalName());
                }
            }
        }
        return MigrationUtils.findDuplicateNames(technicalNames);
    }

    public void validate() {
        // Failed checks are recorded rather than thrown one by one, so a single exception with the
        // prefix can report them all.
        final Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationCheckRequest is not valid: ");

        validator.requireStringIsNotBlank(piIntegrationObjectId, "piIntegrationObjectId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(iflowTechnicalNamePrefix, "iflowTechnicalNamePrefix must be defined");
        validator.requireStringIsNotBlank(iflowDisplayedNamePrefix, "iflowDisplayedNamePrefix must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");
        // The loop below reads the list through its getter, so a null list only registers an error
        // here and the loop then runs over an empty list.
        validator.requireCollectionIsNotEmpty(inboundIflowMigrationDataList, "it must have at least one IFlowMigrationData object");

        // Excluded entries skip the name checks, so blank names on them pass.
        for (IFlowMigrationData iFlowMigrationData : getInboundIflowMigrationDataList()) {
            if (iFlowMigrationData.isExcluded()) {
                continue;
            }
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowTechnicalName(), "iflowTechnicalName must be defined for IFlowMigrationData object");
            validator.requireStringIsNotBlank(iFlowMigrationData.getIflowDisplayedName(), "iflowDisplayedName must be defined for IFlowMigrationData object");
        }
        // The shared checks write to the same validator, so their errors arrive in the same
        // exception.
        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }

    @Getter
    @Setter
    @ToString
    public static class XsltKeyWithFilePath {
        /**
         * Links an XSLT key to a migration template id; the boxed Boolean lets useCloudConnector
         * be null as well as true or false.
         */
        private XsltKey xsltKey;
        private String migrationTemplateId;
        private Boolean useCloudConnector;
    }
}
