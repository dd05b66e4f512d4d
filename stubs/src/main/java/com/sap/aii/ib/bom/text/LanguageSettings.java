/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.bom.text;

import java.io.Serializable;

/**
 * The language texts are read in; {@link #MASTER_LANGUAGE} is the language each object was
 * created in.
 */
public record LanguageSettings(String language) implements Serializable {

    public static final LanguageSettings MASTER_LANGUAGE = new LanguageSettings(null);

    public boolean isMasterLanguage() {
        return language == null;
    }
}
