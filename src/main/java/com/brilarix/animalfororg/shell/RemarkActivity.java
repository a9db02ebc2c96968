/*
 * Edits one vaccination row's remark. The field is prefilled from AppParams.remark_content. Save
 * sends the field's text in a PUT to the subtask remark endpoint for
 * AppParams.remark_vaccline_uuid, with app_token among the URL parameters. A plain "ok" body
 * closes the screen with a result; any other body shows a save-failed toast and keeps the text for
 * another try.
 */
package com.brilarix.animalfororg.shell;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.AppParams;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：修改接种备注。The row comes from AppParams, set by JobinfoActivity when it is tapped;
 * result code 1 tells JobinfoActivity to reload.
 */
public class RemarkActivity extends AppCompatActivity {
    private EditText remarkEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_remark);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.remark_title);
        // The toolbar's built-in title is blanked so only the custom toolbar_title view shows the
        // heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the back arrow sets no result, so the caller gets RESULT_CANCELED,
                // not 1.
                finish();
            }
        });
        remarkEditText = (EditText) findViewById(R.id.remark_content);
        // A row without a remark reads "null", which JobinfoActivity also shows as nothing.
        remarkEditText.setText("null".equals(AppParams.remark_content) ? "" : AppParams.remark_content);
        findViewById(R.id.remark_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        Map<String, String> params = new HashMap<String, String>();
        // The token travels in the parameter map given to url_simple, while the remark is added
        // separately as a string parameter of the PUT.
        params.put("app_token", ApplicationEx.api_token);
        new Http(this).url_simple("phone/remarksubtask/" + AppParams.remark_vaccline_uuid, params)
                .addDefaultHeader()
                .addStringParam("remark", remarkEditText.getText().toString())
                .put()
                .execute(new HttpCallBack() {
                    @Override
                    public void onResponse(JSONObject jsonObject) throws JSONException {
                    }

                    @Override
                    public void onResponse(String result) {
                        // The match is exact: "ok" with surrounding spaces or other case counts as
                        // a failure.
                        if (result.equals("ok")) {
                            setResult(1);
                            finish();
                        } else {
                            Toast.makeText(RemarkActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int code) {
                    }
                });
    }
}
