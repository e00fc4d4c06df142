package com.zalroria.boomerang.util;

import com.zalroria.boomerang.storage.EmailAddress;

/**
 * What an account can do, decided by its type. Gmail has labels (a thread may carry many), while
 * Outlook and Exchange have folders (moving a thread takes it out of its folder).
 */
public class AccountCapabilities {

    private final AccountType accountType;

    public AccountCapabilities(AccountType accountType) {
        this.accountType = accountType;
    }

    /**
     * Reads the type saved for the address, see Preferences.getAccountType.
     */
    public AccountCapabilities(String emailAddress) {
        this(Preferences.getAccountType(emailAddress));
    }

    public AccountCapabilities(EmailAddress emailAddress) {
        this(emailAddress.getAddress());
    }

    public AccountType getAccountType() {
        return accountType;
    }

    /**
     * Gmail drafts live in their threads, so they show up under any label and must be filtered
     * out of lists other than Drafts.
     */
    public boolean canDraftsAppearAnyWhere() {
        return accountType == AccountType.GMAIL;
    }

    /**
     * Only Gmail can add several labels to a thread; the other types move it to a folder.
     */
    public boolean canLabelEmails() {
        return accountType == AccountType.GMAIL;
    }

    /**
     * Whether the label can be taken off a thread. On Gmail, system labels other than Inbox,
     * Important, Trash and Spam stay (see GmailUtil.canRemoveLabel). On folder accounts every
     * folder can be left, but the views that are not folders (All, Starred, Important, Unread,
     * Search) cannot be removed.
     */
    public boolean canRemoveLabel(String label) {
        if (accountType == AccountType.GMAIL) {
            return GmailUtil.canRemoveLabel(label);
        }
        return !(label.equals("\\All") || label.equals("\\Starred") || label.equals("\\Important")
                || label.equals("\\Unread") || label.equals("\\Search"));
    }

    /**
     * Gmail accounts can fetch mail in the background without showing notifications.
     */
    public boolean canSeparateNotificationsAndBackgroundFetch() {
        return accountType == AccountType.GMAIL;
    }

    /**
     * Exchange has no archive of its own; archived mail goes to a folder the user picks.
     */
    public boolean canSpecifyArchiveFolder() {
        return accountType == AccountType.EXCHANGE;
    }

    /**
     * Reports of garbled messages are taken for Gmail accounts.
     */
    public boolean canSubmitGarbledText() {
        return accountType == AccountType.GMAIL;
    }

    /**
     * Send-as aliases are Gmail's.
     */
    public boolean canUseSendAs() {
        return accountType == AccountType.GMAIL;
    }

    /**
     * The calendar tools inside messages work with Gmail and Outlook calendars.
     */
    public boolean canUseBoomerangCalendar() {
        return accountType == AccountType.GMAIL || accountType == AccountType.OUTLOOK;
    }
}
