/*
 * Builds change overviews for tracked objects of the types party, component, system, channel, ICO,
 * sender agreement, receiver agreement and scenario. There are three entry points: one for a
 * single object looked up by ids, which returns joined text; one for a single transport item,
 * which returns an optional structured result; and one for a whole transport. All three resolve
 * entities through DAOs scoped by organization and then call generateChangesOverviewForOneObject.
 * That method dispatches on object type to the matching source-object-state processor and returns
 * its ChangeLog. For whole transports, overviews already stored in the blob store are reused where
 * the target item finished, and the rest are generated in parallel.
 */
package com.garravan.irt.devops.transport.pro;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.common.util.classloader.ClassLoaderPreservingHandlerFactory;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProChannelSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProComponentSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProIcoSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProPartySourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProReceiverAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProScenarioSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSenderAgreementSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.ProSystemSourceObjectStateProcessor;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.ChangeLog;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangeLogEntry;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportItemChangesOverviewResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@RequiredArgsConstructor
@Slf4j
@Service
public class ObjectChangesOverviewService {

    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * There is one processor per object type handled by the switch in
     * generateChangesOverviewForOneObject, and that switch is the only place they are used.
     */
    private final ProPartySourceObjectStateProcessor proPartySourceObjectStateProcessor;
    private final ProComponentSourceObjectStateProcessor proComponentSourceObjectStateProcessor;
    private final ProSystemSourceObjectStateProcessor proSystemSourceObjectStateProcessor;
    private final ProIcoSourceObjectStateProcessor proIcoSourceObjectStateProcessor;
    private final ProSenderAgreementSourceObjectStateProcessor proSenderAgreementSourceObjectStateProcessor;
    private final ProReceiverAgreementSourceObjectStateProcessor proReceiverAgreementSourceObjectStateProcessor;
    private final ProChannelSourceObjectStateProcessor proChannelSourceObjectStateProcessor;
    private final ProScenarioSourceObjectStateProcessor proScenarioSourceObjectStateProcessor;
    private final TransportModelInitializationService transportModelInitializationService;
    /**
     * Used only to deserialize stored TransportItemChangesOverviewResult payloads from the blob
     * store.
     */
    private final ObjectMapper jsonObjectMapper;

