package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Adapter type of a communication channel; the title is the adapter metadata name used by PI/PO.
 */
@Getter
public enum AdapterType {

    SOAP("SOAP"),
    HTTP("HTTP"),
    HTTP_AAE("HTTP_AAE"),
    REST("REST"),
    FILE("File"),
    FTP("FTP"),
    SFTP("SFTP"),
    JDBC("JDBC"),
    JMS("JMS"),
    MAIL("Mail"),
    RFC("RFC"),
    IDOC("IDoc"),
    IDOC_AAE("IDoc_AAE"),
    ODATA("OData"),
    AS2("AS2"),
    XI("XI"),
    ANY("Any"),
    UNDEFINED("Undefined");

    private final String title;

    AdapterType(String title) {
        this.title = title;
    }

    /**
     * Finds the type by the adapter metadata name (case-insensitive); an unknown or blank name
     * gives UNDEFINED.
     */
    public static AdapterType createFromAdapterMetadataName(String adapterMetadataName) {
        if (isBlank(adapterMetadataName)) {
            return UNDEFINED;
        }
        for (AdapterType adapterType : values()) {
            if (adapterType.title.equalsIgnoreCase(adapterMetadataName) || adapterType.name().equalsIgnoreCase(adapterMetadataName)) {
                return adapterType;
            }
        }
        return UNDEFINED;
    }

    /**
     * Types whose title contains the given text (case-insensitive); null for a blank text, so the
     * filter is not applied.
     */
    public static List<AdapterType> convertFromPartOfAdapterType(String partOfAdapterType) {
        if (isBlank(partOfAdapterType)) {
            return null;
        }
        List<AdapterType> adapterTypes = new ArrayList<>();
        for (AdapterType adapterType : values()) {
            if (containsIgnoreCase(adapterType.title, partOfAdapterType)) {
                adapterTypes.add(adapterType);
            }
        }
        return adapterTypes;
    }
}
