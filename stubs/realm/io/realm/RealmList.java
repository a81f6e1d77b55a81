// Stands in for Realm Java's RealmList (Realm cannot run on a JVM host).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list field of a model. Unmanaged, it is a plain list; once its object is stored, objects added to it are stored too
 * (upserted by primary key), and deleted objects leave it.
 */
public class RealmList<E> extends AbstractList<E> {
    final ArrayList<E> items = new ArrayList<>();
    transient RealmObject owner;

    public RealmList() {
    }

    public boolean isManaged() {
        return owner != null && owner.isManaged();
    }

    public boolean isValid() {
        return owner == null || owner.isValid();
    }

    private E stored(E element) {
        return isManaged() && element instanceof RealmModel ? RealmStore.manage(element, true) : element;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, stored(element));
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, stored(element));
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(() -> new ArrayList<>(items));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    /** The elements as they are now; deleting objects does not change it. */
    public RealmResults<E> createSnapshot() {
        List<E> elements = new ArrayList<>(items);
        return new RealmResults<>(() -> elements);
    }

    public void deleteAllFromRealm() {
        RealmStore.delete(new ArrayList<>(items));
        items.clear();
    }
}
