/*
 * Runs a PerfStatsJob on a new background thread for each scheduled job, and interrupts any
 * earlier thread that is still alive. Returning true from onStartJob tells the scheduler the work
 * continues on that thread. Returning true from onStopJob asks for the job to be rescheduled.
 */
package com.amazon.perfcollection;

import app.perfstats.PerfStatsJob;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.util.PerfLogUtil;

public class ConfigurationSyncService extends JobService {
    public Thread bgThread;

    @Override
    public final void onDestroy() {
        if (this.bgThread != null) {
            // Only the reference is dropped; a running thread is not interrupted here.
            this.bgThread = null;

        }
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        if ((this.bgThread != null) && (this.bgThread.isAlive()))
        {
            PerfLogUtil.logWtf("ConfigSync bg thread interrupted");
            this.bgThread.interrupt();
        }
        // The job parameters go to the runnable so that the work started for this job receives
        // them.
        this.bgThread = new Thread(new PerfStatsJob(this, params));
        this.bgThread.start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params)
    {
        if ((this.bgThread != null) && (this.bgThread.isAlive())) {
            this.bgThread.interrupt();
        }
        return true;
    }
}
