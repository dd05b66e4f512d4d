/*
 * Creates AS2 inbound decryption configurations for a business entity from the AS2 security rows
 * in the communications parameters, then tries to activate the row marked for Dev. Each row is
 * created through BusinessEntityClient, and activation starts only after every creation call has
 * returned. A creation failure propagates to the caller. A failed activation is only logged as a
 * warning, so the configurations already created stay in place.
 */
package com.garravan.irt.service.b2b.businessentities.execution;

import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.businessentities.domain.AbstractCreateBusinessEntityProcessContext;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class As2InboundDecryptionConfigurationService {

    private final BusinessEntityClient businessEntityClient;

    public void createAndActivateDecryptionConfigurations(AbstractCreateBusinessEntityProcessContext processContext,
                                                          TpmObjectDetails businessEntity,
                                                          CommunicationsParametersDto communicationsParametersDto) {
        TrackedObjectType trackedObjectType = processContext.getRequest().getTrackedObjectType();
        // Returns without doing anything unless the request's type passes isTpmCompanyOrSubsidiary
        // and at least one AS2 security row exists; CollectionUtils.isEmpty treats a null list as
        // empty.
        if (!TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)
                || CollectionUtils.isEmpty(communicationsParametersDto.getAs2SecurityParameters())) {
            return;
        }
        // Rows are created in list order. An exception from one row ends the loop, so later rows
        // are not created and no activation is attempted.
        communicationsParametersDto.getAs2SecurityParameters()
                .forEach(as2SecurityParameters -> businessEntityClient.createAs2InboundDecryptionConfiguration(
                        processContext,
                        businessEntity,
                        as2SecurityParameters
                ));
        activateDevDecryptionConfiguration(processContext, businessEntity, communicationsParametersDto);
    }

    private void activateDevDecryptionConfiguration(AbstractCreateBusinessEntityProcessContext processContext,
                                                    TpmObjectDetails businessEntity,
                                                    CommunicationsParametersDto communicationsParametersDto) {
        // Only the first row whose purpose equals "Dev" ignoring case, such as "DEV" or "dev", is
        // used. A null purpose never matches, and with no match nothing is activated or logged.
        communicationsParametersDto.getAs2SecurityParameters().stream()
                .filter(row -> "Dev".equalsIgnoreCase(row.getPurpose()))
                .findFirst()
                .ifPresent(devRow -> {
                    try {
                        // Activation is addressed by the row's user account, while the progress
                        // messages show its alias.
                        businessEntityClient.activateAs2InboundDecryptionConfiguration(
                                processContext,
                                businessEntity,
                                devRow.getUserAccount()
                        );
                        processContext.logProgress(String.format(
                                "AS2 Inbound Decryption Configuration '%s' (Dev) is activated",
                                devRow.getAlias()
                        ));
                    } catch (RuntimeException activationException) {
                        // Any runtime failure during activation becomes a WARN progress entry with
                        // the exception message and a hint to activate the configuration by hand,
                        // so the surrounding process carries on.
                        processContext.logProgress(Level.WARN, String.format(
                                "Couldn't activate the Dev AS2 Inbound Decryption Configuration '%s': %s. "
                                        + "Activate it manually in SAP (Trading Partner Management -> the subsidiary -> Security).",
                                devRow.getAlias(), activationException.getMessage()
                        ));
                    }
                });
    }
}
