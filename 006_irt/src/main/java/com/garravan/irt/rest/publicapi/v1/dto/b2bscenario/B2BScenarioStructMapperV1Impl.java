package com.garravan.irt.rest.publicapi.v1.dto.b2bscenario;

import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.irt.common.model.B2BScenarioObjectData;

/**
 * Written-out implementation of {@link B2BScenarioStructMapperV1}: same-named properties are
 * copied, the channel, MIG and MAG fields are read from the nested metadata objects (null when
 * the nested object is null), and the id becomes b2bScenarioObjectDataId.
 */
public class B2BScenarioStructMapperV1Impl implements B2BScenarioStructMapperV1 {

    @Override
    public B2BScenarioV1 toB2BScenarioV1(B2BScenarioObjectData objectData) {
        if ( objectData == null ) {
            return null;
        }

        B2BScenarioV1 b2BScenarioV1 = new B2BScenarioV1();

        b2BScenarioV1.setB2bScenarioObjectDataId( objectData.getId() );
        b2BScenarioV1.setSenderCommunicationChannelId( objectDataSenderCommunicationChannelId( objectData ) );
        b2BScenarioV1.setSenderCommunicationChannelAlias( objectDataSenderCommunicationChannelAlias( objectData ) );
        b2BScenarioV1.setSenderCommunicationChannelName( objectDataSenderCommunicationChannelName( objectData ) );
        b2BScenarioV1.setReceiverCommunicationChannelId( objectDataReceiverCommunicationChannelId( objectData ) );
        b2BScenarioV1.setReceiverCommunicationChannelAlias( objectDataReceiverCommunicationChannelAlias( objectData ) );
        b2BScenarioV1.setReceiverCommunicationChannelName( objectDataReceiverCommunicationChannelName( objectData ) );
        b2BScenarioV1.setSenderMigName( objectDataSenderMigMigName( objectData ) );
        b2BScenarioV1.setSenderMigAssignedStatus( objectDataSenderMigMigStatus( objectData ) );
        b2BScenarioV1.setSenderMigAssignedVersion( objectDataSenderMigMigVersion( objectData ) );
        b2BScenarioV1.setSenderMigGuid( objectDataSenderMigMigGuid( objectData ) );
        b2BScenarioV1.setSenderMigObjectGuid( objectDataSenderMigObjectGuid( objectData ) );
        b2BScenarioV1.setSenderMigExternalCorrelationId( objectDataSenderMigMigExternalCorrelationId( objectData ) );
        b2BScenarioV1.setSenderMigExternalCorrelationVersionId( objectDataSenderMigMigExternalCorrelationVersionId( objectData ) );
        b2BScenarioV1.setReceiverMigName( objectDataReceiverMigMigName( objectData ) );
        b2BScenarioV1.setReceiverMigAssignedStatus( objectDataReceiverMigMigStatus( objectData ) );
        b2BScenarioV1.setReceiverMigAssignedVersion( objectDataReceiverMigMigVersion( objectData ) );
        b2BScenarioV1.setReceiverMigGuid( objectDataReceiverMigMigGuid( objectData ) );
        b2BScenarioV1.setReceiverMigObjectGuid( objectDataReceiverMigObjectGuid( objectData ) );
        b2BScenarioV1.setReceiverMigExternalCorrelationId( objectDataReceiverMigMigExternalCorrelationId( objectData ) );
        b2BScenarioV1.setReceiverMigExternalCorrelationVersionId( objectDataReceiverMigMigExternalCorrelationVersionId( objectData ) );
        b2BScenarioV1.setMagName( objectDataMagMagName( objectData ) );
        b2BScenarioV1.setMagAssignedStatus( objectDataMagMagStatus( objectData ) );
        b2BScenarioV1.setMagAssignedVersion( objectDataMagMagVersion( objectData ) );
        b2BScenarioV1.setMagGuid( objectDataMagMagGuid( objectData ) );
        b2BScenarioV1.setMagObjectGuid( objectDataMagObjectGuid( objectData ) );
        b2BScenarioV1.setMagExternalCorrelationId( objectDataMagMagExternalCorrelationId( objectData ) );
        b2BScenarioV1.setMagExternalCorrelationVersionId( objectDataMagMagExternalCorrelationVersionId( objectData ) );
        b2BScenarioV1.setCpiIntegrationObjectDataId( objectData.getCpiIntegrationObjectDataId() );
        b2BScenarioV1.setAgreementTemplateId( objectData.getAgreementTemplateId() );
        b2BScenarioV1.setAgreementTemplateVersionId( objectData.getAgreementTemplateVersionId() );
        b2BScenarioV1.setAgreementTemplateVersion( objectData.getAgreementTemplateVersion() );
        b2BScenarioV1.setAgreementTemplateName( objectData.getAgreementTemplateName() );
        b2BScenarioV1.setAgreementId( objectData.getAgreementId() );
        b2BScenarioV1.setAgreementName( objectData.getAgreementName() );
        b2BScenarioV1.setTradingPartnerId( objectData.getTradingPartnerId() );
        b2BScenarioV1.setTradingPartnerName( objectData.getTradingPartnerName() );
        b2BScenarioV1.setTradingPartnerCountry( objectData.getTradingPartnerCountry() );
        b2BScenarioV1.setCommunicationPartnerId( objectData.getCommunicationPartnerId() );
        b2BScenarioV1.setCommunicationPartnerName( objectData.getCommunicationPartnerName() );
        b2BScenarioV1.setCommunicationPartnerCountry( objectData.getCommunicationPartnerCountry() );
        b2BScenarioV1.setCompanyOrSubsidiaryId( objectData.getCompanyOrSubsidiaryId() );
        b2BScenarioV1.setCompanyOrSubsidiaryName( objectData.getCompanyOrSubsidiaryName() );
        b2BScenarioV1.setCompanyOrSubsidiaryCountry( objectData.getCompanyOrSubsidiaryCountry() );
        b2BScenarioV1.setRelatedToSubsidiary( objectData.isRelatedToSubsidiary() );
        b2BScenarioV1.setB2bScenarioName( objectData.getB2bScenarioName() );
        if ( objectData.getDirection() != null ) {
            b2BScenarioV1.setDirection( objectData.getDirection().name() );
        }
        b2BScenarioV1.setInitiator( objectData.getInitiator() );
        b2BScenarioV1.setReactor( objectData.getReactor() );
        b2BScenarioV1.setSenderSystemPurpose( objectData.getSenderSystemPurpose() );
        b2BScenarioV1.setSenderAdapterType( objectData.getSenderAdapterType() );
        b2BScenarioV1.setSenderTypeSystem( objectData.getSenderTypeSystem() );
        b2BScenarioV1.setSenderTypeSystemVersion( objectData.getSenderTypeSystemVersion() );
        b2BScenarioV1.setSenderDocumentStandard( objectData.getSenderDocumentStandard() );
        b2BScenarioV1.setSenderMessageType( objectData.getSenderMessageType() );
        b2BScenarioV1.setSenderMessageVersion( objectData.getSenderMessageVersion() );
        b2BScenarioV1.setSenderPayloadArchived( objectData.isSenderPayloadArchived() );
        b2BScenarioV1.setInitiatorSenderId( objectData.getInitiatorSenderId() );
        b2BScenarioV1.setInitiatorSenderQualifier( objectData.getInitiatorSenderQualifier() );
        b2BScenarioV1.setInitiatorReceiverId( objectData.getInitiatorReceiverId() );
        b2BScenarioV1.setInitiatorReceiverQualifier( objectData.getInitiatorReceiverQualifier() );
        b2BScenarioV1.setReactorSenderId( objectData.getReactorSenderId() );
        b2BScenarioV1.setReactorSenderQualifier( objectData.getReactorSenderQualifier() );
        b2BScenarioV1.setReactorReceiverId( objectData.getReactorReceiverId() );
        b2BScenarioV1.setReactorReceiverQualifier( objectData.getReactorReceiverQualifier() );
        b2BScenarioV1.setReceiverSystemPurpose( objectData.getReceiverSystemPurpose() );
        b2BScenarioV1.setReceiverAdapterType( objectData.getReceiverAdapterType() );
        b2BScenarioV1.setReceiverTypeSystem( objectData.getReceiverTypeSystem() );
        b2BScenarioV1.setReceiverTypeSystemVersion( objectData.getReceiverTypeSystemVersion() );
        b2BScenarioV1.setReceiverDocumentStandard( objectData.getReceiverDocumentStandard() );
        b2BScenarioV1.setReceiverMessageType( objectData.getReceiverMessageType() );
        b2BScenarioV1.setReceiverMessageVersion( objectData.getReceiverMessageVersion() );
        b2BScenarioV1.setReceiverPayloadArchived( objectData.isReceiverPayloadArchived() );
        b2BScenarioV1.setMainIflowTechnicalName( objectData.getMainIflowTechnicalName() );
        b2BScenarioV1.setMainIflowRuntimeStatus( objectData.getMainIflowRuntimeStatus() );
        b2BScenarioV1.setMainIflowRuntimeVersion( objectData.getMainIflowRuntimeVersion() );
        b2BScenarioV1.setMainIflowDesignVersion( objectData.getMainIflowDesignVersion() );
        b2BScenarioV1.setPreIflowTechnicalName( objectData.getPreIflowTechnicalName() );
        b2BScenarioV1.setPreIflowRuntimeStatus( objectData.getPreIflowRuntimeStatus() );
        b2BScenarioV1.setPreIflowRuntimeVersion( objectData.getPreIflowRuntimeVersion() );
        b2BScenarioV1.setPreIflowDesignVersion( objectData.getPreIflowDesignVersion() );
        b2BScenarioV1.setPostIflowTechnicalName( objectData.getPostIflowTechnicalName() );
        b2BScenarioV1.setPostIflowRuntimeStatus( objectData.getPostIflowRuntimeStatus() );
        b2BScenarioV1.setPostIflowRuntimeVersion( objectData.getPostIflowRuntimeVersion() );
        b2BScenarioV1.setPostIflowDesignVersion( objectData.getPostIflowDesignVersion() );
        b2BScenarioV1.setSenderMigNewestDesignStatus( objectData.getSenderMigNewestDesignStatus() );
        b2BScenarioV1.setSenderMigNewestDesignVersion( objectData.getSenderMigNewestDesignVersion() );
        b2BScenarioV1.setReceiverMigNewestDesignStatus( objectData.getReceiverMigNewestDesignStatus() );
        b2BScenarioV1.setReceiverMigNewestDesignVersion( objectData.getReceiverMigNewestDesignVersion() );
        b2BScenarioV1.setMagNewestDesignStatus( objectData.getMagNewestDesignStatus() );
        b2BScenarioV1.setMagNewestDesignVersion( objectData.getMagNewestDesignVersion() );
        b2BScenarioV1.setMagUsage( objectData.getMagUsage() );
        b2BScenarioV1.setMagMappingType( objectData.getMagMappingType() );
        b2BScenarioV1.setActivated( objectData.isActivated() );
        b2BScenarioV1.setUpdateStatus( objectData.getUpdateStatus() );
        b2BScenarioV1.setPdPartner( objectData.getPdPartner() );

        return b2BScenarioV1;
    }

