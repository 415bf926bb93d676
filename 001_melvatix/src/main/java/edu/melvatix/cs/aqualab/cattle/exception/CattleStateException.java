package edu.melvatix.cs.aqualab.cattle.exception;

/**
 * A Cattle call came at the wrong time or with settings that cannot work.
 */
public class CattleStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CattleStateException() {
        super();
    }

    public CattleStateException(String message) {
        super(message);
    }
}
