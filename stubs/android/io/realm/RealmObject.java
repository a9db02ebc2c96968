/*
 * Stand-in for Realm's RealmObject (io.realm): the base of every class kept in the Realm stand-in.
 */
package io.realm;

public abstract class RealmObject {
}
