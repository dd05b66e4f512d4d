package com.garravan.integration.tpm.entity.trading;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.TpmCertificate;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Aggregated tpm object.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AggregatedTpmObject {

    private TpmObjectDetails tpmObjectDetails;
    private List<System> systems;
    private List<Identifier> identifiers;
    private List<Parameter> parameters;
    private Map<String, List<Channel>> systemIdToChannels;
    private ProfileConfiguration profileConfiguration;
    private List<TpmCertificate> certificates;
    private String trackedObjectType;
    private String externalId;
    private String trackedObjectId;
    private String trackedObjectGroupId;
    private String name;
    private String shortName;
    private String url;
    private String certificateStatus;
    private String country;
    private String createdBy;
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;
    private String parentCompanyId;

    /**
     * The administrative data changed last of the object: that of its details, or the last modification recorded on the aggregate when later.
     */
    public AdministrativeData resolveLatestAdministrativeData() {
        AdministrativeData latest = tpmObjectDetails != null ? tpmObjectDetails.getAdministrativeData() : null;
        if (lastModifiedDate != null && (latest == null || latest.getModifiedAt() == null || lastModifiedDate.after(latest.getModifiedAt()))) {
            latest = new AdministrativeData(lastModifiedDate, createdDate, lastModifiedBy, createdBy);
        }
        return latest;
    }
}
