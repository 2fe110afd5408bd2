/*
 * Binds an Android component to a local service and forwards SDK calls to the binder it returns.
 * init requests the bind, passing the provider code and environment as intent extras. When the
 * connection arrives, the binder is stored and the subclass-supplied listener is registered on it.
 * Until then, most calls throw "not initialized", while pause and resume only log. Forwarded calls
 * log and swallow any exception, returning a default value. finish unregisters the listener,
 * unbinds and clears the binder. The SDK state is kept locally, changed by subclasses through
 * updateInBlueState, and mapped to the public enum by getState.
 */
package com.jallazo.inblue.sdk.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.service.ServiceCallback;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a client of the InBlue Service
 */
abstract public class InBlueClient
{
	/** The tag identifying class in logs */
    protected final String TAG = "InBlue." + getClass().getSimpleName();

    /**
     * Cached SDK state. Only updateInBlueState changes it, and neither finish nor a service
     * disconnect resets it.
     */
    private InBlueState state = InBlueState.NOT_INITIALIZED;
    /**
     * Built by a field initializer, so the abstract factory runs while this base class is being
     * constructed, before any subclass field initializers. The same instance is registered on
     * connect and unregistered in finish.
     */
    private ServiceCallback serviceListener = createInBlueServiceListener();

    /**
     * Null until onServiceConnected, and set back to null by finish and onServiceDisconnected.
     * Nearly every method treats a null here as "not initialized".
     */
    protected InBlueService.ServiceBinder mService;

    /** True from bindService until finish has unbound the serviceConnection. */
    private boolean bound;

    /**
     * Returns a fixed string and works without any bound service.
     */
    public static String getVersion()
    {
        return "8.0.1-sid20210101-n0";
    }

