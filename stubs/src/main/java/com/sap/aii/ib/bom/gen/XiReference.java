/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.bom.gen;

import com.sap.guid.GUID;

import java.io.Serializable;

/**
 * A reference to one version of an object; a null version id means the active version.
 */
public record XiReference(XiKey key, GUID versionId) implements Serializable {
}
