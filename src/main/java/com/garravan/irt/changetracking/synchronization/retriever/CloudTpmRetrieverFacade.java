/*
 * Declares the retrieval operations for trading-partner objects: generic metadata per
 * tracked-object type, an aggregated object, agreements, agreement templates and the B2B scenarios
 * of an agreement. Most lookups start from a TrackedObject or an agreement and take the Agent to
 * query, while the template-version lookup takes a RequestContext instead.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.AgreementMetadata;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface CloudTpmRetrieverFacade {

    /**
     * Takes one object type plus the set of identities to look up, and returns metadata for that
     * type.
     */
    List<TpmObjectMetadata> retrieveTpmObjectsPerType(
            TrackedObjectType trackedObjectType,
            Set<String> identities,
            Agent agent
    );

    AggregatedTpmObject retrieveAggregatedTpmObject(
            TrackedObject trackedObject,
            Agent sourceAgent
    );

    AgreementMetadata retrieveAgreement(
            TrackedObject trackedObject,
            Agent sourceAgent
    );

    List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(
            AgreementMetadata agreement,
            Agent sourceAgent
    );

    /**
     * Unlike the method above, this finds scenarios from a search pattern and a version string,
     * not from an agreement object.
     */
    List<B2BScenarioMetadata> retrieveB2BScenariosForAgreementVersion(
            String searchPattern,
            String currentVersion,
            Agent sourceAgent
    );

    AgreementTemplateMetadata retrieveAgreementTemplateByExternalVersionId(
            TrackedObject trackedObject,
            Agent sourceAgent
    );

    AgreementMetadata retrieveAgreementByExternalVersionId(
            TrackedObject trackedObject,
            Agent sourceAgent
    );

    /**
     * Takes a plain external id and a RequestContext rather than a TrackedObject and an Agent, and
     * returns a list of template versions.
     */
    List<AgreementTemplateMetadata> retrieveAgreementTemplateVersions(String externalId, RequestContext requestContext);
}
