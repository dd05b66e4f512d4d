package com.garravan.integration.cpi.entity.lock.exception;

public class CpiEntityIsLockedException extends RuntimeException {
}
