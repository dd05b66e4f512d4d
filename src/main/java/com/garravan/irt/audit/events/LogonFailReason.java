package com.garravan.irt.audit.events;

/**
 * Why a logon attempt failed, as recorded in the logon failure audit event.
 */
public enum LogonFailReason {
    ACCOUNT_LOCKED,
    BAD_CREDENTIALS,
    USER_NOT_FOUND,
    LICENSE_EXPIRATION,
    OTHER
}
