package interfaces;

/** Connection state of a reader module. */
public enum ConnectState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
