import javax.microedition.io.StreamConnection;

/** A channel opened from a URL, with its connection, state and cancel flag. */
final class StreamHolder extends IoChannel {
    StreamConnection connection;
    int state;
    /**
     * Set by IoEngine.close while it holds this object's lock.
     */
    boolean cancelled;
}
