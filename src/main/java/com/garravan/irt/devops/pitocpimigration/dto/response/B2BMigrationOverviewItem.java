package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;


import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One operation mapping of the B2B migration overview with the B2B objects it was migrated into (if it was).
 */
@Data
@NoArgsConstructor
public class B2BMigrationOverviewItem {

    private String b2bMigrationItemId;
    private TrackedObjectShortInfo operationMapping;
    private String piAgentSystemId;
    private Set<Tag> piTags = new LinkedHashSet<>();
    private int piTestCasesCount;
    private String purpose;
    private Agent cpiAgent;
    private CpiObjectShortInfo cpiIflow;
    private CpiObjectShortInfo b2bScenario;
    private TrackedObjectShortInfo agreement;
    private TrackedObjectShortInfo companyOrSubsidiary;
    private TrackedObjectShortInfo partnerProfile;
    private B2BScenarioMetadata.Direction direction;
    private String iflowProcessDirectUrl;
    private boolean createGenericMapping;
    private boolean useGenericMapping;
    private Date migratedAt;
    private String migratedBy;
}
