/*
 * Stand-in for the SAP PI/PO object access EJB client (com.sap.aii.ib.*, shipped with SAP NetWeaver
 * PI and not served by any registry). Only what ObjectAccessBeanClient calls; the answers come from
 * the stand-in system in standin.pi.
 */
package com.sap.aii.ib.sbeans.oa;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.bom.text.LanguageSettings;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.guid.GUID;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Reads, opens for edit and updates the objects of one registry for the session's user.
 */
public interface ObjectAccessRemote extends EJBObject {

    XiKey getXiKey(GUID objectId, XiTypeId typeId) throws ObjectAccessException, RemoteException;

    XiObjectRetValContainer read(XiReference reference, LanguageSettings languageSettings) throws ObjectAccessException, RemoteException;

    XiObjectRetValContainer edit(XiReference reference, WarnMessageOptionNonInteractive warnOption) throws ObjectAccessException, RemoteException;

    XiObjectRetValContainer update(XiObject xiObject, GUID changelistId, WarnMessageOptionNonInteractive warnOption) throws ObjectAccessException, RemoteException;
}
