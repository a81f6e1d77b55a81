// Stands in for Realm Java's RealmObject (Realm cannot run on a JVM host).
package io.realm;

import java.util.Collections;

/** Base class of the stored models: whether the store holds the object, and whether it was deleted since. */
public abstract class RealmObject implements RealmModel {
    transient boolean managed;
    transient boolean deleted;

    public final boolean isManaged() {
        return managed;
    }

    public final boolean isValid() {
        return !deleted;
    }

    /** The Realm holding the object (not counted once more), null for an unmanaged one; a deleted object throws, as Realm's does. */
    public Realm getRealm() {
        if (deleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        return managed ? Realm.current() : null;
    }

    public final void deleteFromRealm() {
        if (managed) RealmStore.delete(Collections.singletonList(this));
    }
}