    private String objectDataSenderCommunicationChannelId(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata senderCommunicationChannel = b2BScenarioObjectData.getSenderCommunicationChannel();
        if ( senderCommunicationChannel == null ) {
            return null;
        }
        return senderCommunicationChannel.getId();
    }

    private String objectDataSenderCommunicationChannelAlias(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata senderCommunicationChannel = b2BScenarioObjectData.getSenderCommunicationChannel();
        if ( senderCommunicationChannel == null ) {
            return null;
        }
        return senderCommunicationChannel.getAlias();
    }

    private String objectDataSenderCommunicationChannelName(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata senderCommunicationChannel = b2BScenarioObjectData.getSenderCommunicationChannel();
        if ( senderCommunicationChannel == null ) {
            return null;
        }
        return senderCommunicationChannel.getName();
    }

    private String objectDataReceiverCommunicationChannelId(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata receiverCommunicationChannel = b2BScenarioObjectData.getReceiverCommunicationChannel();
        if ( receiverCommunicationChannel == null ) {
            return null;
        }
        return receiverCommunicationChannel.getId();
    }

    private String objectDataReceiverCommunicationChannelAlias(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata receiverCommunicationChannel = b2BScenarioObjectData.getReceiverCommunicationChannel();
        if ( receiverCommunicationChannel == null ) {
            return null;
        }
        return receiverCommunicationChannel.getAlias();
    }

