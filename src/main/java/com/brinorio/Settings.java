package com.brinorio;

import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;

/**
 * Enrollment state and application settings, kept by a subclass in whatever storage the
 * platform has. Unenrolling clears the credentials but keeps the account id and label, so data
 * left from an account can still be named and purged when another account enrolls.
 */
public abstract class Settings {
    private static final String ENROLLMENT_ID = "user_id";
    private static final String USER_ID = "user_obj_id";
    private static final String KEY = "password";
    private static final String USER_NAME = "user_name";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_LABEL = "account_label";
    private static final String BASE_URL = "base_url";
    private static final String APPLICATION_NAME = "application_name";
    private static final String APPLICATION_LABEL = "application_label";

    protected abstract Object get(String key);

    protected abstract void set(String key, Object value);

    protected abstract void remove(String key);

    public abstract void save();

    private void put(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            set(key, value);
        }
    }

    /**
     * An absent field is removed, so nothing of the previous user survives. The 16-byte ids become
     * UUIDs, and any other length throws. The base URL is not set here.
     */
    public void enroll(Message.UserCredentials credentials) {
        put(ENROLLMENT_ID, credentials.hasUserId() ? UUID.from(credentials.getUserId().toByteArray()) : null);
        put(USER_ID, credentials.hasUserObjectId() ? UUID.from(credentials.getUserObjectId().toByteArray()) : null);
        put(KEY, credentials.getPassword());
        put(USER_NAME, credentials.hasUserName() ? credentials.getUserName() : null);
        put(ACCOUNT_ID, credentials.getAccountId());
        put(ACCOUNT_LABEL, credentials.hasAccountLabel() ? credentials.getAccountLabel() : null);
        put(APPLICATION_NAME, credentials.getAppName());
    }

    /**
     * The account id and label are kept so leftover data can still be named. The base URL goes, so
     * setBaseURL is needed before isEnrolled is true again.
     */
    public void unenroll() {
        for (String key : new String[] {ENROLLMENT_ID, USER_ID, KEY, USER_NAME, BASE_URL, APPLICATION_NAME,
                APPLICATION_LABEL}) {
            remove(key);
        }
    }

    public boolean isEnrolled() {
        return getEnrollmentId() != null && get(KEY) != null && getBaseURL() != null;
    }

    public UUID getEnrollmentId() {
        return UUID.from((String) get(ENROLLMENT_ID));
    }

    public UUID getUserId() {
        return UUID.from((String) get(USER_ID));
    }

    /**
     * 0 when no key is stored.
     */
    public long getKey() {
        Number key = (Number) get(KEY);
        return key == null ? 0 : key.longValue();
    }

    public String getBaseURL() {
        return (String) get(BASE_URL);
    }

    public void setBaseURL(String url) {
        put(BASE_URL, url);
    }

    public String getApplicationName() {
        return (String) get(APPLICATION_NAME);
    }

    public void setApplicationName(String name) {
        put(APPLICATION_NAME, name);
    }

    public void setApplicationLabel(String label) {
        put(APPLICATION_LABEL, label);
    }

    public String getAccountId() {
        return (String) get(ACCOUNT_ID);
    }

    public String getAccountLabel() {
        return (String) get(ACCOUNT_LABEL);
    }

    /**
     * The enrolled user's object in the store, or null.
     */
    public Item getUserObject(ObjectStore store) {
        UUID id = getUserId();
        return store == null || id == null ? null : store.get(null, id);
    }

    /**
     * The display text of the user's object when the store has it, else the name given at
     * enrollment.
     */
    public String getUserName(ObjectStore store) {
        Item user = getUserObject(store);
        return user != null ? user.getDisplay() : (String) get(USER_NAME);
    }
}
