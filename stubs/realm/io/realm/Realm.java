// Stands in for Realm Java's Realm (Realm cannot run on a JVM host): a handle on an in-memory object store for the process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.Closeable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handle on the process's object store ({@link RealmStore}). Every instance sees the same objects: the store keeps the
 * model instances themselves, so a managed object's setters write straight to the store. A write transaction keeps a
 * snapshot of the store, and {@link #cancelTransaction()} restores it. The store is in memory, so it starts empty with
 * each process ({@link #init}).
 */
public class Realm implements Closeable {
    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> cached = new ThreadLocal<>();

    private final RealmConfiguration configuration;
    private int references = 1;
    private RealmStore.Snapshot snapshot;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Starts the process's store: in memory, so it begins empty. */
    public static void init(Context context) {
        RealmStore.clear();
        cached.remove();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /** The thread's open Realm, counted once more, or a new one. */
    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm = cached.get();
        if (realm != null && !realm.isClosed()) {
            realm.references++;
            return realm;
        }
        realm = new Realm(configuration);
        cached.set(realm);
        return realm;
    }

    /** The thread's open Realm as it is, or a new one when none is open. */
    static Realm current() {
        Realm realm = cached.get();
        return realm != null && !realm.isClosed() ? realm : getDefaultInstance();
    }

    public boolean isClosed() {
        return references <= 0;
    }

    @Override
    public void close() {
        if (references > 0 && --references == 0 && cached.get() == this) cached.remove();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(() -> RealmStore.all(clazz));
    }

    public boolean isInTransaction() {
        return snapshot != null;
    }

    public void beginTransaction() {
        if (snapshot != null) throw new IllegalStateException("The Realm is already in a write-transaction");
        snapshot = RealmStore.snapshot();
    }

    public void commitTransaction() {
        if (snapshot == null) throw new IllegalStateException("Not in a write transaction");
        snapshot = null;
    }

    public void cancelTransaction() {
        if (snapshot == null) throw new IllegalStateException("Not in a write transaction");
        RealmStore.restore(snapshot);
        snapshot = null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
        if (isInTransaction()) commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /** Runs the transaction on its own Realm, then posts onSuccess or onError to the main looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        Realm realm = new Realm(configuration);
        Throwable error = null;
        try {
            realm.executeTransaction(transaction);
        } catch (RuntimeException | Error e) {
            error = e;
        } finally {
            realm.close();
        }
        Handler handler = new Handler(Looper.getMainLooper());
        Throwable failure = error;
        if (failure == null) {
            if (onSuccess != null) handler.post(onSuccess::onSuccess);
        } else if (onError != null) {
            handler.post(() -> onError.onError(failure));
        } else {
            handler.post(() -> { throw new RuntimeException("Async transaction failed", failure); });
        }
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return RealmStore.manage(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        RealmStore.requireKey(object.getClass());
        return RealmStore.manage(object, true);
    }

    public void insert(RealmModel object) {
        RealmStore.manage(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        RealmStore.manage(object, true);
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        RealmStore.requireKey(clazz);
        for (int i = 0; i < json.length(); i++) RealmStore.fromJson(clazz, json.optJSONObject(i), true);
    }

    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, String json) {
        createOrUpdateAllFromJson(clazz, array(json));
    }

    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        RealmStore.requireKey(clazz);
        return RealmStore.fromJson(clazz, json, true);
    }

    private static JSONArray array(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not create JSON array from string", e);
        }
    }

    public void delete(Class<? extends RealmModel> clazz) {
        RealmStore.delete(RealmStore.all(clazz));
    }
}
