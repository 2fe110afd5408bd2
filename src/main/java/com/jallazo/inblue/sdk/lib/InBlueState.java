package com.jallazo.inblue.sdk.lib;

/**
 * An enum used to represent all the states that InBlue SDK can be.
 */
public enum InBlueState
{
    /**
     * SDK is not initialized
     */
    NOT_INITIALIZED(0),
    /**
     * SDK is in initializing state
     */
    INITIALIZING(1),
    /**
     * SDK is initialized but no TA found, thus associated TA have to be deployed
     */
    TA_NOT_DEPLOYED(2),
    /**
     * SDK is ready for TA installation
     */
    TA_READY_FOR_INSTALLATION(3),
    /**
     * SDK is installing TA
     */
    TA_INSTALLING(4),
    /**
     * SDK is finalizing TA
     */
    TA_FINALIZING(5),
    /**
     * SDK is personnalizing TA
     */
    TA_PERSONALIZING(6),
    /**
     * SDK is not possible to personnalize TA: PIN Code not set
     */
    PIN_CODE_NOT_SET(7),
    /**
     * SDK TA is deployed and ready
     */
    READY(8),
    /**
     * SDK is updating TA
     */
    TA_UPDATING(9),
    /**
     * SDK TA is blocked
     */
    PIN_CODE_BLOCKED(10),
    /**
     * SDK TA is blocked
     */
    PUK_CODE_BLOCKED(11),
    /**
     * SDK is uninstalling TA
     */
    TA_UNINSTALLING(12);

    /**
     * Explicit codes that match the declaration order 0 to 12; keep them stable if states are
     * reordered or inserted.
     */
    private int value;

    /**
     * Creates a Jallazo InBlue SDK State instance exhibiting the specified enum integer value
     * @param value, The value of this State
     */
    InBlueState(int value) {   this.value = value;  }

    /**
     * Retrieves the integer value for this SDK State
     * @return The integer value for this SDK State
     */
    public int getValue(){
        return value;
    }
}
