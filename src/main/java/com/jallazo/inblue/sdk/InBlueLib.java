package com.jallazo.inblue.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.lib.InBlueExtendedClient;
import com.jallazo.inblue.sdk.lib.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.lib.NotificationInfo;
import com.jallazo.inblue.sdk.service.ServiceCallback;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.keys.PairingStatus;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.List;

/**
 * InBlue lib class containing all lib api
 */
public final class InBlueLib extends InBlueExtendedClient {
  public class NotificationInfos extends NotificationInfo {
    public NotificationInfos(final String system, final String token) {
      super(system, token);
    }

  }

  /**
   * Error codes are not contiguous: 0x13, 0x14, 0x16, 0x1B, 0x1F and 0x20 have no constant, so an
   * ordinal and a code only match up to 0x12.
   */
  public enum Error implements Parcelable {
    /** No error **/
    NO_ERROR(0x00),
    /** Scanning failed  **/
    SCANNING_FAILED(0x01),
    /** TA deployment failed **/
    TA_DEPLOYMENT(0x02),
    /** Invalid Credentials*/
    INVALID_CREDENTIALS(0x03),
    /** Wrong PIN Code*/
    WRONG_PIN_CODE(0x04),
    /** PIN Code Blocked*/
    PIN_CODE_BLOCKED(0x05),
    /** Key expired */
    KEY_IS_EXPIRED(0x06),
    /** Key not yet active  */
    KEY_NOT_YET_ACTIVE(0x07),
    /** PIN Code attempts exceeded */
    PIN_CODE_EXCEEDED(0x08),
    /** Rights refused */
    RIGHTS_REFUSED(0x09),
    /** No Pin Code set */
    PIN_CODE_NOT_SET(0x0A),
    /** Wrong PIN Code format */
    WRONG_PIN_FORMAT(0x0B),
    /** Syncho already ongoing  */
    SYNC_ALREADY_ONGOING(0x0C),
    /** Packet received with wrong format */
    RECEIVED_PACKET_WITH_WRONG_FORMAT(0X0D),
    /** Timeout occurred */
    TIMEOUT_OCCURRED(0X0E),
    /** Connection interrupted during BLE Transaction */
    CONNECTION_INTERRUPTED_BLE(0X0F),

    /** Error on BLE connection */
    BLE_CONNECTION_ERROR(0x10),
    /** OS connection error */
    OS_CONNECTION_ERROR(0x11),
    /** TA personalization failed  */
    TA_PERSONALIZATION(0x12),
    /** Receiving data timeout */
    RECEIVING_DATA_TIMEOUT(0x15),
    /** Other unspecified error. */
    OTHER_ERROR(0x17),
    /** Insync data not received */
    INSYNC_NOT_RECEIVED(0x18),
    /** Diagnostic data not received */
    DIAGNOSTIC_DATA_NOT_RECEIVED(0x19),
    /** Max number of commands reached */
    NB_COMMAND_MAX_REACHED(0x1A),
    /** Wrong challenge */
    WRONG_CHALLENGE(0x1C),
    /** Repeated challenge */
    REPEATED_CHALLENGE(0x1D),
    /** TA Uninstallation failed */
    TA_UNINSTALLATION_FAILED(0x1E),
    /** PIN Code not needed */
    PIN_CODE_NOT_NEEDED(0x21),
    /** Check the remote diagnostic */
    CHECK_FOR_REMOTE_DIAGNOSTIC(0x22),
    /** RKE synchro flag not set */
    RKE_SYNC_FLAG_UNSET(0x23),
    /** TA Operation Subscribe failed. */
    TA_OPERATION_SUBSCRIBE_FAILED(0x24),

    /** Unknown TRX synchro state */
    UNKNOWN_TRX_SYNCHRO_STATE(0x25),

    /** Fail to get TRX synchro information */
    FAIL_GET_TRX_SYNC_INFO(0x26),

