/*
 * Hosts one scripted view as an Android activity: a background JavaScriptFragment holds the view
 * instance and runs actions, while a WidgetGroup built from the view's content renders it. Buttons
 * and links pass validation and the canNavigate gate, then go to the fragment; on success the
 * resulting Flow opens another view, makes an HTTP call or launches an external URI. Views are
 * chained with startActivityForResult under request code 5001. onActivityResult turns the returned
 * extras into a pending onDismiss call, which runs once navigation is allowed again. A sync
 * progress broadcast receiver, registered only while resumed, drives the title-bar progress and
 * reloads data or the application.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.EmbarkFragmentBackdoor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.widgets.Widget;
import com.brinorio.android.widgets.WidgetGroup;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ExternalUriAdapter;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;
import org.mozilla.javascript.NativeObject;

/**
 * Serves as the fragment's callback and as the environment widgets use to read scope, start
 * activities, validate and trigger actions and links.
 */
public class ViewActivity extends Activity
        implements JavaScriptFragment.Callback, WidgetEnvironment {

    protected static final Logger log = Logger.get("ViewActivity");
    
    /**
     * Failures go to this log and are marked read, and are then shown to the user through
     * showError.
     */
    private static final DevLog devLog = DevLog.getInstance();
    
    /**
     * Static so the flag outlives a single activity instance; set when the synchronize menu item
     * is chosen and cleared by reportSyncResult, so each manual sync produces at most one toast.
     */
    private static boolean manualSync = false;
    
    private JavaScriptFragment javaScriptFragment;
    
    /**
     * Maps a request code, written as a decimal string, to the claiming widget's item cid, plus an
     * optional bundle under "<code>-extra"; it is saved and restored with instance state so
     * results still reach their widget after recreation.
     */
    private Bundle claimedCodes = new Bundle();
    /**
     * Window hierarchy state captured by reloadView and restored exactly once by loadUI, which
     * then clears it.
     */
    Bundle state;
    private Handler handler = new Handler();
    private WidgetGroup content;
    private Toast toast; // Reusable

    private String onDismissAction = null; // Which function to call on return
    private NativeObject onDismissResult = null; // Result to return to onDismiss
    
    /**
     * Starts at a value that is neither sentinel (-2.0 or -1.0), so the first updateProgress call
     * always changes the bar.
     */
    private double lastProgress = -3.0;
    
    /**
     * An activity result addressed to a widget, held until the widget tree exists to receive it.
     */
    private class WidgetResult {
        int widgetIndex;
        int requestCode;
        int resultCode;
        Intent data;
        Bundle extra;
        private WidgetResult(int widgetIndex, int requestCode, int resultCode, Intent data, Bundle extra) {
            this.widgetIndex = widgetIndex;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.extra = extra;
        }
    }
    /**
     * Set by onActivityResult when content is still null, and consumed and cleared by loadUI
     * through processWidgetResult.
     */
    private WidgetResult pendingWidgetResult;
    
    /**
     * Both extras default to 0 when absent. Only state 2 dispatches work: action 4 reloads the
     * application if the synced flag is true, action 1 reloads data, and action 0 reports a manual
     * sync result. The progress bar is refreshed for every broadcast whatever its values.
     */
    private final BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
                int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);
                // Only reload the application if there was an update, not if an upload succeeded
                if (state == 2) {
                    if (action == 4) {
                        boolean synced = intent.getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false);
                        if (synced) {
                            updateApplicationIfChanged(true);
                        }
                    } else if (action == 1) {
                        refreshData();
                    } else if (action == 0) {
                        reportSyncResult();
                    }
                }
                ViewActivity.this.updateProgress();
            } catch (Exception e) {
                // Failures are only logged here, so a broken broadcast never raises a dialog.
                log.error(e);
            }
        }        
    };

    /**
     * Set true in onResume and by dismissedListener; cleared in onPause, after opening a view or
     * external URI, after a dismiss link and while an error dialog is shown.
     */
    private boolean resumed; // Whether fully resumed and able to perform navigation
    /**
     * Guards nextTick so that only one delayed refresh is pending at a time.
     */
    private boolean queuedTick = false;
    /**
     * Lets onPause and onDestroy unregister the receiver at most once between registrations.
     */
    private boolean progressReceiverRegistered;
    
    private OptionsMenu optionsMenu = new OptionsMenu(this);

    private Toast validationToast = null;

    /**
     * Raised while validate runs and left raised after a failed validation, so widgets asking
     * showValidationErrors() keep showing errors until a later validation passes.
     */
    private boolean showValidationErrors = false;
    
    /**
     * Passed to every error dialog, so navigation resumes when the dialog is dismissed.
     */
    private final DialogListener dismissedListener = new DialogListener() {

        @Override
        public void dialogDismissed(DialogFragment dialog) {
            // Allow navigation again once the dialog is dismissed
            resumed = true;
        }
        
    };

    /**
     * Called at onCreate, onResume, onRestoreInstanceState and onActivityResult, so a close
     * request recorded by ViewCloser finishes this activity before any other work at those points.
     */
    private boolean finishIfRequested() {
        boolean finished = false;
        if (ViewCloser.shouldClose(this)) {
            finish();
            finished = true;
        }
        return finished;
    }

    
    /**
     * Finds or creates a UI-less fragment under a tag derived from the class, for example
     * "com.brinorio.fragment-com.brinorio.android.JavaScriptFragment", so each class has at most
     * one instance per activity. An existing instance is reused unless replace is true. When
     * replacing, the old instance's saved state is carried into the new one before the old one is
     * removed.
     */
    private <T extends Fragment> T getBackgroundFragment(Class<T> cls, Bundle args, boolean replace) {

        String fragmentTag = "com.brinorio.fragment-" + cls.getName();
        
        try {
            FragmentManager manager = getSupportFragmentManager();

            // Check to see if we have retained the fragment which is performing the work load.
            Fragment fragment = manager.findFragmentByTag(fragmentTag);
            Fragment.SavedState savedState = null;

            if (fragment == null || replace) {
                // If not retained we need to create it and add it to the Activity. Also save
                // any previous state
                log.trace("New fragment");
                FragmentTransaction ft = manager.beginTransaction();
                if (fragment != null) {
                    // State must be captured before the remove is added to the transaction, while
                    // the old fragment is still attached.
                    savedState = manager.saveFragmentInstanceState(fragment);
                    ft.remove(fragment);
                }
                fragment = cls.newInstance();
                fragment.setInitialSavedState(savedState);
                fragment.setArguments(args);
                EmbarkFragmentBackdoor.setFragmentId(fragment, -10);
                ft.add(fragment, fragmentTag);
                // The commit runs asynchronously, so the new instance is returned directly rather
                // than looked up again by tag.
                ft.commit();
            } else {
                log.trace("Existing fragment");
            }

            return cls.cast(fragment);
        } catch (InstantiationException e) {
            // A class without an accessible no-argument constructor ends up here, rethrown
            // unchecked.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Takes -2.0 (finished), -1.0 (busy, unknown) or a fraction that is scaled onto the 0 to 10000
     * window progress range. Repeated identical values are skipped, so frequent broadcasts do not
     * redraw the bar.
     */
    private void updateProgress(double progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            if (progress == -2.0) {
                // Finished
                setSupportProgressBarVisibility(false);
                setSupportProgress(10000);
                setSupportProgressBarIndeterminateVisibility(false);
            } else if (progress == -1.0) {
                // Busy, progress unknown
                setSupportProgressBarVisibility(false);
                setSupportProgress(10000);
                setSupportProgressBarIndeterminateVisibility(true);
            } else {
                setSupportProgressBarVisibility(true);
                // For example, 0.25 becomes 2500, a quarter of the bar.
                setSupportProgress((int) (10000 * progress));
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }
    }
    
    /**
     * Maps the sync state to a progress value. When not busy the value is -2.0. When busy, an
     * incomplete latest successful result supplies its own progress; otherwise the value is -1.0.
     */
    private void updateProgress() {
        AndroidSyncImplementation.SyncState state = AndroidSyncImplementation.getState();
        if (state.isBusy()) {
            SyncResult lastSuccessfulSync = state.getLatestSuccessfulResult();
            if (lastSuccessfulSync != null && !lastSuccessfulSync.isComplete()) {
                updateProgress(lastSuccessfulSync.getProgress());
            } else {
                updateProgress(-1.0);                
            }
        } else {
            updateProgress(-2.0);
        }
    }

    /**
     * Acts only after a manual sync. "uploaded" means the total upload queue is empty. A complete
     * sync with an empty queue reports success, an empty queue without completion reports a sync
     * failure, and anything still queued reports an upload failure.
     */
    private void reportSyncResult() {
        if (manualSync) {
            boolean uploaded = (StorageDiagnostic.getTotalQueueSize(this) == 0);
            if (AndroidSyncImplementation.getState().isComplete() && uploaded) {
                toastValidation("Data synchronized");
            } else if (uploaded) {
                toastValidation("Failed to synchronize data");
            } else {
                toastValidation("Failed to upload data");
            }
            manualSync = false;
        }
    }
    
    /**
     * Saves the window state, stops and drops the current widget tree so isInitialized turns
     * false, then replaces the fragment with one told to load the latest application; loadUI later
     * rebuilds the UI and restores the saved state.
     */
    private void reloadView() {
        state = getWindow().saveHierarchyState();
        if (content != null) {
            content.onStop();
        }
        content = null;
        loadJavaScriptFragment(true);
    }
    
    /**
     * Only the main view, or any view in development mode, is checked. It needs a non-null tag on
     * the running application and a latest application whose tag differs; for example, running "a"
     * against latest "b" returns true, while a null latest returns false.
     */
    private boolean shouldReloadView() throws IOException, CodeError {
        boolean reloadedView = false;
        if (isMainView() || Env.getSettings(this).isDevelopmentMode()) {
            // Is the view dependent on the application? (i.e. a source update)
            String tag = getApplicationInstance().getApplication().getTag();
            if (tag != null) {
                // Is there a new application?
                Application latestApplication = Env.getApplication(this, null);
                if (latestApplication != null &&
                        !tag.equals(latestApplication.getTag())) {
                    reloadedView = true;
                }
            }
        }
        return reloadedView;
    }
    
    /**
     * When the view's application does not support this launcher version, records a restart
     * request with ViewCloser and finishes this activity.
     */
    private boolean restartIfIncompatible() {
        boolean restarted = false;
        if (getView() != null
                && !getView().getApplication().isSupportedLauncherVersion(DeviceData.getLauncherVersion(this))) {
            ViewCloser.requestRestart(this);
            finish();
            restarted = true;
        }

        return restarted;
    }

    
    /**
     * Returns true when the activity finished for a restart or a view reload was started;
     * applyImmediately only controls the toast. Errors are reported in a dialog, and the method
     * then returns false.
     */
    protected boolean updateApplicationIfChanged(boolean applyImmediately) {
        
        try {
            
            if (restartIfIncompatible()) {
                return true;
            }
            
            if (shouldReloadView()) {
                log.trace("Application updated, reloading " + getView());
                if (applyImmediately) {
                    toast(R.string.application_updated);
                }
                reloadView();
                return true;
            }
            
        } catch (Exception e) {
            devLog.error("Failed to load application", e).read();
            showError(R.string.error_loading, e);
        }

        // Didn't reload
        return false;
    }
    
    /**
     * The UI counts as initialized once loadUI has built the widget tree.
     */
    private boolean isInitialized() {
        return content != null;
    }
    
    /**
     * Order matters: the view instance saves first, the widgets then write their values into it,
     * and only then is the store forwarded to the sync interface. This requires content to be
     * built.
     */
    public void autoSave() throws IOException {
        // Save data to disk

        getViewInstance().autoSave();
        submitData();
        storeAndForward();
    }
    
    private void storeAndForward() throws IOException {
        javaScriptFragment.getStore().storeAndForward(Env.getSyncInterface(this));
    }

    /**
     * Used after actions so that a forwarding failure becomes an error dialog instead of
     * propagating.
     */
    private void safeStoreAndForward() {
        try {
            storeAndForward();
        } catch (Exception e) {
            devLog.error("Failed to store and forward", e);
            showError(R.string.error_unknown, e);
        }
    }

    protected void setViewTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Objects are re-created by reloadObjects, so the UI must refresh against the new ones;
     * without a view instance it only logs a warning.
     */
    private void refreshData() {
        // Refresh data
        if (getViewInstance() != null) { 
            reloadObjects();
            
            // View objects have been re-created, so update the UI.
            refreshAll();
        } else {
            log.warn("View not loaded -- cannot reload objects");
        }
    }
    
    /**
     * The user is reloaded before the view objects, which are rebuilt afterwards.
     */
    private void reloadObjects() {
        javaScriptFragment.loadUser();
        getViewInstance().reloadObjects();
    }

    /**
     * Does nothing until the widget tree exists. It updates the title, lets the view instance run
     * its tick, then refreshes every widget from it, and any failure is shown as an error dialog.
     */
    public void refreshAll() {
        if (isInitialized()) {
            // Refresh UI
            setViewTitle(getViewInstance().getTitle());
            try {
                getViewInstance().nextTick();
                content.refresh(getViewInstance());
            } catch (Exception e) {
                devLog.error("Error on refresh", e).read();
                showError(R.string.error_action, e);
            }
        }
    }
    
    // Coalesces refresh requests into a single refresh shortly afterwards
    public void nextTick() {
        // For example, three calls within 100 ms queue a single refreshAll. The flag is cleared
        // before the refresh, so a call made during that refresh queues the next one.
        if (!queuedTick) {
            queuedTick = true;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    queuedTick = false;
                    refreshAll();
                }
            };
            handler.postDelayed(r, 100);
        }
    }
    
    private void pauseAll() {
        if (isInitialized()) {
            content.onPause();
        }
    }
    
    private void resumeAll() {
        if (isInitialized()) {
            content.onResume();
        }
    }
    
    private void stopAll() {
        if (isInitialized()) {
            content.onStop();
        }
    }
    
    public Evaluable getScope() {
        return getViewInstance();
    }
    
    public void watch(String path, ExpressionWatcher watcher) {
        getViewInstance().watch(path, watcher);
    }
    
    public ApplicationInstance getApplicationInstance() {
        return getViewInstance().getApplicationInstance(); 
    }
    
    /**
     * Null-safe, unlike getApplicationInstance, which assumes a loaded view instance.
     */
    public View getView() {
        return getViewInstance() == null ? null : getViewInstance().getView();
    }
    
    /**
     * Null or empty messages are ignored. One toast is reused, so a new message replaces the
     * visible one instead of stacking.
     */
    public void toastValidation(String error) {
        if (error != null && error.length() != 0) {
            if (validationToast == null) {
                validationToast = Toast.makeText(this, error, Toast.LENGTH_SHORT);
            } else {
                validationToast.setText(error);
            }
            validationToast.show();
        }
    }

    public FragmentActivity getActivity() {
        return this;
    }
    
    public ViewInstance getViewInstance() {
        return javaScriptFragment == null ? null : javaScriptFragment.getViewInstance();
    }
    
    /**
     * Every widget launch uses request code 5002, so a second claim before the first result
     * arrives replaces the earlier entry.
     */
    public void startActivity(Widget widget, Intent intent, Bundle extra) {
        claimRequestCode(widget, 5002, extra);
        startActivityForResult(intent, 5002);
    }
    
    /**
     * For code 5002 this writes the cid under "5002" and the extra under "5002-extra";
     * onActivityResult reads and removes both, and passes the stored value to content.getChild.
     */
    public void claimRequestCode(Widget widget, int requestCode, Bundle extra) {
        claimedCodes.putInt("" + requestCode, widget.getItem().getCid());
        if (extra != null) {
            claimedCodes.putBundle(requestCode + "-extra", extra);
        }
    }
    
    private void submitData() {
        content.submitData(getViewInstance());
    }

    public List<ValidationFailure> doValidate() {
        List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
        errors.addAll(content.validate());
        return errors;
    }
    
    /**
     * On failure, toasts only the first error and asks that widget's parent to focus it; on
     * success the error display flag is lowered again.
     */
    public boolean validate() {
        showValidationErrors = true;
        List<ValidationFailure> errors = doValidate();
        boolean valid;
        if (errors.size() == 0) {
            valid = true;
            showValidationErrors = false;
        } else {
            valid = false;
            toastValidation(errors.get(0).getError());
            android.view.View firstViewWidget = errors.get(0).getWidget().getView();
            // Focus on this view
            firstViewWidget.getParent().requestChildFocus(firstViewWidget, firstViewWidget);
        }
        return valid;
    }
    
    public boolean showValidationErrors() {
        return this.showValidationErrors;
    }
    
    /**
     * Returns true without validating when validate is false.
     */
    public boolean isValid(boolean validate) {
        return !validate || validate();
    }
    
    public void performButtonAction(FunctionCall action, boolean validate) {
        try {
            if (isValid(validate)) {
                performAction(action);
            }
        } catch (Exception e) {
            devLog.error("Error in action", e).read();
            showError(R.string.error_action, e);
        }
    }
    
    /**
     * Validation runs outside the try block, so only link creation and flow errors are turned into
     * a dialog here.
     */
    public void performLink(Link link, boolean validate) {
        if (isValid(validate)) {
            try {
                LinkFlow action = getViewInstance().createLinkAction(link);
                performFlow(action);
            } catch (Exception e) {
                
                devLog.error("Error opening link", e).read();
                showError(R.string.error_action, e);
            }
        }
    }
    
    /**
     * The action is dropped silently while the fragment is busy or the activity is not resumed.
     */
    public void performAction(FunctionCall action) {
        if (!canNavigate()) {
            // Ignore action. Already processing.
        } else {
            javaScriptFragment.performAction(action);
        }
    }
    
    public void queueAction(FunctionCall action) {
        javaScriptFragment.queueAction(action);
    }

    public void queueOne(String key, FunctionCall action) {
        javaScriptFragment.queueOne(key, action);
    }

    /**
     * Counts as busy before the fragment exists, so canNavigate stays false until the fragment is
     * loaded.
     */
    public boolean isBusy() {
        return javaScriptFragment == null ? true :  javaScriptFragment.isBusy();        
    }
    
    public boolean canNavigate() {
        return !isBusy() && resumed;        
    }

    /**
     * Data is forwarded and reloaded even after a failure, so whatever the action changed is
     * stored and the UI shows the current objects.
     */
    public void onActionFailed(Exception e) {
        safeStoreAndForward();
        refreshData();
        devLog.error("Failed to perform action", e).read();
        showError(R.string.error_action, e);
    }
    
    /**
     * The flow runs after the refresh, so a link or call sees the reloaded data.
     */
    public void onActionSuccess(Flow flow) {
        safeStoreAndForward();
        refreshData();
        performFlow(flow);
    }
    
    /**
     * When navigation is blocked, the whole method is skipped, including the refresh.
     */
    public void performFlow(Flow flow) {
        if (canNavigate()) {
            if (flow != null) {
                try {
                    executeFlow(flow);
                } catch (Exception e) {
                    devLog.error("Error performing action", e).read();
                    showError(R.string.error_action, e);
                }
            }
            
            // Refresh whether or not the flow succeeded, so that data and UI are re-generated.
            refreshAll();
        }
    }
        
    /**
     * Handles three flow kinds. A LinkFlow first auto-saves, then either closes this view as
     * complete with the link's path as the return target or opens the linked view. An HttpCall
     * goes to the fragment, and an external URI action opens the URI. The method returns true for
     * any LinkFlow, even if opening the view failed.
     */
    private boolean executeFlow(Flow flow) throws IOException, CodeError {
        boolean viewOpened = false;
        if (flow != null) {
            if (flow instanceof LinkFlow) {
                LinkFlow link = (LinkFlow) flow;
                String onDismiss = link.getOnDismiss();
                
                // This also saves the data, ready for sync
                autoSave();
                
                if (link.isDismissLink()) {
                    closeView(true, link.getViewPath(), null);
                    resumed = false;
                } else {
                    try {
                        View view = getApplicationInstance().getApplication().getView(link.getViewPath());
                        // resumed is cleared only after openView returns, so a failure to open
                        // leaves navigation allowed.
                        openView(view, onDismiss, link.getArguments());
                        // We don't resume until activity result
                        resumed = false;
                    } catch (Exception e) {
                        devLog.error("Unable to open view '" + link.getViewPath() + "'", e).read();
                        showError(R.string.error_action, e);
                    }
                }
                viewOpened = true;
            } else if (flow instanceof HttpCall) {
                HttpCall call = (HttpCall) flow; 
                javaScriptFragment.apiCall(call);
            } else if (flow instanceof ExternalUriAdapter.ExternalUriAction) {
                ExternalUriAdapter.ExternalUriAction action = (ExternalUriAdapter.ExternalUriAction) flow;
                String url = action.getUri();
                openExternalUri(url);
            }            
        }
        return viewOpened;
    }
    
    /**
     * The dialog's dismissal through dismissedListener is the only way resumed returns to true
     * short of onResume.
     */
    private void showErrorDialog(ErrorDialogFragment dialog) {
        dialog.showDialog(this, dismissedListener);
        // Navigation is suppressed until the dialog is dismissed.
        resumed = false;
    }
    
    /**
     * A complete close copies this view's own oncomplete extra into the result and reports
     * RESULT_OK. returnfrom defaults to this view's path. For example, closing with returnto
     * "/main" from a view two levels deep makes the parent close too, passing the same path along,
     * until "/main" is reached.
     */
    public void closeView(boolean complete, String returnPath, String returnFrom) {
        Intent resultIntent = new Intent();
        if (complete) {
            Intent thisIntent = getIntent();
            String onComplete = thisIntent.getStringExtra(
                    "com.brinorio.view.oncomplete");
            resultIntent.putExtra("com.brinorio.view.oncomplete", onComplete);
        }
        // Return Path is the path to go to (probably main)
        resultIntent.putExtra("com.brinorio.view.returnto", returnPath);
        resultIntent.putExtra("com.brinorio.view.returnfrom",
                returnFrom == null ? getView().getPath() : returnFrom);
        setResult(complete ? RESULT_OK : RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * Reports a cancelled result naming this view, so the parent builds a resume object with back
     * set to true.
     */
    @Override
    public void onBackPressed() {
        Bundle data = new Bundle();
        data.putString("com.brinorio.view.returnfrom", getView().getPath());
        Intent returnIntent = new Intent();        
        returnIntent.putExtras(data);
        setResult(RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    /**
     * The activity class is chosen by the view's native implementation name through the registry.
     */
    private static Class<? extends android.app.Activity> getViewActivity(View view) {
        String implementation = view.getNativeImplementation();
        return ImplementationRegistry.getImplementation(implementation);
    }

    public static Intent getMainIntent(android.app.Activity activity, Application application)
            throws CodeError, IOException {
        return getViewIntent(activity, application.getMainView(), null, null);
    }
    
    /**
     * Always uses request code 5001, which onActivityResult treats as a return from a child view.
     */
    public static void openView(android.app.Activity activity, View view, String onDismiss, List<Object> arguments)
            throws IOException, CodeError {
        Intent viewIntent = getViewIntent(activity, view, onDismiss, arguments);
        int requestCode = 5001;
        activity.startActivityForResult(viewIntent, requestCode);
    }
    
    public static Intent getViewIntent(Context activity, View view, String onDismiss, List<Object> arguments)
            throws IOException, CodeError {
        return AndroidSerializer.getViewIntent(activity,
                getViewActivity(view), view, onDismiss, arguments);
    }
    
    public void openView(View view, String onDismiss, List<Object> arguments) throws IOException, CodeError {
        openView(this, view, onDismiss, arguments);
    }

    public void openExternalUri(String url) {
        // We don't resume until activity result
        resumed = false;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
    /**
     * The reload flag is used twice: it tells the fragment to load the latest application, and it
     * forces a new fragment to replace the existing one.
     */
    private void loadJavaScriptFragment(boolean reload) {
        Bundle args = new Bundle();
        args.putBoolean("com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION", reload);
        javaScriptFragment = getBackgroundFragment(JavaScriptFragment.class, args, reload);
    }
    
    /**
     * Window features must be requested before any content view is set; the blank layout stands in
     * until loadUI replaces it. No fragment is loaded when the activity is already finishing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.trace("onCreate()" + (savedInstanceState != null ? " with state" : ""));
        
        // Indeterminate progress and progress bar features
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank);
        
        if (!finishIfRequested()) {
            loadJavaScriptFragment(false);
        }
    }

    /**
     * Order matters: the compatibility check comes first, then the pending onDismiss call, then
     * forwarding, and only then the UI is built.
     */
    public void onViewInitialized() {
        
        log.trace("onViewInitialized() at " + getView());

        try {
            // A view that finishes for a restart builds nothing more.
            if (restartIfIncompatible()) {
                return;
            }
    
            // Perform the pending onDismiss function, if any
            performOnDismiss();
    
            storeAndForward();
    
            loadUI();
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }

    }

    /**
     * Runs only when navigation is allowed; otherwise the pending call is kept for the next
     * attempt in onResume or onViewInitialized. A stored result object is passed to "resume",
     * while a bare name calls that function with no arguments, and both are cleared once
     * dispatched.
     */
    private void performOnDismiss() {
        if (canNavigate()) {
            if (onDismissAction != null) {
                if (onDismissResult != null) {
                    performAction(new FunctionCall("resume", onDismissResult));
                } else {
                    performAction(new FunctionCall(onDismissAction));
                }
                onDismissAction = null;
                onDismissResult = null;
            }
        }
    }

    protected WidgetGroup createContent() {
        return createContent(R.layout.dsl_layout, R.id.main_container);
    }

    /**
     * Replaces the activity's content view and builds the widget tree from the view definition;
     * the tree is attached only when the container id is found in the layout.
     */
    protected WidgetGroup createContent(int layout, int container) {
        setContentView(layout);
        ViewGroup mainView = (ViewGroup) findViewById(container);
        WidgetGroup w = (WidgetGroup) Widget.construct(this, mainView, getView().getContent());
        if (mainView != null) {
            mainView.addView(w.getView());
        }
        return w;
    }
    
    /**
     * Final so that subclasses change only createContent. The saved window state is restored once,
     * and a widget result deferred during recreation is delivered before the first refresh.
     */
    protected final void loadUI() {
        // Build UI (no data, not initialized)
        content = createContent();
        if (state != null) {
            getWindow().restoreHierarchyState(state);
            state = null;
        }
        if (pendingWidgetResult != null) {
            processWidgetResult(pendingWidgetResult);
        }
        refreshAll();
    }

    /**
     * resumed is set before anything else so that the refresh and the onDismiss call may navigate.
     */
    @Override
    protected void onResume() {
        log.trace("onResume() at " + getView());
        
        super.onResume();

        resumed = true;
        
        // Resume options menu
        optionsMenu.onResume();

        if (!finishIfRequested()) {
            
            // Refresh (important: UI & data)
            if (isInitialized()) {
                
                // Clears out temporary data etc. on resume (only on main view)
                if (isMainView()) {
                    // The main view clears the temporary store each time it resumes; other views
                    // keep it.
                    javaScriptFragment.getTemporaryStore().clear();
                }
                
                try {
                    refreshAll();
                } catch (Exception e) {
                    log.error("Failed to refresh", e);
                    showError(R.string.error_action, e);
                }
                
                // Reload (possibly new) view first.
                boolean viewReloaded = updateApplicationIfChanged(false);

                // A reload discards the widget tree, so the pending onDismiss call is left for
                // onViewInitialized on the new view.
                if (!viewReloaded) {
                    // execute onDismiss function, if any
                    performOnDismiss();
                }
                
                resumeAll();
                
            }
            
            // Process previous sync progress
            updateProgress();
            
            // Start listening to new sync progress
            IntentFilter filter = new IntentFilter();
            filter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
            registerReceiver(updateProgressReceiver, filter);
            progressReceiverRegistered = true;
            
            log.trace("resumed " + getView());
        }
    }
    
    /**
     * A missing view name counts as the main view, as do "/main" and "main".
     */
    protected boolean isMainView() {
        String path = getIntent().getStringExtra("com.brinorio.view.name");
        return path == null || path.equals("/main") || path.equals("main");
    }

    
    @Override
    protected void onPause() {
        log.trace("onPause() at " + getView());
        
        super.onPause();
        // Clearing resumed here blocks navigation and actions while another activity is in front.
        resumed = false;
        pauseAll();
        optionsMenu.onPause();
        if (progressReceiverRegistered) {
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        stopAll();
    }

    
    /**
     * The receiver may still be registered if onPause did not unregister it first.
     */
    @Override
    protected void onDestroy() {
        log.trace("onDestroy() at " + getView());
        
        super.onDestroy();
        // Make sure that we do not unregister more than once
        if (progressReceiverRegistered){
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;            
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.trace("onSaveInstanceState() at " + getView());

        super.onSaveInstanceState(outState);
        outState.putBundle("com.brinorio.view.claimed_request_codes", claimedCodes);
    }

    /**
     * The claimed codes are restored only when the activity is not closing; a missing bundle
     * becomes an empty one.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (!finishIfRequested()) {
            claimedCodes = savedInstanceState.getBundle("com.brinorio.view.claimed_request_codes");
            if (claimedCodes == null) {
                claimedCodes = new Bundle();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu.createOptionsMenu(menu);
        return true;
    }

    /**
     * Marks the sync as manual so that the next sync broadcast with action 0 and state 2 shows a
     * result toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_synchronize) {
            manualSync = true;
        }
        return optionsMenu.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return optionsMenu.createDialog(id, args);
    }

    /**
     * Reuses one toast, like toastValidation, but takes a string resource.
     */
    private void toast(int msg) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();        
    }
    
    public void showError(int title, Throwable error) {
        showErrorDialog(ErrorDialogFragment.create(title, error));
    }
    
    /**
     * The stored value is looked up as a child of the widget tree. A missing child drops the
     * result, and the pending result is cleared either way.
     */
    private void processWidgetResult(WidgetResult result) {
        Widget w = content.getChild(result.widgetIndex);
        if (w != null) {
            w.onActivityResult(result.requestCode, result.resultCode, result.data, result.extra);
        }
        pendingWidgetResult = null;
    }

    /**
     * Clears any pending onDismiss call first, then handles, in order: a close request, a result
     * claimed by a widget, a return from a child view, and finally any other code, passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        log.trace("onActivityResult() at " + getView());

        onDismissAction = null;
        onDismissResult = null;
        
        // Process result: look at the request code and pass the Intent to the associated
        // interface component
        try {

            if (finishIfRequested()) {
                log.trace("Finish requested");
            } else if (claimedCodes.containsKey("" + requestCode)) {
                int widgetIndex = claimedCodes.getInt("" + requestCode);
                claimedCodes.remove("" + requestCode);
                Bundle extra = null;
                if (claimedCodes.containsKey(requestCode + "-extra")) {
                    extra = claimedCodes.getBundle(requestCode + "-extra");
                    claimedCodes.remove(requestCode + "-extra");
                }
                WidgetResult result = new WidgetResult(widgetIndex, requestCode, resultCode, data, extra);
                // When the activity was recreated and the UI is not built yet, the result waits
                // for loadUI.
                if (content == null) {
                    // Defer until restored
                    pendingWidgetResult = result;
                } else {
                    processWidgetResult(result);
                }
            } else if (requestCode == 5001) { // Returned from a view opened by this one
                // Refresh data
                reloadObjects();

                String fromPath = data == null ? null
                        : data.getStringExtra("com.brinorio.view.returnfrom");
                
                // Only a RESULT_OK with data can carry oncomplete or a return target. A cancelled
                // or empty result falls through to the default resume object.
                if (resultCode == RESULT_OK && data != null) {

                    String onComplete = data.getStringExtra("com.brinorio.view.oncomplete");
                    String returnPath = data.getStringExtra("com.brinorio.view.returnto");

                    if (returnPath != null && !getView().getPath().equals(returnPath)) {
                        // The target is another view: close this one too and pass the result on.
                        closeView(true, returnPath, fromPath);
                        return;
                    }
                    onDismissAction = onComplete;
                } 

                // For example, after a back press from "/orders" this builds resume({path:
                // "/orders", dismissed: false, back: true}). A RESULT_OK without an oncomplete
                // value instead sets dismissed to true and back to false.
                if (onDismissAction == null) {
                    onDismissAction = "resume";
                    onDismissResult = new NativeObject();
                    onDismissResult.put("path", onDismissResult, fromPath);
                    onDismissResult.put("dismissed", onDismissResult, resultCode == RESULT_OK);
                    onDismissResult.put("back", onDismissResult, resultCode != RESULT_OK);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
            
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }
}
