package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * A connection to a device over a communication type
 */
public final class InBlueConnection {

    /**
     * Enumeration class for different protocol/connection statuses
     */
    public enum TransportProtocolEvent {
        /** Connecting started at the transport layer*/
        CONNECTING((byte) 0),
        /** Connected at the transport layer*/
        CONNECTED((byte) 1),
        /** Disconnected at the transport layer*/
        DISCONNECTED((byte) 2),
        /** Pairing done at the transport layer*/
        PAIRED((byte) 3),
        /** Unpaired*/
        UNPAIRED((byte) 4),
        /** Error with the OS*/
        OS_CONNECTION_ERROR((byte) 5),
        /** When receiving a packet times out*/
        RCV_PACKET_TIMEOUT((byte) 6);

        private final byte value;

        TransportProtocolEvent(final byte newValue) {
            value = newValue;
        }

        /**
         * Gets the byte value of the enum
         * @return The byte value of the enum
         */
        public byte getValue() {
            return value;
        }
    }
    private static final String TAG = "InBlueC.Connection";
    /**
     * Device and communication type are fixed for the connection's lifetime; only the status
     * changes.
     */
    private final InBlueDevice device;
    private final InBlueComLib.CommunicationType communicationType;
    private final PublishSubject<TransportProtocolEvent> transportEvents;

    private InBlueComLib.ConnectionStatus connectionStatus;

    /**
     * Connection constructor that add the device and its communication means
     * @param device The device to connect
     * @param communicationType through which the connection can be established
     */
    public InBlueConnection(InBlueDevice device, InBlueComLib.CommunicationType communicationType) {
        this.device = device;
        this.communicationType = communicationType;
        // A new connection always starts as DISCONNECTED until a status is set.
        connectionStatus = InBlueComLib.ConnectionStatus.DISCONNECTED;
        // A PublishSubject replays nothing, so subscribers to tpEvents only see events published
        // after they subscribe.
        transportEvents = PublishSubject.create();
    }

    /**
     * Returns the communication type
     */
    public InBlueComLib.CommunicationType getCommunicationType() {
        return communicationType;
    }

    /**
     * Gets the status of the connection
     * @return the status of the connection
     */
    public InBlueComLib.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Returns the device of the connection
     * @return the device
     */
    public InBlueDevice getDevice() {
        return device;
    }

    /**
     * Only stores the value; no event is published and no listener is told.
     */
    public void setConnectionStatus(InBlueComLib.ConnectionStatus newStatus) {
        connectionStatus = newStatus;
    }

    /**
     * Gets the transport protocol events
     * @return the observable of transport protocol events
     */
    public Observable<TransportProtocolEvent> tpEvents() {
        return transportEvents;
    }

    /**
     * Publishes a transport protocol event
     * @param event The transport protocol event
     */
    public void updateEvent(TransportProtocolEvent event) {
        // Delivered synchronously to current subscribers on the caller's thread.
        transportEvents.onNext(event);
    }
}
