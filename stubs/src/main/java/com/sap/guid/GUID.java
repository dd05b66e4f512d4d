/*
 * Stand-in for com.sap.guid.GUID of the SAP PI/PO client libraries (SAP NetWeaver, not served by
 * any registry). Written from what ObjectAccessBeanClient calls; it parses and prints 16-byte
 * GUIDs for real.
 */
package com.sap.guid;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A 16-byte globally unique id, written as 32 hex digits or in the dashed 8-4-4-4-12 form.
 */
public final class GUID implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final HexFormat HEX = HexFormat.of();

    private final byte[] bytes;

    public GUID(byte[] bytes) {
        if (bytes == null || bytes.length != 16) {
            throw new IllegalArgumentException("A GUID has 16 bytes");
        }
        this.bytes = bytes.clone();
    }

    /**
     * Parses the dashed form, e.g. {@code 0123abcd-4567-89ab-cdef-0123456789ab}.
     */
    public static GUID parseGUID(String dashed) {
        if (dashed == null || !dashed.matches("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}")) {
            throw new IllegalArgumentException("Not a dashed GUID: " + dashed);
        }
        return parseHexGUID(dashed.replace("-", ""));
    }

    /**
     * Parses 32 hex digits, in either case.
     */
    public static GUID parseHexGUID(String hex) {
        if (hex == null || !hex.matches("\\p{XDigit}{32}")) {
            throw new IllegalArgumentException("Not a hex GUID: " + hex);
        }
        return new GUID(HEX.parseHex(hex));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    /**
     * The 32 lower-case hex digits.
     */
    public String toHexString() {
        return HEX.formatHex(bytes);
    }

    /**
     * The dashed 8-4-4-4-12 form.
     */
    public String toDashedString() {
        String hex = toHexString();
        return String.join("-", hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16), hex.substring(16, 20), hex.substring(20));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GUID guid && Arrays.equals(bytes, guid.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
