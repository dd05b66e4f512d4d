package com.garravan.irt.dao.exception;

/**
 * Unchecked exception for a failed or inconsistent data access (missing or duplicated rows).
 */
public class DaoException extends RuntimeException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
