/*
 * Runs the ConfigurationSyncService job 35677 under Robolectric against whatever the local
 * configuration store holds. It then checks the saved PerfConfig, the persist.perfstats.enable
 * property and the jobs left with JobScheduler. A test stores a configuration first, or nothing to
 * get the defaults, then calls runSync, which waits for bgThread before returning the job's
 * shadow.
 */
package com.amazon.perfcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemProperties;

import app.database.ConfigDatabase;
import app.util.PerfConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;

import remoteconfig.client.AppConfigClient;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationSyncServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @Before
    public void newProcess() {
        // cache is static, so each test clears it, as a new process would start with it empty.
        AppConfigClient.cache.clear();
    }

    private void store(String configuration) {
        // Only the first store per id takes effect, since storeIfAbsent ignores a second.
        new ConfigDatabase(context).storeIfAbsent(new AppConfigClient(context).appConfigId, configuration);
    }

    private ShadowJobService runSync() throws InterruptedException {
        ConfigurationSyncService service = Robolectric.setupService(ConfigurationSyncService.class);
        service.onStartJob(JobHost.params(35677));
        service.bgThread.join();
        return shadowOf(service);
    }

    @Test
    public void storedConfigurationIsApplied_andSchedulesCollection() throws Exception {
        store("{\"master_enabled\":true,\"debug_enabled\":true,\"gc_threshold\":0,\"interval_time\":60}");
        ShadowJobService job = runSync();

        PerfConfig settings = new PerfConfig(context);
        assertTrue(settings.masterEnabled);
        assertTrue(settings.debugEnabled);
        assertEquals(0, settings.gcThreshold);
        assertEquals(60L, settings.intervalTime);
        // The enabled master flag reaches the system property as "1"; masterDisabled expects "0".
        assertEquals("1", SystemProperties.get("persist.perfstats.enable"));

        JobInfo collection = scheduler.getPendingJob(3567);
        assertEquals(PerfStatsCService.class.getName(), collection.getService().getClassName());
        // 1800000 ms is 30 min and 3600000 ms is 60 min; the sync job stays pending with the
        // hourly interval.
        assertEquals(1800000L, collection.getIntervalMillis());
        assertEquals(3600000L, scheduler.getPendingJob(35677).getIntervalMillis());

        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
        // This is a prefix match only, as the memory figures come from the running JVM and vary
        // between runs.
        assertTrue(ShadowLog.getLogsForTag("PerfCApp").stream()
                .anyMatch(log -> log.msg.startsWith("getMemoryStats() summary string. Total memory - ")));
    }

    @Test
    public void masterDisabled_cancelsCollection_whateverTheOtaFlag() throws Exception {
        // The saved master flag and the collection job exist beforehand, so the test shows that a
        // sync with master_enabled false cancels an existing job, even with ota_enabled true.
        PerfConfig settings = new PerfConfig(context);
        settings.masterEnabled = true;
        settings.saveConfig();
        scheduler.schedule(new JobInfo.Builder(3567, new ComponentName(context, PerfStatsCService.class))
                .setPeriodic(1800000L).build());
        store("{\"master_enabled\":false,\"ota_enabled\":true}");
        runSync();

        assertNull(scheduler.getPendingJob(3567));
        assertEquals("0", SystemProperties.get("persist.perfstats.enable"));
    }

    @Test
    public void freshInstall_appliesTheDefaults_andSchedulesNothing() throws Exception {
        // With nothing stored, the sync still finishes without a reschedule, leaves master off and
        // leaves no job pending, not even its own.
        ShadowJobService job = runSync();

        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
        assertFalse(new PerfConfig(context).masterEnabled);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
