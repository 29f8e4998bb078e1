/*
 * Reacts to the boot-completed broadcast and to the "com.amazon.action.SCREEN_ON" action. It reads
 * the "persist.perfstats.enable" system property through reflection on android.os.SystemProperties
 * and copies the result into the stored masterEnabled flag. It then schedules periodic job 35677
 * for ConfigurationSyncService, but only when no job with that ID is already pending.
 */
package com.amazon.perfcollection;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.perfstats.ConfigManager;
import app.util.PerfConfig;
import app.util.PerfLogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class ServiceStarter extends BroadcastReceiver {
    public static boolean isJobAbsent(JobScheduler scheduler, int jobId) {
        // From API 24, getPendingJob looks up a single ID. Older releases scan the full pending
        // list instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return scheduler.getPendingJob(jobId) == null;
        }

        Iterator<JobInfo> iterator = scheduler.getAllPendingJobs().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == jobId) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((action != null) && ((action.equals("android.intent.action.BOOT_COMPLETED")) || (action.equals("com.amazon.action.SCREEN_ON")))) {
            PerfConfig config = new PerfConfig(context);
            JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean isSet = false;

            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                get.setAccessible(true);
                // Only a value that parses to exactly 1 enables the pipeline. A non-numeric value
                // throws NumberFormatException, so isSet stays false.
                isSet = Integer.parseInt((String) get.invoke(c, "persist.perfstats.enable")) == 1;
            } catch (ClassNotFoundException | InvocationTargetException
                | NoSuchMethodException | IllegalAccessException e) {
                PerfLogUtil.logWtf("Exception trying to get. " + e);
                // On any reflection failure, persistence is also marked disabled through
                // ConfigManager, and isSet stays false.
                ConfigManager.setPersistEnabled(false);
            } catch (NumberFormatException e) {
                ConfigManager.setPersistEnabled(false);
            }
            // Preferences are written only when the flag actually changes, so repeated broadcasts
            // with an unchanged property cause no writes.
            if (config.masterEnabled != isSet) {
                config.masterEnabled = isSet;
                config.saveConfig();
            }
            if (isSet)  {
                Log.i("PerfCApp", "E2E Pipeline enabled!");
            }
            // Scheduling with an existing ID would replace the pending job and restart its period,
            // so the job is built only when it is absent.
            if (isJobAbsent(scheduler, 35677)) {
                ComponentName component = new ComponentName(context, ConfigurationSyncService.class);
                // Runs every 24 hours (86400000 ms) on any network type. A failed run backs off by
                // 24 hours with the linear policy.
                JobInfo jobInfo = new JobInfo.Builder(35677, component).setPeriodic(86400000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(86400000L, JobInfo.BACKOFF_POLICY_LINEAR).build();
                scheduler.schedule(jobInfo);
            }
        }
    }
}
