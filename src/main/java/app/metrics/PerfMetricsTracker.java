/*
 * Collects performance events read from JSON objects as string maps and sends each queued event
 * that has a "use_case" key to Ceviche as a "perf_metrics" event. readEvent appends to the shared
 * events list, and flushEvents drains that list. While draining, flushEvents adds "ota_name" when
 * OTA is enabled. If an event has no "app_id", it uses the version name of the package named by
 * "launch_state" instead. When no Ceviche instance exists, flushEvents returns 0 and leaves the
 * list unsent and uncleared.
 */
package app.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import app.events.EventSink;
import app.util.PerfLogUtil;

import com.amazon.ceviche.Ceviche;
import com.amazon.ceviche.EventProps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class PerfMetricsTracker {
    public final Ceviche ceviche;
    public Context context;
    public String otaName;
    public boolean otaEnabled;
    public ArrayList events;

    /**
     * The context field stays null here, so flushEvents can never fill "app_id" from a package
     * lookup for events from this tracker.
     */
    public PerfMetricsTracker(EventSink eventSink, Ceviche ceviche, boolean otaEnabled) {
        this.otaName = "";
        this.ceviche = ceviche;
        this.otaEnabled = otaEnabled;
        this.events = new ArrayList();
    }

    public PerfMetricsTracker(Context context) {
        this.otaName = "";
        this.otaEnabled = false;
        this.events = new ArrayList();
        if (context != null) {
            // Only the application context is kept. When the caller passes null, the context stays
            // null and Ceviche.with receives null.
            this.context = context.getApplicationContext();
        }

        Ceviche instance = null;
        try {
            instance = Ceviche.with(this.context);
        } catch (NoClassDefFoundError e) {
            PerfLogUtil.logWtf("Ceviche not found!");
        } catch (RuntimeException r) {
            // Ceviche stays unset, so no events are tracked
        }
        this.ceviche = instance;
    }

    /**
     * Entries are read only when parser.currentToken() is START_OBJECT; otherwise the event stays empty and
     * is rejected below. A repeated key keeps its last value.
     */
    public final boolean readEvent(JsonParser parser) throws IOException {
        HashMap<String, String> event = new HashMap<>();
        boolean hasUseCase = false;
        String key;
        if (parser.currentToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                key = parser.currentName();
                // Steps from the field name to its value token, whose text becomes the map value
                // for that key.
                parser.nextToken();
                String value = parser.getText();
                if (key.equals("use_case")) {
                    hasUseCase = true;
                }
                event.put(key, value);
            }
        }

        if (hasUseCase) {
            this.events.add(event);
        } else {
            PerfLogUtil.logWtf("No use case specfied. " + event);
            // The rejected event is logged before it is emptied, so the log still shows its
            // contents.
            event.clear();
        }
        return hasUseCase;
    }

    public final int flushEvents() {
        int count = 0;
        boolean hasUseCase = false;
        Ceviche cevicheClient = this.ceviche;
        if (cevicheClient == null) {
            return count;
        }
        // One EventProps object is reused for all events. It is cleared at the end of each
        // iteration so one event's properties do not carry into the next.
        EventProps props = new EventProps();

        Iterator eventIterator = this.events.iterator();
        while (eventIterator.hasNext()) {
            Map event = (Map)eventIterator.next();
            Iterator entryIterator = event.entrySet().iterator();
            boolean hasAppId = false;
            String launchState = null;
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                // Entries with a null key are skipped rather than sent.
                if (entry.getKey() == null) {
                    continue;
                }
                props.put((String)entry.getKey(), (String)entry.getValue());
                if (((String)entry.getKey()).equals("use_case")) {
                    Log.i("PerfCApp", "Perf Metrics: " + ((String)entry.getValue()));
                    hasUseCase = true;
                }
                if (((String)entry.getKey()).equals("launch_state")) {
                    launchState = (String)entry.getValue();
                }
                if (((String)entry.getKey()).equals("app_id")) {
                    hasAppId = true;
                }
            }
            if (hasUseCase) {
                if (this.otaEnabled) {
                    props.put("ota_name", this.otaName);
                }
                // The "launch_state" value is treated as a package name, and its versionName is
                // sent as "app_id". For example, launch_state "com.example.app" at version "2.1"
                // adds app_id "2.1". An unknown package only logs an error, and no app_id is
                // added.
                if (!hasAppId && !TextUtils.isEmpty(launchState)) {
                    String versionName = null;
                    Context appContext = this.context;
                    if (appContext != null) {
                        PackageManager packageManager = appContext.getPackageManager();
                        if (packageManager != null) {
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(launchState, 0);
                                if (packageInfo != null) {
                                    versionName = packageInfo.versionName;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("PerfCApp", "Couldn't get the appId for " + launchState);
                            }
                        }
                    }
                    if (versionName != null) {
                        props.put("app_id", versionName);
                    }
                }
                cevicheClient.track("perf_metrics", props);
                // The count covers only events actually passed to track, which is the value
                // returned.
                count++;
            }
            props.clear();
            event.clear();
        }

        // The list is emptied after the loop, so each queued event is sent at most once.
        this.events.clear();
        return count;
    }
}
