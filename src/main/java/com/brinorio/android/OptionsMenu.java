/*
 * Menu helper owned by one activity: it inflates the options menu, routes item selections to sync,
 * diagnostics, about, help and re-enrollment, and builds the about and help dialogs. The owning
 * activity must forward its menu creation, item selection, dialog creation and resume and pause
 * callbacks here. A diagnostics receiver, registered from onResume until onPause, keeps the error
 * item's visibility in step with the current diagnostic status.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.log.Logger;

import org.holoeverywhere.app.AlertDialog;

public class OptionsMenu
{
	private static final Logger log = Logger.get("OptionsMenu");

    private Activity activity;
    private MenuItem errorItem;
	
	private BroadcastReceiver diagnosticsReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
        	// Only result broadcasts change what is shown; each one re-reads the status rather
        	// than reading anything from the intent.
        	if (intent.getAction().equals("com.brinorio.DIAGNOSTIC_PROGRESS"))
        	{
        		// Progress events are not handled
        	}
        	else if (intent.getAction().equals("com.brinorio.DIAGNOSTIC_RESULT"))
        	{
        		updateDiagnosticStatus();
        	}
		}
    };

    public OptionsMenu(Activity activity)
    {
    	this.activity = activity;
    }

    /**
     * The cast fails unless the wrapped activity is a HoloEverywhere Activity, which supplies the
     * support menu inflater used below.
     */
    public org.holoeverywhere.app.Activity getSherlockActivity(){
    	return (org.holoeverywhere.app.Activity) activity;
    }

    public void createOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
    	inflater.inflate(R.menu.view, menu);

    	// The error item is kept so later status updates can toggle it; it stays null until this
    	// method runs, which is why updateDiagnosticStatus checks for null.
    	errorItem = menu.findItem(R.id.menu_error);
    	updateDiagnosticStatus();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_synchronize) {
            Env.getSyncInterface(activity).fullSync();
        } else if (itemId == R.id.menu_diagnostics ||
                   itemId == R.id.menu_error) {
            showStatus();
        } else if (itemId == R.id.menu_about) {
            showAbout();
        } else if (itemId == R.id.menu_help) {
            showHelp();
        } else if (itemId == R.id.menu_re_enroll) {
            scanEnrollmentBarcode();
        } else {
            // Returning false for unknown ids lets the activity or framework handle the item
            // instead.
            return false;
        }

        return true;
    }

    /**
     * Builds dialogs only for the ids that showAbout (1) and showHelp (2) request from the
     * activity; any other id returns null, and args is not read.
     */
    public Dialog createDialog(int request, Bundle args)
    {
        AlertDialog dialog = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	switch (request)
    	{
    		case 1: // about
        		builder.setTitle(R.string.about);
        		// The about text is formatted with the stored user name, read with null as the
        		// getter's argument.
        		builder.setMessage(activity.getString(R.string.text_registered_to,
        			Env.getSettings(activity).getUserName(null)));
        		break;

    		case 2: // help
    			builder.setTitle(R.string.help);
        		builder.setMessage(R.string.text_help);
    			break;
    			
        	default:
        		return dialog;
    	}

		// Both dialogs share the same cancelable setup and a single OK button that only dismisses.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		return dialog;
    }

    public void showStatus()
    {
        Intent statusIntent = new Intent(activity, DiagnosticsActivity.class);
        activity.startActivity(statusIntent);
    }

    public void showHelp()
    {
        activity.showDialog(2);
    }

    public void showAbout()
    {
        activity.showDialog(1);
    }

    public void scanEnrollmentBarcode()
    {
        Intent intent = new Intent(activity, EnrollActivity.class);
        activity.startActivity(intent);
    }

    private void updateDiagnosticStatus()
    {
    	int status = Diagnostic.getStatus();
    	if (errorItem != null)
    	{ 
	    	if (status == 0)
	    	{
	    		errorItem.setVisible(false); 
	    	}
	    	else
	    	{
	    		errorItem.setVisible(true);
	    	}
    	}
    }

    /**
     * Refreshes the item at once in case status changed while paused, then registers for
     * diagnostic broadcasts and starts automatic refreshing.
     */
    public void onResume()
    {
    	updateDiagnosticStatus();
        activity.registerReceiver(diagnosticsReceiver, Diagnostic.getBroadcastFilter());
        Diagnostic.autoRefresh(activity);
    }

    public void onPause()
    {
        // Pairs with the registration in onResume so status updates stop while the activity is
        // paused.
        Util.safeUnregisterReceiver(activity, diagnosticsReceiver);
    }
}
