/*
 * Describes a migration job into CPI and validates it before the process runs: the target agent,
 * the package, the archive and a list of iflows with their generated XML and options. validate()
 * feeds every check into one Validator and throws a single IllegalArgumentException at the end, so
 * a caller sees all problems together. Entries marked excluded stay in the list but only need
 * their migration data. The name, XML, length and uniqueness checks apply to included entries, and
 * the duplicate search runs in its own helper.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrationRequest extends AbstractProcessRequest {

    private String cpiAgentId;
    private String packageName;
    private String archiveName;
    private List<IFlowData> iflowDataList;
    private MigrationOptions migrationOptions;
    /**
     * Flag to have iflow deployed in CPI.
     */
    private boolean deployIFlow;

    /**
     * Must run before the request is used. The checks guard nulls themselves, so a failed
     * requirement does not stop later checks from registering theirs.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");
        validator.requireStringIsNotBlank(archiveName, "archiveName must be defined");

        // A null list fails here; the loop below then treats it as empty.
        validator.requireCollectionIsNotEmpty(iflowDataList, "it must have at least one IFlowData object");

        for (IFlowData iFlowData : iflowDataList != null ? iflowDataList : new ArrayList<IFlowData>()) {
            validator.requireObjectIsNotNull(iFlowData.getIflowMigrationData(), "IFlowMigrationData must be defined for IFlowData object");
            // Null migration data has already been reported above. Skipping it avoids a
            // NullPointerException on the getters below, and excluded iflows need nothing more.
            if (iFlowData.getIflowMigrationData() == null || iFlowData.getIflowMigrationData().isExcluded()) {
                continue;
            }
            validator.requireStringIsNotBlank(iFlowData.getIflowMigrationData().getIflowTechnicalName(), "iflowTechnicalName must be defined for IFlowData object");
            validator.requireStringIsNotBlank(iFlowData.getIflowMigrationData().getIflowDisplayedName(), "iflowDisplayedName must be defined for IFlowData object");
            validator.requireStringIsNotBlank(iFlowData.getCalculatedXml(), "calculatedXml must be defined for IFlowData object");
            // The null check keeps the length lambda from throwing when the blank-name check above
            // has already flagged a missing name. A 121-character name fails and a 120-character
            // one passes.
            if (iFlowData.getIflowMigrationData().getIflowTechnicalName() != null) {
                validator.requireConditionIsMet(() -> iFlowData.getIflowMigrationData().getIflowTechnicalName().length() <= 120, "iflowTechnicalName length can't be more than 120 characters");
            }
            if (iFlowData.getIflowMigrationData().getIflowDisplayedName() != null) {
                validator.requireConditionIsMet(() -> iFlowData.getIflowMigrationData().getIflowDisplayedName().length() <= 120, "iflowDisplayedName length can't be more than 120 characters");
            }
        }

        // Only included entries are compared, so an excluded copy of an included name does not
        // count as a duplicate.
        List<String> duplicateTechnicalNames = findDuplicateIflowTechnicalNames();
        validator.requireConditionIsMet(
            duplicateTechnicalNames::isEmpty,
            "every included IFlow needs a distinct technical name, because CPI updates an existing IFlow with the same name; used more than once: "
                + String.join(", ", duplicateTechnicalNames)
        );

        // Adds the base-request checks to the same validator before the single throw at the end.
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

    private List<String> findDuplicateIflowTechnicalNames() {
        List<String> technicalNames = new ArrayList<>();
        if (iflowDataList != null) {
            for (IFlowData iFlowData : iflowDataList) {
                if (iFlowData.getIflowMigrationData() != null && !iFlowData.getIflowMigrationData().isExcluded()) {
                    technicalNames.add(iFlowData.getIflowMigrationData().getIflowTechnicalName());
                }
            }
        }
        return MigrationUtils.findDuplicateNames(technicalNames);
    }

    @Setter
    @Getter
    @ToString
    public static class IFlowData {
        private IFlowMigrationData iflowMigrationData;
        /**
         * Per-iflow archive name, which validate() does not check, unlike the request-level
         * archiveName.
         */
        private String archiveName;
        private String calculatedXml;
    }
}
