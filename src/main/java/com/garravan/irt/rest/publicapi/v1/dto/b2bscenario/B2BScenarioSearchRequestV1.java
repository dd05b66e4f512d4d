/*
 * Holds the optional criteria of the public B2B scenario search and turns them, with an
 * organization id supplied by the caller, into an IntegrationObjectFilter. Whatever the request
 * says, the filter is fixed to the CPI platform, to the B2B_SCENARIO object type and to
 * non-deleted objects. The text criteria, agent id, limit and offset pass into the filter
 * unchanged; only activated changes type. Paging works through limit and offset, and the search
 * response reports the resulting page number and page count.
 */
package com.garravan.irt.rest.publicapi.v1.dto.b2bscenario;

import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "B2B scenario search request")
public class B2BScenarioSearchRequestV1 {

    /**
     * Passed straight into the filter constructor next to the organization id, so a null here
     * reaches the filter as null.
     */
    @Schema(description = "Id of the agent to search within. Omit / null to search across all CPI agents in the organization.",
            nullable = true)
    private String agentId;

    @Schema(description = "B2B scenario name (partial match)", nullable = true)
    private String b2bScenarioName;

    @Schema(description = "Agreement name (partial match)", nullable = true)
    private String agreementName;

    @Schema(description = "Agreement template name (partial match)", nullable = true)
    private String agreementTemplateName;

    @Schema(description = "Trading partner name (partial match)", nullable = true)
    private String tradingPartnerName;

    @Schema(description = "Communication partner name (partial match)", nullable = true)
    private String communicationPartnerName;

    @Schema(description = "Company or subsidiary name (partial match)", nullable = true)
    private String companyOrSubsidiaryName;

    @Schema(description = "Direction (partial match)", nullable = true)
    private String direction;

    @Schema(description = "Initiator (partial match)", nullable = true)
    private String initiator;

    @Schema(description = "Reactor (partial match)", nullable = true)
    private String reactor;

    @Schema(description = "Update status (partial match)", nullable = true)
    private String updateStatus;

    /**
     * A Boolean rather than a boolean so that three states survive: true, false, or no criterion
     * when null.
     */
    @Schema(description = "Whether the scenario is activated (true when any version of the scenario is the active one, not only the latest version)",
            nullable = true)
    private Boolean activated;

    /**
     * A primitive int, so an absent value reads 0, the documented no-limit value.
     */
    @Schema(description = "Maximum number of scenarios to return (page size). 0 (or absent) means no limit (return all matches).",
            defaultValue = "0")
    private int limit;

    /**
     * Example: with limit 20, offset 40 skips two full pages and asks for the third.
     */
    @Schema(description = "Number of matching scenarios to skip before collecting the page. " +
            "Must be >= 0 (a negative value is rejected with 400). " +
            "When limit is 0/absent (no limit) the full result is returned, so offset does not affect the result. " +
            "For standard page-by-page paging use a multiple of limit (offset = pageIndex * limit). " +
            "An offset past the end returns an empty page (not an error) with pageNumber 0.",
            defaultValue = "0")
    private int offset;

    /**
     * The organization id is a parameter, not a body field, so a client cannot choose it through
     * this request.
     */
    public IntegrationObjectFilter toIntegrationObjectFilter(String organizationId) {
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        // Platform and object type are set here whatever the request contains, so this search only
        // ever covers CPI B2B scenarios.
        integrationObjectFilter.setPlatform(Platform.CPI);
        integrationObjectFilter.setObjectTypes(List.of(IntegrationObjectType.B2B_SCENARIO));
        integrationObjectFilter.setB2bScenarioName(b2bScenarioName);
        integrationObjectFilter.setAgreementName(agreementName);
        integrationObjectFilter.setAgreementTemplateName(agreementTemplateName);
        integrationObjectFilter.setTradingPartnerName(tradingPartnerName);
        integrationObjectFilter.setCommunicationPartnerName(communicationPartnerName);
        integrationObjectFilter.setCompanyOrSubsidiaryName(companyOrSubsidiaryName);
        integrationObjectFilter.setDirection(direction);
        integrationObjectFilter.setInitiator(initiator);
        integrationObjectFilter.setReactor(reactor);
        integrationObjectFilter.setUpdateStatus(updateStatus);
        // The filter takes activated as text, so true becomes "true", false becomes "false" and
        // null stays null.
        integrationObjectFilter.setActivatedString(activated == null ? null : activated.toString());
        // Deleted objects are always excluded; the request has no field to include them.
        integrationObjectFilter.setDeleted(false);
        // Limit and offset are passed unchanged; e.g. limit 0 with offset 10 still returns the
        // full result, per the offset description above.
        integrationObjectFilter.setCountOfObjectsOnPage(limit);
        integrationObjectFilter.setCountOfSkippedObjects(offset);
        return integrationObjectFilter;
    }
}
