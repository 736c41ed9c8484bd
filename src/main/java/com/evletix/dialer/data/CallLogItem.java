/*
 * Holds one call log entry with its type, date, duration and number, plus an optional contact
 * lookup key and alternate numbers, and lazily formats its date, time and duration for display.
 * The formatted strings act as a cache. setupDisplayDateTime fills them, clearDisplayDateTime and
 * the copy constructor reset them, and getDisplayDateTime refills them when the date or time is
 * missing. compareTo orders items by date, newest first, which CallLogCRUD.collect uses to keep
 * the latest call per number.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.text.format.DateUtils;

import com.evletix.dialer.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class CallLogItem implements Comparable<CallLogItem>, Serializable {
    private int mType;
    private long mDate;
    private long mDuration;
    private String mNumber;
    private int mNumberType;
    private String mLookupKey;

    private String mDisplayDate;
    private String mDisplayTime;
    private String mDisplayTimeWithPrep;
    private CharSequence mDurationString;

    private List<String> mPhoneNumberAliases;

    public CallLogItem() {
        super();
    }

    /**
     * Copies the call data but not the formatted strings, which start null so they are rebuilt for
     * the copy. Aliases are re-added into a list of the copy's own, so aliases added later to
     * either item do not affect the other.
     */
    public CallLogItem(CallLogItem lastCall) {
        mType = lastCall.getType();
        mDate = lastCall.getDate();
        mDuration = lastCall.getDuration();
        mNumber = lastCall.getNumber();
        mLookupKey = lastCall.getLookupKey();
        mNumberType = lastCall.getNumberType();
        mDisplayDate = null;
        mDisplayTime = null;
        mDisplayTimeWithPrep = null;
        mDurationString = null;

        if(lastCall.getPhoneNumberAliases() != null) {
            for(String phone : lastCall.getPhoneNumberAliases()) {
                addPhoneNumberAlias(phone);
            }
        }
    }

    public void clearDisplayDateTime() {
        mDisplayDate = null;
        mDisplayTime = null;
        mDisplayTimeWithPrep = null;
        mDurationString = null;
    }

    /**
     * Today's calls show the localized "today" string, and other calls show a relative span
     * counted in whole days with abbreviated wording; the duration string is built here too.
     */
    public void setupDisplayDateTime(Context context) {
        mDisplayDate = DateUtils.isToday(mDate) ? context.getResources().getString(R.string.today) :
            (String) DateUtils.getRelativeTimeSpanString(mDate, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL);
        mDisplayTime =  DateUtils.formatDateTime(context, mDate, DateUtils.FORMAT_SHOW_TIME);
        mDisplayTimeWithPrep = (String) DateUtils.getRelativeTimeSpanString(context, mDate, true);

        mDurationString = durationToString();
    }

    public String getDisplayDate() {
        return mDisplayDate;
    }

    public String getDisplayTime() {
        return mDisplayTime;
    }

    public String getDisplayTimeWithPrep() {
        return mDisplayTimeWithPrep;
    }

    public String durationToString() {
        // mDuration is in seconds, as the call log stores it. For example, 125 gives 2 and 5, so
        // "2m 5s"; 60 gives "1m 0s"; 45 gives "45s".
        long minutes = mDuration / 60;
        long seconds = mDuration - minutes * 60;

        String durationStr;
        if(mDuration >= 60) {
            durationStr = minutes + "m " + seconds + "s";
        } else {
            durationStr = seconds + "s";
        }

        return durationStr;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.mLookupKey = lookupKey;
    }

    /**
     * Maps the call type to an icon. Types 1, 2 and 3 are the platform's incoming, outgoing and
     * missed constants, and the other listed codes share those icons.
     */
    public int getIconRes() {
        int res;

        //TODO: Wyciagnac flagi
        switch(mType) {
            case 1:
            case 1211:
                res = R.drawable.ic_call_incoming;
                break;
            case 2:
            case 1112:
                // An outgoing call with zero duration gets the missed-outgoing icon.
                res = mDuration == 0 ? R.drawable.ic_call_outgoing_missed : R.drawable.ic_call_outgoing;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 12:
            case 813:
            case 814:
            case 820:
            case 823:
            case 1111:
            case 1219:
            case 4601:
                res = R.drawable.ic_call_missed;
                break;
            default:
                // Unknown types are reported silently through ACRA with type and duration, and -1
                // is returned, which is not a drawable id.
                ACRA.getErrorReporter().handleSilentException(
                        new IllegalArgumentException(String.format("Wrong call log type: %d, " +
                                "duration: %d", mType, mDuration)));
                res = -1;
                break;
        }

        return res;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(mNumber)
                .append(", ")
                .append(mDate)
                .toString();
    }

    public CharSequence getDisplayDateTime(Context context) {
        // Formats on first use, or again after clearDisplayDateTime.
        if(mDisplayDate == null || mDisplayTime == null) {
            setupDisplayDateTime(context);
        }

        try {
            return mDisplayDate + ", " + mDisplayTime;
        } catch(NullPointerException exc) {
            throw new NullPointerException(String.format("NullPointerException (%s, %s, %d, %d)",
                    mDisplayDate, mDisplayTime, mDate, System.currentTimeMillis()));
        }
    }

    @Override
    public int compareTo(CallLogItem callLogItem) {
        int ret;

        if(callLogItem == null) {
            ret = -1;
        } else if(mDate == callLogItem.getDate()){
            ret = 0;
        } else {
            if(mDate > callLogItem.getDate()) {
                ret = -1;
            } else {
                ret = 1;
            }
        }

        return ret;
    }

    public int getNumberType() {
        return mNumberType;
    }

    public void setNumberType(int type) {
        mNumberType = type;
    }

    /**
     * The list is created on the first add, and duplicate numbers are kept.
     */
    public void addPhoneNumberAlias(String number) {
        if(mPhoneNumberAliases == null) {
            mPhoneNumberAliases = new ArrayList<String>();
        }

        mPhoneNumberAliases.add(number);
    }

    public List<String> getPhoneNumberAliases() {
        return mPhoneNumberAliases;
    }

    public CharSequence getDurationString() {
        return mDurationString;
    }
}
