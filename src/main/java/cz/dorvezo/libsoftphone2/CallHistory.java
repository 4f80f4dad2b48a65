package cz.dorvezo.libsoftphone2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cz.dorvezo.libsoftphone.R;

import java.util.Calendar;

/**
 * The engine's call history. The engine keeps the records; getVersion changes whenever they do.
 */
public final class CallHistory {

    public enum Direction {
        incoming,
        outgoing
    }

    public enum Result {
        accepted(R.string.call_history_result_accepted),
        missed(R.string.call_history_result_missed),
        rejected(R.string.call_history_result_rejected),
        busy(R.string.call_history_result_busy),
        answered(R.string.call_history_result_answered),
        unanswered(R.string.call_history_result_unanswered),
        canceled(R.string.call_history_result_canceled),
        error(R.string.call_history_result_error),
        forwarded(R.string.call_history_result_forwarded),
        initiated(R.string.call_history_result_initiated);

        private final int mLabel;

        private Result(int label) {
            mLabel = label;
        }
    }

    /**
     * One call: date is when it started (ms), duration how long it was connected (seconds, so far
     * for a call in progress), recording the path of its recording or null.
     */
    public static final class Record {
        public long id;
        public long date;
        public long duration;
        public String title;
        public String number;
        public String recording;
        public Direction direction;
        public Result result;

        public String getResultLabel(Context context) {
            return context.getString(result.mLabel);
        }

        public String getDurationLabel() {
            return DateUtils.formatElapsedTime(duration);
        }

        /**
         * Time since the call was answered, for a call still in progress: the engine builds its
         * record anew at each read, with the duration so far.
         */
        public String getElapsedLabel() {
            return getDurationLabel();
        }

        public String getTimeLabel(Context context) {
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }

        /**
         * The time for today's calls, "yesterday" for yesterday's, the date otherwise.
         */
        public String getDateLabel(Context context) {
            if (DateUtils.isToday(date))
                return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME);
            if (DateUtils.isToday(date + DateUtils.DAY_IN_MILLIS))
                return context.getString(R.string.yesterday);
            return DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE);
        }

        /**
         * Whether this record folds into one history group with other: the same number on the
         * same day.
         */
        public boolean group(Record other) {
            return other != null && TextUtils.equals(number, other.number) && day(date) == day(other.date);
        }

        private static int day(long time) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
        }
    }

    public native static Record[] getAllRecords();
    /**
     * Records added or changed since the previous call.
     */
    public native static Record[] getChangedRecords();
    public native static Record getRecord(long id);
    public native static long getVersion();
    public native static void deleteRecord(long id);
    public native static void deleteAllRecords();
    /**
     * Returns whether any record was deleted.
     */
    public native static boolean deleteMissedRecords();
    public native static void deleteRecording(long id);
}
