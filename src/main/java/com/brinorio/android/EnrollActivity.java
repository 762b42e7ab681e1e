/*
 * Drives device enrollment from the UI. A scanned QR code, or a link opened by another app,
 * becomes an enrollment URI that is handed to EnrollService together with a one-shot pending
 * result. The service's integer outcome comes back through onActivityResult, which picks one of
 * the managed dialogs, and onPrepareDialog fills in their messages each time they are shown. A
 * lost-data dialog lets the user resend the last URI with force set, and the success dialog
 * restarts the app's first screen. The enrollment URI, the earlier enrollment flag and whether a
 * progress dialog was up survive activity recreation through the saved instance state.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.brinorio.Settings;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;

public class EnrollActivity extends SherlockActivity {
    /**
     * Only one progress dialog is tracked at a time. Null means none is showing, which
     * onSaveInstanceState reads as not enrolling.
     */
    private Dialog progressDialog;
    /**
     * Taken from settings when the activity is created and not re-read later, so the status text
     * in onResume keeps describing the state before this session's enrollment.
     */
    private boolean wasEnrolled = false;
    /**
     * Last URI sent to the service. It is kept so the lost-data dialog can resend it with force,
     * also after the activity is recreated.
     */
    private Uri enrollmentUri;
    
    /**
     * Positive button of the lost-data dialog: it resends the last enrollment URI with force set,
     * which turns off preregistration in the service's request. It does nothing if no URI has been
     * sent yet.
     */
    private final DialogInterface.OnClickListener enrollmentListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (enrollmentUri != null) {
                doReEnroll(enrollmentUri, true);
            }
        }

	};
    
	/**
	 * Dialog ids passed to showDialog. They are a separate number space from the request code
	 * below, so ERROR_DIALOG and ENROLL_FINISHED sharing a value does not clash.
	 */
	private static final int LOST_DATA_DIALOG = 1;
    
	private static final int ERROR_DIALOG = 2;
	private static final int RE_ENROLL = 3;
	private static final int CONFIRM_LINK = 4;
	
    /**
     * Request code of the pending result given to the service. onActivityResult checks it before
     * trying to read a scan result.
     */
    private static final int ENROLL_FINISHED = 2;
    
    /**
     * Values saved under STATE. Only STATE_ENROLLING changes what onCreate does.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ENROLLING = 1;
    private static final int STATE_INVALID_BARCODE = 2;
    
    private static final String STATE = "com.brinorio.enroll.STATE";
    private static final String WAS_ENROLLED = "com.brinorio.enroll.WAS_ENROLLED";
    private static final String URI = "com.brinorio.enroll.URI";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enroll);
		
		Button enroll = (Button) findViewById(R.id.ButtonScanEnrollment);
		enroll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scanBarcode();				
			}
		});
		
		TextView title = (TextView) findViewById(R.id.page_title);
		title.setText(getString(R.string.welcome_to_app, getString(R.string.app_name)));
		
		Settings settings = Env.getSettings(this);
		wasEnrolled = settings.isEnrolled();
		
		int state = STATE_IDLE;
		// A saved state takes precedence over both the stored enrollment flag and the incoming
		// link, so recreating the activity does not ask again to confirm the link.
		if (savedInstanceState != null) {
		    state = savedInstanceState.getInt(STATE, STATE_IDLE);
		    wasEnrolled = savedInstanceState.getBoolean(WAS_ENROLLED, wasEnrolled);
		    String uri = savedInstanceState.getString(URI);
		    if (uri != null) {
		        enrollmentUri = Uri.parse(uri);
		    }
		} else if (isExternallyLaunched()) {
		    // A link that another app opened enrolls only once the user confirms it.
		    showDialog(CONFIRM_LINK);
		    // Returning skips the state switch below, which has nothing to restore on a fresh
		    // start.
		    return;
		}

		switch (state) {
		case STATE_ENROLLING:
		    // The progress dialog is reshown only while the service still reports itself busy.
		    if (EnrollService.isBusy()) {
		        showProgressDialog();
		    }
		    break;
		case STATE_INVALID_BARCODE:
		case STATE_IDLE:
		}
	}

    private boolean isExternallyLaunched() {
        // An intent carrying a data string means another app opened a link to this activity. The
        // same test decides in restartFirstActivity how to leave.
        return getIntent() != null && getIntent().getDataString() != null;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        TextView textView = (TextView) findViewById(R.id.TextViewEnroll);
        String text = getString(wasEnrolled ? R.string.device_already_enrolled : R.string.device_not_enrolled);
        
        // Queued data is mentioned only when something is waiting, shown as a short human-readable
        // size next to the account label.
        long queueSize = StorageDiagnostic.getTotalQueueSize(this);
        if (queueSize > 0) {
            String account = Env.getSettings(this).getAccountLabel();
            String formatted = Formatter.formatShortFileSize(this, queueSize);
            text += "\n\n" + getString(R.string.enroll_data_remaining, formatted, account);
            // The hint to save data first is added only when the device was not enrolled at
            // startup.
            if (!wasEnrolled) {
                text += " " + getString(R.string.enroll_save_data, account);
            }
        }
        
        textView.setText(text);
    }

	public void scanBarcode() {
		// The scan is limited to QR formats, and its result arrives in onActivityResult under the
		// integrator's own request code.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setPrompt(getString(R.string.scan_enrollment));
		integrator
				.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES)
				.initiateScan();
	}

	private void processBarcode(String barcode) {
        Uri uri = Uri.parse(barcode);
		
		// Only https links to enrollment.example with the /enroll or /debug-enroll path are passed
		// on unchanged; the service dispatches on that path.
		if ("https".equals(uri.getScheme()) && "enrollment.example".equals(uri.getHost()) &&
		        ("/enroll".equals(uri.getPath()) || "/debug-enroll".equals(uri.getPath()))) {
		    doReEnroll(uri, false);
		} else {
		    // Support for key|url enrollment codes
		    int pipe = barcode.indexOf('|');
	        if (pipe >= 0) {
	            String key = barcode.substring(0, pipe);
	            String baseUrl = barcode.substring(pipe + 1);
	            uri = new Uri.Builder().scheme("https").authority("enrollment.example").path("/enroll")
                        .appendQueryParameter("k", key).appendQueryParameter("u", baseUrl).build();
	            doReEnroll(uri, false);    
		    } else {
		        // Text in neither form is rejected here without calling the service.
		        Toast.makeText(this, R.string.err_invalid_enrollment, Toast.LENGTH_LONG).show();
		    }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Parsed up front but used only when the request code is not ENROLL_FINISHED. For other
		// request codes the integrator returns null, and the call falls through to the superclass.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (requestCode == ENROLL_FINISHED) {
		    // The service has finished either way, so the progress dialog is dismissed before any
		    // outcome dialog appears.
		    dismissProgressDialog();
		    
		    if (resultCode == RESULT_OK) {
		        // A missing extra counts as 1. The service reports 1 for success, 2 when enrolling
		        // would drop queued data of another account, and negative values for errors, which
		        // onPrepareDialog maps to messages. Any other value shows no dialog.
		        int value = intent.getIntExtra("embark.result_code", 1);
		        if (value == 1) {
		            showDialog(RE_ENROLL);
		        } else if (value == 2) {
		            showDialog(LOST_DATA_DIALOG);
		        } else if (value < 0) {
		            Bundle args = new Bundle();
		            args.putInt("embark.result_code", value);
		            showDialog(ERROR_DIALOG, args);
		        }
		    } else {
		        // A non-OK result code carries no outcome, so it is shown as error 0, which keeps
		        // the generic failure message.
		        Bundle args = new Bundle();
		        args.putInt("embark.result_code", 0);
		        showDialog(ERROR_DIALOG, args);
		    }
		} else if (scanResult != null) {
			String result = scanResult.getContents();
			if (result != null) {
				processBarcode(result);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

    private void doReEnroll(Uri uri, boolean force) {
        // Remembered before the service starts so the lost-data dialog can resend the same URI.
        enrollmentUri = uri;

        // One-shot pending result under ENROLL_FINISHED. The service sends the outcome through it,
        // and the outcome lands in onActivityResult.
        PendingIntent pi = createPendingResult(ENROLL_FINISHED, new Intent(), PendingIntent.FLAG_ONE_SHOT);

        Intent intent = new Intent(this, EnrollService.class);
        intent.putExtra("embark.result_intent", pi);
        intent.putExtra("embark.force", force);
        intent.setData(uri);

		startService(intent);
		showProgressDialog();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgressDialog() {
        // Dismissing first keeps the field pointing at the only visible dialog. The new dialog
        // cannot be cancelled by the user, so it stays until the result arrives or the activity is
        // destroyed.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, getString(R.string.enroll), getString(R.string.enrolling), false, false);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
	    // Managed dialogs are built once in onCreateDialog and then reused, so messages that
	    // depend on the latest result or queue size are set here each time a dialog is shown.
	    if (id == ERROR_DIALOG) {
	        AlertDialog alertDialog = (AlertDialog) dialog;
	        // Codes -1, -6, 0 and any unlisted value keep the generic failure message. For example
	        // -4, sent when the key is not a number or the server reports not found, shows the
	        // invalid-enrollment text.
	        int messageId = R.string.enrollment_failed;
	        if (args != null) {
	            int code = args.getInt("embark.result_code");
                if (code == -3) {
                    messageId = R.string.err_already_enrolled;
                } else if (code == -4) {
                    messageId = R.string.err_invalid_enrollment;
                } else if (code == -5) {
                    messageId = R.string.err_connection_failed;
                } else if (code == -6) {
                    messageId = R.string.enrollment_failed;
                } else if (code == -2) {
                    messageId = R.string.err_cert;
                }
	        }
	        alertDialog.setMessage(getString(messageId));
	    } else if (id == RE_ENROLL) {
	        Settings settings = Env.getSettings(this);
	        AlertDialog alertDialog = (AlertDialog) dialog;
	        alertDialog.setMessage(getString(R.string.text_registered_to, settings.getUserName(null)));
	    } else if (id == LOST_DATA_DIALOG) {
	        AlertDialog alertDialog = (AlertDialog) dialog;
	        
	        // The queue size is read at display time, so the confirmation names the amount that
	        // would be lost at that moment.
	        long queueSize = StorageDiagnostic.getTotalQueueSize(this);
	        String formatted = Formatter.formatShortFileSize(this, queueSize);
	        alertDialog.setMessage(getString(R.string.confirm_re_enroll, formatted));
	    } else {
	        super.onPrepareDialog(id, dialog, args);
	    }
	}
	
	private void restartFirstActivity() {
        ViewCloser.requestRestart(this);
        // When opened from a link there is no calling screen to return to, so the activity
        // finishes and starts the app's launch activity with CLEAR_TOP. Otherwise the caller gets
        // RESULT_OK.
        if (isExternallyLaunched()) {
            finish();
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            setResult(RESULT_OK);
            finish();
        }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (id == LOST_DATA_DIALOG) {
			// The empty message is replaced in onPrepareDialog with the queued data size. No
			// closes the dialog without resending anything.
			builder.setTitle(R.string.enroll).setMessage("")
					.setCancelable(true)
					.setNegativeButton(R.string.no, null)
					.setPositiveButton(R.string.yes, enrollmentListener);
			dialog = builder.create();
		} else if (id == ERROR_DIALOG) {
            builder.setTitle(R.string.enroll).setMessage(R.string.enrollment_failed)
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, null);
            dialog = builder.create();
		} else if (id == RE_ENROLL) {
		    // Not cancelable, so the user can leave only through OK, which restarts the first
		    // activity.
		    builder.setTitle(R.string.enroll).setMessage(R.string.enrolled_successfully).
		        setCancelable(false).setNeutralButton(R.string.ok, finishListener);
		    dialog = builder.create();
		} else if (id == CONFIRM_LINK) {
		    // Shows the raw link so the user sees what will be enrolled. Yes runs the link through
		    // the same parsing as a scanned code.
		    builder.setTitle(R.string.enroll).setMessage(getString(R.string.confirm_enroll_link, getIntent().getDataString()))
		        .setCancelable(true).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, linkListener);
		    dialog = builder.create();
		}
        // Null for any id not handled above.
        return dialog;
    }
	
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	        restartFirstActivity();
	    }
	};

	private final DialogInterface.OnClickListener linkListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
	        processBarcode(getIntent().getDataString());
	    }
	};
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(WAS_ENROLLED, wasEnrolled);
        if (enrollmentUri != null) {
            outState.putString(URI, enrollmentUri.toString());
        }

        // Only a visible progress dialog is recorded as STATE_ENROLLING. Without it, onCreate
        // falls back to STATE_IDLE.
        if (progressDialog != null) {
            outState.putInt(STATE, STATE_ENROLLING);
        }
    }	
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Prevents a dialog that is still showing from leaking its window when the activity goes
        // away.
        dismissProgressDialog();
    }
}
