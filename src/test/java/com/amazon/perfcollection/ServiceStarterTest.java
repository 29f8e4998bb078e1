/*
 * Checks what the app does on system broadcasts, each delivered by idling the main looper. Boot
 * schedules sync job 35677 every 86400000 ms, which is 24 h, and a later SCREEN_ON leaves that
 * single job pending; SCREEN_OFF schedules nothing. A persist.perfstats.enable value of "1" set
 * before boot turns the saved master flag on.
 */
package com.amazon.perfcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import app.util.PerfConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery on the main looper; idling it runs the receivers
        // before the test looks at JobScheduler or the settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootSchedulesTheDailySyncJobOnce() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        JobInfo job = scheduler.getPendingJob(35677);
        assertEquals(ConfigurationSyncService.class.getName(), job.getService().getClassName());
        assertEquals(86400000L, job.getIntervalMillis());

        broadcast("com.amazon.action.SCREEN_ON");
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void otherActionsScheduleNothing() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void theEnableProperty_turnsTheSavedMasterFlagOn() {
        SystemProperties.set("persist.perfstats.enable", "1");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(new PerfConfig(context).masterEnabled);
    }
}
