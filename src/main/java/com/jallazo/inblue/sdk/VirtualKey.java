package com.jallazo.inblue.sdk;

import java.util.Date;

/**
 * A virtual key held by the TA: its id (cidpu), its validity dates and its rights.
 */
public interface VirtualKey
{
    String getCidpu();

    Date getStartDate();

    Date getEndDate();

    /**
     * Time Stamp Reference
     */
    Date getTsr();

    boolean isAuthorizedForRemoteDiagnostic();

    boolean isAuthorizedToStart();

    boolean isAuthorizedToUnlockDriverDoor();

    boolean isAuthorizedToUnlockOtherDoors();

    boolean isAuthorizedToUnlockTrunk();
}
