/*
 * Client for an API hub catalog that builds request paths from fixed templates and fetches them
 * through the executeGet inherited from BaseClient. Each public method logs its arguments, fills a
 * template with String.format from a technical name, and passes a function that turns the response
 * body into its result. JSON responses become ApiPackage or ApiSpecification objects through the
 * two parser classes, while the two download methods return the body bytes unchanged.
 */
package com.garravan.irt.sapapihub.client;

import com.garravan.integration.common.client.BaseClient;
import com.garravan.integration.common.entity.ApiResponseFormat;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;
import com.garravan.irt.sapapihub.responseparser.ApiPackageParser;
import com.garravan.irt.sapapihub.responseparser.ApiSpecificationParser;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SapApiHubClient extends BaseClient {

    /**
     * The $format option is joined to $expand with &; the server receives everything after
     * the ? as the query.
     */
    private static final String FAVORITES_API_HUB_PACKAGES
        = "/api/1.0/favourites?$expand=contentpackages&$format=json";


    /**
     * Asks for XML, but downloadApiPackage requests ApiResponseFormat.ANY and returns the body
     * unparsed, so the caller gets the raw XML bytes.
     */
    private static final String API_HUB_PACKAGE_INFO
        = "/odata/1.0/catalog.svc/ContentEntities.ContentPackages('%s')?$format=xml";


    /**
     * The package technical name is substituted inside the quoted OData key exactly as given; the
     * result lists the package's artifacts.
     */
    private static final String HUB_API_SPECIFICATIONS
        = "/odata/1.0/catalog.svc/ContentEntities.ContentPackages('%s')/Artifacts?$format=json";

    private static final String HUB_API_SPECIFICATION_INFO
        = "/odata/1.0/catalog.svc/Artifacts(Name='%s',Type='API')?$format=json";

    /**
     * Takes two values in order, the API technical name and the type; for example "Orders" and
     * "json" give
     * /odata/1.0/catalog.svc/APIContent.APIs('Orders')/$value?type=json&attachment=true.
     */
    private static final String HUB_API_SPECIFICATION
        = "/odata/1.0/catalog.svc/APIContent.APIs('%s')/$value?type=%s&attachment=true";

    public SapApiHubClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public List<ApiPackage> getFavoritesPackages(RequestContext requestContext) {
        log.debug("#getFavoritesPackages(RequestContext requestContext): {}", requestContext);
        // ApiPackageParser.buildApiPackages converts the JSON body into the list returned here.
        return executeGet(
            requestContext,
            FAVORITES_API_HUB_PACKAGES,
            ApiResponseFormat.JSON,
            ApiPackageParser::buildApiPackages
        );
    }

    public byte[] downloadApiPackage(RequestContext requestContext, String apiPackageTechnicalName) {
        log.debug(
            "#downloadApiPackageInfo(RequestContext requestContext, String apiPackageTechnicalName): {}, {}",
            requestContext,
            apiPackageTechnicalName
        );
        String path = String.format(API_HUB_PACKAGE_INFO, apiPackageTechnicalName);
        // The identity function hands the body back unchanged, and byte[].class selects a
        // byte-array result.
        return executeGet(
            requestContext,
            path,
            ApiResponseFormat.ANY,
            body -> body,
            byte[].class
        );
    }

    public List<ApiSpecification> getHubApiSpecificationsByPackage(
        RequestContext requestContext,
        String apiPackageTechnicalName,
        TrackedObjectType trackedObjectType
    ) {
        log.debug(
            "#getHubApiSpecificationsByPackage(RequestContext requestContext, String apiPackageTechnicalName): {}, {}",
            requestContext,
            apiPackageTechnicalName
        );
        String path = String.format(HUB_API_SPECIFICATIONS, apiPackageTechnicalName);
        // The lambda captures trackedObjectType so buildApiSpecifications receives it together
        // with the body for every specification it builds.
        return executeGet(
            requestContext,
            path,
            ApiResponseFormat.JSON,
            body -> ApiSpecificationParser.buildApiSpecifications(body, trackedObjectType)
        );
    }

    public ApiSpecification getHubApiSpecificationByName(RequestContext requestContext, String apiTechnicalName) {
        log.debug(
            "#getHubApiSpecificationByName(RequestContext requestContext, String apiTechnicalName): {}, {}",
            requestContext,
            apiTechnicalName
        );
        String path = String.format(HUB_API_SPECIFICATION_INFO, apiTechnicalName);
        // Looks up a single artifact of type API by name and parses it into one ApiSpecification.
        return executeGet(
            requestContext,
            path,
            ApiResponseFormat.JSON,
            body -> ApiSpecificationParser.buildApiSpecification(body)
        );
    }

    public byte[] downloadApiObject(RequestContext requestContext, String apiObjectTechnicalName, String format) {
        log.debug(
            "#downloadApiObject(RequestContext requestContext, String apiObjectTechnicalName, String format): {}, {}, {}",
            requestContext, apiObjectTechnicalName, format
        );
        // format fills the type query parameter, and the bytes are returned unparsed like
        // downloadApiPackage.
        String path = String.format(HUB_API_SPECIFICATION, apiObjectTechnicalName, format);
        return executeGet(
            requestContext,
            path,
            ApiResponseFormat.ANY,
            body -> body,
            byte[].class
        );
    }
}
