/*
 * Builds the remote configuration holder for the perf stats app and copies fetched or stored
 * configuration values into the shared PerfConfig settings. The constructor merges the caller's
 * defaults into a client, reuses or creates a ConfigHolder cached per app configuration ID, and
 * tags that holder with device and version attributes. loadConfiguration reads the stored row from
 * the holder's database while holding a lock. applyConfiguration either resets the settings to
 * fixed defaults or updates each setting from JSON, and it saves only when something changed.
 * intervalChanged is raised for callers that must reschedule, and syncLatch is counted down by the
 * sync listener once a sync ends.
 */
package app.perfstats;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.amazon.identity.auth.device.api.DeviceDataStore;

import app.database.ConfigDatabase;
import app.database.DatabaseHelperFactory;

import app.util.PerfConfig;
import app.util.PerfLogUtil;

import remoteconfig.client.AppConfigClient;
import remoteconfig.client.ConfigHolder;
import remoteconfig.error.ConfigNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigManager
{
    public final PerfConfig settings;
    /**
     * Counted down once by ConfigSyncListener when a sync succeeds or fails; the job thread waits
     * on it with a timeout.
     */
    public final CountDownLatch syncLatch;
    public final ConfigHolder config;
    /**
     * Set to true by applyConfiguration when interval_time differs from the stored value; nothing
     * here resets it, so it stays true for the life of this instance.
     */
    public boolean intervalChanged = false;

    public ConfigManager(Context ctx, CountDownLatch cond, PerfConfig a_settings)
    {
        syncLatch = cond;

        AppConfigClient asConfigClient = new AppConfigClient(ctx);

        // Copies each default key into a fresh object so the client gets its own JSONObject rather
        // than the one held by PerfConfig; a key whose value cannot be read is logged and skipped,
        // and the remaining keys are still copied.
        JSONObject defaultConfig = new JSONObject();
		JSONObject defaultJson = a_settings.defaults;
        
        Iterator<String> iterator = defaultJson.keys();
        while (iterator.hasNext())
        {
            String key = iterator.next();

            try
            {
                defaultConfig.put(key, defaultJson.get(key));
            }
            catch (JSONException ex)
            {
                PerfLogUtil.logWtf("JsonException in ArcusConfigUtils.getDefaultConfig()");
            }
        }
        
        asConfigClient.configuration = defaultConfig;
        // The ID is checked before the cache is touched because it is the cache key.
        if (asConfigClient.appConfigId == null)
        {
            throw new IllegalStateException("An App Configuration ID must be specified");
        }

        // The map is static and shared, so every ConfigManager with the same app configuration ID
        // uses one ConfigHolder; putIfAbsent keeps the first holder if two threads race, and the
        // get below returns whichever one was stored.
        ConcurrentHashMap<String, ConfigHolder> configMap = AppConfigClient.cache;
        if (!configMap.containsKey(asConfigClient.appConfigId))
        {
            if (asConfigClient.context == null)
            {
                throw new IllegalStateException("The Context may not be null");
            } 
            else if (asConfigClient.configuration == null)
            {
                throw new IllegalStateException("The default configuration may not be null");
            } 
            else
            {
                ConfigHolder localHolder = new ConfigHolder(asConfigClient);
                configMap.putIfAbsent(asConfigClient.appConfigId, localHolder);
            }
        }
        config = configMap.get(asConfigClient.appConfigId);
        
        // Device attributes are optional: a lookup failure is logged and leaves both values null,
        // and each value is added only when it is non-null.
        DeviceDataStore deviceDataStore = DeviceDataStore.getInstance(ctx);
        String deviceType = null;
        String deviceSerialNumber = null;
        try
        {
            deviceType = deviceDataStore.getValue("DeviceType");
            deviceSerialNumber = deviceDataStore.getValue("Device Serial Number");
        }
        catch (Exception ex)
        {
            Log.e("PerfCApp", "Device type exception", ex);
        }
        if (null != deviceType)
        {
            config.attributes.add(deviceType, "device_type");
        }
        if (null != deviceSerialNumber)
        {
            config.attributes.add(deviceSerialNumber, "deviceSerialNumber");
        }
        
        // A fixed version code is attached to the holder as the appVersion attribute.
        int versionCode = 1013010;
        config.attributes.add(versionCode, "appVersion");
        settings = a_settings;
    }

    /**
     * Writes the persist.perfstats.enable system property through reflection on the hidden
     * SystemProperties class, storing "1" or "0"; reflective failures are caught and dropped
     * without being logged.
     */
    public static void setPersistEnabled(boolean a_isEnabled)
    {
        try
        {
            String sysPropertyString = "persist.perfstats.enable";
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties") ;
            Method sysPropertiesSet = systemPropertiesClass.getMethod("set", String.class, String.class) ;
            sysPropertiesSet.setAccessible(true);
            sysPropertiesSet.invoke(systemPropertiesClass, new Object[] {sysPropertyString, a_isEnabled? "1" : "0"});
            Log.i("PerfCApp", "System property set with value = " + a_isEnabled) ;
        }
        catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex)
        {
        }
    }

    /**
     * Reads the first row of the configuration table and converts it with
     * ConfigDatabase.fromCursor. Holding the database's monitor serializes this with other threads
     * that lock the same ConfigDatabase. The finally block closes the cursor, ends the transaction
     * and releases the database whether or not a row was found.
     */
    public final DatabaseHelperFactory loadConfiguration()
    {
        try
        {
            ConfigDatabase database = config.database;
            synchronized (database)
            {
                SQLiteDatabase sqLiteDatabase = null;
                Cursor cursor = null;
                try
                {
                    sqLiteDatabase = database.openDatabase();
                    sqLiteDatabase.beginTransaction();

                    cursor = sqLiteDatabase.query("configuration", ConfigDatabase.columns, null, null, null, null, null);

                    sqLiteDatabase.setTransactionSuccessful();
                    // A null cursor or an empty table throws ConfigNotFoundException, which
                    // reaches the caller unchanged through sneakyThrow.
                    if (cursor == null || !cursor.moveToFirst())
                    {
                        throw new ConfigNotFoundException();
                    }
                    return ConfigDatabase.fromCursor(cursor);
                }
                finally
                {
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    if (sqLiteDatabase != null)
                    {
                        sqLiteDatabase.endTransaction();
                    }
                    database.release();
                }
            }
        }
        catch (Throwable ex)
        {
            // Any throwable, checked or not, is rethrown as it is, so the method does not need to
            // declare it.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Parses cachedConfig.json in both modes, so invalid JSON throws IllegalStateException even
     * when defaults are requested. In default mode five fields get fixed values and are saved,
     * while backOffEnabled keeps its current value.
     */
    public final void applyConfiguration(DatabaseHelperFactory cachedConfig, boolean a_setDefaultValues)
    {
        JSONObject jsonObject;

        try
        {
            jsonObject = new JSONObject(cachedConfig.json);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException("The configuration is invalid.", e);
        }

        boolean hasChanged = false;
        boolean boolValue;
        int intValue;
        long longValue;

        if (a_setDefaultValues)
        {
            settings.masterEnabled = false;

            settings.otaEnabled = false;
            
            settings.gcThreshold = 50000;
            
            settings.debugEnabled = false;
            
            settings.intervalTime = 1440L;
            
            settings.saveConfig();
        }
        else
        {
            // Absent keys fall back to the same defaults, so JSON without master_enabled switches
            // collection off if it was on. Example: a stored gcThreshold of 50000 and
            // {"gc_threshold":70000} set it to 70000 and mark a change.
            boolValue = jsonObject.optBoolean("master_enabled", false);
            if (settings.masterEnabled != boolValue)
            {
                hasChanged = true;
                settings.masterEnabled = boolValue;
                setPersistEnabled(boolValue);
            }

            boolValue = jsonObject.optBoolean("ota_enabled", false);
            if (settings.otaEnabled != boolValue)
            {
                hasChanged = true;
                settings.otaEnabled = boolValue;
                // The system property follows masterEnabled, not otaEnabled, so a change in
                // otaEnabled rewrites it with the current master value.
                setPersistEnabled(settings.masterEnabled);
            }

            intValue = jsonObject.optInt("gc_threshold", 50000);
            if (settings.gcThreshold != intValue)
            {
                hasChanged = true;
                settings.gcThreshold = intValue;
            }

            boolValue = jsonObject.optBoolean("debug_enabled", false);
            if (settings.debugEnabled != boolValue)
            {
                hasChanged = true;
                settings.debugEnabled = boolValue;
            }

            longValue = jsonObject.optLong("interval_time", 1440L);
            if (settings.intervalTime != longValue)
            {
                hasChanged = true;
                settings.intervalTime = longValue;
                // The interval is saved at once, and intervalChanged tells PerfStatsJob to
                // reschedule the sync job with the new value.
                settings.saveConfig();
                intervalChanged = true;
            }

            boolValue = jsonObject.optBoolean("back_off_enabled", false);
            if (settings.backOffEnabled != boolValue)
            {
                hasChanged = true;
                settings.backOffEnabled = boolValue;
            }
        }
        
        // hasChanged stays false in default mode, so that path saves exactly once.
        if (hasChanged)
        {
            settings.saveConfig();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
