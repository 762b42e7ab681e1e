/*
 * Loads an application, its object stores and a view instance, then runs the view's JavaScript
 * setup in a background InitTask before anything else runs. Actions, tagged single actions and
 * HTTP calls then run one at a time. Each sets busy, runs as an AsyncTask, and when it ends clears
 * busy, closes the progress dialog, reports to the activity's Callback and pulls the next queued
 * item. The script functions dialog and confirmDialog block the task's thread until the user
 * answers. They hide and re-show the progress dialog through the main-thread handler and wait on
 * activityLock until an activity is attached. Fragment retention keeps this state and any running
 * task alive across activity recreation.
 */
package com.brinorio.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.android.ui.DialogFragmentInterface;
import com.brinorio.android.ui.ProgressDialogFragment;
import com.brinorio.android.ui.ProgressIndicatorFragment;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.JourneyApiAdapter;
import com.brinorio.rhino.StandardFunction;
import com.brinorio.rhino.ui.ViewInstance;
import com.journeyapps.PluginManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.holoeverywhere.app.DialogFragment;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Retained fragment that hosts a View instance and runs its JavaScript.
 */
public class JavaScriptFragment extends TaskManagerFragment {

	/** Serial executor for the fragment's tasks; only used on API 11+. */
	private static Executor JOURNEY_SERIAL_EXECUTOR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new SerialExecutor() : null;

	public static final Logger log = Logger.get("JavaScriptFragment");
	private static final DevLog devLog = DevLog.getInstance();

	/**
	 * Implemented by the hosting activity, which onAttach casts to this type. onActionFailed
	 * receives both init errors and action errors, and onActivityCreated calls onViewInitialized
	 * or onActionFailed again for a recreated activity.
	 */
	public static interface Callback {

		public void onViewInitialized();
		public void onActionFailed(Exception e);
		public void onActionSuccess(Flow result);

	}

	/**
	 * Only a monitor used for signalling: onAttach notifies it and waitForActivity waits on it. It
	 * guards no data.
	 */
	private final Object activityLock = new Object();
	private Application application;
	private ObjectStoreSet stores;
	private ApplicationInstance applicationInstance;
	private ViewInstance viewInstance;
	/**
	 * True while init, an action, an HTTP call or an error dialog is in progress. While it is set,
	 * performQueueIfIdle starts nothing, so queued work waits.
	 */
	private boolean busy;
	private Callback callback;

	/** queue actions so that when one action finishes the other can start */
	private Queue<FunctionCall> queue = new LinkedList<FunctionCall>();

	/** for "single" queueing */
	private LinkedHashMap<String, FunctionCall> singleQueue = new LinkedHashMap<String, FunctionCall>();
	/**
	 * Set by apiCall and reset to null when the task finishes or is cancelled. While set,
	 * onActivityCreated rebinds it to the new activity and onDestroy may cancel it.
	 */
	private HttpCallTask httpCallTask;

	/**
	 * Ensures InitTask is started at most once for the fragment's lifetime, even though
	 * onActivityCreated runs again after each recreation.
	 */
	private boolean initCalled;
	/**
	 * Together with initError, records the outcome of init so it can be delivered again to a
	 * recreated activity.
	 */
	private boolean initFinished;
	private Exception initError;
        /**
         * The progress fragment currently shown under the PROGRESS_DIALOG tag. After recreation it
         * is looked up again by that tag.
         */
        private DialogFragmentInterface progressDialog;
	/**
	 * Created in onCreate, so its posts run on the thread that created the fragment. The script
	 * functions use it to reach that thread from a background task.
	 */
	private Handler handler;

