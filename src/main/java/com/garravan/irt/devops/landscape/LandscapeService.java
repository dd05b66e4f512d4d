package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.DeleteBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, changes and archives landscapes and chains binary landscapes: the landscapes of one
 * chain share a composite landscape id and are ordered by their order number.
 */
@Slf4j
@Service
public class LandscapeService {

    private final LandscapeDao landscapeDao;
    private final String apiManagementVirtualObjectPrefix;

    public LandscapeService(LandscapeDao landscapeDao,
                            @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}") String apiManagementVirtualObjectPrefix) {
        this.landscapeDao = landscapeDao;
        this.apiManagementVirtualObjectPrefix = apiManagementVirtualObjectPrefix;
    }

    /**
     * Creates the landscape with its items; the first item is the source system.
     */
    @Transactional
    public Landscape createLandscape(CreateLandscapeRequest request) {
        log.debug("#createLandscape: {}", request);
        validate(request);
        Landscape landscape = new Landscape();
        landscape.setOrganizationId(request.getOrganizationId());
        applyRequest(landscape, request);
        landscapeDao.insert(landscape, false);
        insertLandscapeItems(landscape, request.getLandscapeItems());
        log.info("Landscape {} was created by {}", landscape.getName(), request.getRequestedBy());
        return landscape;
    }

    /**
     * Replaces the data and the items of the landscape; its platform stays.
     */
    @Transactional
    public void updateLandscape(UpdateLandscapeRequest request, String organizationId, String currentUserTechnicalId) {
        log.debug("#updateLandscape: {}, {}, {}", request, organizationId, currentUserTechnicalId);
        Landscape landscape = getLandscape(request.getId(), organizationId, false);
        if (request.getPlatform() != null && request.getPlatform() != landscape.getPlatform()) {
            throw new IllegalArgumentException("Platform of a landscape can't be changed");
        }
        request.setPlatform(landscape.getPlatform());
        validate(request);
        applyRequest(landscape, request);
        landscapeDao.update(landscape, false);
        landscapeDao.deleteLandscapeItemsByLandscapeId(landscape.getId(), false);
        insertLandscapeItems(landscape, request.getLandscapeItems());
        log.info("Landscape {} was updated by {}", landscape.getName(), currentUserTechnicalId);
    }

    /**
     * Archives the landscape: it stays for the history of its tickets and transports but can't be
     * used for new ones.
     */
    @Transactional
    public void archiveLandscape(String landscapeId, String currentUserName, String currentUserEmail, String organizationId, boolean batchMode) {
        log.debug("#archiveLandscape: {}, {}, {}", landscapeId, currentUserName, organizationId);
        Landscape landscape = getLandscape(landscapeId, organizationId, batchMode);
        if (landscape.isArchived()) {
            throw new ApplicationException(String.format("Landscape %s is already archived", landscape.getName()));
        }
        landscape.setArchived(true);
        landscape.setArchivedDate(new Date());
        landscapeDao.update(landscape, batchMode);
        log.info("Landscape {} was archived by {} ({})", landscape.getName(), currentUserName, currentUserEmail);
    }

    /**
     * The default parameter mapping rules of every platform that has them, for binary and for
     * non-binary landscapes.
     */
    public List<DefaultParameterMappingRules> getDefaultParameterMappingRules() {
        List<DefaultParameterMappingRules> result = new ArrayList<>();
        for (Platform platform : Platform.getAvailablePlatformsForCompositeLandscape()) {
            for (boolean binary : new boolean[]{true, false}) {
                result.add(new DefaultParameterMappingRules(
                    platform, binary, ParameterMappingRules.createDefaultParameterMappingRules(platform, apiManagementVirtualObjectPrefix, binary)
                ));
            }
        }
        return result;
    }

    /**
     * Chains each successor to its predecessor: the successor joins the predecessor's chain right
     * after it. The successor's source system must be the predecessor's target system.
     */
    @Transactional
    public void addBinaryLandscapeLinks(List<AddBinaryLandscapeLinkRequest> requests, String organizationId, boolean batchMode) {
        for (AddBinaryLandscapeLinkRequest request : requests) {
            Landscape predecessor = getLandscape(request.getPredecessorLandscapeId(), organizationId, batchMode);
            Landscape successor = getLandscape(request.getSuccessorLandscapeId(), organizationId, batchMode);
            if (!predecessor.isBinary() || !successor.isBinary()) {
                throw new IllegalArgumentException("Only binary landscapes can be linked");
            }
            if (predecessor.getPlatform() != successor.getPlatform()) {
                throw new IllegalArgumentException("Linked landscapes must have the same platform");
            }
            if (!StringUtils.equals(predecessor.getFirstTargetLandscapeItem().getAgentId(), successor.getSourceLandscapeItem().getAgentId())) {
                throw new IllegalArgumentException(String.format(
                    "Source system of landscape %s must be the target system of landscape %s", successor.getName(), predecessor.getName()
                ));
            }
            if (successor.getCompositeLandscapeId() != null) {
                throw new IllegalArgumentException(String.format("Landscape %s is already linked", successor.getName()));
            }
            if (predecessor.getCompositeLandscapeId() == null) {
                predecessor.setCompositeLandscapeId(predecessor.getId());
                predecessor.setOrderNumber(0);
                landscapeDao.update(predecessor, batchMode);
            }
            successor.setCompositeLandscapeId(predecessor.getCompositeLandscapeId());
            successor.setOrderNumber(predecessor.getOrderNumber() + 1);
            landscapeDao.update(successor, batchMode);
        }
    }

    /**
     * Takes the successor (and the landscapes after it) out of the predecessor's chain.
     */
    @Transactional
    public void deleteBinaryLandscapeLink(DeleteBinaryLandscapeLinkRequest request, String organizationId, boolean batchMode) {
        Landscape predecessor = getLandscape(request.getPredecessorLandscapeId(), organizationId, batchMode);
        Landscape successor = getLandscape(request.getSuccessorLandscapeId(), organizationId, batchMode);
        if (predecessor.getCompositeLandscapeId() == null
            || !predecessor.getCompositeLandscapeId().equals(successor.getCompositeLandscapeId())) {
            throw new IllegalArgumentException(String.format("Landscapes %s and %s are not linked", predecessor.getName(), successor.getName()));
        }
        for (Landscape landscape : landscapeDao.getSuccessorsByLandscapeIdAndOrganizationId(predecessor.getId(), organizationId, batchMode)) {
            if (landscape.getOrderNumber() >= successor.getOrderNumber()) {
                // read with its items: the stored approval flag of a binary CPI landscape comes from them
                Landscape unlinked = getLandscape(landscape.getId(), organizationId, batchMode);
                unlinked.setCompositeLandscapeId(null);
                unlinked.setOrderNumber(0);
                landscapeDao.update(unlinked, batchMode);
            }
        }
    }

    private Landscape getLandscape(String landscapeId, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        if (landscape == null) {
            throw new ObjectNotFoundException(String.format("Cannot find landscape by %s", landscapeId));
        }
        return landscape;
    }

    private static void validate(CreateLandscapeRequest request) {
        if (StringUtils.isBlank(request.getName())) {
            throw new IllegalArgumentException("Landscape name must be defined");
        }
        if (request.getPlatform() == null) {
            throw new IllegalArgumentException("Landscape platform must be defined");
        }
        if (request.getLandscapeItems() == null || request.getLandscapeItems().size() < 2) {
            throw new IllegalArgumentException("Landscape must have a source and at least one target system");
        }
        if (request.isBinary() && request.getLandscapeItems().size() != 2) {
            throw new IllegalArgumentException("Binary landscape must have exactly one source and one target system");
        }
    }

    private static void applyRequest(Landscape landscape, CreateLandscapeRequest request) {
        landscape.setName(request.getName());
        landscape.setPlatform(request.getPlatform());
        if (request.getTransportWorkflow() != null) {
            landscape.setTransportWorkflow(request.getTransportWorkflow());
        }
        landscape.setBinary(request.isBinary());
        landscape.setIdempotent(request.isIdempotent());
        landscape.setUseIntegratedTransportManagement(request.isUseIntegratedTransportManagement());
        landscape.setRequireTransportApproval(request.isRequireTransportApproval());
        landscape.setLookupTransportsAutomatically(request.isLookupTransportsAutomatically());
        landscape.setEnableReplication(request.isEnableReplication());
        landscape.setEnableNamingValidation(request.isEnableNamingValidation());
        // the stored approval flag of a binary CPI landscape is read from its first target item
        landscape.setLandscapeItems(new ArrayList<>(request.getLandscapeItems()));
        if (request.getAdditionalData() != null) {
            landscape.setAdditionalData(Landscape.serializeAdditionalData(request.getAdditionalData()));
        } else {
            landscape.serializeAdditionalData();
        }
    }

    private void insertLandscapeItems(Landscape landscape, List<LandscapeItem> landscapeItems) {
        for (int index = 0; index < landscapeItems.size(); index++) {
            LandscapeItem landscapeItem = landscapeItems.get(index);
            landscapeItem.setLandscapeId(landscape.getId());
            landscapeItem.setOrderNum(index);
            landscapeItem.serializeAdditionalData();
            landscapeDao.insertLandscapeItem(landscapeItem, false);
        }
        landscape.setLandscapeItems(new ArrayList<>(landscapeItems));
    }
}
