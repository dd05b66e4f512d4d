package com.garravan.irt.ai.application.documentation.sync;

/**
 * Which phases a documentation sync runs.
 */
public enum IflowDocumentationSyncMode {
    DOCUMENTATION_ONLY,
    EMBEDDINGS_ONLY,
    BOTH
}
