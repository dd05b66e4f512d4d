package com.garravan.irt.ai.application.documentation.sync;

/**
 * Where a documentation sync currently is.
 */
public enum IflowDocumentationSyncStage {
    STARTED,
    FORCE_GENERATION_DOCUMENTATIONS,
    CHECKING_EMBEDDING_AVAILABILITY,
    COMPUTING_MISSING_EMBEDDINGS,
    FINISHED
}
