/*
 * Plain stand-in of the object access EJB of a PI registry (the com.sap.aii.ib.sbeans.oa
 * interfaces), answering from the registry's XiObjectStore for the user of the JNDI context it
 * was looked up on.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.bom.text.LanguageSettings;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.aii.ib.sbeans.oa.ObjectAccessHome;
import com.sap.aii.ib.sbeans.oa.ObjectAccessRemote;
import com.sap.guid.GUID;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;

/**
 * The object access bean of one registry for one user; {@link Home} creates it.
 */
final class StandInObjectAccessBean implements ObjectAccessRemote {

    private final Home home;

    private StandInObjectAccessBean(Home home) {
        this.home = home;
    }

    @Override
    public XiKey getXiKey(GUID objectId, XiTypeId typeId) throws ObjectAccessException {
        return home.store.key(objectId, typeId);
    }

    @Override
    public XiObjectRetValContainer read(XiReference reference, LanguageSettings languageSettings) throws ObjectAccessException {
        return new XiObjectRetValContainer(home.store.read(reference), List.of());
    }

    @Override
    public XiObjectRetValContainer edit(XiReference reference, WarnMessageOptionNonInteractive warnOption) throws ObjectAccessException {
        List<String> warnings = new ArrayList<>();
        XiObject opened = home.store.edit(reference, home.user, warnings);
        return new XiObjectRetValContainer(opened, warnings);
    }

    @Override
    public XiObjectRetValContainer update(XiObject xiObject, GUID changelistId, WarnMessageOptionNonInteractive warnOption) throws ObjectAccessException {
        return new XiObjectRetValContainer(home.store.update(xiObject, changelistId, home.user), List.of());
    }

    @Override
    public EJBHome getEJBHome() {
        return home;
    }

    @Override
    public Object getPrimaryKey() throws RemoteException {
        throw new RemoteException("A session bean has no primary key");
    }

    @Override
    public void remove() {
        // stateless: nothing to release
    }

    /**
     * An EJB container returns a handle for the EJB object here, but this stub always throws a
     * RemoteException.
     */
    @Override
    public Handle getHandle() throws RemoteException {
        throw new RemoteException("Handles are not kept by the stand-in");
    }

    @Override
    public boolean isIdentical(EJBObject other) {
        return other == this;
    }

    /**
     * The home of the bean, bound to a registry store and the user of the context.
     */
    static final class Home implements ObjectAccessHome {

        private final ObjectAccess store;
        private final String user;

        Home(ObjectAccess store, String user) {
            this.store = store;
            this.user = user;
        }

        @Override
        public ObjectAccessRemote create() {
            return new StandInObjectAccessBean(this);
        }

        /**
         * Under the EJB contract, a home removes the session object that a handle names, but this
         * stub always throws a RemoveException.
         */
        @Override
        public void remove(Handle handle) throws RemoveException {
            throw new RemoveException("A session bean is not removed through its home");
        }

        @Override
        public void remove(Object primaryKey) throws RemoveException {
            throw new RemoveException("A session bean is not removed through its home");
        }

        /**
         * An EJB home returns its EJBMetaData, but this stub throws a RemoteException.
         */
        @Override
        public EJBMetaData getEJBMetaData() throws RemoteException {
            throw new RemoteException("Metadata is not kept by the stand-in");
        }

        /**
         * An EJB home returns its HomeHandle, but this stub throws a RemoteException.
         */
        @Override
        public HomeHandle getHomeHandle() throws RemoteException {
            throw new RemoteException("Handles are not kept by the stand-in");
        }
    }
}
