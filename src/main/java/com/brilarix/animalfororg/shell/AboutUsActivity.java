/*
 * Shows the about screen: a toolbar with the heading in its own title view and a back arrow that
 * closes the activity, above a line that puts ApplicationEx.versionName into the about_version
 * format string.
 */
package com.brilarix.animalfororg.shell;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.application.ApplicationEx;

/**
 * 功能：关于我们，应用名称和版本
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(R.string.about_title);
        // The toolbar's built-in title is blanked so that only the custom toolbar_title view shows
        // the heading.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns to whichever screen opened this one; nothing is passed back.
                finish();
            }
        });
        ((TextView) findViewById(R.id.about_version))
                .setText(getString(R.string.about_version, ApplicationEx.versionName));
    }
}