    /**
     * When sourceTransportItemId is given, it overrides both sourceTrackedObjectId and
     * landscapeId, which are then taken from the item and from the transport that owns it. The
     * result joins each change log entry's text with newlines, so an empty change log gives an
     * empty string.
     */
    public String prepareObjectChangesOverview(
        String landscapeId,
        String sourceTrackedObjectId,
        String sourceTransportItemId,
        String organizationId,
        boolean compareTargetAndPreparedObjectsIfPossible,
        boolean batchMode
    ) {
        log.debug("Preparing object changes overview");

        // Failed lookups are reported through this validator, which is given
        // IllegalArgumentException::new as its exception factory. Each check comes right after its
        // lookup, so later steps only see values that passed the check.
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        TransportItem sourceTransportItem = null;
        if (sourceTransportItemId != null) {
            sourceTransportItem = transportDao.getTransportItemByIdAndOrganizationId(sourceTransportItemId, organizationId, batchMode);
            operationValidator.requireObjectIsNotNull(
                sourceTransportItem,
                "Source transport item wasn't found by id " + sourceTransportItemId
            );
            sourceTrackedObjectId = sourceTransportItem.getTrackedObjectId();
            Transport transport = transportDao.getByIdAndOrganizationId(sourceTransportItem.getTransportId(), organizationId, batchMode);
            landscapeId = transport.getLandscapeId();
        }
        TrackedObject sourceTrackedObject = trackedObjectDao.getByIdAndOrganizationId(sourceTrackedObjectId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(
            sourceTrackedObject,
            "Source tracked object wasn't found by id " + sourceTrackedObjectId
        );
        // The landscape lookup uses landscapeId as it stands after the optional override above.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(landscape, "Landscape wasn't found by id " + landscapeId);

        ChangeLog changesOverview = generateChangesOverviewForOneObject(
            sourceTrackedObject,
            landscape,
            sourceTransportItem,
            compareTargetAndPreparedObjectsIfPossible,
            batchMode
        );
        return changesOverview.getEntries().stream()
            .map(TransportChangeLogEntry::getChangesText)
            .collect(Collectors.joining("\n"));
    }

    /**
     * Types outside the supported changes-overview list give Optional.empty() and no error. The
     * organization comes from the landscape, and the target-versus-prepared comparison is always
     * requested.
     */
    public Optional<TransportItemChangesOverviewResult> prepareTransportItemChangesOverview(
        TransportItem sourceTransportItem,
        Landscape landscape,
        boolean batchMode
    ) {
        log.debug("Preparing transport item object changes overview");

        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        TrackedObject sourceTrackedObject = trackedObjectDao.getByIdAndOrganizationId(sourceTransportItem.getTrackedObjectId(), landscape.getOrganizationId(), batchMode);
        operationValidator.requireObjectIsNotNull(
            sourceTrackedObject,
            "Source tracked object wasn't found by id " + sourceTransportItem.getTrackedObjectId()
        );

        if (!TrackedObjectType.getTrackedObjectTypesSupportedChangesOverview().contains(sourceTrackedObject.getObjectType())) {
            return Optional.empty();
        } else {
            ChangeLog changesOverview = generateChangesOverviewForOneObject(
                sourceTrackedObject,
                landscape,
                sourceTransportItem,
                true,
                batchMode
            );
            return Optional.of(
                TransportItemChangesOverviewResult.builder()
                    .targetTrackedObjectName(sourceTrackedObject.getName())
                    .objectType(sourceTrackedObject.getObjectType())
                    .changeScope(changesOverview.getChangeScope())
                    .changeLogEntries(changesOverview.getEntries())
                    .build()
            );
        }
    }

    /**
     * Works in two phases. A sequential pass sorts each source item into one of four cases:
     * skipped, failed, reused from storage, or queued. A parallel pass then generates overviews
     * for the queued items. Reused results come first in the returned list, followed by the
     * generated ones in queue order.
     */
    public TransportChangesOverviewResult prepareTransportObjectsChangesOverview(
        String transportTechnicalId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("Preparing transport objects changes overview");
        Validator<IllegalArgumentException> operationValidator = new Validator<>(IllegalArgumentException::new, false, "");
        Transport transport = transportDao.getTransportByIdOrTechnicalId(transportTechnicalId, organizationId, batchMode);
        operationValidator.requireObjectIsNotNull(transport, "Transport wasn't found by technical id " + transportTechnicalId);
        // This must run before the loop, because the loop and the parallel phase read
        // getTrackedObject() from the items instead of loading each object.
        transportModelInitializationService.initTrackedObjectsForTransportItems(transport.getTransportItems(), organizationId, batchMode);

        // Maps each source item id to the non-source item created for it. Collectors.toMap throws
        // IllegalStateException if two target items share one source item id.
        Map<String, TransportItem> sourceTransportItemIdToTargetTransportItem = transport.getTransportItems().stream()
            .filter(item -> !item.isSourceTransportItem())
            .collect(Collectors.toMap(TransportItem::getSourceTransportItemId, Function.identity()));

        TransportChangesOverviewResult transportChangesOverviewResult = new TransportChangesOverviewResult();
        List<TransportItem> sourceTransportItemsThatRequireChangesOverviewGeneration = new ArrayList<>();
        transport.getSourceTransportItems().forEach(sourceTransportItem -> {
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            operationValidator.requireObjectIsNotNull(
                sourceTrackedObject,
                "Source tracked object wasn't found by id " + sourceTransportItem.getTrackedObjectId()
            );
            TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItem.get(sourceTransportItem.getId());
            // The type check comes before the target-item check, so an unsupported object with no
            // target item is skipped and does not cause a failure.
            if (!TrackedObjectType.getTrackedObjectTypesSupportedChangesOverview().contains(sourceTrackedObject.getObjectType())) {
                // unsupported object types are skipped
            } else if (targetTransportItem == null) {
                throw new ApplicationException(String.format("Couldn't find target transport item for source transport item for %s", sourceTrackedObject.getName()));
            } else if (SetUtils.hashSet(TransportItemStatus.IMPORTED_SUCCESSFULLY, TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST).contains(targetTransportItem.getStatus())
                && StringUtils.isNotBlank(sourceTransportItem.getStoredObjectChangesOverviewId())) {
                // A stored overview is reused only when the target item imported successfully or
                // was skipped because it already existed, and the source item carries a non-blank
                // stored overview id. In every other case, such as a failed or pending import, the
                // item is queued to be regenerated.
                BlobStoreEntry storeEntry = blobStoreEntryDao.getByIdAndOrganizationId(sourceTransportItem.getStoredObjectChangesOverviewId(), organizationId, batchMode);
                operationValidator.requireObjectIsNotNull(
                    storeEntry,
                    "Stored transport item changes overview result wasn't found by id " + sourceTransportItem.getStoredObjectChangesOverviewId()
                );
                try {
                    // The entry must be decompressed before getPayload() is read as JSON. A
                    // decompression failure becomes an ApplicationException and ends the whole
                    // request.
                    storeEntry.decompress();
                } catch (IOException ex) {
                    log.error("Cannot decompress TransportItemChangesOverviewResult: ", ex);
                    throw new ApplicationException("Cannot decompress TransportItemChangesOverviewResult: ", ex);
                }
                try {
                    // Any deserialization error is wrapped in an ApplicationException, so one
                    // corrupt stored result fails the whole transport overview.
                    transportChangesOverviewResult.getTransportItemChangesOverviewResults().add(
                        jsonObjectMapper.readValue(storeEntry.getPayload(), TransportItemChangesOverviewResult.class)
                    );
                } catch (Exception ex) {
                    log.error("Cannot deserialize TransportItemChangesOverviewResult: ", ex);
                    throw new ApplicationException("Cannot deserialize TransportItemChangesOverviewResult: ", ex);
                }

            } else {
                sourceTransportItemsThatRequireChangesOverviewGeneration.add(sourceTransportItem);
            }
        });

        // The per-item function is wrapped by ClassLoaderPreservingHandlerFactory before it runs
        // on the parallel stream's worker threads. Collecting an ordered stream to a list keeps
        // the queue's order even though items are processed in parallel.
        transportChangesOverviewResult.getTransportItemChangesOverviewResults().addAll(
            sourceTransportItemsThatRequireChangesOverviewGeneration.parallelStream().map(
                ClassLoaderPreservingHandlerFactory.createFunction(
                    sourceTransportItem -> {
                        ChangeLog changesOverview = generateChangesOverviewForOneObject(
                            sourceTransportItem.getTrackedObject(),
                            transport.getLandscape(),
                            sourceTransportItem,
                            true,
                            batchMode
                        );
                        // Builds the same fields as prepareTransportItemChangesOverview, so
                        // generated and stored results have one shape.
                        return TransportItemChangesOverviewResult.builder()
                            .targetTrackedObjectName(sourceTransportItem.getTrackedObject().getName())
                            .objectType(sourceTransportItem.getTrackedObject().getObjectType())
                            .changeScope(changesOverview.getChangeScope())
                            .changeLogEntries(changesOverview.getEntries())
                            .build();
                    }
                )
            ).collect(Collectors.toList()));
        return transportChangesOverviewResult;
    }

    /**
     * Each case passes the same five arguments to its processor and returns only the ChangeLog
     * from the processor's result. Any other type throws IllegalArgumentException. The id-based
     * entry point can reach that exception, while the other two filter unsupported types out
     * before calling this method.
     */
    private ChangeLog generateChangesOverviewForOneObject(
        TrackedObject sourceTrackedObject,
        Landscape landscape,
        TransportItem sourceTransportItem,
        boolean compareTargetAndPreparedObjectsIfPossible,
        boolean batchMode
    ) {
        switch (sourceTrackedObject.getObjectType()) {
            case PARTY:
                return proPartySourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case COMPONENT:
                return proComponentSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case SYSTEM:
                return proSystemSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case CHANNEL:
                return proChannelSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case ICO:
                return proIcoSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case SENDER_AGREEMENT:
                return proSenderAgreementSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case RECEIVER_AGREEMENT:
                return proReceiverAgreementSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            case SCENARIO:
                return proScenarioSourceObjectStateProcessor.enrichSourceObject(
                    sourceTrackedObject,
                    landscape,
                    sourceTransportItem,
                    compareTargetAndPreparedObjectsIfPossible,
                    batchMode
                ).getChangeLog();
            default:
                throw new IllegalArgumentException(
                    String.format(
                        "Requested object has type %s that is not supported for object changes overview preparation at the moment",
                        sourceTrackedObject.getObjectType()
                    )
                );
        }
    }
}
