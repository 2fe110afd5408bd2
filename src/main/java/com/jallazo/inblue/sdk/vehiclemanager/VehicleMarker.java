/*
 * Empty class with no fields, methods or state of its own.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

public class VehicleMarker {}
