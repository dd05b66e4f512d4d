package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;

/**
 * Reads stored payloads (blob store entries) for display.
 */
public interface BlobStoreEntryServiceFacade {

    /**
     * The entry of the organization with its decompressed payload as text.
     */
    BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String blobStoreEntryId, String organizationId);

    /**
     * The first file of the zip stored in the entry.
     */
    FileContentDetails getFirstFileOfZip(String blobStoreEntryId, String organizationId);

    /**
     * The first file of the given zip.
     */
    FileContentDetails getFirstFileOfZip(byte[] zipArchive);
}
