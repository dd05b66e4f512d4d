package com.garravan.irt.ai.application.documentation.sync;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.List;
import java.util.Map;

/**
 * What a documentation sync works on: the iFlows without documentation, the documentation to
 * regenerate, and the display name of each tracked object id.
 */
public record DocumentationSyncInput(
    List<TrackedObjectShortInfo> trackedObjectsWithoutDocs,
    List<IflowDocumentation> documentationsToRegenerate,
    Map<String, String> trackedObjectIdToName
) {
}
