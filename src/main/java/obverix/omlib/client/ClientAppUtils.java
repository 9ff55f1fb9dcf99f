package obverix.omlib.client;

import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMSetting;

/**
 * Typed key/value settings, stored as OMSetting rows through the client's database helper.
 */
public class ClientAppUtils {
    static final String TAG = "Omlib";

    final LongdanClient mClient;

    ClientAppUtils(LongdanClient client) {
        mClient = client;
    }

    /**
     * Fetch a Boolean setting.
     *
     * @param key a setting key to retrieve
     * @param defaultValue value to return if the setting or its value is null
     * @return the stored value if it is non-null, default otherwise.
     */
    public Boolean getBooleanSetting(String key, Boolean defaultValue) {
        // Reads through the helper directly, without going through the DB thread.
        final OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        // Unlike the other getters, this also falls back to the default when the row exists
        // without a boolean. That happens, for example, after a String was stored under the key.
        if (setting == null || setting.booleanValue == null) {
            return defaultValue;
        } else {
            return setting.booleanValue;
        }
    }

    /**
     * Fetch a byte[] setting.
     *
     * @param key a setting key to retrieve
     * @return the column value, or null if unset in the database.
     */
    public byte[] getByteArraySetting(String key) {
        final OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if (setting != null) {
            return setting.byteArrayValue;
        } else {
            return null;
        }
    }

    /**
     * Fetch a String setting.
     *
     * @param key a setting key to retrieve
     * @param defaultValue value to return if the setting is null
     * @return the stored value if the setting exists, default otherwise.
     */
    public String getStringSetting(String key, String defaultValue) {
        // Returns the column even when it is null. A row holding a Long yields null here, not
        // defaultValue.
        final OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if (setting != null) {
            return setting.stringValue;
        } else {
            return defaultValue;
        }
    }

    /**
     * Fetch an Integer setting.
     *
     * @param key a setting key to retrieve
     * @param defaultValue value to return if the setting is null
     * @return the stored value if the setting exists, default otherwise.
     */
    public Integer getIntegerSetting(String key, Integer defaultValue) {
        // A row that exists but holds another type returns null, not defaultValue.
        final OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if (setting != null) {
            return setting.integerValue;
        } else {
            return defaultValue;
        }
    }

    /**
     * Fetch a Long setting.
     *
     * @param key a setting key to retrieve
     * @param defaultValue value to return if the setting is null
     * @return the stored value if the setting exists, default otherwise.
     */
    public Long getLongSetting(String key, Long defaultValue) {
        // A row that exists but holds another type returns null, not defaultValue.
        final OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if (setting != null) {
            return setting.longValue;
        } else {
            return defaultValue;
        }
    }


    /**
     * Store a value for later retrieval.
     *
     * @param key a setting key
     * @param value an object of type String, Boolean, Integer, Long or byte[]
     */
    public void setSetting(final String key, final Object value) {
        // Blocks the caller until the write on the DB thread completes.
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper dbHelper, PostCommit postCommit) {
                setSettingOnDbThread(dbHelper, postCommit, key, value);
            }
        });
    }

    /**
     * Store a value for later retrieval. Must be executing on DB thread.
     *
     * @param key a setting key
     * @param value an object of type String, Boolean, Integer, Long or byte[]
     */
    public void setSettingOnDbThread(OMSQLiteHelper dbHelper, PostCommit postCommit, String key, Object value) {
        // Upsert: inserts a new row for an unknown key, otherwise overwrites the existing row.
        OMSetting setting = dbHelper.getObjectByKey(OMSetting.class, key);
        if (setting == null) {
            setting = new OMSetting();
            setting.key = key;
            applySetting(setting, value);
            dbHelper.insertObject(setting);
        } else {
            applySetting(setting, value);
            dbHelper.updateObject(setting);
        }
    }

    /**
     * Clears every typed column first, so a key never holds two values. A null or unsupported
     * type, such as a Double, leaves all columns null.
     */
    private void applySetting(OMSetting setting, Object value) {
        // Clean out any existing value
        setting.stringValue = null;
        setting.booleanValue = null;
        setting.integerValue = null;
        setting.longValue = null;
        setting.byteArrayValue = null;

        if (value != null) {
            if (value instanceof String) {
                setting.stringValue = (String) value;
            } else if (value instanceof Boolean) {
                setting.booleanValue = (Boolean) value;
            } else if (value instanceof Integer) {
                setting.integerValue = (Integer) value;
            } else if (value instanceof Long) {
                setting.longValue = (Long) value;
            } else if (value instanceof byte[]) {
                setting.byteArrayValue = (byte[])value;
            }
        } // else clear value
    }
}
