/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.core.oa;

import com.sap.aii.ib.bom.gen.XiObject;

import java.io.Serializable;
import java.util.List;

/**
 * The object an object access call returns, with the warnings accepted on the way.
 */
public record XiObjectRetValContainer(XiObject xiObject, List<String> warnings) implements Serializable {
}
