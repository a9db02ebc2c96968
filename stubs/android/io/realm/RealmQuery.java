/*
 * Stand-in for Realm's RealmQuery (io.realm): the rows of one class, as Realm.where hands them on.
 */
package io.realm;

import java.util.List;

public final class RealmQuery<E extends RealmObject> {
    private final List<RealmObject> rows;

    RealmQuery(List<RealmObject> rows) {
        this.rows = rows;
    }

    /** The first row, or null when there is none. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        return rows.isEmpty() ? null : (E) rows.get(0);
    }
}
