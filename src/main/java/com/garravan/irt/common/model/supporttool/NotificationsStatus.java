package com.garravan.irt.common.model.supporttool;

/**
 * Whether the notifications of an alert were sent.
 */
public enum NotificationsStatus {

    NOT_DEFINED,
    NOTIFICATIONS_WERE_SENT,
    NOTIFICATIONS_WERE_NOT_SENT,
    REQUIRES_MANUAL_NOTIFICATION;
}
