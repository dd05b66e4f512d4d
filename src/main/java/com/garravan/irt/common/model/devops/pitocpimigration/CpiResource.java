/*
 * Holds the serializable migration state for one resource, identified by a name and tracked-object
 * type, and the chosen Mode for handling it on the CPI side. The shared-artifact, source-object,
 * function-library and script parts are attached separately through setters. The two short-info
 * nested classes copy the common tracked-object fields plus a few extra ones, read once when they
 * are built. Boolean flags record link and update status and local-function handling, and
 * warningMessage carries any warning text.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiResource implements Serializable {

    private Key key;
    private SharedArtifactShortInfo sharedObject;
    private CpiFunctionLibraryResource cpiFuncLibResource;
    private CpiScriptResource cpiScriptResource;
    /**
     * Field initializers run for both constructors, so every new instance starts in reuse mode
     * until a setter changes it.
     */
    private Mode mode = Mode.REUSE_SHARED_ARTIFACT;
    private SourcePiObjectShortInfo sourcePiObject;
    private boolean latestPiObjectIsLinkedWithLatestCpiSharedResource;
    private boolean piObjectUpdated;
    private boolean cpiObjectUpdated;
    private boolean messageMappingHasLocalFunctions;
    /**
     * Defaults to true for both constructors, while the other boolean flags start false.
     */
    private boolean extractLocalFunctions = true;
    private String warningMessage;

    /**
     * Only the key is set; the other reference fields stay null until their setters are called.
     */
    public CpiResource(Key key) {
        this.key = key;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private String name;
        private TrackedObjectType objectType;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class SharedArtifactShortInfo extends TrackedObjectShortInfo implements Serializable {
        private String previousVersionId;
        private String nextVersionId;
        private String sourcePiTrackedObjectId;

        /**
         * The argument is dereferenced directly, so passing null throws a NullPointerException.
         */
        public SharedArtifactShortInfo(TrackedObject trackedObject) {
            super(
                trackedObject.getId(),
                trackedObject.getName(),
                trackedObject.getDisplayedName(),
                trackedObject.getAgentId(),
                trackedObject.getObjectType(),
                trackedObject.getSwcName(),
                trackedObject.getGroupId(),
                trackedObject.getVersion(),
                trackedObject.getExternalVersionId(),
                trackedObject.isDeleted(),
                trackedObject.isConfigureOnlyContent()
            );
            this.previousVersionId = trackedObject.getPreviousVersionId();
            this.nextVersionId = trackedObject.getNextVersionId();
            // The additional data returned by the tracked object is dereferenced without a check,
            // so it must be present.
            this.sourcePiTrackedObjectId = trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
        }

    }

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class SourcePiObjectShortInfo extends TrackedObjectShortInfo implements Serializable {
        private String externalId;

        public SourcePiObjectShortInfo(TrackedObject trackedObject) {
            super(
                trackedObject.getId(),
                trackedObject.getName(),
                trackedObject.getDisplayedName(),
                trackedObject.getAgentId(),
                trackedObject.getObjectType(),
                trackedObject.getSwcName(),
                trackedObject.getGroupId(),
                trackedObject.getVersion(),
                trackedObject.getExternalVersionId(),
                trackedObject.isDeleted(),
                trackedObject.isConfigureOnlyContent()
            );
            // Only the external id is copied beyond the fields passed to the superclass
            // constructor.
            this.externalId = trackedObject.getExternalId();
        }

    }

    @Data
    @ToString
    @NoArgsConstructor
    public static class CpiFunctionLibraryResource implements Serializable {
        private List<TrackedObjectShortInfo> suitableCpiFuncLibs;
        private String cpiFunctionLibraryGroupId;
        /**
         * Maps each PI function id to the CPI function library group that serves it.
         */
        private Map<String, String> piFunctionIdToCpiFunctionLibraryGroupId;
    }

    public enum Mode {
        REUSE_SHARED_ARTIFACT,
        OVERWRITE_SHARED_ARTIFACT,
        CREATE_AS_LOCAL_OBJECT,
        USE_MIGRATED_FUNCTION_LIBRARY,
        USE_CUSTOM_SCRIPT,
        MAP_FUNCTIONS_INDIVIDUALLY
    }

}
