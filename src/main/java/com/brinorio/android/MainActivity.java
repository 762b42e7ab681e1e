package com.brinorio.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.brinorio.CodeError;
import com.brinorio.Version;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.NotificationManager;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;

import java.io.IOException;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

/**
 * Entry activity: enrolls the device if needed, then loads and starts the application's main view.
 */
public class MainActivity extends Activity
{
    private static final Logger log = Logger.get("MainActivity");

    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If this was triggered by a notification, clear them and tell the sync object to attempt a synchronize.
        if (NotificationManager.triggeredByNotification(getIntent()))
        {
            NotificationManager.get(this).clearNotifications();
            // Asks for a full sync when launched from a notification, even if this instance
            // finishes right after because it is not the task root.
            Env.getSyncInterface(this).fullSync();
        }

        // Don't recreate this activity if they navigated back to the root to return to the app.
        if (!isTaskRoot())
        {
            // A launcher tap on an already running task would otherwise start a second copy of the
            // entry flow on top of the existing views.
            finish();
        }
        else
        {
            start();
        }
    }

    /**
     * Decides between enrollment (request code 1) and loading the main view; also re-entered from
     * onActivityResult when the main view asks for a restart.
     */
    protected void start()
    {
        if (Env.isEnrolled(this))
        {
            Env.getSyncInterface(this).fullSync(); // Attempts to synchronize with server.
            // show is true so a missing application leads to a progress dialog that waits for the
            // download broadcast, not an error dialog.
            loadMainView(true);
        }
        else
        {
            Intent intent = new Intent(this, EnrollActivity.class);
            // Request code 1 is matched in onActivityResult; RESULT_OK continues to loadMainView,
            // any other result finishes the activity.
            startActivityForResult(intent, 1); // enrollment request
        }
    }

    /**
     * Protected so subclasses can start a different main activity for the loaded application.
     */
    protected Intent getMainIntent(Application app) throws CodeError, IOException
    {
        return ViewActivity.getMainIntent(this, app);
    }

    /**
     * Loads the main view if possible.
     *
     * If no application is available the user is either shown a progress dialog while it downloads,
     * or given the option to exit or retry the download.
     * If the application cannot be loaded, the user will be presented a dialog with the option to retry or exit.
     *
     * @param show If true, the user is shown a progress dialog while the application attempts to be downloaded.
     */
    @SuppressWarnings("deprecation")
    private void loadMainView(boolean show)
    {
        // Every path below may open a new dialog, so any tracked one is closed first to keep the
        // single dialog field accurate.
        dismissDialog(); // Resets state of dialog if previously active.

        // Another sync is requested on each attempt so a missing application can arrive; the
        // progress receiver then calls back here with show false.
        Env.getSyncInterface(this).fullSync();
        try {
            Application app = Env.getApplication(this, null);
            if (app != null)
            {
                Env.getSettings(this).setApplicationName(app.getName());
                Env.getSettings(this).setApplicationLabel(app.getLabel());

                Version launcherVersion = DeviceData.getLauncherVersion(this);
                if (app.isSupportedLauncherVersion(launcherVersion))
                {
                    Intent intent = getMainIntent(app);
                    // Request code 2 is matched in onActivityResult, where ViewCloser decides
                    // between restarting and finishing.
                    startActivityForResult(intent, 2); // main view request
                    // Returns early so the download layout is never set behind the started main
                    // view.
                    return;
                }
                else
                {
                    // The application version is not compatible with the launcher version
                    showDialog(3);
                }
            }
            else
            {
                // We don't have an app
                if (show)
                {
                    showProgressDialog();
                }
                else
                {
                    // show is false only after a finished download broadcast, so a still missing
                    // application becomes a retry or exit prompt instead of waiting again.
                    showDialog(2);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Error loading application", e);

            if (show)
            {
                showProgressDialog();
            }
            else
            {
                // On retry via the dialog button, loadMainView(true) runs again and may show the
                // progress dialog rather than this error.
                showDownloadErrorDialog(e.getMessage());
            }
        }
        // Fall through here giving opportunity for download status to be shown.
        setContentView(R.layout.app_download);
    }

    /**
     * Creates a dialog with an error message, and the option to retry downloading the application, or exit.
     */
    private void showDownloadErrorDialog(String message)
    {
        // Dialog 1 is created once and reused by the framework, so the message travels in the args
        // bundle and is set in onPrepareDialog each time.
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        showDialog(1, bundle);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case 1: // download error dialog
                AlertDialog alert = (AlertDialog)dialog;
                // Runs on every showDialog(1, bundle), so a stale message from an earlier error is
                // replaced.
                alert.setMessage(args.getString("message"));
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Opens the application's own update URL if it defines one, otherwise the store page for this
     * package; any failure shows dialog 4.
     */
    public void launchUpdate()
    {
        try
        {
            Intent intent;
            Application app = Env.getApplication(this, null);
            if (app == null)
            {
                throw new Exception("Could not get application to determine update method.");
            }
            if (app.getAndroidUpdateUrl() != null)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getAndroidUpdateUrl()));
            }
            else
            {
                // No user defined application update method, attempt to update through the play store
                String packageName = DeviceData.getPackageName(this);
                if (packageName != null)
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                }
                else
                {
                    throw new Exception("Could not get package name for Play Store update.");
                }
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Checked first because startActivity throws when nothing on the device can handle the
            // intent.
            if (DeviceData.isIntentAvailable(this, intent))
            {
                startActivity(intent);
            }
            else
            {
                throw new Exception("Could not find an application to open the update.");
            }
        }
        catch (Exception e)
        {
            log.error(e);
            showDialog(4);
        }
    }

    /**
     * Dialog ids: 1 download error, 2 no application, 3 launcher too old, 4 update could not be
     * launched. They are not cancelable, so the user must pick a button.
     */
    @Override
    protected Dialog onCreateDialog(int request)
    {
        Dialog dialog = null;
        if (request == 1) // error downloading the application
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                .setMessage(R.string.error_loading)
                .setCancelable(false)
                .setPositiveButton(R.string.retry_download, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        loadMainView(true); // Retries downloading application.
                    }
                }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                        finish(); // Just exit.
                    }
                });
            dialog = builder.create();
        }
        else if (request == 4) // the update could not be launched
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
            .setMessage(R.string.error_launching_update)
            .setCancelable(false)
            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    finish(); // Just exit.
                }
            });
           dialog = builder.create();
        }
        else if (request == 2) // no application available
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error)
                   .setMessage(R.string.error_no_app)
                   .setCancelable(false)
                   .setPositiveButton(R.string.retry_download, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.dismiss();
                           loadMainView(true); // Retries downloading application.
                       }
                   }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.dismiss();
                           finish(); // Just exit.
                       }
                   });
            dialog = builder.create();
        }
        else if (request == 3) // application needs a newer launcher version
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message = getString(R.string.journey_outdated, getString(R.string.app_name));
            builder.setTitle(R.string.error)
                   .setMessage(message)
                   .setCancelable(false)
                   .setPositiveButton(R.string.update_play_store, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           // The dialog is left open, so after returning from the store or browser
                           // the user can still choose exit.
                           launchUpdate();
                       }
                   }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           dialog.dismiss();
                           finish(); // Just exit.
                       }
                   });
            dialog = builder.create();
        }
        else
        {
            dialog = super.onCreateDialog(request);
        }
        return dialog;
    }

    /**
     * If the dialog exists, dismisses it and clears the field.
     */
    private void dismissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the progress dialog so it does not leak its window after the activity is gone.
        dismissDialog();
    }

    /**
     * Handles progress broadcasts from the sync manager, closing the progress dialog when an
     * application download has completed successfully.  That is the point at which we want to
     * start the ViewActivity (and subsequently displaying the web app).
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Both extras default to 0, so broadcasts lacking them never match the finished
            // download check.
            int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
            int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);
            // action 4: application download, state 2: done
            if (action == 4 &&
                state == 2)
            {
                // Only a progress dialog started by loadMainView is replaced; error dialogs
                // already shown are left alone.
                if (dialog instanceof ProgressDialog)
                {
                    dismissDialog();
                    // Passing false keeps a failed load from opening another progress dialog and
                    // waiting forever.
                    loadMainView(false);
                }
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();

        // Register listener for sync manager progress broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
        // Registered here and unregistered in onPause, so a download finishing while paused is
        // missed; onResume does not recheck on its own.
        registerReceiver(progressReceiver, intentFilter);

        // Clear any pending ViewCloser state.
        ViewCloser.resetState(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Don't need to worry about progress events if the activity is paused
        Util.safeUnregisterReceiver(this, progressReceiver);
    }

    /**
     * Shows a progress dialog while an application is being downloaded. The dialog is dismissed
     * by progressReceiver once the download has completed.
     *
     * @see progressReceiver
     */
    private void showProgressDialog()
    {
        dismissDialog();
        // Not cancelable, so only progressReceiver or a later dismissDialog call can close it.
        dialog = ProgressDialog.show(this, "Application Download", "Downloading application...", false, false);
    }

    /**
     * Callback from an intent that started from this Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1) // enrollment
        {
            if (resultCode == RESULT_OK)
            {
                loadMainView(true);
            }
            else
            {
                // The user did not enroll and is exiting the app
                finish();
            }
        }
        else if (requestCode == 2) // main view
        {
            // ViewCloser records whether the closed main view asked for a restart; resetState
            // below clears that choice either way.
            if (ViewCloser.shouldRestart(this))
            {
                start();
            }
            else
            {
                finish();
            }

            // Reset state so other actions can be taken by other activities.
            ViewCloser.resetState(this);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
