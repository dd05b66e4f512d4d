/*
 * Converts integration-directory objects such as channels, parties, components, systems,
 * scenarios, agreements and integrated configurations to and from XML bytes through JAXB, and
 * reads values out of them. Serialization wraps each object in a JAXBElement with a fixed
 * namespace and a root name that matches its type, then marshals it into an in-memory byte buffer.
 * Deserialization decodes the bytes as UTF-8 and unmarshals them against the expected class with a
 * freshly built context. For receivers and integrated configurations, the 750 variant is chosen by
 * a text check on the payload's first 100 bytes. Other helpers derive a processing type from a
 * sender channel's quality-of-service attribute, collect receiver interface IDs, pull folder paths
 * out of stored payloads, and convert descriptions between lists and strings.
 */
package com.garravan.irt.pro.integration.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.BusinessComponent;
import com.garravan.integration.directory.dto.BusinessSystem;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationParty;
import com.garravan.integration.directory.dto.ConfigurationScenario;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.GenericProperty;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.integration.directory.dto.ReceiverAgreement;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.dto.SenderAgreement;
import com.garravan.integration.directory.dto.global.LONGDescription;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.util.IntegrationDirectoryWsMarshaller;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.xml.transform.StringSource;

/**
 * Holds only static helpers and keeps no per-call state. The log field used by the warning and
 * error calls comes from the Lombok annotation.
 */
@Slf4j
@SuppressWarnings("ExtractMethodRecommender")
public class IntegrationDirectoryUtils {

    /**
     * Shared marshaller used only by the receiver-interface-rule overload of
     * serializeDirectoryObject; every other overload marshals with the marshaller its caller
     * passes in, whose parameter hides this field.
     */
    private static final Jaxb2Marshaller integrationDirectoryMarshaller = new IntegrationDirectoryWsMarshaller();

    /**
     * Delegates to ConnectionPropertiesUtils without changing the argument or the result.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

    /**
     * Delegates to the platform-type variant in ConnectionPropertiesUtils without changing the
     * argument or the result.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgentUsingPlatformType(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent);
    }

    /**
     * Works out the delivery guarantee of a sender channel in two steps: the adapter name picks
     * which adapter-specific attribute holds the QoS value, and that value is then mapped to a
     * ProcessingType. A receiver channel is rejected with IllegalArgumentException before anything
     * else is read.
     */
    public static ProcessingType identifyProcessingTypeBySenderCommunicationChannel(CommunicationChannel communicationChannel) {
        if (communicationChannel.getDirection().equals(CommunicationChannelDirection.RECEIVER)) {
            throw new IllegalArgumentException("Wrong input argument: receiver channel instead of sender: " + communicationChannel);
        }
        String qosPropertyName;
        // The adapter name is compared case-sensitively, so "File" matches but "FILE" falls
        // through to the default branch.
        switch (communicationChannel.getAdapterMetadata().getName()) {
            // DEFAULT and HTTP_AAE channels carry no QoS attribute that this code reads, so they
            // return UNDEFINED without searching the attributes.
            case "DEFAULT": {
                return ProcessingType.UNDEFINED;
            }
            case "SOAP":
            case "WS_AAE": {
                qosPropertyName = "XI.QualityOfService";
                break;
            }
            case "HTTP_AAE": {
                //no qos property
                return ProcessingType.UNDEFINED;
            }
            // File and Dispatcher share one attribute name, just as the
            // SFTP/X400/AS2/OFTP/EDISeparator group and the SOAP/WS_AAE pair each share theirs.
            case "File":
            case "Dispatcher":{
                qosPropertyName = "file.qualityOfService";
                break;
            }
            case "SFTP":
            case "X400":
            case "AS2":
            case "OFTP":
            case "EDISeparator": {
                qosPropertyName = "deliverySemantics";
                break;
            }
            case "REST": {
                qosPropertyName = "in.qos.qos";
                break;
            }
            // Any adapter name not listed here is treated as exactly-once without inspecting its
            // attributes, so a new adapter type never yields UNDEFINED unless it gets its own
            // case.
            default: {
                return ProcessingType.EXACTLY_ONCE;
            }
        }

        // Takes the first attribute whose name equals the chosen property name exactly;
        // IterableUtils.find returns null when none matches.
        GenericProperty qosProperty = IterableUtils.find(communicationChannel.getAdapterSpecificAttribute(), object -> object.getName().equals(qosPropertyName));
        // All three levels must be present before mapping, because
        // getProcessingTypeByQosPropertyValue calls toUpperCase and would throw on null. For
        // example, a SOAP channel with XI.QualityOfService set to "eoio" yields
        // EXACTLY_ONCE_IN_ORDER.
        if (qosProperty != null && qosProperty.getPropertyValue() != null && qosProperty.getPropertyValue().getValue() != null) {
            String qosPropertyValue = qosProperty.getPropertyValue().getValue();

            return getProcessingTypeByQosPropertyValue(qosPropertyValue);
        } else {
            // A missing attribute, or one with a missing value, is logged and not treated as an
            // error; control then falls through to the UNDEFINED return below.
            log.warn("Couldn't find qos property in the {} channel: {}. Processing type is UNDEFINED",
                    communicationChannel.getAdapterMetadata().getName(),
                    communicationChannel
            );
        }
        return ProcessingType.UNDEFINED;
    }

