/*
 * Screen where a signed-in user changes their password. onCreate sets up a toolbar whose back
 * arrow closes the screen, and it wires the commit view to save(). save() hides the keyboard and
 * checks the three fields in a fixed order, showing only the first problem it finds. If all checks
 * pass, it shows a progress toast and sends the old and new passwords to /phone/changePassword as
 * a PUT. The callback then dismisses that toast and reports the result.
 */
package com.brilarix.animalfororg.shell;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class ChangepwdActivity extends AppCompatActivity {
    private TextView commitTextView;
    private EditText oldpwdEditText,newpwdEditText,renewpwdEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepwd);
        //去掉应用logo以及标题
        Toolbar toolbar = (Toolbar) findViewById(R.id.changepwd_toolbar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText("修改密码");
        // Clearing the toolbar's built-in title leaves only the custom toolbar_title text on
        // screen.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        //添加返回按钮
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The back arrow just finishes this activity, so nothing typed into the fields is kept.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        oldpwdEditText=(EditText)findViewById(R.id.old_password);
        newpwdEditText=(EditText)findViewById(R.id.new_password);
        renewpwdEditText=(EditText)findViewById(R.id.renew_password);
        commitTextView=(TextView)findViewById(R.id.changepwd_commit);
        commitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }
    /**
     * Reached only from the commit view's click listener; each click runs the full validation
     * again and may start a new request.
     */
    private void save(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        // getCurrentFocus() returns null when no view has focus, so the window token is read only
        // when a focused view exists.
        if (imm.isActive() && focused != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        String oldpwd=oldpwdEditText.getText().toString();
        String newpwd=newpwdEditText.getText().toString();
        String renewpwd=renewpwdEditText.getText().toString();
        if(oldpwd.equals("")){
            SuperToast.create(this,"请输入原密码！",SuperToast.Duration.SHORT).show();
        }else if(newpwd.equals("")){
            SuperToast.create(this,"请输入新密码！",SuperToast.Duration.SHORT).show();
        }else if(newpwd.length()<6||newpwd.length()>20){
            SuperToast.create(this,"密码长度至少6个字符,最多20个字符！",SuperToast.Duration.SHORT).show();
        }else if(renewpwd.equals("")){
            SuperToast.create(this,"请输入确认新密码！",SuperToast.Duration.SHORT).show();
        }else if(!newpwd.equals(renewpwd)){
            SuperToast.create(this,"两次输入的密码不一致！",SuperToast.Duration.SHORT).show();
        }else{
            // Declared final so that every branch of the anonymous callback below can dismiss the
            // same progress toast.
            final SuperActivityToast superActivityToast = new SuperActivityToast(this, SuperToast.Type.PROGRESS);
            superActivityToast.setText("保存中...");
            superActivityToast.setIndeterminate(true);
            superActivityToast.setProgressIndeterminate(true);
            superActivityToast.show();

            // The confirmation is not sent, because it only serves the local match check above.
            Map<String,String> params=new HashMap<String,String>();
            params.put("old_password",oldpwd);
            params.put("password", newpwd);
            new Http(this).url_simple("/phone/changePassword?app_token="+ApplicationEx.api_token)
                    .addStringParam(params)
                    .put()
                    .execute(new HttpCallBack() {
                        @Override
                        public void onResponse(JSONObject jsonObject) throws JSONException {

                        }

                        @Override
                        public void onResponse(String result) {
                            // Success means the body is exactly "ok"; any other text, such as
                            // "OK", counts as failure and leaves the screen open so the user can
                            // retry.
                            if (result.equals("ok")) {
                                superActivityToast.dismiss();
                                SuperToast.create(ChangepwdActivity.this, "密码修改成功！", SuperToast.Duration.SHORT).show();
                                finish();
                            } else {
                                superActivityToast.dismiss();
                                SuperToast.create(ChangepwdActivity.this,"密码修改失败！",SuperToast.Duration.SHORT).show();
                            }
                        }

                        // Without this dismiss, the indeterminate progress toast would stay on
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
