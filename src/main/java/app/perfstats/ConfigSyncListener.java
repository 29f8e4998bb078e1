package app.perfstats;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.database.DatabaseHelperFactory;
import app.util.PerfLogUtil;

import perfstats.ipc.PerfStatsService;
import perfstats.ipc.PerfStatsServiceStub;

import remoteconfig.model.ConfigResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/* Holds either the collection object obtained from the perf stats system service
or the config manager whose failed synchronization it handles */
public final class ConfigSyncListener
{
    /**
     * Holds the perf stats collection when built with no arguments, or a ConfigManager when built
     * from one. It stays null if the service lookup fails. handleSuccess and handleFailure cast it to
     * ConfigManager, so call it only on the second kind.
     */
    public Object manager;

    public ConfigSyncListener()
    {
        try
        {
        	Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        	Method serviceGetter = serviceManager.getMethod("getService", String.class);
			// getService is static, so the receiver passed to invoke is ignored. A null result
			// leaves manager null.
			Object serviceObject = serviceGetter.invoke(serviceManager, new Object[] {"amazonperfstats"});
			if(serviceObject != null)
			{
				PerfStatsService perfStatsService = PerfStatsServiceStub.asInterface((IBinder)serviceObject);
				try
				{
					manager = perfStatsService.getCollection();
				} 
				catch (RemoteException ex)
				{
					Log.e("PerfCApp", "Could not get collection object, ", ex);
				}
				catch (SecurityException ex)
				{
					Log.e("PerfCApp", "Security Exception", ex);
				}
			}
        } 
        catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException ex)
        {
            Log.e("PerfCApp", "Exception, ", ex);
        }
    }
    
    public ConfigSyncListener(ConfigManager a_mgr)
    {
        manager = a_mgr;
    }
    
    /** Applies the stored configuration found by the sync, then releases the waiting thread. */
    public final void handleSuccess(ConfigResult result)
    {
        ConfigManager mgr = (ConfigManager)manager;
        mgr.applyConfiguration(new DatabaseHelperFactory(result.configuration.content), false);
        mgr.syncLatch.countDown();
    }

    public final void handleFailure(Exception ex)
    {
        PerfLogUtil.logWtf("Synchronization failed: " + ex);
        ConfigManager mgr = (ConfigManager)manager;
        /* 
         * Load the stored configuration and reset the settings to their default values,
         * then release the thread waiting for the sync to end
         */
        mgr.applyConfiguration(mgr.loadConfiguration(), true);
        // Releases the job thread blocked on this latch; without it that thread waits out the full
        // sync timeout.
        mgr.syncLatch.countDown();
    }
}
