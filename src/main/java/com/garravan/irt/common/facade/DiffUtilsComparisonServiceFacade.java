package com.garravan.irt.common.facade;

/**
 * Text diffs of archives.
 */
public interface DiffUtilsComparisonServiceFacade {

    /**
     * A unified diff over the files of two zip archives; a null archive counts as empty.
     */
    String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldZipArchive, byte[] newZipArchive);
}
