package edu.melvatix.cs.aqualab.cattle.exception;

/**
 * Cattle could not set itself up: a bundled resource or its storage is unusable.
 */
public class CattleInitException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CattleInitException(String message) {
        super(message);
    }
}