    /**
     * Binding is asynchronous, so mService stays null until onServiceConnected runs. Any call made
     * right after init therefore throws the not-initialized exception. BIND_AUTO_CREATE lets
     * Android create the service if it is not running.
     */
    protected void bindService(Context context, String providerCode, InBlueLibEnvironment inBlueLibEnvironment)
    {
        Intent inBlueServiceIntent = new Intent(context, InBlueService.class);
        inBlueServiceIntent.putExtra("ServiceProviderCode", providerCode);
        inBlueServiceIntent.putExtra("JallazoPlatformId", inBlueLibEnvironment.toString());

        context.bindService(inBlueServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, so finish unbinds even if the connection callback
        // never arrived.
        bound = true;
    }

    /**
     * Called from a field initializer during base-class construction, so implementations must not
     * depend on subclass fields being set yet.
     */
    protected abstract ServiceCallback createInBlueServiceListener();
    protected abstract InBlueLib.Error getError(InBlueLibError error);

    /**
     * The listener is unregistered before unbinding. The bound flag and the null assignment make a
     * second call a no-op on the service side.
     */
    public void finish(Context context)
    {
        LogManager.i(TAG, "finish() with Context: " + context.toString());

        try
        {
            if (mService != null)
            {
                mService.unregisterListener(serviceListener);
            }
            else
            {
                LogManager.d(TAG, "finish(): service is null");
            }
            // Android rejects unbindService for a connection that is not bound, so the flag is
            // cleared first and only one unbind is ever attempted.
            if (bound)
            {
                bound = false;
                context.unbindService(serviceConnection);
            }
            // Clearing the binder makes every later guarded call throw until a new connection
            // arrives.
            mService = null;
        }
        catch (RuntimeException re)
        {
            LogManager.e(TAG, "Error during finish() - Has finish() been called twice by InBlueLib Client?" + re.getMessage());
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns null when the service call fails.
     */
    public About getAbout()
    {
        LogManager.i(TAG, "getAbout()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        About about = null;

        try
        {
            about = mService.getAbout();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return about;
    }

    /**
     * Logs on every read, including the internal read in getVehicleViewList.
     */
    protected InBlueState getCurrentInBlueState()
    {
        LogManager.i(TAG, "getCurrentState(): " + state);
        return state;
    }

    /**
     * The subclass's getState decides how each internal state is exposed to callers.
     */
    public InBlueLib.State getCurrentState()
    {
        return getState(getCurrentInBlueState());
    }

    public String getDeviceId()
    {
        LogManager.i(TAG, "getDeviceId()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        // An empty string is returned if the service call fails.
        String deviceId = "";

        try
        {
            deviceId = mService.getDeviceId();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return deviceId;
    }

    public Integer getMaxNumberOfKeys()
    {
        if (mService == null)
        {
            throw getNotInitializeException();
        }

        // Stays 0 when the service call fails.
        Integer maxNumberOfKeys = 0;

        try
        {
            maxNumberOfKeys = mService.getMaxNumberOfKeys();
            LogManager.i(TAG, "Maximum number of keys: " + maxNumberOfKeys);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return maxNumberOfKeys;
    }

    /**
     * Builds a new unchecked exception on each call, so the public methods need no throws clause.
     */
    protected RuntimeException getNotInitializeException()
    {
        return new RuntimeException("InBlueLib not initialized!");
    }

    protected abstract InBlueLib.State getState(InBlueState inBlueState);

    public String getTaVersion()
    {
        if (mService == null)
        {
            throw getNotInitializeException();
        }

        String taVersion = "";

        try
        {
            taVersion = mService.getTaVersion();
            LogManager.i(TAG, "TA Version: " + taVersion);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return taVersion;
    }

    /**
     * Returns an empty list rather than throwing when the state is not READY or the service call
     * fails.
     */
    public List<VehicleView> getVehicleViewList()
    {
        LogManager.i(TAG, "getVehicles()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        List<VehicleView> vehicleList = new ArrayList<VehicleView>();

        try
        {
            // For example, in TA_INSTALLING the service is not queried at all and a fresh empty
            // ArrayList is returned.
            if (getCurrentInBlueState() == InBlueState.READY)
            {
                vehicleList = mService.getVehicles();
            }
            else
            {
                LogManager.d(TAG, "getVehicles(): TA isn't ready");
            }
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return vehicleList;
    }

    public void init(Context context, String providerCode)
    {
        LogManager.i(TAG, "initialize the SDK ");
        // This overload always binds with the PROD environment.
        bindService(context, providerCode, InBlueLibEnvironment.PROD);
    }

    public void init(Context context, String providerCode, boolean enableLog)
    {
        // The log manager is configured before delegating, so the init log line already follows
        // the enableLog setting.
        LogManager.init(context, enableLog);
        init(context, providerCode);
    }

    public boolean isDeploymentCompleted()
    {
        LogManager.i(TAG, "isDeploymentCompleted()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        boolean deploymentCompleted = false;

        try
        {
            deploymentCompleted =  mService.isDeploymentCompleted();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return deploymentCompleted;
    }

    /**
     * True only after the connection callback has run, not immediately after init. It becomes
     * false again after finish or a disconnect.
     */
    public boolean isInitialized()
    {
        LogManager.i(TAG, "isInitialized()");
        return (mService != null);
    }

    public boolean isScanning()
    {
        if (mService == null)
        {
            throw getNotInitializeException();
        }

        boolean isScanning = false;

        try
        {
            isScanning = mService.isScanning();
            LogManager.i(TAG, "isScanning(): " + isScanning);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return isScanning;
    }

    public void lock(Vehicle vehicle)
    {
        LogManager.i(TAG, "lock()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            // The cast sits inside the try, so a Vehicle that is not a VehicleView raises a
            // ClassCastException that is logged and swallowed, like any service error.
            mService.lock((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void lockAndPowerWindowUp(Vehicle vehicle)
    {
        LogManager.i(TAG, "lockAndPowerWindowUp()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.lockAndPowerWindowUp((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void lockUnlockTrunk(Vehicle vehicle)
    {
        LogManager.i(TAG, "lockUnlockTrunk()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.lockUnlockTrunk((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void openCloseTrunk(Vehicle vehicle)
    {
        LogManager.i(TAG, "openCloseTrunk()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.openCloseTrunk((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike the command methods, this does not throw when unbound; it only logs.
     */
    public void pause()
    {
        LogManager.i(TAG, "pause()");

        try
        {
            if (mService != null)
            {
                mService.pause();
            }
            else
            {
                LogManager.d(TAG, "pause(): service is null");
            }
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void powerWindowDown(Vehicle vehicle)
    {
        LogManager.i(TAG, "powerWindowDown()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.powerWindowDown((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void powerWindowUp(Vehicle vehicle)
    {
        LogManager.i(TAG, "powerWindowUp()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.powerWindowUp((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void refreshVirtualKeys()
    {
        LogManager.i(TAG, "refreshVirtualKeys()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.refreshVirtualKeys();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Same as pause: with no service, it logs instead of throwing.
     */
    public void resume()
    {
        LogManager.i(TAG, "resume()");

        try
        {
            if (mService != null)
            {
                mService.resume();
            }
            else
            {
                LogManager.d(TAG, "resume(): service is null");
            }
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void sendPanic(Vehicle vehicle)
    {
        LogManager.i(TAG, "sendPanic()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.sendPanic((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void sendRfCommand(Vehicle vehicle)
    {
        LogManager.i(TAG, "sendRfCommand()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.sendRfCommand((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setLogConfiguration(boolean enabledDebug, boolean enabledInfo, boolean enabledWarning, boolean enabledError, boolean enabledVerbose)
    {
        LogManager.setConfiguation(enabledDebug, enabledInfo, enabledWarning, enabledError, enabledVerbose);
    }

    public void setVehicleModel(Vehicle vehicle, Vehicle.InBlueLibVehicleModel vehicleModel)
    {
        LogManager.i(TAG, "setVehicleModel()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            // Passes the Vehicle through without the VehicleView cast used by the command methods.
            mService.setVehicleModel(vehicle, vehicleModel);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void startScan()
    {
        LogManager.i(TAG, "startScan()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.startScan(true);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void stopScan()
    {
        LogManager.i(TAG, "stopScan()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.stopScan(true);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void unlock(Vehicle vehicle)
    {
        LogManager.i(TAG, "unlock()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.unlock((VehicleView) vehicle);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The only writer of state. Subclasses call it, typically from their listener, to move the SDK
     * through its states.
     */
    protected void updateInBlueState(InBlueState newState)
    {
        state = newState;
    }

    /**
     * Shared by bindService and finish. The same instance must be passed to unbindService for
     * Android to match the binding.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LogManager.i(TAG, "onServiceConnected()");
            // The cast works only when the service returns its own local binder object, which
            // means the service runs in the same process.
            mService = (InBlueService.ServiceBinder) service;
            try
            {
                // If registration fails, the error is only logged. mService stays set, so the
                // client reports as initialized even though the listener may receive no callbacks.
                mService.registerListener(serviceListener);
            }
            catch (Exception e)
            {
                LogManager.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            LogManager.i(TAG, "onServiceDisconnected()");
            // The bound flag is left true here, so a later finish still unbinds. The listener is
            // not unregistered on this path.
            mService = null;
        }
    };
}
