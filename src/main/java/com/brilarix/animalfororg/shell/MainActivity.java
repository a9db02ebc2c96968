/*
 * Hosts the two tab pages in one container. Both fragments are added once in onCreate with the
 * settings page hidden, and the radio-group tab bar swaps which one is shown by a show/hide
 * transaction.
 */
package com.brilarix.animalfororg.shell;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import com.brilarix.animalfororg.R;
import com.brilarix.animalfororg.tabbar.TabFragment;

/**
 * 功能：主界面，工作单和设置两个标签页
 */
public class MainActivity extends AppCompatActivity {
    private TabFragment homeFragment = new HomeFragment();
    private TabFragment settingFragment = new SettingFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both pages stay added, so each keeps its list and listeners; the tab bar only shows one.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_content, homeFragment)
                .add(R.id.main_content, settingFragment)
                .hide(settingFragment)
                .commit();
        RadioGroup tabbar = (RadioGroup) findViewById(R.id.main_tabbar);
        // The home tab is checked before the listener is attached, so no transaction runs for a
        // start state that the add transaction already matches.
        tabbar.check(R.id.main_tab_home);
        tabbar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the home tab shows the settings page.
                boolean home = checkedId == R.id.main_tab_home;
                getSupportFragmentManager().beginTransaction()
                        .show(home ? homeFragment : settingFragment)
                        .hide(home ? settingFragment : homeFragment)
                        .commit();
            }
        });
    }
}