    /**
     * Maps a raw QoS string to a ProcessingType, ignoring case through toUpperCase. "be" becomes
     * BEST_EFFORT and "EOIO" becomes EXACTLY_ONCE_IN_ORDER. Every other value, including "EO", an
     * empty string or an unknown word, becomes EXACTLY_ONCE. The argument must not be null.
     */
    public static ProcessingType getProcessingTypeByQosPropertyValue(String qosPropertyValue) {
        switch (qosPropertyValue.toUpperCase()) {
            case "BE": {
                return ProcessingType.BEST_EFFORT;
            }
            case "EOIO": {
                return ProcessingType.EXACTLY_ONCE_IN_ORDER;
            }
            default: {
                return ProcessingType.EXACTLY_ONCE;
            }
        }
    }

    /**
     * Merges the interface IDs of several ReceiverInterfaces into one list. A null or empty input
     * gives a new empty mutable list.
     */
    public static List<DesignObjectID> getInterfacesListFromReceiverInterfacesListDto(List<ReceiverInterfaces> receiverInterfacesList) {
        if (CollectionUtils.isEmpty(receiverInterfacesList)) {
            return new ArrayList<>();
        }
        // A HashSet drops IDs that appear under more than one receiver, as judged by
        // DesignObjectID's equals and hashCode. Because of that the result order follows hash
        // order, not the input order.
        Set<DesignObjectID> designObjectIds = new HashSet<>();
        for (ReceiverInterfaces receiverInterfaces : receiverInterfacesList) {
            designObjectIds.addAll(getInterfacesListFromReceiverInterfacesDto(receiverInterfaces));
        }
        return new ArrayList<>(designObjectIds);
    }

    /**
     * Collects the interface IDs of every receiver interface rule in one ReceiverInterfaces,
     * without duplicates. A null argument gives an empty list.
     */
    public static List<DesignObjectID> getInterfacesListFromReceiverInterfacesDto(ReceiverInterfaces receiverInterfaces) {
        if (receiverInterfaces == null) {
            return new ArrayList<>();
        }
        Set<DesignObjectID> designObjectIds = new HashSet<>();
        for (IntegratedConfigurationReceiverInterfaceRule interfaceRule : receiverInterfaces.getReceiverInterfaceRule()) {
            // Rules with a null or empty interface list are skipped, so addAll never receives
            // null.
            if (CollectionUtils.isEmpty(interfaceRule.getInterface())) {
                continue;
            }
            designObjectIds.addAll(interfaceRule.getInterface());
        }
        // Copying the set into a new ArrayList gives the caller a mutable list in hash order.
        return new ArrayList<>(designObjectIds);
    }

