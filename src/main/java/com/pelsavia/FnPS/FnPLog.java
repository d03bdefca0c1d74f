/*
 * Passes each debug, error and verbose message unchanged to Android's Log under the caller's tag.
 */
package com.pelsavia.FnPS;

import android.util.Log;

public class FnPLog {
    public static void d(String aTag, String aMessage) { Log.d(aTag, aMessage); }
    public static void e(String aTag, String aMessage) { Log.e(aTag, aMessage); }
    public static void v(String aTag, String aMessage) { Log.v(aTag, aMessage); }
}
