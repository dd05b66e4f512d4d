package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

/**
 * The outcome of providing an IFlow package on the target system from Discover content.
 */
public enum PackageCopyOutcome {

    COPIED_VIA_DISCOVER,
    ALREADY_EXISTED,
    COPY_NOT_POSSIBLE;

    /**
     * Lowercase phrase meant to follow a package name in a sentence, for example "Package X copied
     * from Discover content".
     */
    public String getDescription() {
        return switch (this) {
            case COPIED_VIA_DISCOVER -> "copied from Discover content";
            case ALREADY_EXISTED -> "already present on the target system";
            case COPY_NOT_POSSIBLE -> "could not be copied from Discover content";
        };
    }
}