    /**
     * Marshals the channel under a CommunicationChannel root element and returns the XML bytes.
     * Any exception from the marshaller propagates to the caller.
     */
    public static byte[] serializeDirectoryObject(CommunicationChannel channel, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // The JAXBElement wrapper supplies the root element name and namespace, so the
            // marshaller can write the object as a document root. The same pattern repeats in
            // every overload below, and each uses the matching type name as the local part.
            integrationDirectoryMarshaller.marshal(new JAXBElement<CommunicationChannel>(
                            new QName("http://sap.com/xi/BASIS", "CommunicationChannel"), CommunicationChannel.class, channel
                    ), new StreamResult(baos)
            );
            // The bytes are copied out before the finally block runs. Closing a
            // ByteArrayOutputStream has no effect on data already written.
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern as the channel overload, with CommunicationParty as the root
     * element.
     */
    public static byte[] serializeDirectoryObject(CommunicationParty party, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<CommunicationParty>(
                            new QName("http://sap.com/xi/BASIS", "CommunicationParty"), CommunicationParty.class, party
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with BusinessComponent as the root element.
     */
    public static byte[] serializeDirectoryObject(BusinessComponent businessComponent, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<BusinessComponent>(
                            new QName("http://sap.com/xi/BASIS", "BusinessComponent"), BusinessComponent.class, businessComponent
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with BusinessSystem as the root element.
     */
    public static byte[] serializeDirectoryObject(BusinessSystem businessSystem, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<BusinessSystem>(
                            new QName("http://sap.com/xi/BASIS", "BusinessSystem"), BusinessSystem.class, businessSystem
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with ConfigurationScenario as the root element.
     */
    public static byte[] serializeDirectoryObject(ConfigurationScenario configurationScenario, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<ConfigurationScenario>(
                            new QName("http://sap.com/xi/BASIS", "ConfigurationScenario"), ConfigurationScenario.class, configurationScenario
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with SenderAgreement as the root element.
     */
    public static byte[] serializeDirectoryObject(SenderAgreement senderAgreement, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<SenderAgreement>(
                            new QName("http://sap.com/xi/BASIS", "SenderAgreement"), SenderAgreement.class, senderAgreement
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with ReceiverAgreement as the root element.
     */
    public static byte[] serializeDirectoryObject(ReceiverAgreement receiverAgreement, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<ReceiverAgreement>(
                            new QName("http://sap.com/xi/BASIS", "ReceiverAgreement"), ReceiverAgreement.class, receiverAgreement
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Writes whichever variant the wrapper holds. The plain IntegratedConfiguration wins when it
     * is set, and the 750 variant is written only when it is null.
     */
    public static byte[] serializeDirectoryObject(CommonIntegratedConfiguration commonIntegratedConfiguration, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            if (commonIntegratedConfiguration.getIntegratedConfiguration() != null) {
                integrationDirectoryMarshaller.marshal(new JAXBElement<IntegratedConfiguration>(
                                new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration"), IntegratedConfiguration.class, commonIntegratedConfiguration.getIntegratedConfiguration()
                        ), new StreamResult(baos)
                );
            } else {
                // The 750 root name written here is the text that
                // deserializeIntegratedConfiguration later searches for, so the bytes read back
                // into the same variant as long as the name appears within the first 100 bytes.
                integrationDirectoryMarshaller.marshal(new JAXBElement<IntegratedConfiguration750>(
                                new QName("http://sap.com/xi/BASIS", "IntegratedConfiguration750"), IntegratedConfiguration750.class, commonIntegratedConfiguration.getIntegratedConfiguration750()
                        ), new StreamResult(baos)
                );

            }
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Unlike the integrated-configuration overload, this one gives precedence to the 750 variant
     * and writes plain Receivers only when Receivers750 is null.
     */
    public static byte[] serializeDirectoryObject(CommonReceivers commonReceivers, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            if (commonReceivers.getReceivers750() != null) {
                integrationDirectoryMarshaller.marshal(new JAXBElement<Receivers750>(
                                new QName("http://sap.com/xi/BASIS", "Receivers750"), Receivers750.class, commonReceivers.getReceivers750()
                        ), new StreamResult(baos)
                );
            } else {
                integrationDirectoryMarshaller.marshal(new JAXBElement<Receivers>(
                                new QName("http://sap.com/xi/BASIS", "Receivers"), Receivers.class, commonReceivers.getReceivers()
                        ), new StreamResult(baos)
                );
            }
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with ReceiverInterfaces as the root element.
     */
    public static byte[] serializeDirectoryObject(ReceiverInterfaces receiverInterfaces, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<ReceiverInterfaces>(
                            new QName("http://sap.com/xi/BASIS", "ReceiverInterfaces"), ReceiverInterfaces.class, receiverInterfaces
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * This is the only overload without a marshaller parameter, so it always uses the class-level
     * static marshaller.
     */
    public static byte[] serializeDirectoryObject(IntegratedConfigurationReceiverInterfaceRule receiverInterfaceRule) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<IntegratedConfigurationReceiverInterfaceRule>(
                            new QName("http://sap.com/xi/BASIS", "IntegratedConfigurationReceiverInterfaceRule"), IntegratedConfigurationReceiverInterfaceRule.class, receiverInterfaceRule
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Same marshalling pattern, with OutboundProcessing as the root element.
     */
    public static byte[] serializeDirectoryObject(OutboundProcessing outboundProcessing, Jaxb2Marshaller integrationDirectoryMarshaller) {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            integrationDirectoryMarshaller.marshal(new JAXBElement<OutboundProcessing>(
                            new QName("http://sap.com/xi/BASIS", "OutboundProcessing"), OutboundProcessing.class, outboundProcessing
                    ), new StreamResult(baos)
            );
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * Rebuilds a CommonReceivers from XML bytes and picks the variant by looking for the text
     * "Receivers750" in a prefix of the payload.
     */
    public static CommonReceivers deserializeCommonReceivers(byte[] payload) {
        try {
            // Null and zero-length payloads are rejected here. The IllegalArgumentException is not
            // a JAXBException, so it escapes the catch below without being logged or wrapped.
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            // ArrayUtils.subarray stops at the array length, so a payload shorter than 100 bytes
            // is checked in full. The root element name must appear within the first 100 bytes; if
            // a long XML prolog pushes it further, the plain Receivers variant is chosen.
            String stringifiedPayloadPart = new String(ArrayUtils.subarray(payload, 0, 100), StandardCharsets.UTF_8);
            // The entire payload is decoded as UTF-8 for unmarshalling; only the variant check
            // uses the 100-byte prefix.
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            if (stringifiedPayloadPart.contains("Receivers750")) {
                // unmarshal with an explicit declared type binds the content to that class
                // whatever the root element is called, which is why the variant has to be decided
                // before this call.
                return new CommonReceivers(createUnmarshaller(Receivers750.class).unmarshal(stringSource, Receivers750.class).getValue());
            } else {
                return new CommonReceivers(createUnmarshaller(Receivers.class).unmarshal(stringSource, Receivers.class).getValue());
            }
        } catch (JAXBException ex) {
            // JAXB failures are logged with their stack trace and rethrown as ApplicationException
            // that keeps the original as its cause.
            log.error("Error occurred while deserializing ICO Receivers: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Receivers: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unmarshals a single ReceiverInterfaces from UTF-8 XML bytes. It rejects empty input the same
     * way deserializeCommonReceivers does and needs no variant check.
     */
    public static ReceiverInterfaces deserializeReceiverInterfaces(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(ReceiverInterfaces.class).unmarshal(stringSource, ReceiverInterfaces.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO Receiver Interfaces: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Receiver Interfaces: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unmarshals an OutboundProcessing from UTF-8 XML bytes, with the same empty check and error
     * wrapping as the other ICO-part readers.
     */
    public static OutboundProcessing deserializeOutboundProcessing(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(OutboundProcessing.class).unmarshal(stringSource, OutboundProcessing.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO Outbound Processing: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO Outbound Processing: " + ex.getMessage(), ex);
        }
    }

    /**
     * Rebuilds a CommonIntegratedConfiguration and picks the 750 variant when
     * "IntegratedConfiguration750" appears in the first 100 bytes. For example, a payload that
     * starts with an IntegratedConfiguration750 root element takes the first branch. Any other
     * payload, including one whose root name lies past byte 100, is read as the plain variant.
     */
    public static CommonIntegratedConfiguration deserializeIntegratedConfiguration(byte[] payload) {
        try {
            if (ArrayUtils.isEmpty(payload)) {
                throw new IllegalArgumentException("Payload is empty!");
            }
            String stringifiedPayloadPart = new String(ArrayUtils.subarray(payload, 0, 100), StandardCharsets.UTF_8);
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            if (stringifiedPayloadPart.contains("IntegratedConfiguration750")) {
                return new CommonIntegratedConfiguration(createUnmarshaller(IntegratedConfiguration750.class).unmarshal(stringSource, IntegratedConfiguration750.class).getValue());
            } else {
                return new CommonIntegratedConfiguration(createUnmarshaller(IntegratedConfiguration.class).unmarshal(stringSource, IntegratedConfiguration.class).getValue());
            }
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing ICO: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing ICO: " + ex.getMessage(), ex);
        }
    }

    /**
     * Unlike the ICO readers, this method and the directory-object readers below have no emptiness
     * check, so empty input goes straight to the unmarshaller. A JAXBException it raises is
     * wrapped in ApplicationException.
     */
    public static SenderAgreement deserializeSenderAgreement(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(SenderAgreement.class).unmarshal(stringSource, SenderAgreement.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Sender Agreement object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Sender Agreement object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps as deserializeSenderAgreement, bound to ReceiverAgreement.
     */
    public static ReceiverAgreement deserializeReceiverAgreement(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(ReceiverAgreement.class).unmarshal(stringSource, ReceiverAgreement.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Receiver Agreement object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Receiver Agreement object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps, bound to CommunicationChannel. It is also the read half of
     * deepCopyCommunicationChannel.
     */
    public static CommunicationChannel deserializeCommunicationChannel(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(CommunicationChannel.class).unmarshal(stringSource, CommunicationChannel.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Communication Channel object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Communication Channel object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps, bound to CommunicationParty.
     */
    public static CommunicationParty deserializeCommunicationParty(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(CommunicationParty.class).unmarshal(stringSource, CommunicationParty.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Communication Party object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Communication Party object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps, bound to ConfigurationScenario.
     */
    public static ConfigurationScenario deserializeConfigurationScenario(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(ConfigurationScenario.class).unmarshal(stringSource, ConfigurationScenario.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Scenario object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Scenario object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps, bound to BusinessComponent.
     */
    public static BusinessComponent deserializeBusinessComponent(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(BusinessComponent.class).unmarshal(stringSource, BusinessComponent.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Business Component object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Business Component object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same decode-and-unmarshal steps, bound to BusinessSystem.
     */
    public static BusinessSystem deserializeBusinessSystem(byte[] payload) {
        try {
            StringSource stringSource = new StringSource(new String(payload, StandardCharsets.UTF_8));
            return createUnmarshaller(BusinessSystem.class).unmarshal(stringSource, BusinessSystem.class).getValue();
        } catch (JAXBException ex) {
            log.error("Error occurred while deserializing Business System object: " + ex.getMessage(), ex);
            throw new ApplicationException("Error occurred while deserializing Business System object: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies a channel by marshalling it to XML and unmarshalling the bytes into a new object
     * graph. Only data that the JAXB mapping writes out survives the copy, and marshalling or
     * unmarshalling failures surface as they do in those two methods.
     */
    public static CommunicationChannel deepCopyCommunicationChannel(CommunicationChannel communicationChannel, Jaxb2Marshaller integrationDirectoryMarshaller) {
        return deserializeCommunicationChannel(serializeDirectoryObject(communicationChannel, integrationDirectoryMarshaller));
    }

    /**
     * Deserializes the payload as the type named by trackedObjectType and returns its folder path
     * ID. It returns null when the object has no administrative data, or when the type has no case
     * in the switch below. A payload that does not parse fails with the matching deserializer's
     * exception.
     */
    public static String retrieveFolderPathFromPayload(TrackedObjectType trackedObjectType, byte[] payload) {
        String folderPath = null;
        switch (trackedObjectType) {
            case CHANNEL: {
                CommunicationChannel communicationChannel = IntegrationDirectoryUtils.deserializeCommunicationChannel(payload);
                if (communicationChannel.getAdministrativeData() != null) {
                    folderPath = communicationChannel.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            // Both ICO variants are checked, and the 750 variant's administrative data is
            // preferred when both are present.
            case ICO: {
                CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload);
                if (commonIntegratedConfiguration.getIntegratedConfiguration750() != null && commonIntegratedConfiguration.getIntegratedConfiguration750().getAdministrativeData() != null) {
                    folderPath = commonIntegratedConfiguration.getIntegratedConfiguration750().getAdministrativeData().getFolderPathID();
                } else if (commonIntegratedConfiguration.getIntegratedConfiguration() != null && commonIntegratedConfiguration.getIntegratedConfiguration().getAdministrativeData() != null) {
                    folderPath = commonIntegratedConfiguration.getIntegratedConfiguration().getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case SENDER_AGREEMENT: {
                SenderAgreement senderAgreement = IntegrationDirectoryUtils.deserializeSenderAgreement(payload);
                if (senderAgreement.getAdministrativeData() != null) {
                    folderPath = senderAgreement.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case RECEIVER_AGREEMENT: {
                ReceiverAgreement receiverAgreement = IntegrationDirectoryUtils.deserializeReceiverAgreement(payload);
                if (receiverAgreement.getAdministrativeData() != null) {
                    folderPath = receiverAgreement.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case PARTY: {
                CommunicationParty communicationParty = IntegrationDirectoryUtils.deserializeCommunicationParty(payload);
                if (communicationParty.getAdministrativeData() != null) {
                    folderPath = communicationParty.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case COMPONENT: {
                BusinessComponent businessComponent = IntegrationDirectoryUtils.deserializeBusinessComponent(payload);
                if (businessComponent.getAdministrativeData() != null) {
                    folderPath = businessComponent.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case SYSTEM: {
                BusinessSystem businessSystem = IntegrationDirectoryUtils.deserializeBusinessSystem(payload);
                if (businessSystem.getAdministrativeData() != null) {
                    folderPath = businessSystem.getAdministrativeData().getFolderPathID();
                }
                break;
            }
            case SCENARIO: {
                ConfigurationScenario configurationScenario = IntegrationDirectoryUtils.deserializeConfigurationScenario(payload);
                if (configurationScenario.getAdministrativeData() != null) {
                    folderPath = configurationScenario.getAdministrativeData().getFolderPathID();
                }
                break;
            }
        }
        // folderPath is still null here for any enum constant without a case, because the switch
        // has no default branch.
        return folderPath;
    }

    /**
     * Joins the values of all description entries in list order with no separator, so ["Hello ",
     * "world"] gives "Hello world". A null or empty list gives null, not an empty string. The
     * language codes of the entries are ignored.
     */
    public static String convertProDirectoryObjectDescriptionToString(List<LONGDescription> longDescription) {
        if (CollectionUtils.isEmpty(longDescription)) {
            return null;
        }
        return longDescription.stream()
                .map(LONGDescription::getValue)
                .collect(Collectors.joining());
    }

    /**
     * Wraps a string in a one-entry description list tagged with the given language code. A null
     * string gives an empty list, and an empty string gives one entry with an empty value.
     */
    public static List<LONGDescription> convertStringToProDirectoryObjectDescription(String descriptionAsString, String languageCode) {
        List<LONGDescription> longDescription = new ArrayList<>();
        if (descriptionAsString != null) {
            LONGDescription description = new LONGDescription();
            // StringUtils.substring keeps at most the first 250 characters, so a 300-character
            // description loses its last 50 characters. Converting back with
            // convertProDirectoryObjectDescriptionToString then does not restore the original
            // text.
            description.setValue(StringUtils.substring(descriptionAsString, 0, 250));
            description.setLanguageCode(languageCode);
            longDescription.add(description);
        }
        return longDescription;
    }

    /**
     * Builds a new JAXBContext bound only to the requested class on every call, so each
     * deserialization pays for creating the context. No unmarshaller is shared between calls or
     * threads.
     */
    private static Unmarshaller createUnmarshaller(Class<?> type) throws JAXBException {
        // init target classes
        JAXBContext jc = JAXBContext.newInstance(type);
        // create unmarshaller
        return jc.createUnmarshaller();
    }
}
