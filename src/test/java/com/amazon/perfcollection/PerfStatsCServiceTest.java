/*
 * Runs the PerfStatsCService collection job 3567 against this test's perfstats service and reads
 * the outcome from Robolectric's captured log. Tracked events appear under Ceviche.TAG, and served
 * batches and upload acknowledgements appear under PerfStatsStandIn.TAG. Each test edits the
 * PerfConfig made in @Before with masterEnabled on. runCollection saves it just before starting
 * the job, so changes made after a run reach only the next run.
 */
package com.amazon.perfcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemProperties;

import app.util.PerfConfig;

import com.amazon.ceviche.Ceviche;
import com.amazon.dcp.ota.OTAController;

import devicestubs.PerfStatsStandIn;
import devicestubs.ShadowPerfStatsServiceManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PerfStatsCServiceTest {
    private static final String LAUNCH = "{\"use_case\":\"app_launch\",\"launch_state\":\"com.example.app\",\"time\":\"812\"}";
    private static final String SCROLL = "{\"use_case\":\"scroll\",\"time\":\"16\"}";
    private static final String NO_USE_CASE = "{\"time\":\"5\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets an empty service.
     */
    private final PerfStatsStandIn perfStats = ShadowPerfStatsServiceManager.newPerfStats();
    private PerfConfig settings;

    @Before
    public void enable() {
        settings = new PerfConfig(context);
        settings.masterEnabled = true;
    }

    private ShadowJobService runCollection() throws InterruptedException {
        settings.saveConfig();
        PerfStatsCService service = Robolectric.setupService(PerfStatsCService.class);
        service.onStartJob(JobHost.params(3567));
        // Waits at most 10000 ms, so a hung job thread cannot stall the whole test run.
        service.bgThread.join(10000);
        return shadowOf(service);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void eachRecordWithAUseCaseIsTrackedOnce_overSeveralBatches() throws Exception {
        settings.otaEnabled = true;
        SystemProperties.set(OTAController.LAST_CHECK_GROUP, "group-7");
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.app";
        app.versionName = "4.2";
        // The launch record's launch_state names this package, so its event gets app_id 4.2 from
        // versionName; ota_name comes from the check group set above.
        shadowOf(context.getPackageManager()).installPackage(app);
        perfStats.queue(LAUNCH, NO_USE_CASE, SCROLL);

        ShadowJobService job = runCollection();

        // With batches of 2, StartIndex 0 serves LAUNCH and NO_USE_CASE and StartIndex 2 serves
        // SCROLL. NO_USE_CASE is not tracked, so each batch acknowledges 1 metric and two events
        // are logged, with their keys sorted.
        assertEquals(List.of(
                "perf_metrics {\"app_id\":\"4.2\",\"launch_state\":\"com.example.app\",\"ota_name\":\"group-7\","
                        + "\"time\":\"812\",\"use_case\":\"app_launch\"}",
                "perf_metrics {\"ota_name\":\"group-7\",\"time\":\"16\",\"use_case\":\"scroll\"}"),
                logs(Ceviche.TAG));
        assertEquals(List.of("Upload acknowledged: 1 metrics from StartIndex 0",
                "Upload acknowledged: 1 metrics from StartIndex 2"), logs(PerfStatsStandIn.TAG).stream()
                .filter(msg -> msg.startsWith("Upload acknowledged")).collect(Collectors.toList()));
        assertTrue(job.getIsJobFinished());
        assertFalse(job.getIsRescheduleNeeded());
    }

    @Test
    public void aServiceThatDiesMidRun_endsTheRun_withoutResendingTheLastBatch() throws Exception {
        perfStats.queue(SCROLL, SCROLL, SCROLL);
        // The first fetch serves two SCROLL records and the second fails as a dead service. So
        // exactly two events are tracked, none twice, and the job still finishes.
        perfStats.dieAfter(1);
        ShadowJobService job = runCollection();

        assertEquals(2, logs(Ceviche.TAG).size());
        assertTrue(job.getIsJobFinished());
    }

    @Test
    public void anEmptyService_asksForARescheduleOnlyWithBackOff() throws Exception {
        // Nothing is queued, so the first batch has status 2, and a reschedule is asked only with
        // backOffEnabled; both runs share this service and settings object.
        settings.backOffEnabled = true;
        assertTrue(runCollection().getIsRescheduleNeeded());

        settings.backOffEnabled = false;
        assertFalse(runCollection().getIsRescheduleNeeded());
    }

    @Test
    public void debug_tracksTheMemoryStats() throws Exception {
        settings.debugEnabled = true;
        runCollection();

        String diagnostic = logs(Ceviche.TAG).get(0);
        assertTrue(diagnostic, diagnostic.contains("\"use_case\":\"perfc_app_diagnostic\""));
        assertTrue(diagnostic, diagnostic.contains("summary.total-pss"));
    }

    @Test
    public void masterDisabled_fetchesNothing() throws Exception {
        settings.masterEnabled = false;
        perfStats.queue(LAUNCH);
        runCollection();

        // Every served batch is logged under that tag, so an empty log means the job never
        // fetched.
        assertTrue(logs(PerfStatsStandIn.TAG).isEmpty());
        assertTrue(logs(Ceviche.TAG).isEmpty());
    }
}