    /** Fail to get permission to perform synchro with platform. */
    FAIL_GET_PLATFORM_SSYNC(0x27),
    
    /** GATT Connection lost */
    GATT_CNX_LOST(0x28);

    /**
     * Wire code of the error; it is distinct from the ordinal used for parceling. getError maps
     * by name, not by this code.
     */
    private int code;

    Error(int code) {
      this.code = code;
    }

    /**
     * Returns null for any value outside 0..values().length-1, so callers must handle null instead
     * of an exception.
     */
    static Error fromOrdinal(int value) {
      if (value >= 0 && value < values().length) {
        return values()[value];
      }
      return null;
    }

    /**
     * Linear scan over all constants; returns null for a code with no constant, for example 0x13.
     */
    static Error fromCode(int code) {
      for (Error e : values()) {
        if (e.code == code) {
          return e;
        }
      }
      return null;
    }

    /**
     * Parceling goes by ordinal, not by code, so reordering or inserting constants changes how an
     * already-written parcel is read back.
     */
    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
      public Error createFromParcel(Parcel in) {
        // An out-of-range ordinal yields a null element rather than throwing.
        return Error.fromOrdinal(in.readInt());
      }

      public Error[] newArray(int size) {
        return new Error[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
      // Must stay symmetric with createFromParcel, which reads this value back through
      // fromOrdinal.
      dest.writeInt(this.ordinal());
    }
  }

  /**
   * Parcelable throwable carrying an InBlueLibError; the root cause is not restored when read back
   * from a parcel.
   */
  public static class IBException extends Throwable implements Parcelable {
    private InBlueLibError inblueError;
    private String message;
    private Throwable rootCause;

    /**
     * Reads the error and the message; the root-cause string written third is read and discarded,
     * so rootCause is null after unparceling.
     */
    protected IBException(Parcel in) {
      inblueError = in.readParcelable(InBlueLibError.class.getClassLoader());
      message = in.readString();
      in.readString();
    }

    /**
     * The root cause is kept in its own field, not passed to Throwable, so getCause() does not
     * return it; use getRootCause().
     */
    public IBException(InBlueLibError inblueError, String message, Throwable rootCause) {
      this.inblueError = inblueError;
      this.message = message;
      this.rootCause = rootCause;
    }

    public InBlueLibError getInblueError() {
      return inblueError;
    }

    /**
     * Overridden because the message is held in this class's field and is never passed to the
     * Throwable constructor.
     */
    @Override
    public String getMessage() {
      return message;
    }


