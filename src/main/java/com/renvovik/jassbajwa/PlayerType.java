package com.renvovik.jassbajwa;

/**
 * How the user prefers remote tracks to be played. Streaming is the only kind there is.
 */
public enum PlayerType {
    /**
     * Stored by name in preferences, so renaming it turns saved choices back into STREAM.
     */
    STREAM
}
