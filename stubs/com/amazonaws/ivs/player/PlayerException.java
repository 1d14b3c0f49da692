// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): a playback error and its type.
package com.amazonaws.ivs.player;

public class PlayerException extends RuntimeException {
    private final ErrorType errorType;

    public PlayerException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
