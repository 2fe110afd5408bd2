package com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.v4;

import java.util.Arrays;

/**
 * This class represents the Random value sent by the vehicle as meant in the InBlue protocol v4.
 */
public class RandomValueFromVehicle {

    /**
     * A 9-byte random pairs with a 7-byte crypted ID, and an 8-byte random with a 4-byte one.
     */
    static final int FULL_LENGTH = 9;
    static final int SHORT_LENGTH = 8;

    private final byte[] randomBytes;

    /**
     * Creates a {@link RandomValueFromVehicle} from a 9-byte or 8-byte payload from the
     * advertising frame.
     *
     * @param payload the bytes to check.
     */
    public RandomValueFromVehicle(byte[] payload) {
        // A null payload throws NullPointerException here, not IllegalArgumentException.
        if (payload.length != FULL_LENGTH && payload.length != SHORT_LENGTH) {
            throw new IllegalArgumentException("Invalid Random length in cryptedID");
        }
        // The copy keeps later changes to the frame buffer from affecting this value.
        randomBytes = Arrays.copyOf(payload, payload.length);
    }

    public byte[] getBytes() {
        return Arrays.copyOf(randomBytes, randomBytes.length);
    }
}
