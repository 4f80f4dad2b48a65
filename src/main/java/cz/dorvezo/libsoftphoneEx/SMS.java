/*
 * Defines the Java side of text messaging: enums for direction, send status and sort order, a
 * native-backed Message handle, a plain Recipient value, and the FetchConstraint and FetchResult
 * pair used for queries. Message and FetchResult extend PointerHolder and release their native
 * side through a native release method. Message setters declare ReadOnlyException, so callers must
 * handle a refused edit.
 */
package cz.dorvezo.libsoftphoneEx;

import cz.dorvezo.ali.PointerHolder;

public final class SMS {
    public enum Direction {
        unknown,
        incoming,
        outgoing
    }

    public enum Status {
        Initial,
        Sending,
        SendingPartialSuccess,
        SendFailed,
        SendPartialSuccess,
        SendSuccessful,
    }

    public enum OrderDirection {
        ascending, descending
    }

    public static final class Message extends PointerHolder {
        /**
         * Public factory for a new native-backed message, since Message declares no Java
         * constructor of its own.
         */
        public native static Message create();
        public native int getMessageId();
        public native String getAccountId();
        public native Status getStatus();
        public native String getRecipients();
        public native String getRecipientTitles();
        /**
         * Recipients are read by position, which pairs with getRecipientCount, while
         * setRecipientSent and isRecipientSuccessful key on the address string instead.
         */
        public native Recipient getRecipient(int index);
        public native int getRecipientCount();
        public native String getText();
        public native void setText(String text) throws ReadOnlyException;
        public native long getSentDate();
        public native void setSentDate(long timestamp) throws ReadOnlyException;
        public native void setUnread() throws ReadOnlyException;
        public native int getUnreadCount();
        public native Direction getDirection();
        public native void setDirection(Direction direction) throws ReadOnlyException;
        public native boolean isDirty();
        public native void addRecipient(Recipient recipient) throws ReadOnlyException;
        public native void setAccountId(String accountId) throws ReadOnlyException;
        public native void setRecipient(int index, Recipient recipient) throws ReadOnlyException;
        public native void removeRecipient(int index) throws ReadOnlyException;
        public native boolean setRecipientSent(String address) throws ReadOnlyException;
        public native int getSuccessfulRecipientCount();
        public native boolean isRecipientSuccessful(String address);
        @Override
        public native void release();
    }

    /**
     * With the public constructor only the address is set at creation; contactId stays 0 and title
     * stays null until these public fields are assigned.
     */
    public static final class Recipient {
        public long contactId = 0L;
        public String address;
        public String title;

        public Recipient(String address) {
            this.address = address;
        }

        private Recipient(String address, String title, long contactId) {
            this.address = address;
            this.title = title;
            this.contactId = contactId;
        }
    }


    public static final class FetchConstraint {
        public long startAt;
        public int limit;

        public OrderDirection orderDirection;
        public long sentDateFrom;
        public long sentDateTo;
        public int messageId;
        public String recipients;

        /**
         * Defaults: start at 0, limit -1, descending order, both sent dates and messageId 0, and
         * recipients left null.
         */
        public FetchConstraint() {
            startAt = 0;
            limit = -1;
            orderDirection = OrderDirection.descending;
            sentDateFrom = 0;
            sentDateTo = 0;
            messageId = 0;
        }

        private FetchConstraint(long startAt, int limit, OrderDirection orderDirection, long sentDateFrom, long sentDateTo, int messageId, String recipients) {
            this.startAt = startAt;
            this.limit = limit;
            this.orderDirection = orderDirection;
            this.sentDateFrom = sentDateFrom;
            this.sentDateTo = sentDateTo;
            this.messageId = messageId;
            this.recipients = recipients;
        }
    }


    /**
     * The private constructor keeps Java callers from building one; instances come back from the
     * Messaging fetch methods, and removeMessage hands back the Message taken out at that index.
     */
    public static final class FetchResult extends PointerHolder {
        private FetchResult() {}

        public native int getFetchedCount();
        public native int getTotalCount();
        public native Message getMessage(int index);
        public native boolean isEmpty();
        public native Message removeMessage(int index);
        @Override
        public native void release();
    }
}
