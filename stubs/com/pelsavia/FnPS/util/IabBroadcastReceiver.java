/*
 * Stand-in for the Google Play billing helper's receiver; the manager only declares a field of it.
 */
package com.pelsavia.FnPS.util;

public class IabBroadcastReceiver {
}
