// Stand-in for the IVS PlayerException (see Player.java).
package com.amazonaws.ivs.player;

public class PlayerException extends RuntimeException {
    private final ErrorType errorType;

    PlayerException(String message, ErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
