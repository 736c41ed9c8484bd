/*
 * Holds one contact or caller as the dialer shows it: name parts, phone numbers, the most recent
 * call, search-match state and detail lists for emails, websites, IMs, postal addresses, events
 * and relations. Phone numbers are deduplicated with PhoneNumberUtils.compare, and the number
 * flagged primary is tracked separately. setLastCall passes a call and its aliases down to each
 * number that matches. compareTo orders contacts by favorite status when the setting asks for it,
 * then by last call, then by name under a locale collator. Search results record the matched field
 * as a match mode, and createSpannableString rebuilds the highlight into a 'Name (field)' label,
 * while toString, getNameAsNumber and getDisplayDate cache their output on first use.
 */
package com.evletix.dialer.data;

import android.content.Context;
import android.graphics.Color;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.evletix.dialer.utils.ConvertStringToNumber;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.Utils;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Contact implements Comparable<Contact>, Serializable {
    /**
     * Match modes record which field a search hit. Only MATCH_NICKNAME, MATCH_ORGANIZATION and
     * MATCH_NOTES change the label built by createSpannableString; the other modes leave the given
     * span as it is.
     */
    public static final int MATCH_NONE = 0;
    public static final int MATCH_NAME = 1;
    public static final int MATCH_NICKNAME = 2;
    public static final int MATCH_ORGANIZATION = 3;
    public static final int MATCH_NOTES = 4;
    public static final int MATCH_PHONE_NUMBER = 5;

    private static final String LOG_TAG = Contact.class.getSimpleName();
    /**
     * Live list of every number, hidden ones included; null until the first addPhoneNumber or
     * setPhoneNumbers.
     */
    private List<PhoneNumber> mPhoneNumbers;

    /**
     * The detail lists below are created on first add and stay null for a contact that has none,
     * so callers of their getters must handle null.
     */
    private List<Email> mEmails;
    private List<Website> mWebsites;
    private List<Im> mIms;
    private List<StructuredPostal> mStructuredPostals;
    private List<Event> mEvents;
    private List<Relation> mRelations;

    private boolean mIsFavorite;
    private String mFirstName;
    /**
     * Points at the last added number flagged primary; only addPhoneNumber and the copy
     * constructor set it.
     */
    private PhoneNumber mPrimaryPhoneNumber;
    private String mMiddleName;
    private String mLastName;
    private String mDisplayName;
    /**
     * Most recent call; setLastCall replaces it only with a call that compares lower.
     */
    private CallLogItem mLastCall;
    private String mLookupKey;
    private String mPhotoUri;
    private String mOrganization;
    private long mId;
    /**
     * Cached keypad-digit form of toString, built on the first getNameAsNumber.
     */
    private String mNameAsNumber;
    private String mNickname;
    private String mNote;
    /**
     * Shared by all instances and created on the first compareTo with PRIMARY strength, so case
     * and accent differences do not affect name order.
     */
    private static Collator sCollator;
    private int mMatchMode;
    private SpannableString mSpannableString;
    /**
     * Cached formatted date of mLastCall; see getDisplayDate.
     */
    private CharSequence mDisplayLastCall;
    private boolean mUnknown;
    /**
     * Name that toString builds from first, middle and last name when there is no display name.
     * Once set it is reused, so later changes to the name parts do not show while mDisplayName
     * stays null.
     */
    private String mShowName = null;
    private boolean matchOrganization;

    /**
     * Returns the first visible number whose spannable string is set, or null. Hidden numbers are
     * skipped because the loop goes through getPhoneNumbers.
     */
    public PhoneNumber getMatchedNumber() {
        List<PhoneNumber> numbers = getPhoneNumbers();
        for (PhoneNumber num : numbers) {
            if (num.getSpannableString() != null) return num;
        }

        return null;
    }

    public Contact() {
    }

    /**
     * Builds a contact for a caller from a call log entry: the number serves as display name and
     * becomes the single phone number, carrying the same call.
     */
    public Contact(final CallLogItem call) {
        mDisplayName = call.getNumber();
        mLastCall = call;
        addPhoneNumber(new PhoneNumber(call));
    }

    /**
     * Copies the last call and each phone number into new objects and resets match state and the
     * cached date. The email, website, IM, address, event and relation lists are not carried over
     * and stay null in the copy.
     */
    public Contact(final Contact contact) {
        mFirstName = contact.getFirstName();
        mLastName = contact.getLastName();
        mMiddleName = contact.getMiddleName();
        mDisplayName = contact.getDisplayName();
        mLastCall = contact.getLastCall() != null ? new CallLogItem(contact.getLastCall()) : null;
        mIsFavorite = contact.isFavorite();
        mLookupKey = contact.getLookupKey();
        mPhotoUri = contact.getPhotoUri();
        mOrganization = contact.getOrganization();
        mId = contact.getId();
        mNameAsNumber = contact.getNameAsNumber();
        mSpannableString = null;
        mNickname = contact.getNickname();
        mNote = contact.getNote();
        mMatchMode = MATCH_NONE;
        mDisplayLastCall = null;
        // Set before the loop so the copy keeps the source's primary object when no copied number
        // is flagged primary; otherwise addPhoneNumber replaces it with the copy.
        mPrimaryPhoneNumber = contact.getPrimaryPhoneNumber();
        if (contact.getAllPhoneNumbers() != null) {
            for (PhoneNumber pn : contact.getAllPhoneNumbers()) {
                addPhoneNumber(new PhoneNumber(pn));
            }
        }
    }

    public Contact(String displayName) {
        this.mDisplayName = displayName;
    }

    /**
     * Display name plus one number; type and label keep their defaults.
     */
    public Contact(String displayName, String phoneNumber) {
        mDisplayName = displayName;
        addPhoneNumber(new PhoneNumber(phoneNumber));
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String middleName) {
        this.mMiddleName = middleName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public CallLogItem getLastCall() {
        return mLastCall;
    }

    /**
     * Keeps whichever of the new and the current call compares lower, then hands the new call and
     * its number aliases to each number that PhoneNumberUtils.compare treats as equal. lastCall
     * must not be null.
     */
    public void setLastCall(CallLogItem lastCall) {
        mLastCall = lastCall.compareTo(mLastCall) < 0 ? lastCall : mLastCall;
        if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) return;
        for (PhoneNumber num : mPhoneNumbers) {
            // Every matching entry is updated, not just the first.
            if (PhoneNumberUtils.compare(num.toString(), lastCall.getNumber())) {
                num.setLastCall(lastCall);
                num.addNumberAliases(lastCall.getPhoneNumberAliases());
            }
        }
    }

    public List<PhoneNumber> getAllPhoneNumbers() {
        return mPhoneNumbers;
    }

    /**
     * Returns a new list that holds only the numbers not marked hidden. It is never null and is
     * empty when there are none, and changes to it do not touch the contact.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        List<PhoneNumber> ret = new ArrayList<PhoneNumber>();
        if (mPhoneNumbers == null || mPhoneNumbers.size() == 0) return ret;
        for (PhoneNumber num : mPhoneNumbers) {
            if (!num.isHidden()) {
                ret.add(num);
            }
        }
        return ret;
    }

    /**
     * Replaces the list as given: no deduplication, and mPrimaryPhoneNumber is not updated.
     */
    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.mPhoneNumbers = phoneNumbers;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.mIsFavorite = isFavorite;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.mLookupKey = lookupKey;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.mPhotoUri = photoUri;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public void setOrganization(String company) {
        this.mOrganization = company;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String notes) {
        this.mNote = notes;
    }

    public int getMatchMode() {
        return mMatchMode;
    }

    public void setMatchMode(int matchMode) {
        this.mMatchMode = matchMode;
    }

    public PhoneNumber getPrimaryPhoneNumber() {
        return mPrimaryPhoneNumber;
    }

    /**
     * Adds a number unless an existing one matches it under PhoneNumberUtils.compare; in that case
     * the new one is dropped along with its primary flag. For example, adding 555-0100 after
     * 5550100 keeps only the first.
     */
    public void addPhoneNumber(PhoneNumber phoneNumber) {
        if (mPhoneNumbers == null) mPhoneNumbers = new ArrayList<PhoneNumber>();
        for (PhoneNumber num : mPhoneNumbers) {
            if (PhoneNumberUtils.compare(num.getNumber(), phoneNumber.getNumber())) {
                return;
            }
        }
        mPhoneNumbers.add(phoneNumber);
        // A later primary number replaces an earlier one.
        if (phoneNumber.isPrimary()) {
            mPrimaryPhoneNumber = phoneNumber;
        }
    }

    @Override
    public String toString() {
        String name = "";
        if (mDisplayName != null) name = mDisplayName;
        else if (mShowName != null) name = mShowName;
        else {
            StringBuilder builder = new StringBuilder();
            if (mFirstName != null) builder.append(mFirstName);
            if (mMiddleName != null) builder.append(" ").append(mMiddleName);
            if (mLastName != null) builder.append(" ").append(mLastName);
            if (mFirstName == null && mLastName == null && mMiddleName == null)
                builder.append(mDisplayName);
            mShowName = builder.toString();
            name = mShowName;
        }

        return name;
    }

    @Override
    public int compareTo(Contact another) {
        // Lazy init of the shared collator; at PRIMARY strength 'anne' and 'Anné' compare equal.
        if (sCollator == null) {
            sCollator = Collator.getInstance();
            sCollator.setStrength(Collator.PRIMARY);
        }

        // A favorite against a non-favorite gives -1, which puts the favorite first whatever its
        // calls or name.
        if (SettingsManager.getFavoriteOnTop() && mIsFavorite != another.isFavorite())
            return mIsFavorite ? -1 : 1;

        int retCompareCalls = 0;
        if (mLastCall == null && another.getLastCall() == null) retCompareCalls = 0;
        else if (mLastCall != null) retCompareCalls = mLastCall.compareTo(another.getLastCall());
        else retCompareCalls = another.getLastCall().compareTo(mLastCall) * -1;
        // Name order is used only when the calls tie or both are missing.
        return retCompareCalls != 0 ? retCompareCalls : sCollator.compare(toString(), another.toString());

    }

    public String getNameAsNumber() {
        // Computed once from toString through ConvertStringToNumber; after that only
        // setNameAsNumber replaces it.
        if (mNameAsNumber == null) {
            mNameAsNumber = ConvertStringToNumber.nameToNumber(toString());
        }

        return mNameAsNumber;
    }

    public void setNameAsNumber(String nameAsNumber) {
        mNameAsNumber = nameAsNumber;
    }

    /**
     * Turns a search highlight into the row label for nickname, organization and notes matches.
     * The result is 'Name (field)': from the opening parenthesis on it is drawn smaller and gray,
     * and each input ForegroundColorSpan is shifted by the name length plus two. Example: name
     * 'Ann', nickname 'Bo' and an input span over 0..2 give 'Ann (Bo)', gray over 4..8 and the
     * highlight over 5..7. Other modes return the input unchanged, and null input returns null.
     */
    public SpannableString createSpannableString(SpannableString span, int matchMode) {

        SpannableString sstring = span;
        if (span == null) sstring = null;
        else {
            switch (matchMode) {
                case MATCH_NICKNAME:
                    SpannableStringBuilder ssbNickname = new SpannableStringBuilder();
                    ssbNickname.append(toString()).append(" (").append(mNickname).append(")");
                    sstring = SpannableString.valueOf(ssbNickname);

                    // Only foreground colour spans are carried over. The input is taken to hold
                    // highlights over the field text alone, indexed from zero.
                    ForegroundColorSpan[] spans = span.getSpans(0, span.length(), ForegroundColorSpan.class);
                    sstring.setSpan(new AbsoluteSizeSpan(Utils.getSpanSize()), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sstring.setSpan(new ForegroundColorSpan(Color.GRAY), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for (ForegroundColorSpan sp : spans) {
                        // The offset adds two for the space and the opening parenthesis. The same
                        // span objects are reused and keep their original flags.
                        sstring.setSpan(sp, toString().length() + 2 + span.getSpanStart(sp), toString().length() + 2 + span.getSpanEnd(sp), span.getSpanFlags(sp));
                    }
                    break;
                // Same layout as the nickname case, with the organization in parentheses.
                case MATCH_ORGANIZATION:
                    SpannableStringBuilder ssbOrganization = new SpannableStringBuilder();
                    ssbOrganization.append(toString()).append(" (").append(mOrganization).append(")");
                    sstring = SpannableString.valueOf(ssbOrganization);

                    spans = span.getSpans(0, span.length(), ForegroundColorSpan.class);
                    sstring.setSpan(new AbsoluteSizeSpan(Utils.getSpanSize()), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sstring.setSpan(new ForegroundColorSpan(Color.GRAY), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for (ForegroundColorSpan sp : spans) {
                        sstring.setSpan(sp, toString().length() + 2 + span.getSpanStart(sp), toString().length() + 2 + span.getSpanEnd(sp), span.getSpanFlags(sp));
                    }
                    break;
                // Same layout, with the note text in parentheses.
                case MATCH_NOTES:
                    SpannableStringBuilder ssbNotes = new SpannableStringBuilder();
                    ssbNotes.append(toString()).append(" (").append(mNote).append(")");
                    sstring = SpannableString.valueOf(ssbNotes);

                    spans = span.getSpans(0, span.length(), ForegroundColorSpan.class);
                    sstring.setSpan(new AbsoluteSizeSpan(Utils.getSpanSize()), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sstring.setSpan(new ForegroundColorSpan(Color.GRAY), toString().length() + 1, sstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for (ForegroundColorSpan sp : spans) {
                        sstring.setSpan(sp, toString().length() + 2 + span.getSpanStart(sp), toString().length() + 2 + span.getSpanEnd(sp), span.getSpanFlags(sp));
                    }
                    break;

            }
        }
        return sstring;

    }

    public Spannable getSpannableString() {
        return mSpannableString;
    }

    public void setSpannableString(SpannableString mSpannableString) {
        this.mSpannableString = mSpannableString;
    }


    /**
     * Returns the formatted time of the last call, or an empty string when there is none. The
     * result is cached, but a call within 86400000 ms (24 hours) of now, in either direction, is
     * formatted again on every call.
     */
    public CharSequence getDisplayDate(Context context) {
        // calls from the last 24 hours are re-formatted each time
        if (mLastCall != null && (mDisplayLastCall == null || Math.abs(System.currentTimeMillis() - mLastCall.getDate()) < 86400000L)) {
            mDisplayLastCall = mLastCall.getDisplayDateTime(context);
        }
        return mLastCall == null ? "" : mDisplayLastCall;
    }

    /**
     * Drops the cached date here and in the call so the next getDisplayDate formats it again.
     */
    public void clearDisplayDate() {
        if (mDisplayLastCall != null) mDisplayLastCall = null;
        if (mLastCall != null) mLastCall.clearDisplayDateTime();
    }

    /**
     * Sorts the live list in place with PhoneNumber.compareTo, which reads settings through the
     * application context; lists of zero or one entry are left alone.
     */
    public void sortPhoneNumbers() {
        if (mPhoneNumbers != null && mPhoneNumbers.size() > 1) Collections.sort(mPhoneNumbers);
    }

    public void setUnknown(boolean isUnknown) {
        mUnknown = isUnknown;
    }

    public boolean isUnknown() {
        return mUnknown;
    }

    /**
     * Returns the first number, hidden ones included, that PhoneNumberUtils.compare matches to
     * phoneNumber, or null. The list must already exist because the loop reads it directly.
     */
    public PhoneNumber getMatchingNumber(String phoneNumber) {
        for (PhoneNumber num : mPhoneNumbers) {
            if (PhoneNumberUtils.compare(num.toString(), phoneNumber)) {
                return num;
            }
        }
        return null;
    }

    /**
     * Each add method creates its list on first use and appends without checking for duplicates;
     * the new entry resolves its own label from typeId when label is empty.
     */
    public void addEmail(String email, String label, int typeId) {
        if (mEmails == null) mEmails = new ArrayList<Email>();
        mEmails.add(new Email(email, label, typeId));
    }

    public void addWebsite(String url, String label, int typeId) {
        if (mWebsites == null) mWebsites = new ArrayList<Website>();
        mWebsites.add(new Website(url, label, typeId));
    }

    public void addIm(String value, String label, int typeId) {
        if (mIms == null) mIms = new ArrayList<Im>();
        mIms.add(new Im(value, label, typeId));
    }

    public void addStructuredPostal(String address, String label, int typeId) {
        if (mStructuredPostals == null) mStructuredPostals = new ArrayList<StructuredPostal>();
        mStructuredPostals.add(new StructuredPostal(address, label, typeId));
    }

    public List<Email> getEmails() {
        return mEmails;
    }

    public List<Website> getWebsites() {
        return mWebsites;
    }

    public List<Im> getIms() {
        return mIms;
    }

    public List<StructuredPostal> getStructuredPostals() {
        return mStructuredPostals;
    }

    public List<Event> getEvents() {
        return mEvents;
    }

    public List<Relation> getRelations() {
        return mRelations;
    }

    public void addEvent(String date, String label, int typeId) {
        if (mEvents == null) mEvents = new ArrayList<Event>();
        mEvents.add(new Event(date, label, typeId));
    }

    public void addRelation(String name, String label, int typeId) {
        if (mRelations == null) mRelations = new ArrayList<Relation>();
        mRelations.add(new Relation(name, label, typeId));
    }
}
