/*
 * Keeps settings in the private SharedPreferences file "embark-settings" by filling in the get,
 * set and remove hooks of the Settings base class. Each set or remove opens an editor and commits
 * at once, so save has nothing left to do. It also keeps a development mode, server and token, and
 * a "gcm_id" value tied to the app version code current when it was stored. unenroll clears those
 * keys before the base class runs its own unenroll.
 */
package com.brinorio.android.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinorio.Settings;
import com.brinorio.UUID;
import com.brinorio.android.DeviceData;

import java.util.Map;

public class SharedPreferenceSettings extends Settings {
  
  private Context context;
  
  public SharedPreferenceSettings(Context context) {
    super();
    this.context = context;
  }
  
  public SharedPreferences getPreferences() {
    return context.getSharedPreferences("embark-settings", Context.MODE_PRIVATE);
  }
  
  @Override
  protected Object get(String key) {
    // Reads the whole map on each call; a missing key gives null, and the value's type is whatever
    // set stored.
    Map<String, ?> values = getPreferences().getAll();
    return values.get(key);  
  }
  
  @Override
  public UUID getEnrollmentId() {
    // The enrollment id lives under "user_id" and the user id under "user_obj_id". Both are read
    // as Strings, which matches set storing a UUID through toString.
    return UUID.from((String)get("user_id"));
  }
  
  @Override
  public UUID getUserId() {
    return UUID.from((String)get("user_obj_id"));
  }
  
  @Override
  protected void set(String key, Object value) {
    SharedPreferences.Editor editor = getPreferences().edit();
    // Every Number is stored as a long, so an Integer version code of 42 reads back as 42L. Values
    // of any other type, null included, write nothing, though the commit still runs.
    if (value instanceof String) {
      editor.putString(key, (String)value);
    } else if (value instanceof Number) {
      editor.putLong(key, ((Number)value).longValue());
    } else if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean)value);
    } else if (value instanceof UUID) {
      editor.putString(key, value.toString());
    }
    editor.commit();
  }
  
  public boolean isDevelopmentMode() {
    return getPreferences().getBoolean("development_mode", false);
  }
  
  public void setDevelopmentMode(boolean value) {  
    set("development_mode", value);
  }
  
  public String getDevelopmentServer() {
    // The stored server is hidden unless development mode is on; with the mode off this returns
    // null even if a server is saved.
    return isDevelopmentMode() ? getPreferences().getString("development_server", null) : null;
  }
  
  public void setDevelopmentServer(String value) {
    set("development_server", value);
  }
   
  public void setDevelopmentToken(String value) {
    set("development_token", value);
  }
  
  public String getGcmId() {
    // An id saved under a different app version code reads as absent. For example, an id stored at
    // version 41 gives null once the app reports 42.
    String value = (String)get("gcm_id");
    if (value == null) {
      return null;
    } else if (!isCurrentGcmAppVersion()) {
      return null;
    } else {
      return value;
    }
  }
  
  public void setGcmId(String value) {
    set("gcm_id", value);
    set("gcm_app_version", DeviceData.getApplicationVersionCode(context));
    
    save();
  }
  
  public int getGcmAppVersion() {
    Number value = (Number)get("gcm_app_version");
    // A missing version reads as 0.
    return value == null ? 0 : value.intValue();
  }
  
  public boolean isCurrentGcmAppVersion() {
    int current = DeviceData.getApplicationVersionCode(context);
    return getGcmAppVersion() == current;
  }

  @Override
  protected void remove(String key) {
    SharedPreferences.Editor editor = getPreferences().edit();
    editor.remove(key);
    editor.commit();
  }
  
  @Override
  public void save() {
    
  }
  
  @Override
  public void unenroll() {
    // Only the development and "gcm" keys are cleared here; the base unenroll then handles the
    // rest.
    remove("development_token");
    remove("development_server");
    remove("development_mode");
    remove("gcm_app_version");
    remove("gcm_id");
    
    super.unenroll();
  }
}
