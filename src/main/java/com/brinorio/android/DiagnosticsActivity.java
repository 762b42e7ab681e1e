/*
 * Shows an expandable diagnostics screen with six groups: app info, network, storage, GPS,
 * loaded-application errors and the developer log. Each group has a status header, a message row
 * and optional action buttons. While the screen is resumed, both onResume and a broadcast receiver
 * call updateStatus. It pulls progress and latest results from Diagnostic for groups with a
 * positive code, rebuilds the log and application-error groups, then refreshes the adapter and
 * expands failing groups. The adapter reads groups by position and updateViews expands them by
 * fixed index. The options menu reruns tests, clears the cache after a confirmation dialog, opens
 * the system app details, or emails a text report built from the same groups.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brinorio.CodeError;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.diagnostics.DiagnosticsResult;
import com.brinorio.android.impl.AndroidLog;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.DevLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ExpandableListActivity;

public class DiagnosticsActivity extends ExpandableListActivity implements ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnMenuItemSelectedListener {
  
  public static final Logger log = Logger.get("StatusActivity");
  
  /**
   * Each of these fields is also an element of groups, so updates made through a field are what
   * the adapter shows at that group's position.
   */
  private Group application;
  private Group devlog;
  private Group info;
  private Group network;
  private Group gps;
  private Group storage;
  
  /**
   * Only added to in onCreate and never resized afterwards; the adapter and the report both
   * iterate it.
   */
  private List<Group> groups = new ArrayList<Group>();
  
  /**
   * Adapter over groups in which each group shows one message child followed by one button child
   * per action.
   */
  private BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
    
    @Override
    public int getGroupCount() {
      return groups.size();
    }
    
    
    @Override
    public int getChildrenCount(int groupPosition) {
      // Plus one for the message row at child position 0, so storage, with one action, has two
      // children: the message, then the button.
      return getGroup(groupPosition).getActionCount() + 1;
    }
    
    @Override
    public Group getGroup(int groupPosition) {
      return groups.get(groupPosition);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return childPosition;
    }
    
    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
      return true;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      Group group = getGroup(groupPosition);
      View view = convertView;
      if (view == null) {
        view = getLayoutInflater().inflate(R.layout.diagnostics_group, parent, false);
      }
      TextView textView = (TextView) view.findViewById(R.id.diagnostics_content);
      textView.setText(group.name);
      
      ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.diagnostics_status_switcher);
      ImageView statusView = (ImageView) view.findViewById(R.id.diagnostics_status_icon);
      
      if (group.status == 0) {
        statusView.setImageResource(R.drawable.icon_tick);
        switcher.setDisplayedChild(1);
      } else {
        if (group.status == -1) {
          statusView.setImageDrawable(null);
          switcher.setDisplayedChild(0);
        } else if (group.status == -2) {
          statusView.setImageDrawable(null);
          switcher.setDisplayedChild(1);
        } else {
          statusView.setImageResource(R.drawable.icon_cross);
          switcher.setDisplayedChild(1);
        }
      }
      return view;
    }
    
    @Override
    public int getChildType(int groupPosition, int childPosition) {
      // The message row is type 0 and every action row is type 1, matching the two layouts
      // inflated in getChildView.
      return childPosition == 0 ? 0 : 1;
    }
    
    @Override
    public int getChildTypeCount() {
      return 2;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      Group group = getGroup(groupPosition);
      View view;
      if (childPosition == 0) {
        view = getLayoutInflater().inflate(R.layout.diagnostics_status, parent, false);
        TextView textView = (TextView) view.findViewById(R.id.diagnostics_content);
        textView.setText(group.message);
      } else {
        int actionIndex = childPosition - 1;
        view = getLayoutInflater().inflate(R.layout.diagnostics_action, parent, false);
        Button button = (Button) view.findViewById(R.id.diagnostics_button);
        button.setText(group.actionNames.get(actionIndex));
        button.setOnClickListener(group.actionListeners.get(actionIndex));
      }
      return view;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
    }
  };
  
  /**
   * Refreshes the list, then expands each group whose status is 2. The numbers passed to
   * expandGroup are positions in groups, so network is 1 and the log is 5. Expanding the log group
   * also calls markAllAsRead on DevLog.
   */
  private void updateViews() {
    adapter.notifyDataSetChanged();
    
    if (network.status == 2) {
      getExpandableListView().expandGroup(1);
    }
    if (storage.status == 2) {
      getExpandableListView().expandGroup(2);
    }
    if (gps.status == 2) {
      getExpandableListView().expandGroup(3);
    }
    if (application.status == 2) {
      getExpandableListView().expandGroup(4);
    }
    if (devlog.status == 2) {
      getExpandableListView().expandGroup(5);
      DevLog.getInstance().markAllAsRead();
    }
  }
  
  /**
   * Opens the system detail screen for this package. From Gingerbread on it uses the standard
   * settings action with a package URI. Before that it targets an explicit Settings component,
   * whose extra key is pkg on Froyo and the longer key on older releases.
   */
  public static void showInstalledAppDetails(Context context) {
    Intent intent = new Intent();
    int apiLevel = Build.VERSION.SDK_INT;
    String packageName = context.getPackageName();
    if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      Uri uri = Uri.fromParts("package", packageName, null);
      intent.setData(uri);
    } else {
      final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
      intent.setAction(Intent.ACTION_VIEW);
      intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
      intent.putExtra(appPkgName, packageName);
    }
    context.startActivity(intent);
  }
  
  /**
   * For each group with a positive code, an in-progress text from Diagnostic wins and sets status
   * -1. Otherwise the latest result, if any, sets the message to code, period, description, with
   * status 0 when OK and 2 when not. With neither, the group keeps its previous message and
   * status. Info and the log have code 0 and are handled by the calls after the loop.
   */
  private void updateStatus() {
    for (Group item : groups) {
      if (item.code > 0) {
        String progress = Diagnostic.getProgress(item.code);
        if (progress != null) {
          item.status = -1;
          item.message = progress;
          continue;
        }
        DiagnosticsResult result = Diagnostic.getLatestResult(item.code);
        if (result != null) {
          item.message = result.getCode() + ". " + result.getDescription(this);
          if (result.isOk()) {
            item.status = 0;
          } else {
            item.status = 2;
          }
        }
      }
    }
    updateLogs();
    updateApplicationErrors();
    updateViews();
  }
  
  /**
   * Status is 2 when the application is null, when loading throws IOException, or when it reports
   * errors, which are listed one per line. With no errors the message is (No errors) and the
   * status is -2, which shows no icon.
   */
  private void updateApplicationErrors() {
    String text = "";
    int status = -2;
    
    try {
      Application app = Env.getApplication(this, null);
      if (app != null) {
        List<CodeError> all = app.getAllErrors();
        if (all.size() > 0) {
          status = 2;
          for (CodeError e : all) {
            text += e.getMessage() + "\n";
          }
        } else {
          text = "(No errors)";
        }
      } else {
        application.message = "Application not loaded";
        application.status = 2;
        return;
      }
    } catch (IOException e) {
      application.message = "Application not loaded";
      application.status = 2;
      return;
    }
    application.message = text;
    application.status = status;
  }
  
  /**
   * Reverses the list returned by getMessages(50) before joining one message per line; a single
   * ERROR message is enough for status 2, otherwise status is -2.
   */
  private void updateLogs() {
    List<DevLog.Message> messages = DevLog.getInstance().getMessages(50);
    Collections.reverse(messages);
    String text = "";
    int status = -2;
    for (DevLog.Message message : messages) {
      text += message.toString() + "\n";
      if (message.getSeverity() == DevLog.Severity.ERROR) {
        status = 2;
      }
    }
    // An empty log replaces the empty text with the empty_parenthesis string resource.
    if (messages.size() == 0) {
      text = getString(R.string.empty_parenthesis);
    }
    devlog.message = text;
    devlog.status = status;
  }
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.diagnostics);
    
    // Info carries code 0, so updateStatus never queries Diagnostic for it; its message is set
    // once here from the app version and the base URL.
    info = new Group(getString(R.string.application_info), 0);
    info.status = -2;
    SharedPreferenceSettings settings = Env.getSettings(this);
    String version = DeviceData.getApplicationVersion(this);
    info.message = getString(R.string.diagnostics_application_details, version, settings.getBaseURL());
    
    // The success codes are the keys passed to Diagnostic for progress and results.
    network = new Group(getString(R.string.diagnostics_network), Diagnostic.SUCCESS);
    // Network starts as OK with an empty message until updateStatus finds progress or a result for
    // its code.
    network.status = 0;
    network.message = "";
    network.addAction(getString(R.string.diagnostics_network_settings), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        enableData();
      }
    });
    
    storage = new Group(getString(R.string.diagnostics_storage), Diagnostic.STORAGE_SUCCESS);
    storage.message = getString(R.string.ok);
    storage.status = 0;
    storage.addAction(getString(R.string.diagnostics_manage_applications), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any failure while opening the settings screen is logged and shown as a toast instead of
        // propagating out of the click.
        try {
          Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
          startActivity(intent);
        } catch (Exception e) {
          log.warn("Unable to open application management settings", e);
          toast("Unable to open application management settings");
        }
      }
    });
    
    gps = new Group(getString(R.string.diagnostics_gps), Diagnostic.GPS_SUCCESS);
    gps.message = getString(R.string.ok);
    gps.status = 0;
    gps.addAction(getString(R.string.diagnostics_location_settings), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          startActivity(intent);
        } catch (Exception e) {
          log.warn("Unable to open location settings", e);
          toast("Unable to open location settings");
        }
      }
    });
    
    application = new Group("4. Application", Diagnostic.APPLICATION_SUCCESS);
    application.message = "";
    application.status = -2;
    
    // Code 0 keeps the log out of the Diagnostic loop. Its Clear action empties DevLog and redraws
    // immediately rather than waiting for a broadcast.
    devlog = new Group(getString(R.string.logs), 0);
    devlog.message = "";
    devlog.status = -2;
    devlog.addAction(getString(R.string.clear), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DevLog.getInstance().clear();
        updateLogs();
        updateViews();
      }
    });
    
    // The order here fixes the positions that updateViews passes to expandGroup: network 1,
    // storage 2, gps 3, application 4, log 5.
    groups.add(info);
    groups.add(network);
    groups.add(storage);
    groups.add(gps);
    groups.add(application);
    groups.add(devlog);
    
    setListAdapter(adapter);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume, so broadcasts only refresh the screen while it is
    // in the foreground.
    Util.safeUnregisterReceiver(this, broadcastReceiver);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The receiver is registered before autoRefresh, so broadcasts sent during that refresh
    // already reach it.
    registerReceiver(broadcastReceiver, Diagnostic.getBroadcastFilter());
    Diagnostic.autoRefresh(this);
    updateStatus();
  }
  
  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any exception from a refresh is logged instead of escaping onReceive.
      try {
        updateStatus();
      } catch (Exception e) {
        log.error(e);
      }
    }
  };
  
  /**
   * Only id 1, the clear-cache confirmation requested from the menu, builds a dialog; any other id
   * returns null.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    switch (id) {
    
    case 1:
      builder.setTitle(R.string.clear_cache)
      .setMessage(R.string.confirm_clear_cache).setCancelable(true)
          .setNegativeButton(R.string.no, null)
          .setPositiveButton(R.string.yes, clearCacheListener);
      dialog = builder.create();
    }
    return dialog;
  }

  /**
   * Choosing yes purges the database cache and temporary sync data, shows a toast, then starts a
   * full sync.
   */
  private final DialogInterface.OnClickListener clearCacheListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialogInterface, int id) {
      DatabaseHelper.purgeCache(DiagnosticsActivity.this);
      SyncImplementation.clearTemporaryData();
      Toast.makeText(DiagnosticsActivity.this, "Cache cleared", Toast.LENGTH_LONG).show();
      Env.getSyncInterface(DiagnosticsActivity.this).fullSync();
    };
  };

  private void restartTests() {
    // Delegates to Diagnostic.refreshAll. The screen updates when the registered receiver gets a
    // broadcast, or on the next resume.
    Diagnostic.refreshAll(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.diagnostics, menu);
    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Becomes false for item ids not listed, telling the menu system the selection was not handled
    // here.
    boolean handled = true;
    int id = item.getItemId();
    if (id == R.id.menu_restart_tests) {
      restartTests();
    } else if (id == R.id.menu_re_enroll) {
      new OptionsMenu(this).scanEnrollmentBarcode();
    } else if (id == R.id.menu_clear_cache) {
      showDialog(1);
    } else if (id == R.id.menu_application_info) {
      showInstalledAppDetails(this);
    } else if (id == R.id.menu_email_diagnostics) {
      emailDiagnostics();
    } else {
      handled = false;
    }
    return handled;
  }
  
  /**
   * One list section, made of a header status, a message row and parallel lists of button labels
   * and click listeners.
   */
  private class Group {
    private String name;
    // 0 = ok, -1 = in progress, -2 = no status icon, any other value = error
    int status = 0;
    String message = null;
    int code;
    /**
     * addAction appends to this list and actionListeners together, keeping them index-aligned for
     * getChildView.
     */
    List<String> actionNames = new ArrayList<String>();
    List<View.OnClickListener> actionListeners = new ArrayList<View.OnClickListener>();
    
    private Group(String name, int code) {
      this.name = name;
      this.code = code;
    }
    
    private void addAction(String name, View.OnClickListener listener) {
      actionNames.add(name);
      actionListeners.add(listener);
    }
    
    int getActionCount() {
      return actionNames.size();
    }
  }
  
  /**
   * Builds plain text between do-not-modify markers. It holds settings, user and device
   * identifiers, then one section per group with its current message, so the content reflects the
   * last updateStatus. It ends with the system log, or a fallback line if reading it throws
   * IOException.
   */
  private String generateDiagnosticsReport() {
    String result = "";
    
    SharedPreferenceSettings settings = Env.getSettings(this);
    
    result += "\n\n\n";
    result += "\nPLEASE DO NOT MODIFY THE TEXT BELOW";
    result += "\n";
    result += "\nApplication: " + settings.getApplicationName();
    result += "\nServer: " + settings.getBaseURL();
    result += "\nAccount: " + settings.getAccountId();
    result += "\nUser ID: " + settings.getEnrollmentId();
    result += "\nUser: " + Env.getUserName(this);
    result += "\nJourney Version: " + DeviceData.getApplicationVersion(this);
    result += "\nPackage Name: " + DeviceData.getPackageName(this);
    result += "\nIMEI: " + DeviceData.getIMEI(this);
    result += "\nIMSI: " + DeviceData.getIMSI(this);
    result += "\nAndroid Version: " + Build.VERSION.RELEASE;
    result += "\nDevice Model: " + Build.BRAND + " - " + Build.MODEL;
    result += "\nFingerprint: " + Build.FINGERPRINT;
    result += "\n";
    
    for (Group group : groups) {
      result += "\n## " + group.name;
      result += "\n" + group.message;
      result += "\n";
    }
    
    result += "\n# System Logs";
    try {
      result += "\n" + AndroidLog.readLog();
    } catch (IOException e) {
      result += "\nUnable to read logs";
    }

    result += "\n";
    result += "\nPLEASE DO NOT MODIFY THE TEXT ABOVE";
    result += "\n\n\n";
    
    return result;
  }
  
  /**
   * Addresses the report to the support address from resources with the message/rfc822 type, and
   * lets the user pick a sending app through a chooser.
   */
  private void emailDiagnostics() {

    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("message/rfc822");
    send.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.support_email)});
    send.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics Report for " + Env.getUserName(this));
    send.putExtra(Intent.EXTRA_TEXT, generateDiagnosticsReport());
    startActivity(Intent.createChooser(send, getString(R.string.send_report_using)));
  }
  
  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Tries the phone app's settings screen with the data-roaming action, and only a
   * SecurityException falls back to wireless settings. Any other failure from either attempt, such
   * as no matching activity, ends in a toast and a warning log.
   */
  private void enableData() {
    try {
      try {
        Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        intent.setClassName("com.android.phone", "com.android.phone.Settings");
        startActivity(intent);
      } catch (SecurityException e) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        startActivity(intent);
      }
    } catch (Exception e) {
      toast("Unable open network settings");
      log.warn("Unable to open network settings", e);
    }
  }
  
}
