package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.dto.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.dao.daowrapper.ExternalIntegrationDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, updates and deletes the external integrations (e-mail or HTTP targets of alerts) of an
 * organization. The password of an HTTP target is stored encrypted; on update a blank password or
 * the "SECURED" stub keeps the stored one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalIntegrationService {

    private final ExternalIntegrationDao externalIntegrationDao;

    @Transactional
    public ExternalIntegration createExternalIntegration(CreateOrUpdateExternalIntegrationRequest request, String organizationId, String currentUserName) {
        log.debug("#createExternalIntegration: request={}, organizationId={}, currentUserName={}", request, organizationId, currentUserName);
        validate(request);
        ExternalIntegration externalIntegration = new ExternalIntegration();
        externalIntegration.setOrganizationId(organizationId);
        fill(externalIntegration, request, null, currentUserName);
        externalIntegrationDao.insert(externalIntegration, false);
        return externalIntegration;
    }

    @Transactional
    public ExternalIntegration updateExternalIntegration(String id, CreateOrUpdateExternalIntegrationRequest request, String organizationId, String currentUserName) {
        log.debug("#updateExternalIntegration: id={}, request={}, organizationId={}, currentUserName={}", id, request, organizationId, currentUserName);
        validate(request);
        ExternalIntegration externalIntegration = externalIntegrationDao.getByIdAndOrganizationId(id, organizationId, false);
        if (externalIntegration == null) {
            throw new ObjectNotFoundException(String.format("Integration %s not found", id));
        }
        String storedPassword = externalIntegration.getDeserializedAdditionalData().getPassword();
        fill(externalIntegration, request, storedPassword, currentUserName);
        externalIntegrationDao.update(externalIntegration, false);
        return externalIntegration;
    }

    @Transactional
    public void deleteExternalIntegration(String id, String organizationId) {
        log.debug("#deleteExternalIntegration: id={}, organizationId={}", id, organizationId);
        if (externalIntegrationDao.deleteByIdAndOrganizationId(id, organizationId, false) == 0) {
            throw new ObjectNotFoundException(String.format("Integration %s not found", id));
        }
    }

    private static void validate(CreateOrUpdateExternalIntegrationRequest request) {
        if (StringUtils.isBlank(request.getName())) {
            throw new ApplicationException("Name of the integration must be defined");
        }
        if (request.getIntegrationType() == null) {
            throw new ApplicationException("Type of the integration must be defined");
        }
        if (ExternalIntegrationType.EMAIL.equals(request.getIntegrationType()) && StringUtils.isBlank(request.getEmail())) {
            throw new ApplicationException("Email of the integration must be defined");
        }
        if (ExternalIntegrationType.HTTP.equals(request.getIntegrationType()) && StringUtils.isBlank(request.getUrl())) {
            throw new ApplicationException("URL of the integration must be defined");
        }
    }

    private static void fill(ExternalIntegration externalIntegration, CreateOrUpdateExternalIntegrationRequest request,
                             String storedPassword, String currentUserName) {
        externalIntegration.setName(request.getName().trim());
        externalIntegration.setIntegrationType(request.getIntegrationType());
        externalIntegration.setModifiedBy(currentUserName);
        externalIntegration.setModificationDate(new Date());

        ExternalIntegration.AdditionalData additionalData = new ExternalIntegration.AdditionalData();
        if (ExternalIntegrationType.EMAIL.equals(request.getIntegrationType())) {
            additionalData.setEmail(request.getEmail());
        } else {
            additionalData.setUrl(request.getUrl());
            additionalData.setBasicAuth(request.isBasicAuth());
            if (request.isBasicAuth()) {
                additionalData.setUsername(request.getUsername());
                String password = request.getPassword();
                if (StringUtils.isBlank(password) || Agent.PWD_STUB.equals(password)) {
                    additionalData.setPassword(storedPassword);
                } else {
                    additionalData.setPassword(GarravanCipher.create().encrypt(password));
                }
            }
        }
        externalIntegration.setAdditionalData(ExternalIntegration.serializeAdditionalData(additionalData));
    }
}
