/*
 * Converts a TestRunResult into a TestRunResultV1 by copying thirteen top-level properties
 * directly and pulling eighteen more out of the result's deserialized additional data, through one
 * private helper per property. The public list method runs every element through the single-result
 * method. That method in turn uses the communication component and design object converters for
 * the from, to and interfaceInfo values. Null at any level yields null rather than an exception: a
 * null input returns null, and null additional data nulls only the eighteen derived properties.
 * The class holds no fields, so one instance can be shared across callers.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.CommunicationComponentIDV1;
import com.garravan.irt.testing.rest.publicapi.v1.dto.message.DesignObjectIDV1;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the mapping declared on the interface; Mappers.getMapper instantiates this class by
 * name, so it relies on the implicit public no-argument constructor.
 */
public class TestRunResultStructMapperV1Impl implements TestRunResultStructMapperV1 {

    /**
     * Fills a fresh TestRunResultV1 in two groups: first the values taken from the additional
     * data, then the fields read straight off the result; the setters are independent, so their
     * order does not affect the outcome.
     */
    public TestRunResultV1 testRunResultToTestRunResultV1(TestRunResult testRunResult) {
        // This check is what keeps the private helpers below from throwing, since none of them
        // tests its TestRunResult argument for null.
        if ( testRunResult == null ) {
            return null;
        }

        TestRunResultV1 testRunResultV1 = new TestRunResultV1();

        // Each of the eighteen helpers calls getDeserializedAdditionalData itself, so that getter
        // runs once per derived property rather than once per result.
        testRunResultV1.setSourceSystemPlatform( testRunResultDeserializedAdditionalDataSourceSystemPlatform( testRunResult ) );
        testRunResultV1.setExternalId( testRunResultDeserializedAdditionalDataExternalId( testRunResult ) );
        testRunResultV1.setMessage( testRunResultDeserializedAdditionalDataMessage( testRunResult ) );
        testRunResultV1.setPartner( testRunResultDeserializedAdditionalDataPartner( testRunResult ) );
        testRunResultV1.setContentType( testRunResultDeserializedAdditionalDataContentType( testRunResult ) );
        testRunResultV1.setRefToMessageId( testRunResultDeserializedAdditionalDataRefToMessageId( testRunResult ) );
        testRunResultV1.setCorrelationId( testRunResultDeserializedAdditionalDataCorrelationId( testRunResult ) );
        // From and to pass through a second conversion step; if either the additional data or the
        // component ID is missing, the helper or the converter returns null and the target
        // property stays null.
        testRunResultV1.setFrom( communicationComponentIDToCommunicationComponentIDV1( testRunResultDeserializedAdditionalDataFrom( testRunResult ) ) );
        testRunResultV1.setTo( communicationComponentIDToCommunicationComponentIDV1( testRunResultDeserializedAdditionalDataTo( testRunResult ) ) );
        // Same two-step path for interfaceInfo, ending in the design object converter, which also
        // passes null through.
        testRunResultV1.setInterfaceInfo( DesignObjectIDToDesignObjectIDV1( testRunResultDeserializedAdditionalDataInterfaceInfo( testRunResult ) ) );
        testRunResultV1.setSerializedDynamicConfiguration( testRunResultDeserializedAdditionalDataSerializedDynamicConfiguration( testRunResult ) );
        testRunResultV1.setModelStepId( testRunResultDeserializedAdditionalDataModelStepId( testRunResult ) );
        testRunResultV1.setChildCount( testRunResultDeserializedAdditionalDataChildCount( testRunResult ) );
        testRunResultV1.setBranchId( testRunResultDeserializedAdditionalDataBranchId( testRunResult ) );
        testRunResultV1.setActivity( testRunResultDeserializedAdditionalDataActivity( testRunResult ) );
        testRunResultV1.setIflowTechnicalName( testRunResultDeserializedAdditionalDataIflowTechnicalName( testRunResult ) );
        testRunResultV1.setSerializedTraceMessageProperties( testRunResultDeserializedAdditionalDataSerializedTraceMessageProperties( testRunResult ) );
        testRunResultV1.setErrorMessage( testRunResultDeserializedAdditionalDataErrorMessage( testRunResult ) );
        // These thirteen properties are copied as they are, so they are filled even when the
        // additional data is absent; a result with an ID and null additional data comes back with
        // that ID but with null from, to, message and the other derived fields.
        testRunResultV1.setId( testRunResult.getId() );
        testRunResultV1.setTestRunId( testRunResult.getTestRunId() );
        testRunResultV1.setInboundMessageId( testRunResult.getInboundMessageId() );
        testRunResultV1.setExpectedMessageId( testRunResult.getExpectedMessageId() );
        testRunResultV1.setReceiverHash( testRunResult.getReceiverHash() );
        testRunResultV1.setOrderNumber( testRunResult.getOrderNumber() );
        testRunResultV1.setStage( testRunResult.getStage() );
        testRunResultV1.setProcessingType( testRunResult.getProcessingType() );
        testRunResultV1.setMessageType( testRunResult.getMessageType() );
        testRunResultV1.setReceivingDate( testRunResult.getReceivingDate() );
        testRunResultV1.setDuration( testRunResult.getDuration() );
        testRunResultV1.setResultStatus( testRunResult.getResultStatus() );
        testRunResultV1.setPayloadId( testRunResult.getPayloadId() );

        return testRunResultV1;
    }

