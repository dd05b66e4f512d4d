/*
 * Adds one SAP_PASSPORT certificate to each organization that lacks a certificate of that name;
 * the certificate is read once from a JSON file when the bean is built. The constructor loads the
 * file into a container. A blank path or an unreadable file leaves the container null, and process
 * then returns without calling super.process. Otherwise, processForOrganization checks for an
 * existing certificate by name before building one from the container's name, password and base64
 * content and inserting it.
 */
package com.garravan.irt.dao.migration.v2506;

import com.garravan.irt.common.model.Certificate;
import com.garravan.irt.common.model.certificate.CertificateFactory;
import com.garravan.irt.common.model.enumeration.CertificateType;
import com.garravan.irt.dao.daowrapper.CertificateDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.dto.GarravanTrialPassportContainer;
import com.garravan.irt.dao.migration.DataMigration;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
@Service
public class InitializeGarravanTrialPassportForCloud extends DataMigration {

    private static final String PROPERTY_NAME = "garravanTrialPassportForCloudInitialized";
    /**
     * Unknown fields in the file make parsing fail. readContainer treats that like a missing file,
     * which disables the migration.
     */
    private static final JsonMapper JSON_MAPPER = JsonMapper.builder()
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    private final CertificateDao certificateDao;
    /**
     * Null when no path was configured or the file could not be parsed; process relies on this to
     * skip all work.
     */
    private final GarravanTrialPassportContainer garravanTrialPassportContainer;

    public InitializeGarravanTrialPassportForCloud(PlatformTransactionManager platformTransactionManager,
                                                OrganizationDao organizationDao,
                                                PropertyDao propertyDao,
                                                @Value("${irt.deployment-type}") String deploymentType,
                                                @Value("${irt.config.garravan-trial-passport-path:}") String garravanTrialPassportPath,
                                                CertificateDao certificateDao) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);

        this.certificateDao = certificateDao;
        // The placeholder defaults to an empty string, so an unset property reaches readContainer
        // as blank instead of failing startup.
        this.garravanTrialPassportContainer = readContainer(garravanTrialPassportPath);
    }

    private static GarravanTrialPassportContainer readContainer(String garravanTrialPassportPath) {
        // isBlank also covers null, empty and whitespace-only paths.
        if (StringUtils.isBlank(garravanTrialPassportPath)) {
            log.info("GarravanTrialPassportPath is not defined, garravan trial passport certificate migration will be skipped");
            return null;
        }

        // Any failure is logged and turned into null instead of breaking bean creation: a missing
        // file, an I/O error, a parse error or an unknown field.
        try {
            return JSON_MAPPER.readValue(Files.readAllBytes(Path.of(garravanTrialPassportPath)), GarravanTrialPassportContainer.class);
        } catch (Exception ex) {
            log.error("Couldn't read garravan trial passport certificate from {}, migration will be skipped: ", garravanTrialPassportPath, ex);
            return null;
        }
    }

    @Override
    protected String getPropertyName() {
        return PROPERTY_NAME;
    }

    @Override
    public void process(boolean batchMode) {
        // With no container, super.process is never called, so no organization is visited at all.
        if (garravanTrialPassportContainer == null) {
            return;
        }
        super.process(batchMode);
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // The lookup by name and organization makes repeated runs harmless: an organization that
        // already holds a certificate with this name, however it got there, gets no second copy.
        boolean certificateAlreadyExists = certificateDao.selectByNameAndOrganizationId(garravanTrialPassportContainer.getName(), organizationId) != null;
        if (certificateAlreadyExists) {
            log.info("Garravan trial passport certificate {} already exists", garravanTrialPassportContainer.getName());
            return;
        }

        Certificate garravanTrialPassportCertificate = CertificateFactory.createCertificateFromBase64(
            CertificateType.SAP_PASSPORT,
            garravanTrialPassportContainer.getName(),
            garravanTrialPassportContainer.getPassword(),
            garravanTrialPassportContainer.getCert(),
            organizationId
        );
        certificateDao.insert(garravanTrialPassportCertificate);

        log.info("Garravan trial passport certificate {} was created", garravanTrialPassportCertificate.getName());
    }
}