    public static final Creator<IBException> CREATOR = new Creator<IBException>() {
      @Override
      public IBException createFromParcel(Parcel in) {
        return new IBException(in);
      }

      @Override
      public IBException[] newArray(int size) {
        return new IBException[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The order written here (error, message, root-cause text) must match the order read in the
      // Parcel constructor.
      dest.writeParcelable(inblueError,flags);
      dest.writeString(message);
      // Only the text of the cause crosses the parcel, or null when there is none; the original
      // Throwable object is never rebuilt.
      dest.writeString(rootCause != null ? rootCause.toString() : null);
    }

    public Throwable getRootCause() {
      return rootCause;
    }
  }


  
  /**
   * Codes equal the ordinals here (0..12), yet getState maps by code, so new constants must keep
   * the code matching the value of InBlueState.
   */
  public enum State {
    NOT_INITIALIZED(0), // InBlue not initialized
    INITIALIZING(1), // InBlue is initializing
    TA_NOT_DEPLOYED(2), // TA not yet deployed
    TA_READY_FOR_INSTALLATION(3),
    TA_INSTALLING(4),
    TA_FINALIZING(5),
    TA_PERSONALIZING(6),
    PIN_CODE_NOT_SET(7),
    READY(8),
    TA_UPDATING(9),
    PIN_CODE_BLOCKED(10),
    PUK_CODE_BLOCKED(11),
    TA_UNINSTALLING(12);

    private int code;

    State(int code) {
      this.code = code;
    }

    /**
     * Returns null rather than throwing when the value is out of range.
     */
    static State fromOrdinal(int value) {
      if (value >= 0 && value < values().length) {
        return values()[value];
      }
      return null;
    }

    /**
     * Returns null for an unmatched code; getState turns that into an IllegalArgumentException.
     */
    static State fromCode(int code) {
      for (State s : values()) {
        if (s.code == code) {
          return s;
        }
      }
      return null;
    }

    public int get() {
      return this.code;
    }
  }

  /**
   * get() feeds InBlueLibEnvironment.fromValue, so each code here must exist on that side or init
   * throws.
   */
  public enum Environment {
    DEVELOPMENT(0),
    VALIDATION_TEAM(1),
    STAGE(2),
    VT_NEW_FEATURES(3),
    PROD(4);

    private int code;

    Environment(int code) {
      this.code = code;
    }

    static Environment fromOrdinal(int value) {
      if (value >= 0 && value < values().length) {
        return values()[value];
      }
      return null;
    }

    static Environment fromCode(int code) {
      for (Environment e : values()) {
        if (e.code == code) {
          return e;
        }
      }
      return null;
    }

    public int get() {
      return this.code;
    }
  }

  /**
   * InBlue key loading status
   */
  public enum KeyStatus {
    /** Start loading keys */
    START_LOADING,
    /** Keys loading */
    LOADING,
    /** End keys loading*/
    FINISH_LOADING,
    /** keys installation start*/
    START_INSTALLATION_KEYS,
    /**
     * keys installation finished
     */
    FINISH_INSTALLATION_KEYS}

  /**
   * Pushed InBlue Message Intent filter name
   */
  public static final String INCOMING_PUSH_INBLUE_MESSAGE_INTENT = "incomingMessage";
  /**
   * Pushed InBlue Message bundle key
   */
  public static final String INCOMING_PUSH_INBLUE_MESSAGE_BUNDLE_KEY = "pushBundle";

  /**
   * May be null; every callback checks it and then does nothing.
   */
  private final InBlueLibListener listener;

  /**
   * Build an InBlueLib object with {@link InBlueLibListener} object receiving the lib events
   * @param listener set {@link InBlueLibListener} object to get inBlue events
   */
  public InBlueLib(InBlueLibListener listener) {
    this.listener = listener;
  }

  /**
   * Function initializing InBlueLib
   * and specify environment (DEV,STAGE,PROD...)
   * @param context application context
   * @param applicationToken application token
   * @param environment the selected environment (DEV,STAGE,PROD...)
   */
  public void init(Context context, String applicationToken, final Environment environment) {
    init(context, applicationToken,  toLibEnvironment(environment));
  }

  /**
   * Function initializing InBlueLib
   * and specify environment (DEV,STAGE,PROD...)
   * and specify if TA deployment start after initialization
   * @param context application context
   * @param applicationToken application token
   * @param environment the selected environment (DEV,STAGE,PROD...)
   * @param automaticDeployment set true if you want to start TA deployment after
   *                            initialization
   */
  public void init(Context context, String applicationToken, final Environment environment,
      final boolean automaticDeployment) {
    init(context, applicationToken,  toLibEnvironment(environment), automaticDeployment);
  }

  /**
   * Throws IllegalArgumentException for an Environment whose code has no InBlueLibEnvironment
   * counterpart; a null environment fails on get() first.
   */
  private InBlueLibEnvironment toLibEnvironment(Environment environment) {
    final InBlueLibEnvironment e = InBlueLibEnvironment.fromValue(environment.get());
    if (e == null) {
      throw new IllegalArgumentException("Environment event " + environment + " is unknown");
    }

    return e;
  }

  /**
   * Each callback traps listener exceptions and logs them, so a faulty listener cannot break the
   * service callback path.
   */
  @Override
  protected ServiceCallback createInBlueServiceListener() {
    return new ServiceCallback() {
      @Override
      public void onError(InBlueLibError inBlueError) {
        if (listener != null) {
          try {
            // An error with no Error constant makes getError throw; that is caught below and
            // logged, and the listener is never notified.
            listener.onError(getError(inBlueError));
          } catch (Exception e) {
            LogManager.e(TAG, "Error in InblueLib onError() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onStateChanged(final InBlueState newState) {
        if (listener != null) {
          try {
            // The cached state is updated before the listener runs, so the listener already sees
            // the new state, but only when a listener is set.
            updateInBlueState(newState);
            listener.onStateHasChanged(getState(newState));
          } catch (Exception e) {
            LogManager.e(TAG, "Error in InblueLib onStateHasChanged() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onPinCodeRequested(VehicleView vehicleView) {
        // PIN requests are dropped while the PIN is blocked, so the listener is not asked for a
        // code it cannot submit.
        if (listener != null && getCurrentInBlueState() != InBlueState.PIN_CODE_BLOCKED) {
          try {
            listener.onPinCodeRequested(vehicleView);
          } catch (Exception e) {
            LogManager.e(TAG, "Error in InblueLib onPinCodeRequested() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onPairingEvent(PairingStatus pairingState) {
        // pairing events are not forwarded to the listener
      }

      @Override
      public void onInitSuccess() {
        if (listener != null) {
          try {
            listener.onInitSuccess();
          } catch (Exception e) {
            LogManager.e(TAG, "Error in InblueLib onInitSuccess() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onKeyLoading(KeyStatus keyStatus) {
        if (listener != null) {
          try {
            listener.onKeyLoading(keyStatus);
          } catch (Exception e) {
            LogManager.e(TAG, "Error in InblueLib onKeyLoading() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onUpdate(List<VehicleView> list) {
        if (listener != null) {
          try {
            listener.onUpdate(list);
          } catch (RuntimeException e) {
            LogManager.e(TAG, "Error in InblueLib onUpdate() callback: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }
    };
  }

  /**
   * Maps by name, since both enums name each error alike while their numeric codes differ from
   * 0x1B on; throws for errors with no Error constant.
   */
  @Override
  protected Error getError(final InBlueLibError inBlueError) throws IllegalArgumentException {
    return Error.valueOf(inBlueError.name());
  }

  /**
   * After initialization get sdk Notification infos token and platform
   * @return NotificationInfos object {@link NotificationInfos}
   * @deprecated Use {@link #getInBlueNotificationInfos()} instead.
   */
  @Deprecated
  public NotificationInfos getNotificationInfos() {
    // Copies the system and token into the nested subclass so callers of this method keep their
    // return type.
    NotificationInfo inBlueNotificationInfos = getInBlueNotificationInfos();
    return new NotificationInfos(inBlueNotificationInfos.getSystem(),
        inBlueNotificationInfos.getToken());
  }

  /**
   * Throws when the value of InBlueState has no State with the same code.
   */
  @Override
  protected State getState(final InBlueState inBlueState) throws IllegalArgumentException {
    final State s = State.fromCode(inBlueState.getValue());
    if (s == null) {
      throw new IllegalArgumentException("Error event " + inBlueState + " is unknown");
    }
    return s;
  }

  /**
   * Requests the transceiver infos of the given vehicle.
   * @param vehicle the vehicle to refresh TrxInfo
   */
  public void refreshTrxInfo(Vehicle vehicle) {
    LogManager.i(TAG, "refreshTrxInfo()");
    // Fails fast before the service is bound, rather than silently ignoring the request.
    if (mService == null) {
      throw getNotInitializeException();
    }
    try {
      // Assumes the Vehicle passed in is a VehicleView; any other implementation throws
      // ClassCastException, which is only logged.
      mService.refreshVehicle((VehicleView) vehicle);
    } catch (Exception e) {
      LogManager.e(TAG, e.getMessage(), e);
    }
  }
}
