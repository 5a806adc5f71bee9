package com.renrevia.userdata.vc;

import com.renrevia.userdata.Conflict;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;

/**
 * A version control conflict: an object changed both in the working copy (local) and in the
 * repository (latest) since their common ancestor (base), in ways that could not be merged.
 * The id is the full path of the working file that holds the object.
 */
public class VCConflict implements Conflict {

    private final Object _id;

    private final UserDataStore _store;

    private final UserDataObject _local;

    private final UserDataObject _latest;

    private final UserDataObject _base;

    public VCConflict(Object id, UserDataStore store, UserDataObject local, UserDataObject latest,
            UserDataObject base) {
        _id = id;
        _store = store;
        _local = local;
        _latest = latest;
        _base = base;
    }

    public Object getId() {
        return _id;
    }

    public UserDataStore getStore() {
        return _store;
    }

    /** the working copy's version, null if deleted here */
    public UserDataObject getLocal() {
        return _local;
    }

    /** the repository's version, null if deleted there */
    public UserDataObject getLatest() {
        return _latest;
    }

    /** the common ancestor */
    public UserDataObject getBase() {
        return _base;
    }

    /**
     * Resolves the conflict with the chosen version: it is saved in the store (null, a deleted
     * version, removes the local object), then the working file is marked resolved.
     */
    public void resolve(UserDataObject resolved) throws UserDataException {
        // The store changes first, then the file is marked resolved. If save or remove throws, the
        // conflict stays unresolved.
        if (resolved != null) {
            _store.save(resolved);
        }
        else if (_local != null) {
            // When both the chosen version and the local object are null, nothing is removed and
            // the file is only marked resolved.
            _store.remove(_local);
        }
        VersionControl vc = _store.getVersionControl();
        // Without version control or an id, only the store is changed.
        if (vc != null && _id != null) {
            vc.resolve(_id);
        }
    }

    public String toString() {
        // The object shown is the local one, or failing that the latest, or failing that the base.
        UserDataObject o = _local != null ? _local : (_latest != null ? _latest : _base);
        return "VCConflict(" + _id + (o != null ? ", " + o : "") + ")";
    }
}
