/*
 * Builds JobParameters holding only a job id; every other argument is null, zero or false.
 */
package com.amazon.perfcollection;

import android.app.job.JobParameters;

/** The part of JobScheduler that the tests play: the parameters it hands a job when it starts it. */
final class JobHost {
    static JobParameters params(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }
}
