/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.core.oa;

import java.util.List;

/**
 * An object access call failed; the nested information lists the details (e.g. the lock holder).
 */
public class ObjectAccessException extends Exception {

    private final List<String> nestedInformation;

    public ObjectAccessException(String message, List<String> nestedInformation) {
        super(message);
        this.nestedInformation = List.copyOf(nestedInformation);
    }

    public List<String> getNestedInformation() {
        return nestedInformation;
    }
}
