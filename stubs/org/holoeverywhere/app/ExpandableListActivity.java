/*
 * Stand-in for HoloEverywhere's ExpandableListActivity: ActionBarSherlock's, on the platform
 * ExpandableListActivity.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockExpandableListActivity;

public abstract class ExpandableListActivity extends SherlockExpandableListActivity {
}
