/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.bom.gen;

import java.io.Serializable;

/**
 * One version of an object with its definition (e.g. its XML).
 */
public record XiObject(XiReference reference, String content) implements Serializable {

    public XiObject withContent(String newContent) {
        return new XiObject(reference, newContent);
    }
}
