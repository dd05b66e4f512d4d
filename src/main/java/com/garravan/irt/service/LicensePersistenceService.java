package com.garravan.irt.service;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.dto.license.RequestObjectLicenseDto;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.common.model.license.IrtLicenseItem;
import com.garravan.irt.dao.daowrapper.IrtLicenseDao;
import com.garravan.irt.license.LicenseSignatureVerifier;
import com.garravan.irt.license.ObjectLicense;
import com.garravan.irt.license.ProductLicense;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Reads and stores the licences of organizations: the product licence and the object licences
 * the licence server signs, uploaded by the user or fetched from the licence server
 * ({@code irt.license-server.*}). Only licences with a valid signature of the licence server are
 * stored.
 */
@Slf4j
@Service
public class LicensePersistenceService {

    private static final String LICENSE_SERVER_PATH = "/irt-lic/licenses/{licenseId}";

    private final IrtLicenseDao irtLicenseDao;
    private final LicenseSignatureVerifier licenseSignatureVerifier;
    private final HttpClientsFactory httpClientsFactory;
    private final String licenseServerScheme;
    private final String licenseServerHost;
    private final int licenseServerPort;

    public LicensePersistenceService(IrtLicenseDao irtLicenseDao,
                                     LicenseSignatureVerifier licenseSignatureVerifier,
                                     @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
                                     @Value("${irt.license-server.scheme}") String licenseServerScheme,
                                     @Value("${irt.license-server.host}") String licenseServerHost,
                                     @Value("${irt.license-server.port}") int licenseServerPort) {
        this.irtLicenseDao = irtLicenseDao;
        this.licenseSignatureVerifier = licenseSignatureVerifier;
        this.httpClientsFactory = httpClientsFactory;
        this.licenseServerScheme = licenseServerScheme;
        this.licenseServerHost = licenseServerHost;
        this.licenseServerPort = licenseServerPort;
    }

    /**
     * The stored licence of the organization, or null when it has none.
     */
    public IrtLicense getIrtLicense(String organizationId) {
        return irtLicenseDao.selectByOrganizationId(organizationId, false);
    }

    /**
     * The stored licence of the organization, with its object licences when withItems is set;
     * refuses (LicenseException) when the organization has none.
     */
    public IrtLicense getIrtLicenseByOrganizationId(String organizationId, boolean withItems, boolean batchMode) {
        IrtLicense irtLicense = irtLicenseDao.selectByOrganizationId(organizationId, batchMode);
        if (irtLicense == null || irtLicense.getLicenseData() == null) {
            throw new LicenseException("Your organization has no license, please upload a license");
        }
        if (withItems) {
            irtLicense.setIrtLicenseItems(irtLicenseDao.selectItemsByLicenseId(irtLicense.getId(), batchMode));
        }
        return irtLicense;
    }

    /**
     * Stores the product licence as the organization's licence (its id is the licence id),
     * replacing the one stored before; refuses a licence without a valid signature.
     */
    public void saveProductLicenseByModel(ProductLicense productLicense, String organizationId) {
        if (productLicense == null || StringUtils.isBlank(productLicense.getLicenseId())) {
            throw new LicenseException("The license has no license id");
        }
        if (!licenseSignatureVerifier.isSignatureValid(productLicense)) {
            throw new LicenseException("The license is not signed by the license server");
        }
        IrtLicense irtLicense = new IrtLicense();
        irtLicense.setId(productLicense.getLicenseId());
        irtLicense.setOrganizationId(organizationId);
        irtLicense.setLicenseData(IrtLicense.serializeProductLicense(productLicense));
        irtLicense.getDeserializedAdditionalData().setLicenseModelVersion(productLicense.getLicenseModelVersion());
        irtLicense.serializeAdditionalData();

        IrtLicense existing = irtLicenseDao.selectByOrganizationId(organizationId, false);
        if (existing != null && existing.getId().equals(irtLicense.getId())) {
            irtLicenseDao.update(irtLicense, false);
        } else {
            if (existing != null) {
                irtLicenseDao.deleteById(existing.getId(), false);
            }
            irtLicenseDao.insert(irtLicense, false);
        }
        log.info("license {} is stored for organization {}", productLicense.getLicenseId(), organizationId);
    }

