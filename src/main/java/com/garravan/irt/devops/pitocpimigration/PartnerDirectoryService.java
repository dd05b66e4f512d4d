/*
 * Builds partner-directory content for a migration and writes it to a target agent, through a
 * facade over the partner directory. The public methods take partner and request data from a
 * MigrationProcessContext and pass them to private create-or-update and delete-if-exists helpers.
 * XSLT text for receiver and interface determination comes from PartnerDirectoryXsltBuilder and is
 * stored as binary parameters, while plain values are stored as string parameters. Each helper
 * that reaches the directory records the object name in the context's synchronization map by type,
 * and records created or changed objects in its uploaded list. Two preview methods build the same
 * XSLT and diff it against the stored value without writing anything.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterMetadata;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.XsltMode;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildInterfaceDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.dto.request.BuildReceiverDeterminationXsltRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class PartnerDirectoryService {

    /**
     * Loads the IntegratedConfiguration750 for a PI integration object, which the two preview
     * methods pass to the XSLT builder.
     */
    private final MigrationUtilsService migrationUtilsService;
    /**
     * The only route used here for reading, creating, updating and deleting partner-directory
     * parameters and alternative partners.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    /**
     * Resolves the target agent for the preview methods; the context-driven methods take the agent
     * from MigrationProcessContext instead.
     */
    private final AgentSearchService agentSearchService;
    /**
     * Turns the stored and the newly built XSLT bytes into the DiffReport returned by the preview
     * methods.
     */
    private final DiffHelper diffHelper;

    /**
     * Preview only: builds the receiver-determination XSLT from the request and diffs it against
     * the binary parameter "receiverDetermination" stored for the request's partner id on the
     * target agent. Nothing is written to the directory or the migration context.
     */
    public DiffReport buildReceiverDeterminationXsltAndCompareWithExisting(BuildReceiverDeterminationXsltRequest request, String organizationId) {
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(
            request.getPiIntegrationObjectId(),
            organizationId
        );
        // The third argument is true only when the request's mode is XsltMode.SINGLE_XSLT; it is
        // the same flag that uploadReceiverDeterminationXslt receives as
        // mergeWithInterfaceDeterminations.
        String receiverDeterminationXslt = PartnerDirectoryXsltBuilder.buildReceiverDeterminationXslt(
            request.getReceiverSettingsList(),
            integratedConfiguration,
            request.getXsltMode() == XsltMode.SINGLE_XSLT
        );
        Agent targetAgent = agentSearchService.getById(request.getTargetAgentId(), organizationId, false);
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional =
            partnerDirectoryParametersServiceFacade.retrieveBinaryParameter("receiverDetermination", request.getPartnerId(), targetAgent);
        // If no parameter exists, or its value cannot be decoded (decodeBase64Value then returns
        // an empty array), the new XSLT is compared against zero bytes.
        byte[] existingVersion = partnerDirectoryParameterOptional.isPresent()
            ? decodeBase64Value(partnerDirectoryParameterOptional.get().getValue()) : new byte[0];
        // The stored side is decoded Base64 bytes and the new side is the UTF-8 encoding of the
        // built string, so both sides of the comparison are raw bytes.
        return diffHelper.compareAndBuildReport(existingVersion, receiverDeterminationXslt.getBytes(StandardCharsets.UTF_8), FileType.XML);
    }

    /**
     * Preview for one service's interface-determination XSLT. It mirrors the receiver variant but
     * reads the parameter whose id is built from the request's service name, and it has no
     * single-XSLT flag.
     */
    public DiffReport buildInterfaceDeterminationXsltAndCompareWithExisting(BuildInterfaceDeterminationXsltRequest request, String organizationId) {
        IntegratedConfiguration750 integratedConfiguration = migrationUtilsService.getIntegratedConfiguration(
            request.getPiIntegrationObjectId(),
            organizationId
        );
        String interfaceDeterminationXslt = PartnerDirectoryXsltBuilder.buildInterfaceDeterminationXslt(
            request.getInterfaceSettingsList(),
            integratedConfiguration
        );
        Agent targetAgent = agentSearchService.getById(request.getTargetAgentId(), organizationId, false);
        String pid = request.getPartnerId();
        // For a service name "OrderService" this yields "interfaceDetermination_OrderService"; the
        // upload and delete methods build the id the same way, so all of them address one
        // parameter.
        String paramId = getInterfaceDeterminationParamId(request.getServiceName());
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional = partnerDirectoryParametersServiceFacade
            .retrieveBinaryParameter(paramId, pid, targetAgent);
        byte[] existingVersion = partnerDirectoryParameterOptional.isPresent()
            ? decodeBase64Value(partnerDirectoryParameterOptional.get().getValue()) : new byte[0];
        return diffHelper.compareAndBuildReport(existingVersion, interfaceDeterminationXslt.getBytes(StandardCharsets.UTF_8), FileType.XML);
    }

    /**
     * Convenience overload that takes the sender name and sender interface from the migration
     * options.
     */
    public Optional<AlternativePartner> retrieveAlternativePartner(MigrationOptions migrationOptions, Agent targetAgent) {
        return retrieveAlternativePartner(migrationOptions.getSenderName(), migrationOptions.getSenderInterface(), targetAgent);
    }

    public Optional<AlternativePartner> retrieveAlternativePartner(
        String senderName, String senderInterface, Agent targetAgent
    ) {
        // The scheme is always "SenderInterface", the same scheme
        // createAlternativePartnerIfMissing uses when it builds names and creates partners, so
        // this lookup finds the partners that method creates.
        return partnerDirectoryParametersServiceFacade.retrieveAlternativePartner(
            senderName,
            "SenderInterface",
            senderInterface,
            targetAgent
        );
    }

    /**
     * For each inbound-processing sender name, ensures that an alternative partner exists with
     * that name as agency, the sender interface as id and the options' partner id as pid. An empty
     * sender-name list creates nothing and tracks nothing.
     */
    public void createAlternativePartner(MigrationProcessContext migrationProcessContext) {
        MigrationOptions migrationOptions = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions();
        String id = migrationOptions.getSenderInterface();
        String pid = migrationOptions.getPartnerId();
        for (String agency : migrationProcessContext.getMigrationCheckRequest().getInboundProcessingSenderNames()) {
            createAlternativePartnerIfMissing(migrationProcessContext, agency, id, pid);
        }
    }

    /**
     * Builds the receiver-determination XSLT from the given settings and stores it as binary
     * parameter "receiverDetermination" under the partner id from the migration options, creating
     * or updating it only when the content differs.
     */
    public void uploadReceiverDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        List<ReceiverSettings> receiverSettingsList,
        IntegratedConfiguration750 integratedConfiguration,
        boolean mergeWithInterfaceDeterminations
    ) {
        log.debug("#uploadReceiverDeterminationXslt: receiverSettingsList = {}", receiverSettingsList);
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        String receiverDeterminationXslt = PartnerDirectoryXsltBuilder.buildReceiverDeterminationXslt(
            receiverSettingsList,
            integratedConfiguration,
            mergeWithInterfaceDeterminations
        );
        // "receiverDetermination" is also the id used by the string variant below; the delete
        // methods are there so that only one of the two forms remains for a partner.
        uploadBinaryParameter(migrationProcessContext, "receiverDetermination", pid, receiverDeterminationXslt);
    }

    /**
     * Stores the service name as string parameter "receiverDetermination" for the partner, using
     * the same create, update or skip rules as the binary upload.
     */
    public void uploadReceiverDeterminationStringParameter(
        MigrationProcessContext migrationProcessContext,
        String serviceName
    ) {
        log.debug("#uploadReceiverDeterminationStringParameter: serviceName = {}", serviceName);
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        uploadStringParameter(migrationProcessContext, "receiverDetermination", pid, serviceName);
    }

    /**
     * Builds the interface-determination XSLT for one service and stores it as a binary parameter
     * under "interfaceDetermination_" plus the service name for the migration's partner id.
     */
    public void uploadInterfaceDeterminationXslt(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        List<InterfaceSettings> interfaceSettingsList,
        IntegratedConfiguration750 integratedConfiguration
    ) {
        log.debug("#uploadInterfaceDeterminationXslt: interfaceSettingsList = {}, serviceName = {}", interfaceSettingsList, serviceName);
        String interfaceDeterminationXslt = PartnerDirectoryXsltBuilder.buildInterfaceDeterminationXslt(
            interfaceSettingsList,
            integratedConfiguration
        );
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        String paramId = getInterfaceDeterminationParamId(serviceName);
        uploadBinaryParameter(migrationProcessContext, paramId, pid, interfaceDeterminationXslt);
    }

    /**
     * Stores the given url as a string parameter under the service's interface-determination id,
     * for example "interfaceDetermination_OrderService".
     */
    public void uploadInterfaceDeterminationStringParameter(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        String url
    ) {
        log.debug("#uploadInterfaceDeterminationStringParameter: serviceName = {}, url = {}", serviceName, url);
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        String paramId = getInterfaceDeterminationParamId(serviceName);
        uploadStringParameter(migrationProcessContext, paramId, pid, url);
    }

    /**
     * Deletes the binary "receiverDetermination" parameter if present; the logged reason is always
     * DIFFERENT_XSLT_MODE and includes the mode currently in the migration options.
     */
    public void deleteReceiverDeterminationBinaryParameterIfExists(MigrationProcessContext migrationProcessContext) {
        log.debug("#deleteReceiverDeterminationBinaryParameterIfExists");
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        deleteBinaryParameterIfExists(migrationProcessContext, "receiverDetermination", pid, ParameterDeletionReason.DIFFERENT_XSLT_MODE);
    }

    /**
     * String counterpart of the method above, also with the fixed reason DIFFERENT_XSLT_MODE.
     */
    public void deleteReceiverDeterminationStringParameterIfExists(MigrationProcessContext migrationProcessContext) {
        log.debug("#deleteReceiverDeterminationStringParameterIfExists");
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        deleteStringParameterIfExists(migrationProcessContext, "receiverDetermination", pid, ParameterDeletionReason.DIFFERENT_XSLT_MODE);
    }

    /**
     * Unlike the receiver deletes, the caller chooses the reason, which only changes the progress
     * message written after deletion.
     */
    public void deleteInterfaceDeterminationBinaryParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        ParameterDeletionReason parameterDeletionReason
    ) {
        log.debug("#deleteInterfaceDeterminationBinaryParameterIfExists: serviceName = {}, parameterDeletionReason = {}", serviceName, parameterDeletionReason);
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        String paramId = getInterfaceDeterminationParamId(serviceName);
        deleteBinaryParameterIfExists(migrationProcessContext, paramId, pid, parameterDeletionReason);
    }

    /**
     * Same as the binary interface delete, but it targets the string parameter with the same id.
     */
    public void deleteInterfaceDeterminationStringParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String serviceName,
        ParameterDeletionReason parameterDeletionReason
    ) {
        log.debug("#deleteInterfaceDeterminationStringParameterIfExists: serviceName = {}, parameterDeletionReason = {}", serviceName, parameterDeletionReason);
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        String paramId = getInterfaceDeterminationParamId(serviceName);
        deleteStringParameterIfExists(migrationProcessContext, paramId, pid, parameterDeletionReason);
    }

    /**
     * Stores the url as string parameter "InboundConversionEndpoint" for the migration's partner
     * id, with the usual create, update or skip rules.
     */
    public void uploadInboundConversionEndpoint(MigrationProcessContext migrationProcessContext, String url) {
        String pid = migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getPartnerId();
        uploadStringParameter(migrationProcessContext, "InboundConversionEndpoint", pid, url);
    }

    /**
     * Registers the alternative partner for synchronization even if it already exists, then
     * creates it only when the lookup finds nothing. Only a real creation is added to the uploaded
     * list and logged to progress, so an existing partner stays as it is.
     */
    private void createAlternativePartnerIfMissing(
        MigrationProcessContext migrationProcessContext,
        String agency,
        String id,
        String pid
    ) {
        // This name is the key used in both the synchronization map and the uploaded list, so both
        // entries point to the same object.
        String pdObjectName = PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(agency, "SenderInterface", id);
        // computeIfAbsent creates the list for ALTERNATIVE_PARTNER on first use; a repeated call
        // with the same agency adds the name again, because the value is a List.
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.ALTERNATIVE_PARTNER, k -> new ArrayList<>())
            .add(pdObjectName);
        Optional<AlternativePartner> alternativePartnerOptional =
            partnerDirectoryParametersServiceFacade.retrieveAlternativePartner(agency, "SenderInterface", id, migrationProcessContext.getTargetAgent());
        if (alternativePartnerOptional.isEmpty()) {
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = createPartnerDirectoryAlternativePartnerRequest(
                migrationProcessContext,
                id,
                pid,
                agency,
                "SenderInterface"
            );
            // The creating user is the current user's technical id from the migration request; the
            // trailing false is passed unchanged to the facade.
            partnerDirectoryParametersServiceFacade.createAlternativePartner(
                partnerDirectoryParameterRequest,
                migrationProcessContext.getTargetAgent(),
                migrationProcessContext.getMigrationRequest().getCurrentUserTechnicalId(),
                false
            );
            migrationProcessContext.getUploadedPartnerDirectoryParameters().add(
                new MigrationProcessContext.PdParamShortInfo(pdObjectName, TrackedObjectType.ALTERNATIVE_PARTNER)
            );
            migrationProcessContext.logProgress(String.format("Alternative partner '%s' is created", pdObjectName));
        }
    }

    /**
     * Create, update or skip for a binary parameter that holds XSLT text. The object is always
     * recorded for synchronization before the lookup. A missing parameter is created, a stored
     * value that differs is replaced, and an equal value is left in place with a progress note.
     * Only creation and update add to the uploaded list.
     */
    private void uploadBinaryParameter(MigrationProcessContext migrationProcessContext, String id, String pid, String xslt) {
        log.debug("#uploadBinaryParameter: id = {}, pid = {}", id, pid);
        // The tracked name is derived from pid and id, so the binary and string forms of
        // "receiverDetermination" get the same name and differ only by their TrackedObjectType.
        String pdObjectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.BINARY_PARAMETER, k -> new ArrayList<>())
            .add(pdObjectName);
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional =
            partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(id, pid, migrationProcessContext.getTargetAgent());
        // Encoded once as UTF-8, and used both for the comparison and as the request payload.
        byte[] newXsltValue = xslt.getBytes(StandardCharsets.UTF_8);
        if (partnerDirectoryParameterOptional.isEmpty()) {
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = createPartnerDirectoryBinaryParameterRequest(
                migrationProcessContext,
                id,
                pid,
                newXsltValue
            );
            partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                partnerDirectoryParameterRequest,
                migrationProcessContext.getTargetAgent(),
                migrationProcessContext.getMigrationRequest().getCurrentUserTechnicalId(),
                false
            );
            migrationProcessContext.getUploadedPartnerDirectoryParameters().add(
                new MigrationProcessContext.PdParamShortInfo(pdObjectName, TrackedObjectType.BINARY_PARAMETER)
            );
            migrationProcessContext.logProgress(String.format("Binary parameter '%s' is created", pdObjectName));
        } else {
            // The stored value comes back as Base64 text and is decoded before comparison, so the
            // check is done on content bytes rather than on the encoded text.
            String existingBase64Value = partnerDirectoryParameterOptional.get().getValue();
            byte[] existingXsltValue = decodeBase64Value(existingBase64Value);
            // Arrays.equals compares content. If the stored value fails to decode it becomes an
            // empty array, so any non-empty XSLT counts as different and is uploaded again; an
            // empty XSLT against an undecodable value is skipped.
            if (!Arrays.equals(existingXsltValue, newXsltValue)) {
                PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = createPartnerDirectoryBinaryParameterRequest(
                    migrationProcessContext,
                    id,
                    pid,
                    newXsltValue
                );
                // An update sends the full new value built the same way as for creation, not a
                // delta.
                partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    partnerDirectoryParameterRequest,
                    migrationProcessContext.getTargetAgent(),
                    migrationProcessContext.getMigrationRequest().getCurrentUserTechnicalId(),
                    false
                );
                migrationProcessContext.getUploadedPartnerDirectoryParameters().add(
                    new MigrationProcessContext.PdParamShortInfo(pdObjectName, TrackedObjectType.BINARY_PARAMETER)
                );
                migrationProcessContext.logProgress(String.format("Binary parameter '%s' is updated", pdObjectName));
            } else {
                // No call goes to the directory here and nothing is added to the uploaded list,
                // but the name was already added to the synchronization map above.
                migrationProcessContext.logProgress(
                    String.format("Binary parameter '%s' is not updated because it has the same value as the existing one", pdObjectName)
                );
            }
        }
    }

    /**
     * String-parameter version of uploadBinaryParameter: same tracking, same create, update or
     * skip branches, but the value is compared and sent as text without encoding.
     */
    private void uploadStringParameter(MigrationProcessContext migrationProcessContext, String id, String pid, String value) {
        log.debug("#uploadStringParameter: id = {}, pid = {}, value = {}", id, pid, value);
        String pdObjectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
        migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
            .computeIfAbsent(TrackedObjectType.STRING_PARAMETER, k -> new ArrayList<>())
            .add(pdObjectName);
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional =
            partnerDirectoryParametersServiceFacade.retrieveStringParameter(id, pid, migrationProcessContext.getTargetAgent());
        if (partnerDirectoryParameterOptional.isEmpty()) {
            PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = createPartnerDirectoryStringParameterRequest(
                migrationProcessContext,
                id,
                pid,
                value
            );
            partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                partnerDirectoryParameterRequest,
                migrationProcessContext.getTargetAgent(),
                migrationProcessContext.getMigrationRequest().getCurrentUserTechnicalId(),
                false
            );
            migrationProcessContext.getUploadedPartnerDirectoryParameters().add(
                new MigrationProcessContext.PdParamShortInfo(pdObjectName, TrackedObjectType.STRING_PARAMETER)
            );
            migrationProcessContext.logProgress(String.format("String parameter '%s' is created", pdObjectName));
        } else {
            String existingValue = partnerDirectoryParameterOptional.get().getValue();
            // Objects.equals tolerates null on either side; a stored null and a new null count as
            // equal and skip the update.
            if (!Objects.equals(existingValue, value)) {
                PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = createPartnerDirectoryStringParameterRequest(
                    migrationProcessContext,
                    id,
                    pid,
                    value
                );
                partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    partnerDirectoryParameterRequest,
                    migrationProcessContext.getTargetAgent(),
                    migrationProcessContext.getMigrationRequest().getCurrentUserTechnicalId(),
                    false
                );
                migrationProcessContext.getUploadedPartnerDirectoryParameters().add(
                    new MigrationProcessContext.PdParamShortInfo(pdObjectName, TrackedObjectType.STRING_PARAMETER)
                );
                migrationProcessContext.logProgress(String.format("String parameter '%s' is updated", pdObjectName));
            } else {
                migrationProcessContext.logProgress(
                    String.format("String parameter '%s' is not updated because it has the same value as the existing one", pdObjectName)
                );
            }
        }
    }

    /**
     * Deletes a string parameter only when the lookup finds it. Unlike the upload helpers, the
     * name is added for synchronization only when a deletion actually happens, and nothing goes
     * into the uploaded list.
     */
    private void deleteStringParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String id,
        String pid,
        ParameterDeletionReason parameterDeletionReason
    ) {
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional =
            partnerDirectoryParametersServiceFacade.retrieveStringParameter(id, pid, migrationProcessContext.getTargetAgent());
        if (partnerDirectoryParameterOptional.isPresent()) {
            String pdObjectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
            migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
                .computeIfAbsent(TrackedObjectType.STRING_PARAMETER, k -> new ArrayList<>())
                .add(pdObjectName);
            // The key carries only pid, id and type; the two trailing positions are null for a
            // plain parameter.
            PartnerDirectoryParameterKey partnerDirectoryParameterKey =
                new PartnerDirectoryParameterKey(pid, id, TrackedObjectType.STRING_PARAMETER, null, null);
            // Deletion goes by target agent id and organization id instead of the agent object; a
            // single-element list removes exactly this parameter.
            partnerDirectoryParametersServiceFacade.deletePartnerDirectoryParameters(
                Collections.singletonList(partnerDirectoryParameterKey),
                migrationProcessContext.getTargetAgent().getId(),
                migrationProcessContext.getOrganizationId(),
                false
            );
            // Only the progress message depends on the reason; by this point the deletion has
            // already been requested for either value.
            switch (parameterDeletionReason) {
                case DIFFERENT_XSLT_MODE:
                    migrationProcessContext.logProgress(
                        String.format(
                            "String parameter '%s' is deleted because XSLT Mode '%s' is used",
                            pdObjectName,
                            migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getXsltMode()
                        )
                    );
                    break;
                case EXCLUDED_RECEIVER:
                    migrationProcessContext.logProgress(
                        String.format(
                            "String parameter '%s' is deleted because receiver is excluded",
                            pdObjectName
                        )
                    );
                    break;
            }
        }
    }

    /**
     * Binary mirror of deleteStringParameterIfExists: it looks up with retrieveBinaryParameter and
     * builds the key with BINARY_PARAMETER, and otherwise follows the same steps and messages.
     */
    private void deleteBinaryParameterIfExists(
        MigrationProcessContext migrationProcessContext,
        String id,
        String pid,
        ParameterDeletionReason parameterDeletionReason
    ) {
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOptional =
            partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(id, pid, migrationProcessContext.getTargetAgent());
        if (partnerDirectoryParameterOptional.isPresent()) {
            String pdObjectName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(pid, id);
            migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization()
                .computeIfAbsent(TrackedObjectType.BINARY_PARAMETER, k -> new ArrayList<>())
                .add(pdObjectName);
            PartnerDirectoryParameterKey partnerDirectoryParameterKey =
                new PartnerDirectoryParameterKey(pid, id, TrackedObjectType.BINARY_PARAMETER, null, null);
            partnerDirectoryParametersServiceFacade.deletePartnerDirectoryParameters(
                Collections.singletonList(partnerDirectoryParameterKey),
                migrationProcessContext.getTargetAgent().getId(),
                migrationProcessContext.getOrganizationId(),
                false
            );
            switch (parameterDeletionReason) {
                case DIFFERENT_XSLT_MODE:
                    migrationProcessContext.logProgress(
                        String.format(
                            "Binary parameter '%s' is deleted because XSLT Mode '%s' is used",
                            pdObjectName,
                            migrationProcessContext.getMigrationCheckRequest().getMigrationOptions().getXsltMode()
                        )
                    );
                    break;
                case EXCLUDED_RECEIVER:
                    migrationProcessContext.logProgress(
                        String.format(
                            "Binary parameter '%s' is deleted because receiver is excluded",
                            pdObjectName
                        )
                    );
                    break;
            }
        }
    }

    /**
     * Packs the alternative-partner identity into request metadata: pid, id, ALTERNATIVE_PARTNER,
     * the target agent id, agency and scheme, with the remaining positions null. No value is set,
     * since the identity alone defines the partner.
     */
    private PartnerDirectoryParameterRequest createPartnerDirectoryAlternativePartnerRequest(
        MigrationProcessContext migrationProcessContext,
        String id,
        String pid,
        String agency,
        String scheme
    ) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata(
            pid,
            id,
            null,
            TrackedObjectType.ALTERNATIVE_PARTNER,
            migrationProcessContext.getTargetAgent().getId(),
            null,
            agency,
            scheme
        );
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Metadata for a binary parameter carries "xsl" in its third position and BINARY_PARAMETER as
     * type; the raw bytes go into valueBytes and are not Base64 text.
     */
    private PartnerDirectoryParameterRequest createPartnerDirectoryBinaryParameterRequest(
        MigrationProcessContext migrationProcessContext,
        String id,
        String pid,
        byte[] valueBytes
    ) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata(
            pid,
            id,
            "xsl",
            TrackedObjectType.BINARY_PARAMETER,
            migrationProcessContext.getTargetAgent().getId(),
            null,
            null,
            null
        );
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        partnerDirectoryParameterRequest.setValueBytes(valueBytes);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Same metadata layout as the binary request but with no "xsl" marker and type
     * STRING_PARAMETER; the value goes into the text field rather than valueBytes.
     */
    private PartnerDirectoryParameterRequest createPartnerDirectoryStringParameterRequest(
        MigrationProcessContext migrationProcessContext,
        String id,
        String pid,
        String value
    ) {
        PartnerDirectoryParameterRequest partnerDirectoryParameterRequest = new PartnerDirectoryParameterRequest();
        PartnerDirectoryParameterMetadata partnerDirectoryParameterMetadata = new PartnerDirectoryParameterMetadata(
            pid,
            id,
            null,
            TrackedObjectType.STRING_PARAMETER,
            migrationProcessContext.getTargetAgent().getId(),
            null,
            null,
            null
        );
        partnerDirectoryParameterRequest.setPartnerDirectoryParameterMetadata(partnerDirectoryParameterMetadata);
        partnerDirectoryParameterRequest.setValue(value);
        return partnerDirectoryParameterRequest;
    }

    /**
     * Uses the MIME decoder, which skips characters outside the Base64 alphabet, such as line
     * breaks in wrapped stored values. Input it still cannot decode is logged with the raw text
     * and mapped to an empty array instead of an exception, so callers treat it like an empty
     * stored value.
     */
    private byte[] decodeBase64Value(String existingBase64Value) {
        try {
            return Base64.getMimeDecoder().decode(existingBase64Value);
        } catch (IllegalArgumentException ex) {
            log.error(String.format("Can't decode value '%s': ", existingBase64Value), ex);
            return new byte[0];
        }
    }

    /**
     * Single place that builds per-service parameter ids; a null service name gives
     * "interfaceDetermination_null", because String.format prints null as that word.
     */
    private String getInterfaceDeterminationParamId(String serviceName) {
        return String.format("interfaceDetermination_%s", serviceName);
    }

    /**
     * Passed by callers of the interface-determination delete methods; it only selects the
     * progress message written after a parameter is removed.
     */
    public enum ParameterDeletionReason {
        DIFFERENT_XSLT_MODE,
        EXCLUDED_RECEIVER
    }
}
