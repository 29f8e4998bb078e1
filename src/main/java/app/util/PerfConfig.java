/*
 * Loads performance settings from a private SharedPreferences file into public fields, falling
 * back to hard-coded defaults for missing keys. saveConfig writes all six fields back. The
 * defaults JSONObject holds the same fallback values and ignores whatever is stored.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PerfConfig {
    /**
     * 90 seconds converted to milliseconds gives 90000.
     */
    public static final long SYNC_TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(90L, TimeUnit.SECONDS);
    public final SharedPreferences prefs;
    public boolean masterEnabled;
    public boolean otaEnabled;
    public boolean debugEnabled;
    public long intervalTime;
    public int gcThreshold;
    public boolean backOffEnabled;

    // Default settings
    public final JSONObject defaults;


    public PerfConfig(Context context) {
        this.prefs = context.getSharedPreferences("com.amazon.perfc.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);

        this.masterEnabled = this.prefs.getBoolean("master_enabled", false);
        this.otaEnabled = this.prefs.getBoolean("ota_enabled", false);
        this.debugEnabled = this.prefs.getBoolean("debug_enabled", false);
        this.intervalTime = this.prefs.getLong("interval_time", 1440L);
        this.gcThreshold = this.prefs.getInt("gc_threshold", 50000);
        this.backOffEnabled = this.prefs.getBoolean("back_off_enabled", false);
        // Built from constants, not from prefs, so it never reflects saved settings.
        this.defaults = new JSONObject();
        try {
            defaults.put("master_enabled", false);
            defaults.put("ota_enabled", false);
            defaults.put("debug_enabled", false);
            defaults.put("interval_time", 1440L);
            defaults.put("gc_threshold", 50000);
            defaults.put("back_off_enabled", false);
        } catch (JSONException e) {
            // Only a log line is written on failure; the constructor still completes, possibly
            // with a partially filled defaults object.
            PerfLogUtil.logWtf("JsonException in ArcusConfigUtils");
        }
    }


    public final void saveConfig() {
        SharedPreferences.Editor editor = this.prefs.edit();

        editor.putBoolean("master_enabled", this.masterEnabled);
        editor.putBoolean("ota_enabled", this.otaEnabled);
        editor.putBoolean("debug_enabled", this.debugEnabled);
        editor.putLong("interval_time", this.intervalTime);
        editor.putInt("gc_threshold", this.gcThreshold);
        editor.putBoolean("back_off_enabled", this.backOffEnabled);
        // apply updates the in-memory preferences at once and writes to disk asynchronously,
        // without reporting failure.
        editor.apply();
    }

}
