package app.ble.connection;

/**
 * Enum used to describe the current state of connection
 *
 * <p>Instances of this enum are held by the {@link DeviceConnection} class.
 *
 * @see DeviceConnection
 */
public enum ConnectionState {

    /** Connection is not established, also after connection closed. */
    DISCONNECTED,

    /**
     * Connection was requested but is not yet established. A connection attempt is started once
     * the device has been found.
     */
    CONNECTING_REQUESTED,

    /** A GATT connection has been started but is not yet established. */
    CONNECTING,

    /** Connection was established but service and characteristics are not yet discovered. */
    DISCOVER_SERVICES,

    /**
     * Connection established and fully initialized, i.e. the connection is ready to send and
     * receive commands.
     */
    CONNECTION_ESTABLISHED,

    /** The connection is requested to be closed, closing the connection is not yet finished. */
    DISCONNECTING
}
