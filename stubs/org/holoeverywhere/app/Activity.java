/*
 * Stand-in for HoloEverywhere's Activity: ActionBarSherlock's fragment activity, which gives the
 * support action bar, menus, progress and fragment managers the app calls.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity extends SherlockFragmentActivity {
}
