package com.garravan.irt.common.util.retry;

/**
 * Progress handed to a retried task: the time elapsed since retrying began.
 */
public record RetryTaskProgress(long elapsedTimeMillis) {
}
