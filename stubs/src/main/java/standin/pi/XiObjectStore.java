/*
 * Plain stand-in of the object store of one PI registry (Enterprise Services Repository or
 * Integration Directory), behind the object access EJB stand-ins (com.sap.aii.ib.*). Objects are
 * filled in with put() (open(): written to a directory change list) and kept in memory.
 */
package standin.pi;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.guid.GUID;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects of one registry: per key the active version and the version opened for edit, with
 * its editor and changelist.
 */
public final class XiObjectStore implements ObjectAccess {

    private final Map<XiKey, Entry> objects = new ConcurrentHashMap<>();

    /**
     * Stores a new active version of an object and returns it.
     */
    public synchronized XiObject put(XiKey key, String content) {
        XiObject active = new XiObject(new XiReference(key, newGuid()), content);
        objects.put(key, new Entry(active));
        return active;
    }

    /**
     * Opens the content as the user's version of the object, written to a change list of the
     * directory (a new object has no active version yet).
     */
    public synchronized void open(XiKey key, String content, String user) {
        Entry entry = objects.computeIfAbsent(key, absent -> new Entry(null));
        entry.inEdit = new XiObject(new XiReference(key, newGuid()), content);
        entry.editor = user;
        entry.changelistId = null;
    }

    /**
     * Drops the version open for edit (its change list is reverted), and the object when it has
     * no active version.
     */
    public synchronized void close(XiKey key) {
        Entry entry = objects.get(key);
        if (entry != null && entry.active == null) {
            objects.remove(key);
        } else if (entry != null) {
            entry.inEdit = null;
            entry.editor = null;
            entry.changelistId = null;
        }
    }

    /**
     * Stores the new active version of an object of an activated changelist and returns it; the
     * changelist stays known when the object was saved in it through the object access EJB.
     */
    public synchronized XiObject activate(XiKey key, String content, GUID changelistId) {
        Entry previous = objects.get(key);
        XiObject active = put(key, content);
        if (previous != null && changelistId.equals(previous.changelistId)) {
            objects.get(key).changelistId = changelistId;
        }
        return active;
    }

    /**
     * Removes an object, with its version open for edit.
     */
    public synchronized void remove(XiKey key) {
        objects.remove(key);
    }

    /**
     * The version open for edit, or null.
     */
    public synchronized XiObject inEdit(XiKey key) {
        Entry entry = objects.get(key);
        return entry == null ? null : entry.inEdit;
    }

    /**
     * The changelist the object's open version was last updated in through the object access EJB
     * (kept once that changelist is activated), or null.
     */
    public synchronized GUID changelist(XiKey key) {
        Entry entry = objects.get(key);
        return entry == null ? null : entry.changelistId;
    }

    @Override
    public synchronized XiKey key(GUID objectId, XiTypeId typeId) throws ObjectAccessException {
        XiKey key = new XiKey(objectId, typeId);
        entry(key);
        return key;
    }

    @Override
    public synchronized XiObject read(XiReference reference) throws ObjectAccessException {
        Entry entry = entry(reference.key());
        GUID versionId = reference.versionId();
        if (entry.active != null && (versionId == null || versionId.equals(entry.active.reference().versionId()))) {
            return entry.active;
        }
        if (entry.inEdit != null && entry.inEdit.reference().versionId().equals(versionId)) {
            return entry.inEdit;
        }
        throw new ObjectAccessException("Version not found", List.of("Object " + describe(reference.key()) + " has no version " + versionId));
    }

    @Override
    public synchronized XiObject edit(XiReference reference, String user, List<String> warnings) throws ObjectAccessException {
        Entry entry = entry(reference.key());
        if (entry.inEdit != null) {
            if (!user.equals(entry.editor)) {
                throw new ObjectAccessException("Object is locked", List.of("Object " + describe(reference.key()) + " is open for edit by " + entry.editor));
            }
            warnings.add("Object " + describe(reference.key()) + " is already open for edit by " + user);
            return entry.inEdit;
        }
        entry.inEdit = new XiObject(new XiReference(reference.key(), newGuid()), entry.active.content());
        entry.editor = user;
        return entry.inEdit;
    }

    @Override
    public synchronized XiObject update(XiObject xiObject, GUID changelistId, String user) throws ObjectAccessException {
        XiKey key = xiObject.reference().key();
        Entry entry = entry(key);
        if (entry.inEdit == null || !user.equals(entry.editor)) {
            throw new ObjectAccessException("Object is not open for edit", List.of("Object " + describe(key) + " is not open for edit by " + user));
        }
        if (!Objects.equals(entry.inEdit.reference().versionId(), xiObject.reference().versionId())) {
            throw new ObjectAccessException("Stale version", List.of("Object " + describe(key) + " is open in version " + entry.inEdit.reference().versionId()));
        }
        if (changelistId == null) {
            throw new ObjectAccessException("No changelist", List.of("An update of " + describe(key) + " needs a changelist"));
        }
        entry.inEdit = xiObject;
        entry.changelistId = changelistId;
        return entry.inEdit;
    }

    private Entry entry(XiKey key) throws ObjectAccessException {
        Entry entry = objects.get(key);
        if (entry == null) {
            throw new ObjectAccessException("Object not found", List.of("No object " + describe(key)));
        }
        return entry;
    }

    private static String describe(XiKey key) {
        return key.typeId() + " " + key.objectId();
    }

    private static GUID newGuid() {
        UUID uuid = UUID.randomUUID();
        return new GUID(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    private static final class Entry {
        private final XiObject active;
        private XiObject inEdit;
        private String editor;
        private GUID changelistId;

        private Entry(XiObject active) {
            this.active = active;
        }
    }
}
