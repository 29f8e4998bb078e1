/*
 * Plays a whole boot of the app under Robolectric and prints what happens rather than asserting
 * it. It seeds the configuration store with master_enabled on and queues three metric records. It
 * then sends the boot broadcast and runs the sync job 35677 and the collection job 3567 in turn,
 * printing pending jobs, saved settings and each job's outcome. The order is needed: only the boot
 * job is pending until the sync runs, so runJob(3567) before it would get null from getPendingJob
 * and fail.
 */
package com.amazon.perfcollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.database.ConfigDatabase;

import devicestubs.ShadowPerfStatsServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;

import remoteconfig.client.AppConfigClient;

/**
 * Boots the app on the Robolectric device and plays the system's part: the boot broadcast, then
 * JobScheduler running each job. Run by `mvn -B -q test -Pexample`; the app's log goes to
 * standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {
    private final Context context = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @Test
    public void bootAndRunTheJobs() throws Exception {
        // Robolectric's captured log is echoed to standard output, so the app's log lines
        // interleave with the printed ones.
        ShadowLog.stream = System.out;
        // Where the remote configuration service would have put it.
        new ConfigDatabase(context).storeIfAbsent(new AppConfigClient(context).appConfigId,
                "{\"master_enabled\":true,\"interval_time\":60}");
        // newPerfStats swaps in an empty service, so nothing queued earlier in the JVM is served.
        ShadowPerfStatsServiceManager.newPerfStats().queue(
                "{\"use_case\":\"app_launch\",\"launch_state\":\"com.example.app\",\"time\":\"812\"}",
                "{\"use_case\":\"scroll\",\"time\":\"16\"}",
                "{\"use_case\":\"app_launch\",\"launch_state\":\"com.example.other\",\"time\":\"640\"}");

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        printPendingJobs();

        runJob(35677);
        System.out.println("Settings after the sync: "
                + context.getSharedPreferences("com.amazon.perfc.PREFERENCE_FILE_KEY", 0).getAll());
        printPendingJobs();

        runJob(3567);
    }

    private void printPendingJobs() {
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            System.out.println("Pending job " + job.getId() + ": " + job.getService().getShortClassName()
                    + " every " + job.getIntervalMillis() / 60000 + " min");
        }
    }

    /** Starts the job's service as JobScheduler would and waits for the job's thread. */
    private void runJob(int jobId) throws Exception {
        JobInfo job = scheduler.getPendingJob(jobId);
        Class<? extends JobService> serviceClass =
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
        JobService service = Robolectric.setupService(serviceClass);
        System.out.println("Running job " + jobId + ": " + serviceClass.getSimpleName());
        service.onStartJob(JobHost.params(jobId));
        ((Thread) serviceClass.getField("bgThread").get(service)).join();
        ShadowJobService shadow = shadowOf(service);
        System.out.println("Job " + jobId + " finished: " + shadow.getIsJobFinished()
                + ", reschedule: " + shadow.getIsRescheduleNeeded());
    }
}
