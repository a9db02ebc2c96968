package com.brilarix.animalfororg.realmobject;

import io.realm.RealmObject;

/**
 * The signed-in user, kept as a single row so the next launch can log in again.
 */
public class User extends RealmObject {
    private String token;
    private String name;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
