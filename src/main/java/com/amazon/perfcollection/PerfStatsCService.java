/*
 * Job service that runs PerfStatsJob work on its own background thread. onStopJob logs the
 * cancellation and interrupts the thread if it is still alive. Because onStopJob returns true, the
 * scheduler reschedules the job.
 */
package com.amazon.perfcollection;

import app.perfstats.PerfStatsJob;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import app.util.PerfLogUtil;

public class PerfStatsCService extends JobService {
    public Thread bgThread = null;


    @Override
    public final void onDestroy() {
        if (this.bgThread != null) {
            // Clearing the field does not stop the thread, which can keep running after the
            // service is destroyed.
            this.bgThread = null;
        }
        super.onDestroy();
    }

    /**Interrupts a still running background thread, then starts a new one for this job.*/
    @Override
    public final boolean onStartJob(JobParameters params) {
        if ((this.bgThread != null) && (this.bgThread.isAlive())) {
            PerfLogUtil.logWtf("Perfstats bg thread interrupted");
            this.bgThread.interrupt();
        }
        this.bgThread = new Thread(new PerfStatsJob(this, params));
        this.bgThread.start();
        // True marks the job as still running after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Log.w("PerfCApp", "PerfStatsCService Job cancelled before completion");
        if ((this.bgThread != null) && (this.bgThread.isAlive())) {
            bgThread.interrupt();
        }
        return true;
    }
}
