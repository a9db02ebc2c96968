package com.brilarix.animalfororg.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brilarix.animalfororg.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The application: holds the session (token, user name, push channel) and the backend's address
 * for every screen.
 */
public class ApplicationEx extends Application {

    public static String api_token;
    public static String name;
    public static String channelId = "";
    /**
     * The backend's address without a trailing slash, read from the "host" string resource.
     */
    public static String host;
    public static String versionName;
    public static Context cont;
    private static ApplicationEx instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cont = getApplicationContext();
        host = getString(R.string.host);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static ApplicationEx getInstance() {
        return instance;
    }

    /**
     * Joins host and path with one "/": "phone/antitask" and "/phone/antitask" give the same URL.
     */
    public static String getURL(String path) {
        return host + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * A new array holding a's items, then b's.
     */
    public static JSONArray joinJSONArray(JSONArray a, JSONArray b) throws JSONException {
        JSONArray joined = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            joined.put(a.get(i));
        }
        for (int i = 0; i < b.length(); i++) {
            joined.put(b.get(i));
        }
        return joined;
    }
}