    /**
     * Keeps the input order and size: [a, null, b] becomes [a', null, b'], because the
     * single-result method returns null for a null element rather than skipping it.
     */
    public List<TestRunResultV1> testRunResultListToTestRunResultV1List(List<TestRunResult> testRunResultList) {
        if ( testRunResultList == null ) {
            return null;
        }

        // Presizing to the input size avoids growing the backing array while adding; a null list
        // returns null rather than an empty list, so callers must handle both cases.
        List<TestRunResultV1> list = new ArrayList<>( testRunResultList.size() );
        for ( TestRunResult testRunResult : testRunResultList ) {
            list.add( testRunResultToTestRunResultV1( testRunResult ) );
        }

        return list;
    }

    /**
     * Copies the party and component IDs into the public type; returning null for null input lets
     * a missing from or to simply stay null on the result.
     */
    public CommunicationComponentIDV1 communicationComponentIDToCommunicationComponentIDV1(CommunicationComponentID communicationComponentID) {
        if ( communicationComponentID == null ) {
            return null;
        }

        CommunicationComponentIDV1 communicationComponentIDV1 = new CommunicationComponentIDV1();

        communicationComponentIDV1.setPartyID( communicationComponentID.getPartyID() );
        communicationComponentIDV1.setComponentID( communicationComponentID.getComponentID() );

        return communicationComponentIDV1;
    }

    /**
     * Copies name, namespace and software component version; the parameter shares its type's name,
     * so inside this method DesignObjectID in an expression refers to the argument, not the class.
     */
    public DesignObjectIDV1 DesignObjectIDToDesignObjectIDV1(DesignObjectID DesignObjectID) {
        if ( DesignObjectID == null ) {
            return null;
        }

        DesignObjectIDV1 designObjectIDV1 = new DesignObjectIDV1();

        designObjectIDV1.setName( DesignObjectID.getName() );
        designObjectIDV1.setNamespace( DesignObjectID.getNamespace() );
        designObjectIDV1.setSoftwareComponentVersionID( DesignObjectID.getSoftwareComponentVersionID() );

        return designObjectIDV1;
    }

    /**
     * Every helper from here down has the same shape: fetch the additional data, return null if it
     * is absent, otherwise return one of its properties. They assume a non-null TestRunResult,
     * which the public method guarantees.
     */
    private Platform testRunResultDeserializedAdditionalDataSourceSystemPlatform(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getSourceSystemPlatform();
    }

    private String testRunResultDeserializedAdditionalDataExternalId(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getExternalId();
    }

    private String testRunResultDeserializedAdditionalDataMessage(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getMessage();
    }

    private String testRunResultDeserializedAdditionalDataPartner(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getPartner();
    }

    private String testRunResultDeserializedAdditionalDataContentType(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getContentType();
    }

    private String testRunResultDeserializedAdditionalDataRefToMessageId(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getRefToMessageId();
    }

    private String testRunResultDeserializedAdditionalDataCorrelationId(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getCorrelationId();
    }

    /**
     * Returns the directory type unchanged; conversion to the public V1 type happens in the
     * caller, not here.
     */
    private CommunicationComponentID testRunResultDeserializedAdditionalDataFrom(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getFrom();
    }

    /**
     * Mirrors the from helper; the caller converts the result with the same communication
     * component converter.
     */
    private CommunicationComponentID testRunResultDeserializedAdditionalDataTo(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getTo();
    }

    private DesignObjectID testRunResultDeserializedAdditionalDataInterfaceInfo(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getInterfaceInfo();
    }

    /**
     * Hands back the dynamic configuration in its serialized string form; nothing here parses it.
     */
    private String testRunResultDeserializedAdditionalDataSerializedDynamicConfiguration(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getSerializedDynamicConfiguration();
    }

    private String testRunResultDeserializedAdditionalDataModelStepId(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getModelStepId();
    }

    /**
     * Returns the boxed Integer, so a missing additional-data object or a missing count stays null
     * here rather than becoming zero.
     */
    private Integer testRunResultDeserializedAdditionalDataChildCount(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getChildCount();
    }

    private String testRunResultDeserializedAdditionalDataBranchId(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getBranchId();
    }

    private String testRunResultDeserializedAdditionalDataActivity(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getActivity();
    }

    private String testRunResultDeserializedAdditionalDataIflowTechnicalName(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getIflowTechnicalName();
    }

    /**
     * Like the dynamic configuration, the trace message properties travel as a serialized string
     * and are not parsed during mapping.
     */
    private String testRunResultDeserializedAdditionalDataSerializedTraceMessageProperties(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getSerializedTraceMessageProperties();
    }

    /**
     * Yields null when the additional data is absent, so an error message appears on the V1 object
     * only when the stored result carries one inside its additional data.
     */
    private String testRunResultDeserializedAdditionalDataErrorMessage(TestRunResult testRunResult) {
        Message.AdditionalData deserializedAdditionalData = testRunResult.getDeserializedAdditionalData();
        if ( deserializedAdditionalData == null ) {
            return null;
        }
        return deserializedAdditionalData.getErrorMessage();
    }
}
