/*
 * Screen for sending user feedback. onCreate reads the app version, sets up a toolbar with a back
 * arrow, and keeps `type` in step with the two radio buttons. When the commit view is clicked,
 * save() hides the keyboard and requires both a chosen type and non-blank content. It then shows a
 * progress toast and POSTs type, app_type, version and content to /phone/feedback with the app
 * token. The callback dismisses the toast, closes the screen only on the response "ok", and
 * otherwise reports failure.
 */
package com.brilarix.animalfororg.shell;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
    private TextView commitTextView;
    private EditText contentEditText;
    private RadioGroup radioGroup;
    private RadioButton radioButton1,radioButton2;

    /**
     * An empty string means no problem type is chosen; save() refuses to submit until the radio
     * listener sets it to "0" or "1".
     */
    private String type="";
    /**
     * No code in this class reassigns this field, so every submission sends "1".
     */
    private String app_type="1";
    /**
     * Filled in onCreate from ApplicationEx.versionName and sent with each submission.
     */
    private String version="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        version= ApplicationEx.versionName;
        //去掉应用logo以及标题
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("用户反馈");
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //添加返回按钮
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        commitTextView=(TextView)findViewById(R.id.feedback_commit);
        contentEditText=(EditText)findViewById(R.id.feedback_content);
        radioGroup=(RadioGroup)findViewById(R.id.feedback_radio);
        radioButton1=(RadioButton)findViewById(R.id.feedback_radio1);
        radioButton2=(RadioButton)findViewById(R.id.feedback_radio2);

        // Button ids are compared at runtime, so the first button always maps to "0" and the
        // second to "1". Any other id, including -1 after the group is cleared, resets type to
        // empty.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioButton1.getId()) {
                    type="0";
                } else if (checkedId == radioButton2.getId()) {
                    type="1";
                } else {
                    type="";
                }
            }
        });
        commitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
    private void save(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if (imm.isActive() && focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        final String content=contentEditText.getText().toString();
        // The type is checked before the content, so a missing type is reported even when the
        // content is also empty.
        if(type.equals("")){
            SuperToast.create(this,"请选择问题类型",SuperToast.Duration.SHORT).show();
        }else if(content.trim().equals("")){
            contentEditText.clearFocus();
            SuperToast.create(this,"请填写内容",SuperToast.Duration.SHORT).show();
        }else{
            // Declared final so that each callback branch can dismiss the same progress toast.
            final SuperActivityToast superActivityToast = new SuperActivityToast(this, SuperToast.Type.PROGRESS);
            superActivityToast.setText("保存中...");
            superActivityToast.setIndeterminate(true);
            superActivityToast.setProgressIndeterminate(true);
            superActivityToast.show();

            // All four values are sent as string parameters; type is "0" or "1" here, because the
            // empty case was rejected above.
            Map<String,String> params=new HashMap<String,String>();
            params.put("type",type);
            params.put("app_type", app_type);
            params.put("version", version);
            params.put("content", content);
            // The token is appended to the query string, while the form values go in the POST body
            // through addStringParam.
            new Http(this).url_simple("/phone/feedback?app_token="+ApplicationEx.api_token)
                    .addStringParam(params)
                    .post()
                    .execute(new HttpCallBack() {
                        @Override
                        public void onResponse(JSONObject jsonObject) throws JSONException {

                        }

                        @Override
                        public void onResponse(String result) {
                            // Only the exact body "ok" counts as success and closes the screen;
                            // any other text keeps the entered content so the user can resubmit.
                            if (result.equals("ok")) {
                                superActivityToast.dismiss();
                                SuperToast.create(FeedbackActivity.this, "问题提交成功！", SuperToast.Duration.SHORT).show();
                                finish();
                            } else {
                                superActivityToast.dismiss();
                                SuperToast.create(FeedbackActivity.this,"问题提交失败！",SuperToast.Duration.SHORT).show();
                            }
                        }

                        // Dismissing here stops the indeterminate progress toast from staying on
                        // screen after a failed request.
                        @Override
                        public void onError(int code) {
                            // Http has already shown the error.
                            superActivityToast.dismiss();
                        }
                    });
        }
    }
}
