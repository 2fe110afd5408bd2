/*
 * Extends the base client with calls for vehicle synchronization, identification data, PIN and PUK
 * handling, notification token lookup and TA uninstall. It also adds init overloads that choose
 * the environment and prepare PersistentStore. Most methods follow the base pattern: throw when no
 * binder is connected, otherwise forward the call and log and swallow failures.
 * requestServerForSynchronization, runVehicleSynchronization and
 * setSynchronizationNetworkRequestTimeout call the binder directly with no guard or catch. Before
 * connection they raise NullPointerException, and service exceptions reach the caller.
 */
package com.jallazo.inblue.sdk.lib;

import android.content.Context;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.support.PersistentStore;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Class representing an extended client of the InBlue Service
 */
abstract public class InBlueExtendedClient extends InBlueClient
{
    public void forceVehicleSynchronization()
    {
        LogManager.i(TAG, "forceVehicleSynchronization()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.forceVehicleSynchronization();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     *
     * @return the installation identifier of the client's mobile application
     * @deprecated
     */
    @Deprecated
    public String getAppInstallationId()
    {
        LogManager.i(TAG, "getAppInstallationId()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        String appInstallationId = "";

        try
        {
            appInstallationId = mService.getAppInstallationId();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return appInstallationId;
    }

    public String getIdentificationData()
    {
        LogManager.i(TAG, "getIdentificationData()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        String idData = "";

        try
        {
            idData = mService.getIdentificationData();
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return idData;
    }

    /**
     *
     * @return Notification system and token
     * @deprecated
     */
    @Deprecated
    protected NotificationInfo getInBlueNotificationInfos()
    {
        LogManager.i(TAG, "getInBlueNotificationInfos()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        NotificationInfo info = null;

        try
        {
            String token = mService.getNotificationToken();
            info = new NotificationInfo(PushProvider.GCM.toString(), token);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }

        return info;
    }

    /**
     * Returns 0 both when the service reports 0 and when the call fails, so the two cases look the
     * same to the caller.
     */
    public int getPinCodeRemainingNumber()
    {
        LogManager.i(TAG, "getPinCodeRemainingNumber()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            int remaining = mService.getPinCodeRemainingNumber();
            LogManager.i(TAG, "getPinCodeRemainingNumber() = " + Integer.toString(remaining));
            return remaining;
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Same contract as getPinCodeRemainingNumber: 0 is also returned on failure.
     */
    public int getPukCodeRemainingNumber()
    {
        LogManager.i(TAG, "getPukCodeRemainingNumber()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            int remaining = mService.getPukCodeRemainingNumber();
            LogManager.i(TAG, "getPukCodeRemainingNumber() = " + Integer.toString(remaining));
            return remaining;
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
            return 0;
        }
    }

    /**
     * PersistentStore is initialized before the bind is requested. The public base-class init
     * overloads do not perform this step.
     */
    protected void init(Context context, String providerCode, InBlueLibEnvironment environment)
    {
        LogManager.i(TAG, "initialize the SDK ");
        PersistentStore.init(context);
        bindService(context, providerCode, environment);
    }

    protected void init(Context context, String providerCode, InBlueLibEnvironment environment, boolean enableLog)
    {
        // Configures logging first, so the init log line follows the chosen setting.
        LogManager.init(context, enableLog);
        init(context, providerCode, environment);
    }

    public void presentPinCode(Vehicle vehicle, String pinCode)
    {
        LogManager.i(TAG, "presentPinCode()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.presentPinCode((VehicleView) vehicle, pinCode);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * No null check or catch: an unbound client raises NullPointerException, and the cast to
     * VehicleView can throw to the caller.
     */
    public void requestServerForSynchronization(Vehicle vehicle, boolean authorized)
    {
        mService.requestServerForSynchronization((VehicleView) vehicle, authorized);
    }

    /**
     * Starts or pauses the vehicle synchronization.
     *
     * @param vehicle vehicle
     * @param start start is true or pause is false
     * @throws NullPointerException in case of bad initialization of future sdk user
     */
    public void runVehicleSynchronization(Vehicle vehicle, boolean start)
    {
        mService.runVehicleSynchronization((VehicleView) vehicle, start);
    }

    public void setIdentificationData(String idData)
    {
        LogManager.i(TAG, "setIdentificationData()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.setIdentificationData(idData);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setPinCode(String oldPinCode, String newPinCode)
    {
        LogManager.i(TAG, "setPinCode()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.setPinCode(oldPinCode, newPinCode);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Forwarded without a guard, so it throws NullPointerException before the service is
     * connected.
     */
    public void setSynchronizationNetworkRequestTimeout(int timeout)
    {
        mService.setSynchronizationNetworkRequestTimeout(timeout);
    }

    /**
     * Shares its log message with presentPinCode.
     */
    public void unblockPinCode(String pukCode)
    {
        LogManager.i(TAG, "presentPinCode()");

        if (mService == null)
        {
            throw getNotInitializeException();
        }

        try
        {
            mService.unblockPinCode(pukCode);
        }
        catch (Exception e)
        {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Failures are printed with printStackTrace instead of going through LogManager.
     */
    public void uninstallTa()
    {
        if (mService == null)
        {
            throw getNotInitializeException();
        }
        try
        {
            mService.uninstallTa();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each constant's label equals its name. Only GCM is used in this class.
     */
    private enum PushProvider
    {
        GCM("GCM"),
        ADM("ADM"),
        BAIDU("BAIDU");

        private final String label;

        private PushProvider(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }
}
