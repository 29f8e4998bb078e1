/*
 * Runs one of two background jobs, chosen by which constructor built the instance. Mode 0 syncs
 * the remote configuration and waits for it with a timeout and one retry across runs. It then
 * schedules or cancels the collection job 3567 according to masterEnabled, reschedules itself when
 * the sync interval changed, and optionally logs memory use. Mode 1 pulls metric batches from the
 * perf stats system service through the collection object held by a ConfigSyncListener, parses
 * them with Jackson into a PerfMetricsTracker, and flushes the metrics and reports upload counts.
 * It then records a memory diagnostic event. Both paths end with jobFinished, passing whether the
 * job should be retried.
 */
package app.perfstats;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.perfcollection.ConfigurationSyncService;
import com.amazon.perfcollection.PerfStatsCService;
import com.amazon.perfcollection.ServiceStarter;

import app.metrics.PerfMetricsTracker;
import app.util.MemoryStats;
import app.util.PerfConfig;
import app.util.PerfLogUtil;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import perfstats.ipc.PerfStatsCollection;

import remoteconfig.client.ConfigFetchTask;
import remoteconfig.client.ConfigHolder;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PerfStatsJob implements Runnable
{
    /**
     * 0 means configuration sync and 1 means metric collection; run treats any value other than 0
     * as collection.
     */
    public final int mode;

    public final JobService service;
    /**
     * Holds a JobScheduler in mode 0 and a ConfigSyncListener in mode 1, and run casts it to the
     * type its mode expects.
     */
    public final Object scheduler;

    public final JobParameters params;

    /**
     * Loaded from the application context; the sync path updates it through ConfigManager, and
     * both paths read it.
     */
    public final PerfConfig settings;

    public PerfStatsJob(JobService a_service, JobParameters a_params)
    {
    	mode = 0;
        service = a_service;
        params = a_params;
        settings = new PerfConfig(service.getApplicationContext());
		scheduler = service.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public PerfStatsJob(PerfStatsCService a_service, JobParameters a_params)
    {
    	mode = 1;
        // The no-argument listener looks up the system service and keeps its collection object, or
        // leaves it null if the lookup fails.
        scheduler = new ConfigSyncListener();
        service = a_service;
        params = a_params;
        settings = new PerfConfig(service.getApplicationContext());
    }

    @Override
    public final void run()
    {
        JobScheduler jobScheduler;
        PerfStatsCService statsService;
        SharedPreferences sharedPreferences;
        MemoryStats memoryStats;
        ActivityManager activityManager;
        ConfigSyncListener configSyncListener;
        
        JsonFactory factory;
        JsonParser jsonParser;

        boolean retriedOnce;
        boolean reschedule;
        
    	int metricsCount;
    	int totalPssValue;
        
    	String allTasksString;

        switch (mode)
        {
            case 0:
                //sync the configuration
                CountDownLatch syncLatch = new CountDownLatch(1);
                // The constructor throws IllegalStateException when no app configuration ID is
                // set, and that exception leaves run uncaught.
                ConfigManager configManager = new ConfigManager(service.getApplicationContext(), syncLatch, settings);
                
                activityManager = (ActivityManager) service.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                memoryStats = new MemoryStats();
                
                sharedPreferences = service.getApplicationContext().getSharedPreferences("com.amazon.perfc.APP_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
                // The flag survives across job runs in private shared preferences, so a timeout in
                // one run is remembered by the next.
                retriedOnce = sharedPreferences.getBoolean("isConfigSyncRetry", false);
                
                ConfigHolder asConfig = configManager.config;
                
                if(asConfig == null)
                {
                    PerfLogUtil.logWtf("Unable to sync. The manager has not been initialized.");
                }
                else
                {	
             		configSyncListener = new ConfigSyncListener(configManager);
             		
             		// A single-thread executor runs the fetch task; shutdown lets the submitted
             		// task finish but accepts no new ones. The listener counts the latch down on
             		// both success and failure.
             		ExecutorService executor = Executors.newSingleThreadExecutor();
             		ConfigFetchTask configFetchTask = new ConfigFetchTask(asConfig, configSyncListener);
             		executor.submit(configFetchTask);
             		
            	   	executor.shutdown();
                }
                
                try
                {
                	// await returns true only if the listener counted down before the timeout.
                	// When asConfig is null nothing counts it down, so the wait always times out.
                	if(syncLatch.await(PerfConfig.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS))
                	{
                		reschedule = false;
                	}
                	else if(retriedOnce)
                	{
                	   // Timed out again after a retry: fall back to the default values
               		   PerfLogUtil.logWtf("Timed out while waiting for the sync to end.");
                       
                       // On a second consecutive timeout the stored configuration is read and the
                       // settings are reset to defaults. If no row is stored,
                       // ConfigNotFoundException propagates out of run.
                       configManager.applyConfiguration(configManager.loadConfiguration(), true);
                       
                       reschedule = false;
                	}
                	else
                	{
                		// First timeout: remember it and let the job be retried
                		SharedPreferences.Editor editor = sharedPreferences.edit();
                		editor.putBoolean("isConfigSyncRetry", true);
                		editor.apply();
                		        
                		Log.e("PerfCApp", "Timed out while waiting for the sync to end. Retry in 1440 mins");
                		// Returning true to jobFinished asks JobScheduler to retry this job under
                		// its back-off policy.
                		reschedule = true;
                		retriedOnce = true;
                    }
                }
                catch (InterruptedException ex)
                {
                	reschedule = false;
                	
             		PerfLogUtil.logWtf("Worker thread interrupted while waiting for the sync to end. " + ex);
                  
             		// Restores the interrupt flag that await cleared, so code later on this thread
             		// can still see it.
             		Thread.currentThread().interrupt();
                }
                
                // The cast holds because the mode 0 constructor stored the JobScheduler system
                // service here.
                jobScheduler = (JobScheduler) scheduler;
                // The collection job is scheduled only if ServiceStarter reports it absent and
                // collection is enabled, and an existing one is cancelled once collection is
                // disabled. The job is never scheduled twice or left running while disabled.
                if(ServiceStarter.isJobAbsent(jobScheduler, 3567))
                {
                    if(settings.masterEnabled)
                    {
                        ComponentName serviceComponent = new ComponentName(service.getApplicationContext(), PerfStatsCService.class);
                        //job parameters
                        JobInfo jobInfo = new JobInfo.Builder(3567, serviceComponent).setPeriodic(1800000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(1800000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
                        jobScheduler.schedule(jobInfo);
                    }
                }
                else
                {
                    if(!settings.masterEnabled)
                    {
                        jobScheduler.cancel(3567);
                    }
                }

                // Total PSS is compared with gcThreshold, and the summary is logged only in debug
                // mode.
                totalPssValue = memoryStats.collectTotalPss(activityManager, settings.debugEnabled);
                // Compare the total PSS of the system against the threshold.
                if (totalPssValue > settings.gcThreshold && settings.debugEnabled)
                {
                    PerfLogUtil.logWtf("getMemoryStats() summary string. Total memory - " + totalPssValue + ". " + memoryStats.toJsonString());
                }
                
                if (configManager.intervalChanged)
                {
                    // Reschedule the sync job with the new interval, given in minutes
                    // Minutes to milliseconds: the default 1440 gives 1440 × 60 × 1000 =
                    // 86,400,000 ms, or 24 hours. The job's own ID is reused, so this replaces its
                    // current schedule.
                    long intervalMs = settings.intervalTime * 60L * 1000L;
                    // Reusing this job's own ID replaces its current schedule instead of adding a
                    // second periodic job.
                    int jobId = params.getJobId();
                    ComponentName componentName = new ComponentName(service.getApplicationContext(), ConfigurationSyncService.class);
                    JobInfo info = (new JobInfo.Builder(jobId, componentName)).setPeriodic(intervalMs).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();

                    jobScheduler.schedule(info);
                }
                
                // Clears the retry flag once a run ends without a retry. Trace: a first timeout
                // stores true and reschedules. On the next run a successful await gives reschedule
                // false with retriedOnce true, so the flag returns to false.
                if(!reschedule && retriedOnce)
                {
                	SharedPreferences.Editor editor = sharedPreferences.edit();
                	editor.putBoolean("isConfigSyncRetry", false);
                	editor.apply();
                }

                service.jobFinished(params, reschedule);
                break;
            	
            default:
            	// The cast holds because only the mode 1 constructor takes a PerfStatsCService.
            	statsService = (PerfStatsCService) service;
            	
            	PerfMetricsTracker perfTracker = new PerfMetricsTracker(statsService.getApplicationContext());
                perfTracker.otaEnabled = settings.otaEnabled;

                OTAController otaController = null;
                String otaGroupName = "";
                
                // The OTA group name is queried only when OTA is enabled. It stays empty if OTA is
                // disabled, the controller is unavailable, or its class is missing at runtime, and
                // the finally block closes any controller that was created.
                if(settings.otaEnabled)
                {
                    try
                    {
                        otaController = new OTAController(statsService.getApplicationContext());
                        otaGroupName = otaController.getLastCheckGroup();
                    }
                    catch (OTAUnavailableException e)
                    {
                        Log.e("PerfCApp", "Failed to get OTA group name." + e);
                    }
                    catch (NoClassDefFoundError ex)
                    {
                        Log.e("PerfCApp", "OTAController not found!");
                    }
                    finally
                    {
                        if(otaController != null)
                        {
                            otaController.close();
                        }
                    }
                }
                
                perfTracker.otaName = otaGroupName;

                // Get activity manager
                activityManager = (ActivityManager) statsService.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                memoryStats = new MemoryStats();
                
                // Initialize the JSON parsing now
                factory = new JsonFactory();
                
                // metricsCount is overwritten by each batch's flush, so after the loop it holds
                // only the last batch's count.
                metricsCount = 0;
                reschedule = false;
                
                if (settings.masterEnabled)
                {
                    // startIndex and providerStatus carry over between batches, so a batch missing
                    // either key keeps the previous value. A null collection or batch, or a failed
                    // fetch, ends the loop.
                    int startIndex = 0;
                    // startIndex and providerStatus start at 0, so a first batch that omits
                    // ProviderStatus ends the loop after one pass.
                    int providerStatus = 0;
                    // Becomes true after the first non-null batch, so status 2 can request a
                    // reschedule only on the first batch.
                    boolean triedOnce = false;
               
                    String fullBatch = null;
                    // Keep fetching batches while the provider reports status 1
                    do
                    {
                        try
                        {
                            // The collection is null when the service lookup failed; fullBatch
                            // then becomes null and the loop ends after this pass.
                            PerfStatsCollection collection = (PerfStatsCollection) ((ConfigSyncListener) scheduler).manager;
                            if(collection != null)
                               fullBatch = collection.getNextBatch();
                            else
                               fullBatch = null;
                        } 
                        catch (RemoteException ex)
                        {
                			Log.e("PerfCApp", "Remote Exception - getNextBatch", ex);
                			fullBatch = null;
                		}
                        
                        if(fullBatch != null)
                        {
                        	// Now actually process the data received
                            try
                            {
                                jsonParser = factory.createParser(fullBatch);

                                // Only a batch whose first token opens an object is read; anything
                                // else is closed without touching the tracker.
                                if ( jsonParser.nextToken() == JsonToken.START_OBJECT ) {
                                    while( jsonParser.nextToken() != JsonToken.END_OBJECT ) {
                                        String name = jsonParser.currentName();

                                        if ( "StartIndex".equals(name) ) {
                                            jsonParser.nextToken();
                                            startIndex = jsonParser.getIntValue();

                                        } else if ( "ProviderStatus".equals(name) ) {
                                            jsonParser.nextToken();
                                            providerStatus = jsonParser.getIntValue();

                                            // Status 2 also ends the loop, since only status 1
                                            // continues it; status 3 is logged and ends the loop
                                            // the same way.
                                            if( providerStatus == 2 && settings.backOffEnabled && !triedOnce ) {
                                                //Status 2 on the first batch with back-off enabled: let the job be rescheduled
                                                reschedule = true;
                                            } else if (providerStatus == 3) {
                                                PerfLogUtil.logWtf("PerfStats failed to prepare the perf-metrics batch");
                                            }
                                        } else if ( "MetricBatch".equals(name) ) {
                                            try
                                            {
                                                // Each array element is passed to readEvent, and the
                                                // loop needs readEvent to leave the parser on the
                                                // element's last token so that the next token is
                                                // either the next element or END_ARRAY.
                                                if ( jsonParser.nextToken() == JsonToken.START_ARRAY ) {
                                                    while( jsonParser.nextToken() != JsonToken.END_ARRAY ) {
                                                        perfTracker.readEvent(jsonParser);
                                                    } // end loop over array elements
                                                } // end loop over array
                                            }
                                            catch (Exception ex) {
                                                // A failure inside the array is logged with the
                                                // whole batch, and the outer loop then continues
                                                // from wherever the parser stopped.
                                                PerfLogUtil.logWtf("PerfMetrics could not be parsed. getNextBatch():" + fullBatch);
                                            }
                                        }
                                        else {
                                            // For an unrecognized field the parser steps from the
                                            // field name onto its value, so the next loop step
                                            // moves on from there.
                                            if (jsonParser.currentToken() == JsonToken.FIELD_NAME) {
                                                jsonParser.nextToken();
                                            }
                                        }// end if else chain
                                    } // loop over object attributes
                                } // end if
                                jsonParser.close();

                            } 
                            catch (Exception ex) {
                                PerfLogUtil.logWtf("JSON Exception!" + ex);
                            }
                            
                            // Flush the collected metrics.
                            metricsCount = perfTracker.flushEvents();
                            
                            //send upload status back only if we uploaded some metric(s)
                            if (metricsCount > 0) {
                                try
                                {
                                	PerfStatsCollection collection = (PerfStatsCollection) ((ConfigSyncListener) scheduler).manager;
                                	if(collection != null)
                                	   collection.sendUploadStatus(metricsCount, startIndex);
                                } 
                                catch (RemoteException ex)
                                {
                        			Log.e("PerfCApp", "Remote Exception - sendUploadStatus" + ex);
                        		}
                            }
                            // Set after every non-null batch, including one that failed to parse.
                            triedOnce = true;
                        }

                    } while (fullBatch != null && providerStatus == 1);
                }
                
                // Memory is sampled after all batches, whether or not collection was enabled.
                int totalPss = memoryStats.collectTotalPss(activityManager, settings.debugEnabled);
                allTasksString = memoryStats.toJsonString();
                
                try 
                {
					// A task list rendered as "[]" is empty, so no diagnostic event is added.
					if(!allTasksString.equals("[]")){
					        HashMap<String, Object> event = new HashMap<String, Object>();
			            	event.put("name", "TimeTo");
			            	
			            	event.put("use_case", "perfc_app_diagnostic");
						    event.put("tasks", allTasksString);
						    // The diagnostic event goes into the tracker's event list and is
						    // flushed on its own, separately from the metric batches.
						    perfTracker.events.add(event);
						    perfTracker.flushEvents();
				    }					            
				} 
                catch (Exception e) {
				   PerfLogUtil.logWtf("JSON Exception!" + e);
				}
                
                // Compare the total PSS of the system against the threshold.
                if(totalPss > settings.gcThreshold && settings.debugEnabled)
                {
                	// The count appended here is the last batch's flush count, not a total across
                	// batches.
                	allTasksString = allTasksString + ". " + "Metrics Count: " + metricsCount;
                	PerfLogUtil.logWtf("getMemoryStats() summary string. Total memory - " + totalPss + ". " + allTasksString);
                }
                
                // reschedule is true only when the first batch reported status 2 with back-off
                // enabled.
                statsService.jobFinished(params, reschedule);
            	
            	break;
        }
    }
}
