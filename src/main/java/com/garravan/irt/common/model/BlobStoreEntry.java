/*
 * Holds a stored binary payload together with a JSON string of side data, and derives text, file
 * names, encodings and compressed or plain forms from it. The compressed flag says whether payload
 * is zip-compressed: getDecompressedPayload inflates a copy on each call without changing state,
 * while compress and decompress replace the stored bytes and payloadSize. The additionalData
 * string is parsed lazily into a cached AdditionalData that supplies name, extension and encoding.
 * setAdditionalData drops that cache, and serializeAdditionalData writes edits back. Text output
 * comes from stringifyPayload, and strigifyAndTruncatePayload cuts it down when it is long.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.XMLUtils;
import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.util.IrtUtils;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import tools.jackson.core.JacksonException;

@Slf4j
@Getter
@Setter
@ToString(exclude = {"payload", "stringifiedPayload"})
public class BlobStoreEntry extends AbstractEntity {

    // Group 1 takes everything up to the last dot, because the leading .* is greedy, and group 2
    // takes the word characters after it. For example "a.b.tar" gives "a.b" and "tar", while
    // "readme" does not match.
    private final String fileWithExtensionPattern = "^(.*)\\.([\\w]+)$";

    // Used both as a byte size and as a character count: 1024 * 1024 = 1,048,576.
    public static final int MEGABYTE_IN_BYTES = 1024 * 1024;

    private BlobStoreEntryType entryType;
    private boolean compressed;
    private byte[] payload;
    private long payloadSize;
    private Date creationDate;
    private String createdBy;
    @JsonIgnore
    private String organizationId;
    private String additionalData;
    private String stringifiedPayload;
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;
    private boolean truncated;
    private long stringifiedPayloadSize;
    private List<RunStepProperty> messageHeaders;

    public String getEncoding() {
        // A charset named here that the JVM does not support makes the String constructor in
        // stringifyPayload throw, and that exception is caught there.
        if (getDeserializedAdditionalData().getEncoding() != null) {
            return getDeserializedAdditionalData().getEncoding();
        }
        return StandardCharsets.UTF_8.name();
    }

    public BlobStoreEntry stringifyPayload() {
        if (payload == null) {
            return this;
        }
        // Failures are not thrown. The error text is stored as the stringified payload instead, so
        // callers always get a string once a payload exists.
        try {
            byte[] decompressedPayload = getDecompressedPayload();
            this.stringifiedPayload = new String(decompressedPayload, getEncoding());
        } catch(Exception e) {
            log.warn("Error occurred while stringifying payload.", e);
            this.stringifiedPayload = "Error occurred while decompress payload: " + e.getMessage();
        }
        return this;
    }

    @JsonIgnore
    public String getDecompressedBase64EncodedPayload() {
        if (payload == null) {
            return null;
        }
        byte[] payloadToEncode = getDecompressedPayload();
        return Base64.encodeBase64String(payloadToEncode);
    }

    @JsonIgnore
    public byte[] getDecompressedPayload() {
        try {
            // Inflates on every call and leaves payload and compressed untouched, so callers can
            // read plain bytes without changing the entry.
            if (this.payload == null) {
                return null;
            }
            byte[] decompressedPayload = this.payload;
            if (this.compressed) {
                decompressedPayload = ZipUtils.decompress(this.payload);
            }
            return decompressedPayload;
        } catch (IOException e) {
            // An IOException is logged and turned into null, so callers cannot tell a corrupt
            // payload from an absent one.
            log.warn("Error occurred while getting decompressed payload: " + ExceptionUtils.getRootCause(e), e);
            return null;
        }
    }

    public String getName() {
        // Falls back to the entity id when no non-blank name is stored.
        return StringUtils.isNotBlank(getDeserializedAdditionalData().getName()) ? getDeserializedAdditionalData().getName() : id;
    }

    public String getNameWithExtension() {
        String extension = determineExtension();
        return getNameWithAlreadyDefinedExtension(extension);
    }

    public String getNameWithExtension(String defaultExtension) {
        String extension = determineExtension();
        if (StringUtils.isEmpty(extension)) {
            extension = defaultExtension;
        }
        return getNameWithAlreadyDefinedExtension(extension);
    }

    private String getNameWithAlreadyDefinedExtension(String extension) {
        String name = getName();
        // Appends the extension only when the name does not already end in exactly that extension
        // and the extension is not blank. For example "report.txt" with "txt" stays "report.txt",
        // with "xml" becomes "report.txt.xml", and with "" stays "report.txt".
        if ((name.matches(fileWithExtensionPattern) && name.replaceAll(fileWithExtensionPattern, "$2").equals(extension))
                || StringUtils.isBlank(extension)) {
            return name;
        } else {
            return String.format("%s.%s", name, extension);
        }
    }

    public String getNameWithoutExtension() {
        String extension = determineExtension();
        String name = getName();
        // Strips the suffix only when it equals the determined extension. With a stored extension
        // "csv", the name "report.txt" is returned whole, but with no stored extension
        // "report.txt" becomes "report".
        if (name.matches(fileWithExtensionPattern) && name.replaceAll(fileWithExtensionPattern, "$2").equals(extension)) {
            return name.replaceAll(fileWithExtensionPattern, "$1");
        }
        return name;
    }

    public String determineExtension() {
        // Checks the sources in order: the stored extension, then the suffix of the name, then an
        // XML check on the decompressed payload, and finally an empty string.
        if (StringUtils.isNotBlank(getDeserializedAdditionalData().getExtension())) {
            return getDeserializedAdditionalData().getExtension();
        }
        String fileName = getName();
        if (fileName.matches(fileWithExtensionPattern)) {
            return fileName.replaceAll(fileWithExtensionPattern, "$2");
        }
        byte[] decompressedPayload = getDecompressedPayload();
        if (decompressedPayload != null && XMLUtils.isValidXmlDocument(decompressedPayload)) {
            return "xml";
        }
        return "";
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    // payloadSize follows the length of the new array and is 0 for null or empty.
    public void setPayload(byte[] payload) {
        this.payload = payload;
        if (ArrayUtils.isEmpty(payload)) {
            this.payloadSize = 0L;
        } else {
            this.payloadSize = payload.length;
        }
    }

    public void clearPayload() {
        // Leaves payloadSize and compressed as they were, so the recorded size is kept after the
        // bytes are dropped.
        this.payload = null;
    }

    public static String determineEncoding(byte[] payload) {
        try {
            CharsetDetector charsetDetector = new CharsetDetector();
            if (ArrayUtils.isEmpty(payload)) {
                // Empty or null input returns UTF-8 without running detection.
                return StandardCharsets.UTF_8.name();
            }
            charsetDetector.setText(payload);
            CharsetMatch[] charsetMatches = charsetDetector.detectAll();
            // When the best match is already UTF-8, or nothing matched, the answer is UTF-8.
            if (ArrayUtils.isEmpty(charsetMatches) || charsetMatches[0].getName().equals(StandardCharsets.UTF_8.name())) {
                return StandardCharsets.UTF_8.name();
            }

            final CharsetMatch firstMatch = charsetMatches[0];
            // Finds the highest-ranked UTF-8 candidate, if the detector reported one.
            List<CharsetMatch> selectResult = ListUtils.select(Arrays.asList(charsetMatches), charsetMatch -> charsetMatch.getName().equals(StandardCharsets.UTF_8.name()));
            CharsetMatch utf8Match = CollectionUtils.isNotEmpty(selectResult) ? selectResult.get(0) : null;

            if (utf8Match == null) {
                return firstMatch.getName();
            } else {
                // prefer UTF-8 when its confidence is close to the best match
                if (firstMatch.getConfidence() - utf8Match.getConfidence() <= 25) {
                    return utf8Match.getName();
                } else {
                    return firstMatch.getName();
                }
            }
        } catch (Exception ex) {
            // Any detector failure defaults to UTF-8.
            log.warn("Couldn't determine encoding: " + ex.getMessage());
            return StandardCharsets.UTF_8.name();
        }
    }

    public void compress() throws IOException {
        // Calling it again does nothing. Afterwards payloadSize holds the compressed length, not
        // the original one.
        if (!compressed) {
            payload = ZipUtils.compress(payload);
            compressed = true;
            payloadSize = payload.length;
        }
    }

    public void compressSuppressingIOException() {
        try {
            compress();
        } catch (IOException ioException) {
            // Wraps the checked exception in ApplicationModelException so callers need no throws
            // clause.
            throw new ApplicationModelException("Can't compress payload: ", ioException);
        }
    }

    public void decompress() throws IOException {
        if (compressed) {
            // If decompression fails, the IOException is thrown and the entry is left as it was,
            // still compressed.
            payload = ZipUtils.decompress(payload);
            compressed = false;
            if (ArrayUtils.isEmpty(payload)) {
                this.payloadSize = 0;
            } else {
                this.payloadSize = payload.length;
            }
        }
    }

    public void serializeAdditionalData() {
        // Needed after changing the object returned by getDeserializedAdditionalData, because
        // those edits reach the additionalData string only here.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @JsonIgnore
    public BlobStoreEntry getSelf() {
        return this;
    }

    // The copy shares the same payload array, so changing its bytes affects both entries. The copy
    // gets a fresh creationDate and re-parses additionalData on demand. createdBy, id, the
    // stringified fields and messageHeaders are not copied.
    public static BlobStoreEntry copyBlobStoreEntry(BlobStoreEntry blobStoreEntryToCopy) {
        BlobStoreEntry copiedBlobStoreEntry = new BlobStoreEntry();
        copiedBlobStoreEntry.organizationId = blobStoreEntryToCopy.organizationId;
        copiedBlobStoreEntry.entryType = blobStoreEntryToCopy.entryType;
        copiedBlobStoreEntry.compressed = blobStoreEntryToCopy.compressed;
        copiedBlobStoreEntry.payload = blobStoreEntryToCopy.payload;
        copiedBlobStoreEntry.payloadSize = blobStoreEntryToCopy.payloadSize;
        copiedBlobStoreEntry.additionalData = blobStoreEntryToCopy.additionalData;
        copiedBlobStoreEntry.creationDate = new Date();
        return copiedBlobStoreEntry;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            // Uses the shared jsonMapper. Jackson failures become DataSerializationException,
            // whose message includes the data.
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data %s for BlobStoreEntry model.", additionalData), ex);
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data %s for BlobStoreEntry model.", serializedAdditionalData), ex);
        }
    }

    public static void deserializeAdditionalData(BlobStoreEntry blobStoreEntry) {
        // A null string yields an empty AdditionalData, so getDeserializedAdditionalData never
        // hands back null for a missing string.
        if (blobStoreEntry.additionalData != null)
            blobStoreEntry.setDeserializedAdditionalData(deserializeAdditionalData(blobStoreEntry.additionalData));
        else
            blobStoreEntry.setDeserializedAdditionalData(new AdditionalData());
    }

    public void setAdditionalData(String additionalData) {
        // Clearing the cache makes the next read parse the new string rather than return stale
        // values.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void strigifyAndTruncatePayload() {
        stringifyPayload();
        String stringifiedPayload = getStringifiedPayload();
        // The size is the character count divided by 1,048,576 with integer division. For example
        // 3,000,000 characters gives 2, and anything under 1,048,576 gives 0.
        setStringifiedPayloadSize(StringUtils.length(stringifiedPayload) / MEGABYTE_IN_BYTES);
        // Only text longer than MEGABYTE_IN_BYTES characters is passed to IrtUtils for truncation
        // and flagged truncated. Shorter text is kept whole.
        if (StringUtils.length(stringifiedPayload) > MEGABYTE_IN_BYTES) {
            String truncatedPayload = IrtUtils.truncateWhenUTF8(stringifiedPayload, MEGABYTE_IN_BYTES);
            setStringifiedPayload(truncatedPayload);
            setTruncated(true);
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {
        private String payloadHash;
        private String extension;
        private String name;
        private FileType fileType;
        private String encoding;
        private boolean isFinished;
        private String agentId;
        private String ticketId;
        private Date attachmentCreationDate;
        private boolean dataStoreEntry;
        private boolean hasConfidentialData;

        /**
         * Sets only the hash. Every other field keeps its Java default.
         */
        public AdditionalData(String payloadHash) {
            this.payloadHash = payloadHash;
        }
    }

}
