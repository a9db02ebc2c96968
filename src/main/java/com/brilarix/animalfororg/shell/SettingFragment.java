/*
 * Runs the settings tab: each child of the setting_modules1 layout becomes a menu entry, and a
 * logout label ends the session. onActivityCreated tags each row with a prefix plus its index and
 * routes row clicks to this fragment's onClick, which picks the action by tag. Logout calls the
 * server and, on an "ok" reply, opens the login screen, stops push, empties the stored User
 * records and exits the process. The version check compares the server's version with the
 * installed one and either offers a download or reports the app is current.
 */
package com.brilarix.animalfororg.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.ApplicationEx;
import com.brilarix.animalfororg.http.Http;
import com.brilarix.animalfororg.http.HttpCallBack;
import com.brilarix.animalfororg.realmobject.User;
import com.brilarix.animalfororg.tabbar.TabFragment;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends TabFragment implements View.OnClickListener {

    private Activity activity;
    private Toolbar toolbar;
    private LinearLayout setting_modules1;
    /**
     * A row's tag is this prefix plus its index, e.g. the fourth row gets "setting_modules1_3",
     * which onClick maps to the version check.
     */
    private String setting_modules_prefix = "setting_modules1_";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        setting_modules1 = (LinearLayout) activity.findViewById(R.id.setting_modules1);
        // The action a row triggers depends only on its position among the layout's children, so
        // reordering rows changes what each does. Rows past index 4 get tags but no action.
        for(int i=0;i<setting_modules1.getChildCount();i++){
            View child = setting_modules1.getChildAt(i);
            child.setTag(setting_modules_prefix + i);
            child.setOnClickListener(this);
        }

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar_setting);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("设置");
        /**设置退出键点击事件**/
        TextView logout = (TextView)activity.findViewById(R.id.setting_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogout();
            }
        });
    }

    /**点击登出后的操作**/
    private void doLogout(){
        // Only the token is sent. The reply is handled as plain text in the String callback, and a
        // failed request shows nothing.
        Map<String,String> params = new HashMap<>();
        params.put("app_token",ApplicationEx.api_token);

        new Http(activity).url_simple("/phone/logout",params).addDefaultHeader().get().execute(new HttpCallBack() {
            @Override
            public void onError(int code) {

            }

            @Override
            public void onResponse(JSONObject jsonObject) throws JSONException {

            }

            @Override
            public void onResponse(String result) {
                // Any reply other than "ok" keeps the session and shows a failure toast.
                if(result.equals("ok")){
                    Toast.makeText(activity,"注销成功!",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(activity,LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    // The User records are deleted inside a Realm write transaction and committed
                    // before System.exit ends the process.
                    PushManager.stopWork(activity.getApplicationContext());
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    //清除数据库
                    realm.clear(User.class);
                    realm.commitTransaction();
                    realm.close();
                    System.exit(0);
                } else {
                    Toast.makeText(activity,"注销失败!",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**选项点击后的操作**/
    @Override
    public void onClick(View v) {
        // Each tag was set as a String in onActivityCreated, so the cast holds for every row
        // registered there.
        String tag = (String) v.getTag();

        if(tag.equals(setting_modules_prefix + "0")) {
            final SuperCardToast cleanToast = new SuperCardToast(activity, SuperToast.Type.PROGRESS_HORIZONTAL);
            cleanToast.setText("清理中...");
            cleanToast.setIndeterminate(true);
            cleanToast.setProgressIndeterminate(true);
            cleanToast.show();
            // Shows an indeterminate progress toast, then after 3000 ms, posted on the fragment's
            // view, swaps it for a success toast.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cleanToast.dismissImmediately();
                    SuperToast.create(activity, "清理成功", SuperToast.Duration.LONG,
                            Style.getStyle(Style.getBackground(R.color.colortoolbar), SuperToast.Animations.FLYIN)).show();
                }
            }, 3000);
        }

        else if(tag.equals(setting_modules_prefix + "1")) {
            activity.startActivity(new Intent(activity, ChangepwdActivity.class));
        }

        else if(tag.equals(setting_modules_prefix + "2")) {
            activity.startActivity(new Intent(activity, AboutUsActivity.class));
        }

        else if(tag.equals(setting_modules_prefix + "3")) {
            checkedVersion();
        }

        else if(tag.equals(setting_modules_prefix + "4")) {
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        }
    }


    private void checkedVersion(){

        // Requests app/version with no parameters. The error callback is empty, so a failed check
        // shows nothing.
        new Http(activity).url_simple("app/version").addDefaultHeader().get().execute(new HttpCallBack() {
            @Override
            public void onError(int code) {
            }

            @Override
            public void onResponse(JSONObject jsonObject) throws JSONException {
            }

            @Override
            public void onResponse(String result) {

                // An empty or null reply counts as version "0". For example, installed 1.2 against
                // "0" compares 0 with 1, and the app is reported as current.
                String svc = "0";

                if(result != null && !result.equals(""))
                    svc = result;

                // Versions are compared part by part as numbers, a missing part counting as 0. For
                // example, 1.10 is newer than 1.9 and 1.1.0 equals 1.1. A non-numeric part throws
                // NumberFormatException.
                String[] app = ApplicationEx.versionName.split("\\."), server = svc.split("\\.");
                int newer = 0;
                // The loop stops at the first part that differs, and newer is positive only when
                // the server's part is larger. For example, server 2.0 against app 1.9.3 stops at
                // i = 0 with newer 1.
                for (int i = 0; newer == 0 && i < Math.max(app.length, server.length); i++) {
                    newer = Integer.compare(i < server.length ? Integer.parseInt(server[i]) : 0,
                            i < app.length ? Integer.parseInt(app[i]) : 0);
                }
                if(newer > 0) {
                    // setCancelable(false) keeps back presses and outside taps from closing the
                    // dialog, so only its two buttons dismiss it. Cancel has no listener and just
                    // closes it.
                    new AlertDialog.Builder(activity)
                            .setTitle("版本更新")
                            .setMessage("发现最新版本，是否下载最新版本？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the download address with ACTION_VIEW, leaving the
                                    // download to whichever app handles that URL.
                                    Uri uri = Uri.parse(ApplicationEx.getURL("app/download"));
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    SuperToast.create(activity, "您已经是最新版本!", SuperToast.Duration.LONG,
                                Style.getStyle(Style.getBackground(R.color.colortoolbar), SuperToast.Animations.FLYIN)).show();
                }
            }
        });

    }
}
