/*
 * Part of the SAP PI/PO system stand-in, not a stand-in itself: the object access of one PI registry
 * behind the object access EJB stand-ins, the registry's XiObjectStore in this JVM, or
 * RemoteObjectAccess to the PI stand-in's process.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.guid.GUID;

import java.util.List;

/**
 * getXiKey, read, edit and update of the objects of one registry for a user.
 */
interface ObjectAccess {

    XiKey key(GUID objectId, XiTypeId typeId) throws ObjectAccessException;

    XiObject read(XiReference reference) throws ObjectAccessException;

    /**
     * Opens the object for edit by the user; warnings receives what the user should know.
     */
    XiObject edit(XiReference reference, String user, List<String> warnings) throws ObjectAccessException;

    XiObject update(XiObject xiObject, GUID changelistId, String user) throws ObjectAccessException;
}
