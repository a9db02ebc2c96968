/*
 * Signs the user in. The button checks both fields locally, then posts username, password and the
 * push channel id to the login endpoint. A JSON reply puts the token and name into ApplicationEx's
 * static session fields and into a single Realm User row. It then opens MainActivity and finishes
 * this screen, so Back does not land on the login form again.
 */
package com.brilarix.animalfororg.shell;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;
import com.brilarix.animalfororg.realmobject.User;
import com.github.johnpersano.supertoasts.SuperToast;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：登录
 */
public class LoginActivity extends AppCompatActivity {
    private EditText usernameEditText, passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameEditText = (EditText) findViewById(R.id.login_username);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // Empty fields are caught before any request with a short toast; the username is tested
        // first, so with both empty only its message shows.
        if (username.equals("")) {
            SuperToast.create(this, "请输入用户名！", SuperToast.Duration.SHORT).show();
        } else if (password.equals("")) {
            SuperToast.create(this, "请输入密码！", SuperToast.Duration.SHORT).show();
        } else {
            // A wrong pair comes back as an error whose message Http shows.
            new Http(this).url_simple("phone/login")
                    .addDefaultHeader()
                    .addStringParam("username", username)
                    .addStringParam("password", password)
                    .addStringParam("channelid", ApplicationEx.channelId)
                    .post()
                    .execute(new HttpCallBack() {
                        @Override
                        public void onResponse(JSONObject jsonObject) throws JSONException {
                            // getString throws JSONException when a key is absent, which stops the
                            // handler before the Realm write and the screen change.
                            ApplicationEx.api_token = jsonObject.getString("token");
                            ApplicationEx.name = jsonObject.getString("name");
                            // One User row, as LoadingActivity stores and reads it back.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // Clearing inside the same transaction as the insert means that, once
                            // committed, exactly one User row exists, whatever earlier logins
                            // left.
                            realm.clear(User.class);
                            User user = realm.createObject(User.class);
                            user.setToken(ApplicationEx.api_token);
                            user.setName(ApplicationEx.name);
                            realm.commitTransaction();
                            // The instance from getDefaultInstance is closed once the commit is
                            // done.
                            realm.close();
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            finish();
                        }

                        @Override
                        public void onResponse(String result) {
                        }

                        @Override
                        public void onError(int code) {
                        }
                    });
        }
    }
}