    /**
     * Stores object licences (checked by the caller) under the organization's licence; each must
     * have been issued for that licence.
     */
    public void saveObjectLicenses(List<ObjectLicense> objectLicenses, String organizationId) {
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, false);
        for (ObjectLicense objectLicense : objectLicenses) {
            if (!irtLicense.getId().equals(objectLicense.getLicenseId())) {
                throw new LicenseException(String.format("Object license for %s was not issued for the license of your organization",
                    objectLicense.getObjectId()));
            }
            IrtLicenseItem item = new IrtLicenseItem();
            item.setId(UUID.randomUUID().toString());
            item.setLicenseId(objectLicense.getLicenseId());
            item.setOrganizationId(organizationId);
            item.setTrackedObjectId(objectLicense.getObjectId());
            item.setObjectType(Arrays.stream(TrackedObjectType.values())
                .filter(type -> type.name().equals(objectLicense.getObjectType()))
                .findFirst()
                .orElse(null));
            item.setLicenseItemData(IrtLicenseItem.serializeObjectLicense(objectLicense));
            item.setActive(true);
            irtLicenseDao.saveItem(item, false);
        }
    }

    /**
     * Asks the licence server for object licences of the given objects under the organization's
     * licence; the licence server issues them and they are fetched with the next sync.
     */
    public void requestObjectLicenses(List<RequestObjectLicenseDto> requestObjectLicenseDtoList, String organizationId) {
        IrtLicense irtLicense = getIrtLicenseByOrganizationId(organizationId, false, false);
        exchange(irtLicense.getId(), "/object-license-requests", HttpMethod.POST, requestObjectLicenseDtoList, String.class);
    }

    /**
     * Fetches the licence (the stored one when licenseId is blank) from the licence server and
     * stores it, with its object licences when withObjectLicenses is set. A failure is thrown when
     * throwExceptionIfFailed is set, else logged.
     */
    public void syncLicense(String licenseId, String organizationId, boolean withObjectLicenses, boolean throwExceptionIfFailed) {
        try {
            String id = StringUtils.isNotBlank(licenseId)
                ? licenseId.trim()
                : getIrtLicenseByOrganizationId(organizationId, false, false).getId();
            ProductLicense productLicense = exchange(id, "", HttpMethod.GET, null, ProductLicense.class);
            saveProductLicenseByModel(productLicense, organizationId);
            if (withObjectLicenses) {
                ObjectLicense[] objectLicenses = exchange(id, "/object-licenses", HttpMethod.GET, null, ObjectLicense[].class);
                List<ObjectLicense> objectLicenseList = objectLicenses == null ? List.of() : Arrays.asList(objectLicenses);
                if (!objectLicenseList.isEmpty()) {
                    if (!objectLicenseList.stream().allMatch(licenseSignatureVerifier::isSignatureValid)) {
                        throw new LicenseException("The object licenses of the license server are not valid");
                    }
                    saveObjectLicenses(objectLicenseList, organizationId);
                }
            }
        } catch (RuntimeException ex) {
            if (throwExceptionIfFailed) {
                throw ex;
            }
            log.error("Couldn't synchronize the license of organization {}: {}", organizationId, ex.getMessage());
        }
    }

    private <T> T exchange(String licenseId, String subPath, HttpMethod method, Object body, Class<T> responseType) {
        URI uri = UriComponentsBuilder.newInstance()
            .scheme(licenseServerScheme)
            .host(licenseServerHost)
            .port(licenseServerPort)
            .path(LICENSE_SERVER_PATH + subPath)
            .buildAndExpand(licenseId)
            .encode()
            .toUri();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        try {
            return httpClientsFactory.createRestTemplate(false)
                .exchange(uri, method, new HttpEntity<>(body, headers), responseType)
                .getBody();
        } catch (RestClientException ex) {
            throw new ApplicationException(String.format("The license server could not be reached: %s", ex.getMessage()));
        }
    }
}
