/*
 * Stand-in for Baidu push's PushManager (com.baidu.android.pushservice): a plain stand-in for the
 * push service, which can't be had here. It connects to nothing and only records whether push
 * work is on.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    /** Whether push work was started and not stopped since. */
    public static boolean working;

    public static void startWork(Context context, int loginType, String apiKey) {
        working = true;
        Log.i("PushManager", "push work started (stand-in)");
    }

    public static void stopWork(Context context) {
        working = false;
        Log.i("PushManager", "push work stopped (stand-in)");
    }
}
