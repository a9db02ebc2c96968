/*
 * Stand-in for Realm's Realm (io.realm), whose Android native library can't load here: an
 * in-memory store, shared by the whole process, with only the members the app calls. Rows live
 * while the process does.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm {
    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private boolean inTransaction;

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public void close() {
    }

    /** Deletes every row of the class. */
    public void clear(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        synchronized (TABLES) {
            table(clazz).clear();
        }
    }

    /** Adds a new, empty row of the class and returns it. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E row = clazz.getDeclaredConstructor().newInstance();
            synchronized (TABLES) {
                table(clazz).add(row);
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create a row of " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (TABLES) {
            return new RealmQuery<E>(new ArrayList<RealmObject>(table(clazz)));
        }
    }

    private static List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = TABLES.get(clazz);
        if (rows == null) {
            rows = new ArrayList<RealmObject>();
            TABLES.put(clazz, rows);
        }
        return rows;
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