    private String objectDataReceiverCommunicationChannelName(B2BScenarioObjectData b2BScenarioObjectData) {
        CommunicationChannelTemplateMetadata receiverCommunicationChannel = b2BScenarioObjectData.getReceiverCommunicationChannel();
        if ( receiverCommunicationChannel == null ) {
            return null;
        }
        return receiverCommunicationChannel.getName();
    }

    private String objectDataSenderMigMigName(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigName();
    }

    private String objectDataSenderMigMigStatus(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigStatus();
    }

    private String objectDataSenderMigMigVersion(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigVersion();
    }

    private String objectDataSenderMigMigGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigGuid();
    }

    private String objectDataSenderMigObjectGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getObjectGuid();
    }

    private String objectDataSenderMigMigExternalCorrelationId(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigExternalCorrelationId();
    }

    private String objectDataSenderMigMigExternalCorrelationVersionId(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata senderMig = b2BScenarioObjectData.getSenderMig();
        if ( senderMig == null ) {
            return null;
        }
        return senderMig.getMigExternalCorrelationVersionId();
    }

    private String objectDataReceiverMigMigName(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigName();
    }

    private String objectDataReceiverMigMigStatus(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigStatus();
    }

    private String objectDataReceiverMigMigVersion(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigVersion();
    }

    private String objectDataReceiverMigMigGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigGuid();
    }

    private String objectDataReceiverMigObjectGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getObjectGuid();
    }

    private String objectDataReceiverMigMigExternalCorrelationId(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigExternalCorrelationId();
    }

    private String objectDataReceiverMigMigExternalCorrelationVersionId(B2BScenarioObjectData b2BScenarioObjectData) {
        MigMetadata receiverMig = b2BScenarioObjectData.getReceiverMig();
        if ( receiverMig == null ) {
            return null;
        }
        return receiverMig.getMigExternalCorrelationVersionId();
    }

    private String objectDataMagMagName(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagName();
    }

    private String objectDataMagMagStatus(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagStatus();
    }

    private String objectDataMagMagVersion(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagVersion();
    }

    private String objectDataMagMagGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagGuid();
    }

    private String objectDataMagObjectGuid(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getObjectGuid();
    }

    private String objectDataMagMagExternalCorrelationId(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagExternalCorrelationId();
    }

    private String objectDataMagMagExternalCorrelationVersionId(B2BScenarioObjectData b2BScenarioObjectData) {
        MagMetadata mag = b2BScenarioObjectData.getMag();
        if ( mag == null ) {
            return null;
        }
        return mag.getMagExternalCorrelationVersionId();
    }
}
