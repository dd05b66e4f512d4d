/*
 * Encrypts, decrypts and restores an agent's credentials: its password plus the client secrets,
 * git password and event mesh client secrets held in its deserialized additional data. A value
 * equal to "SECURED" is treated as a placeholder. The encrypt paths leave it untouched, and
 * replaceAgentSensitiveData then swaps it for the stored agent's value.
 * resolveAllAgentSensitiveData runs these two steps in that order. Blank values are written back
 * as null, and a blank password also clears the username. All methods are static and change the
 * given Agent in place, each creating its own GarravanCipher.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AgentFieldsEncryptor {

    /**
     * Encryption must come first: it skips "SECURED" placeholders, so the values copied in
     * afterwards from existingAgent are not encrypted a second time. Swapping the order would run
     * the stored values through the cipher again.
     */
    public static void resolveAllAgentSensitiveData(Agent agent, Agent existingAgent) {
        encryptNonStubbedPasswords(agent);

        replaceAgentSensitiveData(agent, existingAgent);
    }

    /**
     * Reverses encryptPasswords for the password and four client secrets; blank fields are left
     * exactly as they are rather than nulled.
     */
    public static void decryptPasswords(Agent agent) {
        GarravanCipher garravanCipher = GarravanCipher.create();
        if (StringUtils.isNotBlank(agent.getPassword())) {
            agent.setPassword(garravanCipher.decrypt(agent.getPassword()));
        }
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getClientSecret())) {
            agent.getDeserializedAdditionalData().setClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getClientSecret()));
        }
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setPublicApiClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getPublicApiClientSecret()));
        }
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getApiMgmtPublicApiClientSecret())) {
            agent.getDeserializedAdditionalData().setApiMgmtPublicApiClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getApiMgmtPublicApiClientSecret()));
        }
        if (StringUtils.isNotBlank(agent.getDeserializedAdditionalData().getIdpApiClientSecret())) {
            agent.getDeserializedAdditionalData().setIdpApiClientSecret(garravanCipher.decrypt(agent.getDeserializedAdditionalData().getIdpApiClientSecret()));
        }
    }

    /**
     * Unlike encryptNonStubbedPasswords, there is no "SECURED" check here, so a placeholder
     * password would itself be encrypted. A blank password drops the whole credential pair,
     * username included.
     */
    public static void encryptOrNullifyAgentCredentials(Agent agent){
        if (StringUtils.isNotBlank(agent.getPassword())) {
            GarravanCipher garravanCipher = GarravanCipher.create();
            agent.setPassword(garravanCipher.encrypt(agent.getPassword()));
        } else {
            agent.setUsername(null);
            agent.setPassword(null);
        }
    }

    /**
     * Example: password "SECURED" stays "SECURED", a blank client secret becomes null, and "pw"
     * becomes cipher.encrypt("pw"). A blank password also nulls the username through the
     * four-argument overload.
     */
    public static void encryptNonStubbedPasswords(Agent agent) {
        GarravanCipher garravanCipher = GarravanCipher.create();
        encryptOrNullify(
            agent::getPassword,
            agent::setPassword,
            agent::setUsername,
            garravanCipher
        );

        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        encryptOrNullify(additionalData::getClientSecret, additionalData::setClientSecret, garravanCipher);
        encryptOrNullify(additionalData::getPublicApiClientSecret, additionalData::setPublicApiClientSecret, garravanCipher);
        encryptOrNullify(additionalData::getApiMgmtPublicApiClientSecret, additionalData::setApiMgmtPublicApiClientSecret, garravanCipher);
        encryptOrNullify(additionalData::getIdpApiClientSecret, additionalData::setIdpApiClientSecret, garravanCipher);
        encryptOrNullify(additionalData::getGitPassword, additionalData::setGitPassword, garravanCipher);

        // The event mesh settings collection is iterated directly, so it must be non-null here;
        // each entry's secret follows the same placeholder and blank rules.
        for (Agent.EventMeshMessageClientSettings eventMeshMessageClientSettings : agent.getDeserializedAdditionalData().getEventMeshMessageClientSettings()) {
            encryptOrNullify(
                eventMeshMessageClientSettings::getClientSecret,
                eventMeshMessageClientSettings::setClientSecret,
                garravanCipher
            );
        }
    }

    /**
     * Only fields whose incoming value is exactly "SECURED" are overwritten, and only when the
     * stored value is not blank. For example, password "SECURED" with stored "x9" becomes "x9",
     * while stored "" leaves "SECURED" in place.
     */
    public static void replaceAgentSensitiveData(Agent agent, Agent existingAgent) {
        replaceSensitiveData(agent::getPassword, existingAgent::getPassword, agent::setPassword);

        Agent.AdditionalData currentAdditionalData = agent.getDeserializedAdditionalData();
        Agent.AdditionalData existingAdditionalData = existingAgent.getDeserializedAdditionalData();

        replaceSensitiveData(currentAdditionalData::getGitPassword, existingAdditionalData::getGitPassword, currentAdditionalData::setGitPassword);
        replaceSensitiveData(currentAdditionalData::getClientSecret, existingAdditionalData::getClientSecret, currentAdditionalData::setClientSecret);
        replaceSensitiveData(currentAdditionalData::getPublicApiClientSecret, existingAdditionalData::getPublicApiClientSecret, currentAdditionalData::setPublicApiClientSecret);
        replaceSensitiveData(currentAdditionalData::getApiMgmtPublicApiClientSecret, existingAdditionalData::getApiMgmtPublicApiClientSecret, currentAdditionalData::setApiMgmtPublicApiClientSecret);
        replaceSensitiveData(currentAdditionalData::getIdpApiClientSecret, existingAdditionalData::getIdpApiClientSecret, currentAdditionalData::setIdpApiClientSecret);

        Set<Agent.EventMeshMessageClientSettings> currentEventMeshMessageClientSettings = currentAdditionalData.getEventMeshMessageClientSettings();
        Set<Agent.EventMeshMessageClientSettings> existingEventMeshMessageClientSettings = existingAdditionalData.getEventMeshMessageClientSettings();

        // When either agent has no event mesh settings, their secrets are not restored at all.
        if (currentEventMeshMessageClientSettings != null && existingEventMeshMessageClientSettings != null) {
            // Existing settings are indexed by component so each incoming setting finds its stored
            // counterpart. Collectors.toMap throws IllegalStateException if two existing settings
            // share a component.
            Map<Agent.EventMeshMessageClientSettings.EventMeshComponent, Agent.EventMeshMessageClientSettings> existingEventMeshMessageClientSettingsConfig = existingEventMeshMessageClientSettings
                .stream().collect(
                    Collectors.toMap(Agent.EventMeshMessageClientSettings::getEventMeshComponent, Function.identity())
                );

            currentEventMeshMessageClientSettings.forEach(currentSetting -> {
                Agent.EventMeshMessageClientSettings matchingExistingEventMeshMessageClientSettings = existingEventMeshMessageClientSettingsConfig.get(currentSetting.getEventMeshComponent());
                // An incoming setting for a component that has no stored entry keeps whatever
                // secret it carries.
                if (matchingExistingEventMeshMessageClientSettings != null) {
                    replaceSensitiveData(
                        currentSetting::getClientSecret,
                        matchingExistingEventMeshMessageClientSettings::getClientSecret,
                        currentSetting::setClientSecret
                    );
                }
            });
        }
    }

    /**
     * Encrypts the password and the four client secrets with no placeholder check, nulling any
     * that are blank; the git password and event mesh secrets are not touched.
     */
    public static void encryptPasswords(Agent agent) {
        GarravanCipher cipher = GarravanCipher.create();
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();

        encryptIfNotBlank(agent::getPassword, agent::setPassword, cipher);
        encryptIfNotBlank(additionalData::getClientSecret, additionalData::setClientSecret, cipher);
        encryptIfNotBlank(additionalData::getPublicApiClientSecret, additionalData::setPublicApiClientSecret, cipher);
        encryptIfNotBlank(additionalData::getApiMgmtPublicApiClientSecret, additionalData::setApiMgmtPublicApiClientSecret, cipher);
        encryptIfNotBlank(additionalData::getIdpApiClientSecret, additionalData::setIdpApiClientSecret, cipher);
    }

    private static void encryptOrNullify(Supplier<String> getter, Consumer<String> setter, GarravanCipher cipher) {
        String value = getter.get();
        // The placeholder is kept so replaceSensitiveData can recognise it and restore the stored
        // value later.
        if ("SECURED".equals(value)) {
            return;
        }
        encryptIfNotBlank(getter, setter, cipher);
    }

    /**
     * The secondary setter is cleared only on blank input. An encrypted primary value or a
     * "SECURED" placeholder leaves it as it was.
     */
    private static void encryptOrNullify(Supplier<String> getter, Consumer<String> primarySetter, Consumer<String> secondarySetterToNullify, GarravanCipher cipher) {
        String value = getter.get();
        if ("SECURED".equals(value)) {
            return;
        }
        if (StringUtils.isNotBlank(value)) {
            primarySetter.accept(cipher.encrypt(value));
        } else {
            primarySetter.accept(null);
            secondarySetterToNullify.accept(null);
        }
    }

    private static void encryptIfNotBlank(Supplier<String> getter, Consumer<String> setter, GarravanCipher cipher) {
        String value = getter.get();
        if (StringUtils.isNotBlank(value)) {
            setter.accept(cipher.encrypt(value));
        } else {
            setter.accept(null);
        }
    }

    /**
     * The existing supplier is read a second time to supply the value that replaces the
     * placeholder.
     */
    private static void replaceSensitiveData(Supplier<String> currentSupplier, Supplier<String> existingSupplier, Consumer<String> setter) {
        if (shouldReplacePassword(currentSupplier.get(), existingSupplier.get())) {
            setter.accept(existingSupplier.get());
        }
    }

    private static boolean shouldReplacePassword(String currentAgentPassword, String existingAgentPassword) {
        return StringUtils.isNotBlank(existingAgentPassword) && "SECURED".equals(currentAgentPassword);
    }
}
