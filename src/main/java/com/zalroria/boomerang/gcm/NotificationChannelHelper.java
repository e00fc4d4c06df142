package com.zalroria.boomerang.gcm;

/**
 * Names the notification channel and channel group of each account, so that every account's
 * notifications can be set apart from the others' in the system settings. The channel itself is
 * made by NotificationsManager.setNotificationSettings.
 */
public class NotificationChannelHelper {
    private static final String CHANNEL_PREFIX = "new_mail_";
    private static final String GROUP_PREFIX = "account_";

    /**
     * For example, "new_mail_me@example.com".
     */
    public static String getChannelId(String emailAddress) {
        return CHANNEL_PREFIX + emailAddress;
    }

    /**
     * For example, "account_me@example.com".
     */
    public static String getGroupId(String emailAddress) {
        return GROUP_PREFIX + emailAddress;
    }
}
