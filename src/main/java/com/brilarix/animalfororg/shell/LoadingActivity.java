/*
 * Splash screen that decides where the app starts. onCreate starts Baidu push, loads a saved token
 * and name from Realm when none is in memory, then sleeps 1.5 s on a background thread and posts a
 * message to the handler. With no token the handler opens login; otherwise it asks the server to
 * refresh the token. A new token replaces the stored User and opens the main screen, while an
 * error or empty token clears the token and the stored user and opens login.
 */
package com.brilarix.animalfororg.shell;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.baidu.android.pushservice.PushManager;
import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;
import com.brilarix.animalfororg.realmobject.User;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：加载
 */
public class LoadingActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final String DEBUG_TAG = "LoadingActivity";

    /**
     * Created as a field while the activity is built, so handleMessage runs on the thread that
     * built it, not the sleeping thread.
     */
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // A null or empty token goes straight to login without a network call.
            if (ApplicationEx.api_token != null && !ApplicationEx.api_token.equals("")) {
                doAutoLogin();
            } else {
                Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    private void doAutoLogin() {
        // Token and channel id are put into the query string directly rather than through a params
        // map.
        new Http(this).url_simple("phone/refreshtoken?app_token=" + ApplicationEx.api_token + "&channelid=" + ApplicationEx.channelId)
                .addDefaultHeader().get().execute(new HttpCallBack() {
            @Override
            public void onError(int code) {
                // Any refresh error deletes the stored user and the token held in memory, so the
                // next launch also starts at login.
                ApplicationEx.api_token = null;
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.clear(User.class);
                realm.commitTransaction();
                realm.close();
                Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onResponse(String result) {
            }

            @Override
            public void onResponse(JSONObject jsonObject) throws JSONException {
                // getString throws when "token" is missing, so that case never reaches the branch
                // below.
                String newtoken = jsonObject.getString("token");
                if (newtoken != null && !newtoken.equals("")) {
                    ApplicationEx.api_token = newtoken;
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // Clearing before createObject leaves a single User row, which onCreate's
                    // findFirst reads on the next launch.
                    realm.clear(User.class);
                    User user = realm.createObject(User.class);
                    user.setToken(ApplicationEx.api_token);
                    // The name comes from the stored user loaded in onCreate, or from whatever
                    // ApplicationEx already held.
                    user.setName(ApplicationEx.name);
                    realm.commitTransaction();
                    realm.close();
                    Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // No new token is a refused refresh.
                    onError(HttpCallBack.NORMALERROR);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        PushManager.startWork(getApplicationContext(),
                0,
                "YOUR_BAIDU_PUSH_API_KEY");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Storage is read only when no token is in memory, as on a cold start.
        if (ApplicationEx.api_token == null || ApplicationEx.api_token.equals("")) {
            Realm realm = Realm.getDefaultInstance();
            User usersRes = realm.where(User.class).findFirst();
            if (usersRes != null) {
                ApplicationEx.api_token = usersRes.getToken();
                ApplicationEx.name = usersRes.getName();
            }
            realm.close();
        }
        // Sleeping off the main thread keeps the splash drawn for 1.5 s; if the sleep is
        // interrupted, no message is sent and no routing happens.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    myHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
