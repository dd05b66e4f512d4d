/*
 * Carries, as a mutable serializable bean, the state for post-processing a migration: ids,
 * per-iflow data, CPI resources, name prefixes, options, who migrated and when, plus the B2B part.
 * Its two list getters create empty lists on demand, so callers can append without null checks.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class MigrationPostProcessingData implements Serializable {

    String processId;
    String piIntegrationObjectId;
    String cpiAgentId;
    List<IFlowData> iflowDataList;
    List<CpiResource> cpiResources;
    String iflowTechnicalNamePrefix;
    String iflowDisplayedNamePrefix;
    MigrationOptions migrationOptions;
    String migratedBy;
    Date migratedAt;
    B2BMigrationPostProcessingData b2bMigrationPostProcessingData;

    /**
     * Replaces the Lombok getter: later calls return the same stored list, so adding to it changes
     * this object, and after a null set a fresh empty list appears.
     */
    public List<IFlowData> getIflowDataList() {
        if (this.iflowDataList == null) {
            this.iflowDataList = new ArrayList<>();
        }
        return iflowDataList;
    }

    /**
     * Same lazy pattern as the iflow list getter.
     */
    public List<CpiResource> getCpiResources() {
        if (this.cpiResources == null) {
            this.cpiResources = new ArrayList<>();
        }
        return cpiResources;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class IFlowData implements Serializable {
        String iflowTechnicalName;
        ProfileType profileType;
        Map<String, String> piReceiverInfoToIFlowElementId;
        String messageFlowIdOfRequestReplyRelatedToScheduler;
        String iflowElementIdAfterRequestReplyRelatedToScheduler;
        String senderName;
        String senderQualifier;

        /**
         * Other fields, including the map, stay null, and this class has no lazy getters.
         */
        public IFlowData(String iflowTechnicalName) {
            this.iflowTechnicalName = iflowTechnicalName;
        }

    }

}
