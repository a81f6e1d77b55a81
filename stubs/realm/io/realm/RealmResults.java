// Stands in for Realm Java's RealmResults (Realm cannot run on a JVM host).
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.functions.Function0;

/** The live results of a query: a list read again from the store at each access; iterators read a snapshot. */
public class RealmResults<E> extends AbstractList<E> {
    private final Function0<List<E>> source;

    RealmResults(Function0<List<E>> source) {
        this.source = source;
    }

    @Override
    public E get(int index) {
        return source.invoke().get(index);
    }

    @Override
    public int size() {
        return source.invoke().size();
    }

    @Override
    public Iterator<E> iterator() {
        return source.invoke().iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(source);
    }

    public RealmResults<E> sort(String fieldName) {
        return where().sort(fieldName).findAll();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return where().sort(fieldName1, sortOrder1, fieldName2, sortOrder2).findAll();
    }

    /**
     * Deletes without checking for an open write transaction, and setValue below writes the same
     * way; Realm throws IllegalStateException for both outside a transaction.
     */
    public boolean deleteAllFromRealm() {
        List<E> results = source.invoke();
        RealmStore.delete(results);
        return !results.isEmpty();
    }

    public void setValue(String fieldName, Object value) {
        for (E obj : source.invoke()) RealmStore.set(obj, fieldName, value);
    }

    public void setInt(String fieldName, int value) {
        setValue(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        setValue(fieldName, value);
    }

    public void setBoolean(String fieldName, boolean value) {
        setValue(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        setValue(fieldName, value);
    }
}
