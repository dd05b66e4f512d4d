package com.garravan.irt.service;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.BlobStoreEntryServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads stored payloads through the blob store DAO: an entry with its payload as text, and the
 * first file of a zip archive, stored or given.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BlobStoreEntryService implements BlobStoreEntryServiceFacade {

    /**
     * Files larger than this are not read into a response.
     */
    private static final long MAX_FILE_SIZE = 50L * BlobStoreEntry.MEGABYTE_IN_BYTES;

    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The payload goes out only as (possibly truncated) text; the raw bytes are cleared.
     */
    @Override
    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String blobStoreEntryId, String organizationId) {
        log.debug("#getBlobStoreEntryWithStringifiedPayload: blobStoreEntryId = {}, organizationId = {}", blobStoreEntryId, organizationId);
        BlobStoreEntry blobStoreEntry = getEntry(blobStoreEntryId, organizationId);
        blobStoreEntry.strigifyAndTruncatePayload();
        blobStoreEntry.clearPayload();
        return blobStoreEntry;
    }

    @Override
    public FileContentDetails getFirstFileOfZip(String blobStoreEntryId, String organizationId) {
        log.debug("#getFirstFileOfZip: blobStoreEntryId = {}, organizationId = {}", blobStoreEntryId, organizationId);
        BlobStoreEntry blobStoreEntry = getEntry(blobStoreEntryId, organizationId);
        byte[] zipArchive = blobStoreEntry.getDecompressedPayload();
        if (zipArchive == null) {
            throw new ApplicationException(String.format("Payload %s is empty or can't be decompressed", blobStoreEntryId));
        }
        return getFirstFileOfZip(zipArchive);
    }

    /**
     * Directories are skipped; an archive without files, or bytes that are not a zip archive, give
     * an ApplicationException.
     */
    @Override
    public FileContentDetails getFirstFileOfZip(byte[] zipArchive) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zipArchive))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    continue;
                }
                byte[] content = zipInputStream.readNBytes((int) MAX_FILE_SIZE + 1);
                if (content.length > MAX_FILE_SIZE) {
                    throw new ApplicationException(String.format("File %s is larger than %d bytes", zipEntry.getName(), MAX_FILE_SIZE));
                }
                String encoding = BlobStoreEntry.determineEncoding(content);
                return new FileContentDetails(
                    zipEntry.getName(),
                    DocumentHelper.identifyFileType(content),
                    encoding,
                    content.length,
                    new String(content, Charset.forName(encoding))
                );
            }
        } catch (IOException e) {
            throw new ApplicationException("Can't read zip archive", e);
        }
        throw new ApplicationException("Zip archive contains no file");
    }

    private BlobStoreEntry getEntry(String blobStoreEntryId, String organizationId) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(blobStoreEntryId, organizationId, false);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Payload %s is not found", blobStoreEntryId));
        }
        return blobStoreEntry;
    }
}