	/**
	 * Below Honeycomb this is plain AsyncTask.execute. On API 11+ it uses the static
	 * SerialExecutor, so tasks from every instance of this fragment run one after another.
	 */
	private <T> void execute(AsyncTask<T, ?, ?> task, T... parameters) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute(parameters);
		} else {
			task.executeOnExecutor(JOURNEY_SERIAL_EXECUTOR, parameters);
		}		
	}
	
	private Intent getIntent() {
		return getActivity().getIntent();
	}

	private android.content.Context getContext() {
		return getActivity().getApplicationContext();
	}

	/**
	 * When latest is true, a null tag replaces the intent's application tag. The order matters:
	 * the stores are built for the chosen application, the instance needs both, and the view
	 * instance is restored from the intent and the saved state.
	 */
	protected void loadView(Bundle savedInstanceState, boolean latest) throws IOException {
		String applicationTag;
		if (latest) {
			applicationTag = null;
		} else {
			Intent intent = getIntent();
			applicationTag = intent.getStringExtra("com.brinorio.application.tag");
		}
		application = Env.getApplication(getContext(), applicationTag);
		stores = Env.getStores(getContext(), application);
		applicationInstance = new ApplicationInstance(application, stores);
		viewInstance = AndroidSerializer.loadViewInstance(getIntent(), savedInstanceState, applicationInstance);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retention keeps the view instance, the queues and any running task when the activity is
		// recreated. Because of this, the lifecycle methods below re-attach to state rather than
		// rebuild it.
		setRetainInstance(true);
		handler = new Handler();
		log.trace("onCreate()" + ((savedInstanceState == null) ? "" : " with state"));
		// Any progress fragment still registered under the tag is picked up and dismissed before
		// loading begins.
		progressDialog = (DialogFragmentInterface) getFragmentManager().findFragmentByTag("com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG");
		closeProgressDialog();
		boolean loadLatest = getArguments().getBoolean("com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION", false);
		// Any failure shows an error dialog, which sets busy until it is dismissed. viewInstance
		// may then stay null, so onActivityCreated skips init and ready() stays false.
		try {
			loadView(savedInstanceState, loadLatest);
		} catch (IOException e) {
			devLog.error("Failed to load view", e).read();
			showError(R.string.error_loading_view, e);
		} catch (Exception e) {
			devLog.error("Failed to load view", e).read();
			showError(R.string.error_loading_view, e);
		}
	}

	private void initialized() {
		// Called once init has finished, successfully or not.
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity must implement Callback, otherwise this cast throws ClassCastException.
		this.callback = (Callback) activity;

		// Trigger Activity waiting for a non-null Activity.
		// Needed during DialogCall, as Fragment.onAttach() can come later.
		synchronized (activityLock) {
			activityLock.notifyAll();
		}
	}

	/**
	 * Wait for Fragment.getActivity() to return a non-null, non-finishing FragmentActivity.
	 */
	private FragmentActivity waitForActivity() {
		// Runs on a script task thread. It wakes when onAttach notifies or every 500 ms, and
		// rechecks until an attached, non-finishing activity exists. Interrupts are swallowed, so
		// it returns only once such an activity is present.
		FragmentActivity activity;
		while( ((activity = getActivity()) == null) || activity.isFinishing()) {
			synchronized(activityLock) {
				try {
					activityLock.wait(500);
				} catch (InterruptedException e) {
					// Loop
				}
			}	
		}
		return activity;
	}


	/**
	 * Triggers platform-specific dialogs within javascript.
	 */
	private final StandardFunction dialog = new StandardFunction("dialog") {

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			String title;
			String message;
			if (args.length == 1) { // dialog("message")
				title = null;
				message = (String) args[0];
			} else if (args.length >= 2) { // dialog("title", "message")
				title = (String) args[0];
				message = (String) args[1];
			} else {
				throw new RuntimeException("Expected dialog(title, message)");
			}
			FragmentActivity activity = waitForActivity();

			hideProgressDialog();
			DialogCall call = new DialogCall(activity, title, message);
			call.showAndWait();
			showProgressDialogOnMainThread();
			return true;
		}

	};

	/**
	 * Triggers platform-specific dialogs within javascript.
	 */
	private final StandardFunction confirmDialog = new StandardFunction("confirmDialog") {

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			String title = null;
			String message;
			String okButton = null;
			String cancelButton = null;

			if (args.length == 1) { // confirmDialog("message")
				message = (String) args[0];
			} else if (args.length >= 2) { // confirmDialog("title", "message")
				title = (String) args[0];
				message = (String) args[1];
				if (args.length >= 3) {
					okButton = (String)args[2];
				}
				if (args.length >= 4) {
					cancelButton = (String)args[3];
				}
			} else {
				throw new RuntimeException("Expected confirmDialog(title, message)");
			}

			FragmentActivity activity = waitForActivity();

			hideProgressDialog();
			ConfirmDialogCall call = new ConfirmDialogCall(activity, title, message, okButton, cancelButton);

			boolean positive = call.showAndWait();

			showProgressDialogOnMainThread();
			return positive;
		}};

	/**
	 * Manual call to trigger a mobile sync.
	 */
	private final BaseFunction triggerSync = new StandardFunction("synchronize") {
		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Starts a full sync and gives the script null.
			Env.getSyncInterface(getContext()).fullSync();
			return null;
		}
	};

	/**
	 * Must run after initializeBaseScope, as InitTask does, because it writes into the view's
	 * scope. dialog and confirmDialog become globals, while version, synchronize and server are
	 * set on the journey adapter.
	 */
	private void setupScopes() {
		Scriptable scope = viewInstance.getScope();
		scope.put("dialog", scope, dialog);
		scope.put("confirmDialog", scope, confirmDialog);

		JourneyApiAdapter journey = JourneyApiAdapter.get(scope);
		journey.defineProperty("version", DeviceData.getApplicationVersion(getContext()), 0);
		journey.defineProperty("synchronize", triggerSync, 0);

		// strip /mobile from baseURL
		String url = Env.getSettings(getContext()).getBaseURL().replace("/mobile", "");
		journey.defineProperty("server", url, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (httpCallTask != null) {
			// A retained HTTP task still refers to the old activity, so it is given the new one as
			// its WidgetEnvironment.
			httpCallTask.setEnvironment((WidgetEnvironment)getActivity());
		}
		progressDialog = (DialogFragmentInterface) getFragmentManager().findFragmentByTag("com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG");

		// Re-deliver initialization status if necessary
		if (initFinished) {
			// Init already finished under an earlier activity, so the stored result is replayed
			// and nothing is started again.
			if (initError != null) {
				callback.onActionFailed(initError);
			} else {
				callback.onViewInitialized();
			}
			return;
		}

		if (!initCalled) {
			initCalled  = true;
			// initialize view now that our Fragment run during onCreate is ready.
			if (getViewInstance() != null) {
				// Actions queued meanwhile wait for init, which clears busy when it ends.
				busy = true;
				execute(new InitTask());
			} else {
				log.warn("Failed to load view -- not running init");
			}
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ViewInstance instance = getViewInstance();
		if (instance != null) {
			// Serialized view state is stored under "com.brinorio.view.state" in the outgoing
			// bundle.
			Bundle viewState = AndroidSerializer.bundleViewState(instance);
			outState.putBundle("com.brinorio.view.state", viewState);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A configuration change also destroys the activity, but the retained task must survive
		// it. So the task is only cancelled, with interruption, when the activity is really
		// closing.
		if (getActivity().isFinishing() && httpCallTask != null) {
			// only cancel if activity is finishing
			httpCallTask.cancel(true);
		}
	}

	public ViewInstance getViewInstance() {
		return viewInstance;
	}

	/**
	 * In the background it enters a Rhino Context, builds the base scope, loads the user, installs
	 * the script functions and plugins, builds the view scope, and runs init only if the view is
	 * not already initialized. Context.exit in finally pairs with the enter even on failure.
	 * Checked exceptions are rethrown wrapped in RuntimeException.
	 */
	private class InitTask extends FragmentAsyncTask<Void, Void, Void> {

		private InitTask() {
			super(JavaScriptFragment.this);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(this, false);
		}

		@Override
		protected Void doTaskInBackground(Void... params) {
			try {
				Context context = Context.enter();
				viewInstance.initializeBaseScope();
				
				loadUser();
				setupScopes();
				PluginManager.getInstance(getContext()).initializeJavaScript(context, viewInstance.getScope());
				viewInstance.initializeViewScope();
				if (!viewInstance.isInitialized()) {
					viewInstance.init();
				}
				
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				Context.exit();				
			}
			return null;
		}

		@Override
		protected void onTaskPostExecute(Void result) {
			// busy is cleared before performQueueIfIdle, so actions queued during init can start.
			// initFinished is set before the callback so a later recreation replays the same
			// result.
			busy = false;
			closeProgressDialog();
			initialized();
			initFinished = true;
			callback.onViewInitialized();
			performQueueIfIdle();
		}

		@Override
		protected void onTaskError(Exception result) {
			busy = false;
			closeProgressDialog();
			initialized();
			initFinished = true;
			initError = result;
			callback.onActionFailed(result);
			performQueueIfIdle();
		}

		@Override
		protected void onCancelled() {
			// Cancellation clears busy but leaves initFinished false. Since initCalled stays true,
			// init is not started again.
			busy = false;
			super.onCancelled();
			performQueueIfIdle();
		}

	}

	/**
	 * Starts immediately without checking busy. The queue methods call it only when ready(), but
	 * direct callers skip that ordering.
	 */
	public void performAction(FunctionCall action) {
		busy = true;
		execute(new ActionTask(), action);
	}

	/**
	 * First in, first out: each finishing task pulls at most one next item.
	 */
	public void queueAction(FunctionCall action) {
		queue.add(action);
		performQueueIfIdle();
	}

	/**
	 * Queues an action under a tag - only the latest action queued for a tag will be executed
	 * @param tag The tag to override actions by
	 * @param action The action to queue
	 */
	public void queueOne(String tag, FunctionCall action) {
		// Replacing an existing key in a LinkedHashMap keeps its original position. For example,
		// queueOne("a", x), then queueOne("b", y), then queueOne("a", z) while busy runs z, then
		// y.
		singleQueue.put(tag, action);
		performQueueIfIdle();
	}

	private boolean ready() {
		return !busy && viewInstance != null;
	}

	/**
	 * Executes the next queued action if idle
	 */
	private void performQueueIfIdle() {
		// The main queue takes priority: tagged actions run only once it is empty. One call starts
		// at most one action, and the finishing task's callback calls this again for the next one.
		if (ready()) {
			// check the main queue
			FunctionCall action = queue.poll();
			if (action != null) {
				performAction(action);
			} else {
				// maybe we have a pending silent action
				Iterator<String> keyIterator = singleQueue.keySet().iterator();
				if (keyIterator.hasNext()) {
					String key = keyIterator.next();
					FunctionCall singleAction = singleQueue.remove(key);
					performAction(singleAction);
				}
			}
		}
	}

	private class ActionTask extends FragmentAsyncTask<FunctionCall, Void, Flow> {

		private ActionTask() {
			super(JavaScriptFragment.this);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(this, true);
		}

		@Override
		protected Flow doTaskInBackground(FunctionCall... params) {
			FunctionCall action = params[0];
			// The Flow returned here reaches the activity through onActionSuccess.
			return viewInstance.runAction(action);
		}

		@Override
		protected void onTaskPostExecute(Flow result) {
			busy = false;
			closeProgressDialog();
			callback.onActionSuccess(result);
			performQueueIfIdle();
		}

		@Override
		protected void onTaskError(Exception result) {
			busy = false;
			closeProgressDialog();
			callback.onActionFailed(result);
			performQueueIfIdle();
		}

		@Override
		protected void onCancelled() {
			busy = false;
			closeProgressDialog();
			super.onCancelled();
			performQueueIfIdle();
		}

	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Runs on InitTask's background thread before setupScopes. The user is read from the settings
	 * using the main store.
	 */
	protected void loadUser() {
		SharedPreferenceSettings settings = Env.getSettings(getContext());
		Item user = settings.getUserObject(stores.getMain());
		if (getViewInstance() != null) {
			getViewInstance().loadUser(user);
		} else {
			log.warn("No view loaded - cannot load user");
		}
	}

	public ObjectStore getStore() {
		return stores.getMain();
	}

	public ObjectStore getTemporaryStore() {
		return stores.getLocal();
	}


	/**
	 * Shows a message-style progress dialog while the request runs. The finally makes sure
	 * httpCallTask is reset even if the parent's post-execute throws.
	 */
	private class MyHttpCallTask extends HttpCallTask {

		private MyHttpCallTask() {
			super((WidgetEnvironment)getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(this, getString(R.string.communicating_with_server));
		}

		@Override
		protected void onPostExecute(RemoteService.HttpCallResponse result) {
			busy = false;
			closeProgressDialog();
			try {
				super.onPostExecute(result);
			} finally {
				httpCallTask = null;
			}
			performQueueIfIdle();
		}

		@Override
		protected void onCancelled() {
			busy = false;
			closeProgressDialog();
			httpCallTask = null;
			super.onCancelled();
			performQueueIfIdle();
		}

	}

	private void showError(int resourceId, Exception e) {
		// Holding busy while the error dialog is up keeps queued actions from running until the
		// user dismisses it.
		busy = true; // cleared again once the dialog is dismissed
		ErrorDialogFragment dialog = ErrorDialogFragment.create(resourceId, e);
		dialog.showDialog(getActivity(), new DialogListener() {

			@Override
			public void dialogDismissed(DialogFragment dialog) {
				busy = false;
				performQueueIfIdle();
			}
		});

	}

	/**
	 * Only one HTTP task is tracked at a time, and each call replaces the reference.
	 */
	public void apiCall(HttpCall call) {
		busy = true;  // onPostExecute will set busy=false
		httpCallTask = new MyHttpCallTask();
		execute(httpCallTask, call);
	}

	/**
	 * Any kind of progress fragment is OK here.
	 */
	private void showProgressDialog(AsyncTask task, boolean dim) {
		// A dialog is shown only when a fragment manager exists and the task has not already
		// finished. The fixed tag lets onCreate and onActivityCreated find it again.
		// IllegalStateException, for example after state has been saved, is logged instead of
		// thrown.
		try {
		FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    progressDialog = ProgressIndicatorFragment.create(dim);
                    progressDialog.show(fragmentManager, "com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG");
                }
		} catch(IllegalStateException e) {
			// This may be triggered if the activity is not attached or saved / destroyed
			log.warn("Cannot show progress dialog", e);
		}
	}

	/**
	 * Any kind of progress fragment is OK here.
	 */
	private void showProgressDialog(AsyncTask task, String message) {
		try {
		FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    // Same as the dim variant, but with a message-style ProgressDialogFragment.
                    progressDialog = ProgressDialogFragment.create(message);
                    progressDialog.show(fragmentManager, "com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG");
                }
		} catch(IllegalStateException e) {
			// This may be triggered if the activity is not attached or saved / destroyed
			log.warn("Cannot show progress dialog", e);
		}
	}

	private void closeProgressDialog() {
		try {
            // Dismisses only a dialog that is still attached to a fragment manager. The field is
            // reset to null only after a successful dismiss.
            if (progressDialog != null && progressDialog.getFragmentManager() != null) {
                progressDialog.dismiss();
			progressDialog = null;
            }
		} catch (IllegalArgumentException e) {
			// Cannot dismiss progress dialog
			log.warn("Cannot dismiss progress dialog", e);
		} catch(IllegalStateException e) {
			log.warn("Cannot dismiss progress dialog", e);			
		}
	}

	/**
	 * Hide progress dialog on the main thread.
	 *
	 * See {@link #showProgressDialogOnMainThread()}
	 */
	private void hideProgressDialog() {
		// Called from a script thread, so the UI change is posted to the handler. hide keeps the
		// fragment, unlike closeProgressDialog.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.hide();
				}
			}
		});

	}

	/**
	 * Show progress dialog on the main thread after it has already been hidden.
	 *
	 * Hidden dialog is not removed from view, so we should always re-enable it
	 * afterwards.
	 */
	private void showProgressDialogOnMainThread() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.show();
				}
			}
		});

	}

	/**
	 * Runs tasks one at a time on the AsyncTask thread pool.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class SerialExecutor implements Executor {
		/**
		 * mTasks holds wrapped runnables waiting their turn. mActive is the wrapper currently
		 * running, or null when nothing runs.
		 */
		final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
		Runnable mActive;

		/**
		 * Each wrapper calls scheduleNext in finally, so the queue advances even if a task throws.
		 * If nothing is running, the new task starts at once.
		 */
		public synchronized void execute(final Runnable r) {
			mTasks.offer(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}
			});
			if (mActive == null) {
				scheduleNext();
			}
		}

		protected synchronized void scheduleNext() {
			// When the deque is empty, poll returns null and mActive becomes null, so the next
			// execute call starts its task directly.
			if ((mActive = mTasks.poll()) != null) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
			}
		}
	}

}
