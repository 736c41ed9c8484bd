/*
 * Represents one phone number of a contact: its type, optional custom label, primary and hidden
 * flags, most recent call, search highlight, and other forms of the number seen in the call log.
 * Icons and labels come from the type code, and getIntent and getMessageIntent build call and SMS
 * intents for the number. compareTo sets the order of a contact's numbers from the
 * "usePhoneNumber" setting: at 0 only the primary flag counts, otherwise recent calls come first.
 * Label lookup and sorting both need DialerApplication's context.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextUtils;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhoneNumber implements Comparable<PhoneNumber>, Serializable {
    private int mType;
    private String mLabel;
    private String mNumber;
    private CallLogItem mLastCall;
    private boolean mIsPrimary = false;
    /**
     * Search highlight for this number; Contact.getMatchedNumber picks the first visible number
     * that has one.
     */
    private SpannableString mSpannableString;
    /**
     * Other forms of this number taken from call log entries; null until the first alias is added.
     */
    private List<String> mNumberAliases;
    /**
     * Hidden numbers are left out of Contact.getPhoneNumbers but kept in the full list.
     */
    private boolean mIsHidden;

    public PhoneNumber() {
    }

    /**
     * Takes number, call and type from a call log entry; the label stays empty, so getLabel falls
     * back to the type label.
     */
    public PhoneNumber(CallLogItem call) {
        mNumber = call.getNumber();
        mLastCall = call;
        mType = call.getNumberType();
    }

    /**
     * The last call and alias list are copied into new objects, and the search highlight is reset.
     */
    public PhoneNumber(final PhoneNumber phoneNumber) {
        mNumber = phoneNumber.getNumber();
        mType = phoneNumber.getType();
        mLabel = phoneNumber.mLabel;
        mIsPrimary = phoneNumber.isPrimary();
        mSpannableString = null;
        mLastCall = phoneNumber.getLastCall() != null ? new CallLogItem(phoneNumber.getLastCall()) : null;
        if (phoneNumber.getNumberAliases() != null)
            for (String a : phoneNumber.getNumberAliases()) addNumberAlias(a);
        mIsHidden = phoneNumber.isHidden();
    }

    public PhoneNumber(String number) {
        mNumber = number;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Returns the custom label when it is non-empty, otherwise the platform label for mType; for
     * example, TYPE_MOBILE gives the localized label for mobile.
     */
    public String getLabel() {
        String ret;
        if (!TextUtils.isEmpty(mLabel)) ret = mLabel;
        else {
            Context c = DialerApplication.getContext();
            ret = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(c.getResources(), mType, mLabel);
        }

        return ret;
    }

    public boolean isPrimary() {
        return mIsPrimary;
    }

    public void setPrimary(boolean primary) {
        this.mIsPrimary = primary;
    }

    @Override
    public String toString() {
        return mNumber;
    }

    public void setSpannableString(SpannableString spannableString) {
        this.mSpannableString = spannableString;
    }

    public SpannableString getSpannableString() {
        return mSpannableString;
    }

    public int getIconRes() {
        return getIconRes(mType);
    }

    public int getSmallIconRes() {
        return getSmallIconRes(mType);
    }

    /**
     * Maps a type code to a large icon. Home, mobile, work fax and car have their own icons, and
     * the three work types keep the work icon. Every other type, custom included, gets the default
     * icon: TYPE_WORK_PAGER gives ic_phone_work, TYPE_PAGER gives ic_phone_default.
     */
    public static int getIconRes(int type) {
        int ret = R.drawable.ic_phone_work;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                ret = R.drawable.ic_phone_home;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                ret = R.drawable.ic_phone_mobile;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                ret = R.drawable.ic_phone_fax;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                ret = R.drawable.ic_phone_car;
                break;
            default:
                ret = R.drawable.ic_phone_default;
                break;
        }

        return ret;
    }

    /**
     * Same mapping as getIconRes, using the small icon variants.
     */
    public static int getSmallIconRes(int type) {
        int ret = R.drawable.ic_phone_work_small;
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                ret = R.drawable.ic_phone_home_small;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                ret = R.drawable.ic_phone_mobile_small;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                ret = R.drawable.ic_phone_fax_small;
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                ret = R.drawable.ic_phone_car_small;
                break;
            default:
                ret = R.drawable.ic_phone_default_small;
                break;
        }

        return ret;
    }

    public void setLastCall(CallLogItem lastCall) {
        mLastCall = lastCall;
    }

    public CallLogItem getLastCall() {
        return mLastCall;
    }

    /**
     * A null number sorts after a set one. If the "usePhoneNumber" setting is 0, only the primary
     * flag decides and equal flags tie. Otherwise numbers whose last calls compare unequal are
     * ordered by those calls. A number without a call goes after one with a call, then primary
     * comes before non-primary, then the number strings decide.
     */
    @Override
    public int compareTo(PhoneNumber another) {
        if ((another == null || another.getNumber() == null) && mNumber == null) return 0;
        if ((another == null || another.getNumber() == null)) return -1;
        if (mNumber == null) return 1;

        // The reversed Boolean comparison puts primary first: this primary and another not gives
        // false.compareTo(true), which is -1.
        if (SettingsManager.getInt(DialerApplication.getContext(), "usePhoneNumber") == 0)
            return ((Boolean) another.isPrimary()).compareTo(isPrimary());
        if (mLastCall != null) {
            int retCompareCalls = mLastCall.compareTo(another.getLastCall());
            if (retCompareCalls != 0) return retCompareCalls;
        }
        // Reached when this number has no call; it goes after a number that has one, while two
        // numbers without calls fall through to the primary and string checks.
        if (mLastCall == null && another.getLastCall() != null) return 1;
        int retCompareIsPrimary = ((Boolean) another.isPrimary()).compareTo(isPrimary());
        if (retCompareIsPrimary != 0) return retCompareIsPrimary;
        // Plain String order, so '+1555' sorts before '555' because '+' comes before the digits.
        return mNumber.compareTo(another.getNumber());
    }

    /**
     * Aliases are deduplicated by exact string equality, so differently formatted forms of one
     * number are all kept.
     */
    public void addNumberAlias(String alias) {
        if (mNumberAliases == null) mNumberAliases = new ArrayList<String>();
        if (!mNumberAliases.contains(alias)) {
            mNumberAliases.add(alias);
        }
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setIsHidden(boolean hidden) {
        mIsHidden = hidden;
    }

    public List<String> getNumberAliases() {
        return mNumberAliases;
    }

    /**
     * A null list is ignored; otherwise each alias goes through addNumberAlias.
     */
    public void addNumberAliases(List<String> phoneNumberAliases) {
        if (phoneNumberAliases == null) return;
        for (String num : phoneNumberAliases) addNumberAlias(num);
    }

    /**
     * Uri.fromParts encodes the number, so characters such as '#' survive in the tel URI.
     * ACTION_CALL places the call directly and needs the CALL_PHONE permission.
     */
    public Intent getIntent() {
        Uri uri = Uri.fromParts("tel", mNumber, null);
        return new Intent(Intent.ACTION_CALL, uri);
    }

    /**
     * Opens a messaging app addressed to the number through an smsto URI.
     */
    public Intent getMessageIntent() {
        Uri uri = Uri.fromParts("smsto", mNumber, null);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        return intent;
    }

}
