package com.brilarix.animalfororg.tabbar;

import android.support.v4.app.Fragment;

/**
 * A page of MainActivity's tab bar.
 */
public class TabFragment extends Fragment {
}
