/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.core.oa;

import java.io.Serializable;

/**
 * Tells the server that no user is there to confirm warnings: they are accepted and returned in
 * the result instead of stopping the call.
 */
public class WarnMessageOptionNonInteractive implements Serializable {
}
