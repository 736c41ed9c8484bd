/*
 * Shows the dialer's contact list with a slide-in numeric keypad, a number field that filters the
 * list as digits are typed, and an action-bar SearchView for text search. A loader fills
 * DialerListAdapter with contacts, and the first finished load inflates the keypad from its
 * ViewStub. Taps, double taps, long presses, swipes and quick actions are routed to IntentUtils
 * calls according to SettingsManager values, and a contextual action mode offers per-number
 * actions for the selected contact. The keypad, search view and bottom bar share state through
 * several fields, so that showing one of them hides or restyles the others. When the
 * "closeAfterCall" setting is on, a PhoneStateListener finishes the activity once a call ends.
 */
package com.evletix.dialer.fragments;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;
import com.evletix.dialer.activities.ChangeLogActivity;
import com.evletix.dialer.SpeedDial;
import com.evletix.dialer.DialerSettings;
import com.evletix.dialer.adapters.DialerListAdapter;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.loaders.DialerLoader;
import com.evletix.dialer.loaders.ImageLoader;
import com.evletix.dialer.utilities.IntentUtils;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.SpecialCharSequenceMgr;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.utilities.Utils;
import com.evletix.dialer.view.DialerListItem;
import com.evletix.dialer.view.KeypadContainerLayout;
import com.evletix.dialer.view.KeypadLayout;
import com.evletix.dialer.view.NumberEdit;
import com.evletix.dialer.view.NumberEditContainer;
import com.evletix.dialer.view.OldDialerItem;
import com.evletix.dialer.view.SuperToast;
import com.evletix.dialer.view.coordinates.DialerItemCoordinates;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import pl.garbetor.XListView.XLayout;
import pl.garbetor.XListView.XListView;
import pl.garbetor.XListView.menu.XListFragmentSupport;

/**
 * Works as the loader callback for the contact list and as the long-click and double-click
 * listener of its XListView, so the list events and the loaded data all end up in this class.
 */
public class ContactListFragment extends XListFragmentSupport implements
        LoaderManager.LoaderCallbacks<List<Contact>>,
        AdapterView.OnItemLongClickListener, XListView.OnDoubleClickListener {

    private static final String LOG_TAG = "ContactListFragment";

    /**
     * Id passed to the LoaderManager, used again when refreshing so that the same DialerLoader
     * instance is reloaded.
     */
    private static final int CONTACTS_LOADER = 0;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onActivityCreated; the values
     * are applied only later, when initKeypad inflates the keypad.
     */
    private static final String FILTER_STATE = "filter";
    private static final String KEYPAD_HIDDEN_STATE = "keypadHidden";

    private DialerListAdapter mAdapter;

    private KeypadContainerLayout mKeypadContainer;
    private NumberEditContainer mNumberEditContainer;
    private NumberEdit mNumberEdit;
    private KeypadLayout mKeypad;

    private ImageButton mShowKeypad;

    private ImageView mSearchButton;

    private View mBottomBar;
    private ImageButton mCallButton;

    /**
     * True while the action-bar SearchView replaces the title; onBackPressed reads it to decide
     * whether Back only closes the search.
     */
    private boolean mSearchShown;

    private MenuItem mRefreshMenuItem;

    /**
     * Number-field text restored from saved state; initKeypad puts it back into the field once
     * that field exists.
     */
    private String mFilter;

    private ThemeHelper mThemeHelper;

    /**
     * Row height last used by the adapter; onResume compares it with DialerItemCoordinates to tell
     * when rows must be re-measured.
     */
    private int mContactItemHeight;

    /**
     * Non-null only while the contextual action mode is open; list clicks then toggle selection
     * instead of running their normal action.
     */
    private ActionMode mActionMode;

    /**
     * Cached value of the "hideActionBar" setting, refreshed in onResume; when true, refresh and
     * add-contact are moved to the overflow menu.
     */
    private boolean mHideActionBar = false;

    /**
     * Whether the keypad was hidden when state was saved; it is read once, by initKeypad, to hide
     * the keypad again.
     */
    private boolean mKeypadHidden = false;

    private int mAnimDuration;

    /**
     * Tracks whether phoneStateListener is registered with TelephonyManager, so registering and
     * unregistering in onResume and onDestroy never happen twice.
     */
    private boolean mListeningPhoneState;

    private boolean mResumed = false;
    /**
     * Whether the bottom bar currently shows the keypad-hidden look; switchBottomBar uses it to
     * run each drawable transition only once per change.
     */
    private boolean mHidden = false;

    /**
     * Restores saved state, applies theme drawables, and connects the list, bottom bar and
     * SearchView to their listeners; the keypad itself is not yet inflated here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getString(FILTER_STATE, "");
            mKeypadHidden = savedInstanceState.getBoolean(KEYPAD_HIDDEN_STATE, false);
        }
        mThemeHelper = ThemeHelper.getThemeResources(getActivity());
        // Uses the theme colour when a ThemeHelper exists and the default resource colour
        // otherwise, so highlighted matches follow the active theme.
        Utils.setSpanColor(mThemeHelper != null ? mThemeHelper.getColor(R.color.match_color) : getResources().getColor(R.color.match_color));
        mAnimDuration = getResources().getInteger(R.integer.keypadAnimDuration);

        setEmptyText(R.string.no_contacts);
        setHasOptionsMenu(true);

        // The swipe value is a bit mask, 1 for left and 2 for right (see ListTouchListener), so 3
        // enables both directions until the settings are read on the first touch.
        getListView().setAllowSwipe(3);

        mAdapter = new DialerListAdapter(getActivity(), new ImageUpdateListener());

        setListAdapter(mAdapter);
        // Keeps the list hidden until onLoadFinished delivers the first contacts.
        setListShown(false);

        mShowKeypad = (ImageButton) getView().findViewById(R.id.keypad_show);
        mShowKeypad.setOnClickListener(new ShowKeypadListener());

        mBottomBar = getView().findViewById(R.id.bottom_bar);
        mCallButton = (ImageButton) mBottomBar.findViewById(R.id.keypad_call);
        KeypadCallButtonListener keypadCallButtonListener = new KeypadCallButtonListener();
        mCallButton.setOnClickListener(keypadCallButtonListener);
        mCallButton.setOnLongClickListener(keypadCallButtonListener);

        // Built once and placed as the action bar's custom view; it stays invisible until
        // showSearchView turns on DISPLAY_SHOW_CUSTOM. Its query listener filters the adapter
        // through filter(), not quickFilter().
        SearchView searchView = new SearchView(getActivity());
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new NumberEditTextWatcher());
        getActivity().getActionBar().setCustomView(searchView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSearchButton = (ImageView) getView().findViewById(R.id.keypad_search);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchView();
            }
        });

        if (mThemeHelper != null) {
            mShowKeypad.setImageDrawable(mThemeHelper.getDrawable(R.drawable.ic_dialpad));
            mShowKeypad.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.bottom_bar_button_background));
            mBottomBar.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.bottom_bar_background));
            mCallButton.setImageDrawable(mThemeHelper.getDrawable(R.drawable.keypad_call_icon));
            // A two-layer background, idle and active, which NumberEditTextWatcher fades forward
            // when the number field becomes non-empty and back when it empties.
            TransitionDrawable background = new TransitionDrawable(new Drawable[]{
                    mThemeHelper.getDrawable(R.drawable.keypad_call_btn_background),
                    mThemeHelper.getDrawable(R.drawable.keypad_call_btn_background_active)
            });
            mCallButton.setBackgroundDrawable(background);
            mSearchButton.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.bottom_bar_button_background));
            mSearchButton.setImageDrawable(mThemeHelper.getDrawable(R.drawable.ic_action_search));

            getListView().setDivider(mThemeHelper.getDrawable(R.drawable.list_divider));
            getListView().setSelector(mThemeHelper.getDrawable(R.drawable.list_selector));
        }

        getListView().setOnItemLongClickListener(this);
        getListView().setOnTouchListener(new ListTouchListener());
        getListView().setOnDoubleClickListener(this);
    }

    /**
     * Shows the refresh spinner and hides the list before attaching the loader; initLoader reuses
     * an existing loader, so returning to the fragment does not always start a new query.
     */
    @Override
    public void onStart() {
        super.onStart();

        setRefreshActionState(true);
        setListShownNoAnimation(false);
        getLoaderManager().initLoader(CONTACTS_LOADER, null, this);
    }

    /**
     * Unregisters the call-state listener so that the TelephonyManager callback cannot outlive the
     * fragment.
     */
    @Override
    public void onDestroy() {
        if (mListeningPhoneState) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            mListeningPhoneState = false;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_fragment, container, false);
    }

    /**
     * Returns the themed version of a drawable when a ThemeHelper exists, otherwise the plain
     * resource, so the menu and action-mode icons match the theme.
     */
    private Drawable getDrawable(int resourceId) {
        return mThemeHelper != null ? mThemeHelper.getDrawable(resourceId) : getResources().getDrawable(resourceId);
    }

    /**
     * Re-run after each invalidateOptionsMenu call, which showSearchView, hideSearchView and
     * onResume make so that these rules are applied again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean hideActions = false;
        // Actions go to the overflow when the user chose to hide the action bar or when the
        // SearchView occupies it, so the search field keeps the room.
        if (mHideActionBar || (getActivity().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == ActionBar.DISPLAY_SHOW_CUSTOM) {
            hideActions = true;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        MenuItem pasteItem = menu.findItem(R.id.menu_action_paste_number);
        MenuItem refreshItem = menu.findItem(R.id.menu_action_refresh);
        MenuItem addContactItem = menu.findItem(R.id.menu_action_create_contact);
        if (refreshItem != null) {
            refreshItem.setShowAsAction(hideActions ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            refreshItem.setIcon(getDrawable(R.drawable.ic_action_refresh));
        }

        if (addContactItem != null) {
            addContactItem.setShowAsAction(hideActions ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            addContactItem.setIcon(getDrawable(R.drawable.ic_action_add_contact));
        }
        if (pasteItem != null) {
            // Paste is enabled only when the clipboard holds a plain-text clip; an empty clipboard
            // or any other MIME type disables it.
            if (!clipboard.hasPrimaryClip()) {
                pasteItem.setEnabled(false);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // The clipboard holds something other than plain text, so there is nothing to paste.
                pasteItem.setEnabled(false);
            } else {
                pasteItem.setEnabled(true);
            }
        }

    }

    /**
     * Keeps a reference to the refresh item so setRefreshActionState can swap its spinner; at this
     * point only mHideActionBar decides where items are placed, and onPrepareOptionsMenu refines
     * that afterwards.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_activity_dialer, menu);
        mRefreshMenuItem = menu.findItem(R.id.menu_action_refresh);
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        MenuItem pasteItem = menu.findItem(R.id.menu_action_paste_number);
        MenuItem refreshItem = menu.findItem(R.id.menu_action_refresh);
        MenuItem addContactItem = menu.findItem(R.id.menu_action_create_contact);

        refreshItem.setShowAsAction(mHideActionBar ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
        addContactItem.setShowAsAction(mHideActionBar ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (!clipboard.hasPrimaryClip()) {
            pasteItem.setEnabled(false);
        } else if (!clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // The clipboard holds something other than plain text, so there is nothing to paste.
            pasteItem.setEnabled(false);
        } else {
            pasteItem.setEnabled(true);
        }

    }

    /**
     * Returns true only for items it acted on; quick dial for a non-premium user shows a toast but
     * still reports the item as not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The Up button closes the search: the soft keyboard is toggled first and
                // hideSearchView then restores the title and keypad.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);
                hideSearchView();
                handled = true;
            }
            break;
            case R.id.menu_action_create_contact:
                if (mNumberEdit != null) {
                    IntentUtils.createContact(getActivity(), mNumberEdit.getText().toString());
                }
                handled = true;
                break;
            case R.id.menu_action_refresh:
                setRefreshActionState(true);

                // forceLoad on the existing loader reloads the contacts; the spinner set just
                // before is cleared by the loader's onLoadFinished callback.
                getLoaderManager().getLoader(CONTACTS_LOADER).forceLoad();
                handled = true;
                break;
            case R.id.menu_action_paste_number:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                // Takes only the first clip item; a clip without text yields null and the number
                // field is left unchanged.
                ClipData.Item clipData = clipboard.getPrimaryClip().getItemAt(0);
                CharSequence pasteData = clipData.getText();
                // If the clipboard text is not null, put it into the number field
                if (pasteData != null) {
                    if (mNumberEdit != null) {
                        mNumberEdit.setText(pasteData);
                    }
                }
                handled = true;
                break;
            case R.id.menu_quick_dial:
                // Quick dial opens the SpeedDial screen only for premium users; other users get an
                // orange toast instead.
                if (!DialerApplication.isPremium()) {
                    SuperToast.createToast(getActivity(), R.string.premium_feature).setBackgroundColor(
                            getResources().getColor(android.R.color.holo_orange_dark)).show();
                } else {
                    Intent intent = new Intent(getActivity(), SpeedDial.class);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(getActivity(), DialerSettings.class);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Swaps the refresh item's action view for an indeterminate progress layout while loading;
     * before the menu is created mRefreshMenuItem is null and nothing happens.
     */
    public void setRefreshActionState(boolean refreshing) {
        if (mRefreshMenuItem != null) {
            if (refreshing) {
                mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    /**
     * The "contactClickAction" setting chooses what a tap does: 2 calls the contact, 3 opens it,
     * and other values do nothing here (value 1 lets quick actions handle the tap, see
     * ListTouchListener).
     */
    @Override
    public void onListItemClick(XListView l, View v, int position, long id) {
        int contactClickAction = SettingsManager.getInt(getActivity(), "contactClickAction");
        switch (contactClickAction) {
            case 2:
                IntentUtils.callContact(getActivity(), (Contact) mAdapter.getItem(position));
                clearFilter();
                break;
            case 3:
                IntentUtils.showContact(getActivity(), (Contact) mAdapter.getItem(position));
                clearFilter();
                break;
        }
        // While the action mode is open, a tap also goes through the long-click path, so tapping
        // rows adds or removes them from the selection.
        if (mActionMode != null) {
            onItemLongClick(l, v, position, id);
        }
    }

    /**
     * With "contactLongClickAction" set to 2 a long press opens the row's action view; any other
     * value toggles selection and starts or refreshes the action mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
        int contactClickAction = SettingsManager.getInt(getActivity(), "contactLongClickAction");
        switch (contactClickAction) {
            case 2:
                getListView().showActionView(pos);
                break;
            default:
                mAdapter.toggleSelection(pos);
                // The first selection opens the action mode and turns off quick actions and swipes
                // (mask 0) so that gestures cannot fire contact actions while rows are being
                // selected; onDestroyActionMode turns them back on.
                if (mActionMode == null) {
                    mActionMode = getActivity().startActionMode(new CABCallback());
                    getListView().setAllowQuickAction(false);
                    getListView().setAllowSwipe(0);
                } else {
                    mActionMode.invalidate();
                }
                // Each visible XLayout row redraws its upper view so that the change in selection
                // shows at once.
                if (v instanceof XLayout) {
                    XListView listView = (XListView) getListView();
                    final int size = listView.getChildCount();
                    for (int i = 0; i < size; i++) {
                        View view = listView.getChildAt(i);
                        if (view instanceof XLayout) {
                            ((XLayout) view).getAboveView().invalidate();
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Receives photos from ImageLoader and puts them into the matching row on the UI thread.
     */
    private class ImageUpdateListener implements ImageLoader.OnImageLoadedListener {
        private Handler mHandler = new Handler();

        @Override
        public void imageLoaded(final Contact contact, final Bitmap photo) {
            final Activity activity = getActivity();
            Log.i(LOG_TAG, "updatePhoto, " + contact.toString() + ", activity: " + activity);
            // Without an attached activity the delivery is retried every 500 ms until the fragment
            // is attached again.
            if (activity == null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageLoaded(contact, photo);
                    }
                }, 500);
            } else {
                Log.i(LOG_TAG, "updatePhoto, " + contact.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "updatePhoto inner, " + contact.toString());
                        try {
                            // Rows are tagged "id:" plus the contact id, so contact 42 is looked
                            // up as "id:42"; rows scrolled off screen are not found and are
                            // skipped.
                            View view = getListView().findViewWithTag(String.format("id:%d", contact.getId()));
                            if (view instanceof ImageView) {
                                // A bitmap that has already been recycled is skipped, since
                                // drawing it would fail.
                                if (!photo.isRecycled()) {
                                    ((ImageView) view).setImageBitmap(photo);
                                }
                            }
                            if (view instanceof DialerListItem) {
                                if (!photo.isRecycled()) {
                                    ((DialerListItem) view).updatePhoto(photo);
                                }
                            }
                            if (view instanceof OldDialerItem) {
                                if (!photo.isRecycled()) {
                                    ((OldDialerItem) view).updatePhoto(photo);
                                }
                            }
                        } catch (IllegalStateException e) {
                            Log.w(LOG_TAG, e);
                            mHandler.postDelayed(this, 500);
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the DialerLoader and ties its start and finish callbacks to the refresh spinner, so
     * a reload started by the loader itself also shows progress.
     */
    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        DialerLoader loader = new DialerLoader(getActivity());

        loader.setOnLoadListener(new DialerLoader.OnLoadListener() {
            @Override
            public void onLoadStarted() {
                setRefreshActionState(true);
            }

            @Override
            public void onLoadFinished() {
                setRefreshActionState(false);
            }
        });

        return loader;
    }

    /**
     * A null result is ignored and the previous list stays in place.
     */
    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        Log.i(LOG_TAG, "loaded!" + data);
        if (data != null) {
            mAdapter.setContactList(data);
            setRefreshActionState(false);

            // The first finished load inflates the keypad; later loads find no ViewStub and
            // initKeypad does nothing.
            initKeypad();

            // Animates the list in only while the fragment is resumed, otherwise shows it at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // Reapplies the current number-field text to the new list, so a reload keeps the same
            // filtering.
            String filter = mNumberEdit.getText().toString();
            if (filter.length() > 0) {
                mAdapter.quickFilter(filter);
            }
        }
    }

    /**
     * Clears the adapter's data when the loader is reset, so the list does not keep the old
     * results.
     */
    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
        mAdapter.setContactList(null);
    }

    /**
     * Handles a quick-action menu item for the row at position; the item's menu info, when it is a
     * ContactMenuInfo, supplies the phone number to act on.
     */
    @Override
    public boolean onQuickActionSelected(com.actionbarsherlock.view.MenuItem item, int position) {
        DialerListAdapter.ContactMenuInfo menuInfo = null;
        boolean handled = false;
        if (item.getMenuInfo() instanceof DialerListAdapter.ContactMenuInfo) {
            menuInfo = (DialerListAdapter.ContactMenuInfo) item.getMenuInfo();
        }

        Contact contact = (Contact) mAdapter.getItem(position);
        // Unknown contacts allow only call-history and removal actions; anything else shows a
        // toast and counts as handled.
        if (contact.isUnknown() && item.getItemId() != R.id.action_call_history &&
                item.getItemId() != R.id.action_remove &&
                item.getItemId() != R.id.action_remove_all &&
                item.getItemId() != R.id.action_remove_call_number && item.getItemId() != R.id.action_remove_last) {
            SuperToast.createToast(getActivity(), R.string.swipe_unknown).setBackgroundColor(
                    getResources().getColor(android.R.color.holo_orange_dark)).show();
            handled = true;
        } else {
            switch (item.getItemId()) {
                case R.id.action_call:
                    if (menuInfo != null) {
                        IntentUtils.callNumber(getActivity(), menuInfo.phoneNumber.getNumber());
                    }
                    handled = true;
                    break;
                case R.id.action_create_contact:
                    IntentUtils.createContact(getActivity(), contact);
                    handled = true;
                    break;
                // Edit leaves handled false, so clearFilter, which would empty the field 500 ms
                // later, does not wipe the number that editNumberBeforeCall has just placed there.
                case R.id.action_edit:
                    if (menuInfo != null) {
                        editNumberBeforeCall(menuInfo.phoneNumber.getNumber());
                    }
                    break;
                case R.id.action_message:
                    if (menuInfo != null) {
                        IntentUtils.messageNumber(getActivity(), menuInfo.phoneNumber.getNumber());
                    }
                    handled = true;
                    break;
                case R.id.action_remove_call_number:
                    if (menuInfo != null) {
                        IntentUtils.removeCallHistory(getActivity(), menuInfo.phoneNumber.getNumber());
                    }
                    handled = true;
                    break;
                case R.id.action_share:
                    if (menuInfo != null) {
                        IntentUtils.shareNumber(getActivity(), menuInfo.phoneNumber.getNumber(), contact.toString());
                    }
                    handled = true;
                    break;
                case R.id.action_show_contact:
                    IntentUtils.showContact(getActivity(), contact);
                    handled = true;
                    break;
                case R.id.action_call_history:
                    IntentUtils.showCallHistory(getActivity(), contact);
                    handled = true;
                    break;
                case R.id.action_remove_last:
                    if (contact.getLastCall() != null) {
                        IntentUtils.removeCallHistory(getActivity(), contact.getLastCall().getDate());
                    }
                    handled = true;
                    break;
                case R.id.action_remove_all:
                    IntentUtils.removeCallHistory(getActivity(), contact);
                    handled = true;
                    break;
            }
            // Any other action that ran clears the number-field filter, so the list is unfiltered
            // when the user returns.
            if (handled) {
                clearFilter();
            }
        }
        return handled;
    }

    /**
     * Always returns true, so the swipe counts as consumed even for unknown contacts, for which a
     * toast is shown instead of an action.
     */
    @Override
    public boolean onSwipeActionSelected(com.actionbarsherlock.view.MenuItem item, int position, int swipeDirection) {
        Contact contact = (Contact) mAdapter.getItem(position);
        if (contact.isUnknown() && item.getItemId() != R.id.action_call_history) {
            SuperToast.createToast(getActivity(), R.string.swipe_unknown).setBackgroundColor(
                    getResources().getColor(android.R.color.holo_orange_dark)).show();
        } else {
            switch (item.getItemId()) {
                case R.id.action_call:
                    IntentUtils.callContact(getActivity(), contact);
                    break;
                case R.id.action_message:
                    IntentUtils.messageContact(getActivity(), contact);
                    break;
                case R.id.action_share:
                    IntentUtils.shareContact(getActivity(), contact);
                    break;
                case R.id.action_show_contact:
                    IntentUtils.showContact(getActivity(), contact);
                    break;
                case R.id.action_call_history:
                    IntentUtils.showCallHistory(getActivity(), contact);
                    break;
            }
            clearFilter();
        }
        return true;
    }

    /**
     * Puts a number into the keypad field for editing: closes the search, strips separators (for
     * example "555-123 4567" becomes "5551234567"), moves the cursor to the end and shows the
     * keypad. It needs initKeypad to have run, because it uses mNumberEdit and mKeypadContainer
     * without null checks.
     */
    public void editNumberBeforeCall(String number) {
        hideSearchView();

        String s = PhoneNumberUtils.stripSeparators(number);
        mNumberEdit.setText(s);
        mNumberEdit.setSelection(s.length());
        mKeypadContainer.show();
    }

    /**
     * Connects keypad buttons to the number field; a tap appends the button's text.
     */
    private class KeypadButtonListener implements KeypadLayout.OnKeypadBtnClickedListener {
        @Override
        public void onBtnClicked(String text) {
            mNumberEdit.addText(text);
        }

        /**
         * A long press on a button that has text appends it; a button with null text is treated as
         * a quick-dial slot whose stored number is dialed by position, for premium users only.
         */
        @Override
        public boolean onBtnLongClicked(int position, String text) {
            boolean handled = false;
            if (text != null) {
                mNumberEdit.addText(text);
                handled = true;
            } else {
                String number = SettingsManager.getQuickDial(getActivity(), position);
                Log.i(LOG_TAG, String.format("quik dial: %d, %s, %d", position, number, number == null ? -1 : number.length()));
                if (number != null && DialerApplication.isPremium()) {
                    IntentUtils.callNumber(getActivity(), number);
                    clearFilter();
                    handled = true;
                }
            }
            return handled;
        }
    }

    /**
     * Returns true only when the open SearchView was closed, which tells the caller the Back press
     * was consumed.
     */
    public boolean onBackPressed() {
        boolean backPressed = false;
        if ((getActivity().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == ActionBar.DISPLAY_SHOW_CUSTOM) {
            if (mSearchShown) {
                hideSearchView();
                backPressed = true;
            }
        }
        return backPressed;
    }

    /**
     * Hides the keypad without animation, turns on the action bar's custom SearchView with an Up
     * button, refreshes the menu so its actions move to the overflow, and clears the number field
     * so the list is filtered only by the search text.
     */
    private void showSearchView() {
        if (mKeypadContainer != null) {
            mKeypadContainer.hide(false);
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        mSearchShown = true;
        getActivity().invalidateOptionsMenu();

        getView().findViewById(R.id.keypad_shadow).setVisibility(View.GONE);

        imm.toggleSoftInput(2, InputMethodManager.HIDE_IMPLICIT_ONLY);

        // Focusability is enabled here because the SearchView was created non-focusable;
        // setIconified(false) expands it so it accepts text.
        SearchView searchView = (SearchView) actionBar.getCustomView();
        searchView.setFocusable(true);
        searchView.setIconified(false);

        mBottomBar.setVisibility(View.GONE);

        if (mNumberEdit != null) {
            mNumberEdit.setText("");
        }
    }

    /**
     * Undoes showSearchView: hides the soft keyboard, restores the title, empties the query
     * without submitting it, clears the number field, and brings back the bottom bar and keypad.
     */
    private void hideSearchView() {
        mSearchShown = false;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        final ActionBar actionBar = getActivity().getActionBar();
        SearchView sv = (SearchView) actionBar.getCustomView();
        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        mBottomBar.setVisibility(View.VISIBLE);
        sv.setQuery("", false);

        getActivity().invalidateOptionsMenu();
        getView().findViewById(R.id.keypad_shadow).setVisibility(View.VISIBLE);

        if (mNumberEdit != null) {
            mNumberEdit.setText("");
        }

        // Turns the show-keypad button from 180 back to 360 degrees to match the keypad
        // reappearing.
        ObjectAnimator.ofFloat(mShowKeypad, getShowKeypadRotationAxis(), 180, 360)
                .setDuration(mAnimDuration).start();
        if (mKeypadContainer != null) {
            mKeypadContainer.show();
        }
    }

    /**
     * Applies a number passed in the launching intent, then re-reads the settings that may have
     * changed on another screen: row height, layout style, action-bar visibility, keypad layout
     * and close-after-call.
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume");
        Uri tmp = getActivity().getIntent().getData();
        String number = "";
        if (tmp != null) {
            // For a URI such as "tel:12345" the scheme-specific part is "12345"; the intent is
            // then replaced with an empty one so the same number is not applied again on the next
            // resume.
            number = tmp.getSchemeSpecificPart();
            getActivity().setIntent(new Intent());
        }
        if (number.length() > 0) {
            initKeypad();
            mNumberEdit.setText(number);
        }

        checkAndShowUpdateToast();

        // Row height and the old or new layout choice come from settings, so a change forces the
        // adapter to rebuild its rows.
        if (mContactItemHeight != DialerItemCoordinates.getHeight(getActivity())) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mContactItemHeight = DialerItemCoordinates.getHeight(getActivity());
        }
        if (mAdapter != null && mAdapter.isOldLayout() != SettingsManager.getBoolean(getActivity(), "useOldContactLayout")) {
            mAdapter.notifyDataSetChanged();
        }

        boolean hideActionBar = SettingsManager.getBoolean(getActivity(), "hideActionBar");
        if (hideActionBar != mHideActionBar) {
            mHideActionBar = hideActionBar;
            getActivity().invalidateOptionsMenu();
        }
        if (mHideActionBar) {
            getActivity().getActionBar().hide();
        } else {
            getActivity().getActionBar().show();
        }
        if (mKeypad != null) {
            if (mKeypad.checkNeedRelayout()) {
                mKeypad.requestLayout();
            }
        }

        mResumed = false;

        // Registers the call-state listener when "closeAfterCall" is on and unregisters it when it
        // is off, guarded by mListeningPhoneState so it is never registered twice.
        if (!SettingsManager.getBoolean(getActivity(), "closeAfterCall")) {
            if (mListeningPhoneState) {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE);
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                mListeningPhoneState = false;
            }
        }
        if (SettingsManager.getBoolean(getActivity(), "closeAfterCall")) {
            if (!mListeningPhoneState) {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Activity.TELEPHONY_SERVICE);
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                mListeningPhoneState = true;
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        mResumed = true;
        super.onPause();
    }

    /**
     * Shows a toast with a changelog button when Utils.isUpdated reports an update; the button
     * opens ChangeLogActivity.
     */
    private void checkAndShowUpdateToast() {
        if (Utils.isUpdated(getActivity())) {

            Drawable buttonIcon = getDrawable(R.drawable.ic_pref_about);

            SuperToast.createToast(getActivity(), R.string.toast_updated, 4500).setButton(R.string.toast_changelog,
                    buttonIcon,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(getActivity(), ChangeLogActivity.class));
                        }
                    }).showDelayed(1500);
        }
    }

    /**
     * Inflates the keypad ViewStub and connects the keypad, number field and clear button. Once
     * inflated, the stub is no longer in the view hierarchy, so later calls find nothing and
     * return without doing anything.
     */
    private void initKeypad() {
        ViewStub keypadStub = (ViewStub) getView().findViewById(R.id.keypad_stub);
        if (keypadStub != null) {
            mKeypadContainer = (KeypadContainerLayout) keypadStub.inflate();
            mKeypadContainer.setOnShowHideListener(new MyOnShowHideListener());

            mKeypad = (KeypadLayout) mKeypadContainer.findViewById(R.id.keypad);
            mKeypad.setOnKeypadBtnClickedListener(new KeypadButtonListener());

            mNumberEditContainer = (NumberEditContainer) mKeypadContainer.findViewById(R.id.number_edit_container);
            // The number field may sit outside the keypad container depending on layout, so the
            // whole fragment view is searched as a fallback.
            if (mNumberEditContainer == null) {
                mNumberEditContainer = (NumberEditContainer) getView().findViewById(R.id.number_edit_container);
            }
            if (mNumberEditContainer != null) {
                // Starts the field in its slid-down, empty state; NumberEditTextWatcher slides it
                // up when text appears.
                mNumberEditContainer.slideDown(false);

                ClearFilterListener clearFilterListener = new ClearFilterListener();
                ImageButton clearFilterView = (ImageButton) mNumberEditContainer.findViewById(R.id.clear_filter);
                clearFilterView.setOnClickListener(clearFilterListener);
                clearFilterView.setOnLongClickListener(clearFilterListener);

                mNumberEdit = (NumberEdit) mNumberEditContainer.findViewById(R.id.number_edit);
                mNumberEdit.setText("");
                mNumberEdit.addTextChangedListener(new NumberEditTextWatcher());

                if (mThemeHelper != null) {
                    mKeypad.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.keypad_background));
                    mNumberEditContainer.findViewById(R.id.number_edit_bkg).setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.keypad_background));
                    clearFilterView.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.bottom_bar_button_background));
                    clearFilterView.setImageDrawable(mThemeHelper.getDrawable(R.drawable.ic_action_clear));
                    mNumberEdit.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.number_edit_background));
                    mNumberEdit.setTextColor(mThemeHelper.getColor(R.color.number_edit_color));
                }

                // Restores a hidden keypad from saved state; the hide is delayed and retried every
                // 200 ms while the container still has zero height, that is, before it has been
                // laid out.
                if (mKeypadHidden) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (mKeypadContainer.getHeight() == 0) {
                                handler.postDelayed(this, 200);
                            }
                            mKeypadContainer.hide(false);
                        }
                    }, 200);
                }
                // Restores the saved filter text and places the cursor after it; this runs after
                // the watcher is attached, so the list is filtered straight away.
                if (mFilter != null) {
                    mNumberEdit.setText(mFilter);
                    mNumberEdit.setSelection(mFilter.length());
                }
            }
        }
    }

    /**
     * Finishes the activity when a call ends while "closeAfterCall" is on.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        private boolean started = false;
        // Last state seen, so that only a change into CALL_STATE_IDLE counts as the end of a call,
        // not a repeated idle report.
        private int previousState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The first callback only reports the state at registration time.
            if (!started) {
                started = true;
            } else {
                // For example, moving from off-hook to idle finishes the activity; idle followed
                // by idle does nothing. When no activity is attached, a handler checks again every
                // 500 ms.
                if (previousState != state && state == TelephonyManager.CALL_STATE_IDLE) {
                    if (getActivity() != null) {
                        getActivity().finish();
                        return;
                    } else {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    handler.postDelayed(this, 500);
                                } else {
                                    getActivity().finish();
                                }
                            }
                        }, 500);
                    }
                }
                previousState = state;
            }
        }
    };


    /**
     * One class serves both inputs: as a TextWatcher on the keypad number field and as the query
     * listener of the action-bar SearchView.
     */
    private class NumberEditTextWatcher implements TextWatcher, SearchView.OnQueryTextListener {
        /**
         * Text before the current edit; afterTextChanged compares its length with the new text to
         * tell when the field went from empty to non-empty or back.
         */
        private CharSequence mPreviousText;
        /**
         * Call button background, looked up on first use and faded forward or back as the field
         * gains or loses text.
         */
        private TransitionDrawable mCallButtonBackground;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            mPreviousText = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // When SpecialCharSequenceMgr reports that it handled the text, the field is cleared
            // and no filtering takes place.
            if (SpecialCharSequenceMgr.handleChars(getActivity(), editable.toString())) {
                mNumberEdit.setText("");
            } else {
                if (mCallButtonBackground == null) {
                    mCallButtonBackground = (TransitionDrawable) mBottomBar.findViewById(R.id.keypad_call).getBackground();
                }

                // Empty field: the number field slides down, the above-number view is hidden, and
                // the below-number view appears after the animation duration; the call button
                // fades back only if there was text before.
                if (editable.toString().compareTo("") == 0) {
                    mNumberEditContainer.slideDown();
                    View v = mKeypadContainer.findViewById(R.id.above_number);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = mKeypadContainer.findViewById(R.id.below_number);
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                    }, mAnimDuration);
                    if (mPreviousText.length() != 0) {
                        mCallButtonBackground.reverseTransition(mAnimDuration);
                    }
                } else {
                    // Non-empty field: the mirror case, where the below-number view is hidden, the
                    // above-number view appears after the animation, and the call button fades to
                    // active only when the field was empty before.
                    View v = mKeypadContainer.findViewById(R.id.below_number);
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View v = mKeypadContainer.findViewById(R.id.above_number);
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                    }, mAnimDuration);
                    mNumberEditContainer.slideUp();
                    if (mPreviousText.length() == 0) {
                        mCallButtonBackground.startTransition(mAnimDuration);
                    }
                }

                // Every change, including a change to empty, refilters the list with the full
                // field text.
                mAdapter.quickFilter(editable.toString());
            }
        }

        /**
         * Returns false so that the SearchView applies its default submit behaviour; filtering
         * already happens on each query change.
         */
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Search text is trimmed before filtering, so leading or trailing spaces do not change
            // the results.
            mAdapter.filter(s.trim());
            return true;
        }
    }

    /**
     * Makes calls from the bottom bar's call button, and on long press offers to paste clipboard
     * text into the number field.
     */
    private class KeypadCallButtonListener implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public void onClick(View view) {
            if (mNumberEdit != null) {
                // Calls the first listed contact when the "callFound" setting is on or the field
                // is empty, provided the list has a first contact; it prefers the number that
                // matched the filter. Otherwise the typed text is dialed as is.
                if ((SettingsManager.getBoolean(getActivity(), "callFound") || TextUtils.isEmpty(mNumberEdit.getText()))
                        && mAdapter.getFirstContact() != null) {
                    if (mAdapter.getFirstContact().getMatchedNumber() != null) {
                        IntentUtils.callNumber(getActivity(), mAdapter.getFirstContact().getMatchedNumber().getNumber());
                    } else {
                        IntentUtils.callContact(getActivity(), mAdapter.getFirstContact());
                    }
                } else {
                    IntentUtils.callNumber(getActivity(), mNumberEdit.getText().toString());
                }
                // Clears the filter only when mNumberEdit exists, that is, after the keypad has
                // been inflated.
                clearFilter();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
            // A missing clip, or a clip whose first item has no text, leads to the "no number to
            // paste" dialog instead.
            ClipData.Item clipData = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0) : null;
            CharSequence pasteData = clipData != null ? clipData.getText() : null;
            // If the clipboard text is not null, offer to paste it into the number field
            if (pasteData != null && mNumberEdit != null) {
                final CharSequence sequence = pasteData;
                new AlertDialog.Builder(getActivity()).setMessage(R.string.paste_number).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                {
                                    mNumberEdit.setText(sequence);
                                    dialogInterface.dismiss();
                                }

                            }
                        }).show();
            } else {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.no_number_to_paste).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                {

                                    dialogInterface.dismiss();
                                }

                            }
                        }).show();
            }
            return true;
        }
    }

    /**
     * A tap on the clear button removes text through NumberEdit.removeText; a long press clears
     * the whole field.
     */
    private class ClearFilterListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View view) {
            if (mNumberEdit != null) {
                mNumberEdit.removeText();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mNumberEdit != null) {
                mNumberEdit.clear();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Landscape uses rotationY and every other orientation uses rotationX, so the show-keypad
     * button flips along the axis that matches where the keypad slides.
     */
    private String getShowKeypadRotationAxis() {
        String axis;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                axis = "rotationY";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                axis = "rotationX";
                break;
            default:
                axis = "rotationX";
                break;
        }
        return axis;
    }

    /**
     * Flips the show-keypad button and restyles the bottom bar before toggling the keypad. A
     * translationY of 0 is treated as the keypad being shown, so that case flips from 0 to 180 and
     * switches to the hidden-keypad look.
     */
    private class ShowKeypadListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mKeypadContainer != null) {
                if (mKeypadContainer.getTranslationY() == 0) {
                    ObjectAnimator.ofFloat(mShowKeypad, getShowKeypadRotationAxis(), 0,
                            180).setDuration(mAnimDuration).start();
                    switchBottomBar(true);
                } else {
                    ObjectAnimator.ofFloat(mShowKeypad, getShowKeypadRotationAxis(), 180,
                            360).setDuration(mAnimDuration).start();
                    switchBottomBar(false);
                }
                mKeypadContainer.toggle();
            }
        }
    }

    /**
     * Runs on every touch of the list and returns false, so the list still gets the touch as well.
     */
    private class ListTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Calling getListView here only checks that the list exists; when it throws, the touch
            // is ignored.
            try {
                getListView();
            } catch (IllegalStateException e) {
                return false;
            }
            // Touching the list hides an open keypad, flipping the button from 0 to 180 degrees.
            if (mKeypadContainer != null && !mKeypadContainer.isHidden()) {
                ObjectAnimator.ofFloat(mShowKeypad, getShowKeypadRotationAxis(), 0,
                        180).setDuration(mAnimDuration).start();
                mKeypadContainer.hide();
            }
            // Outside the action mode, gesture settings are read again on each touch so that
            // changes made in settings take effect without restarting the fragment.
            if (mActionMode == null) {
                // A double-click action of 1 just repeats the tap action, so the double-click
                // listener is removed and taps are not held back waiting for a second tap.
                if (SettingsManager.getInt(getActivity(), "contactDoubleClickAction") == 1) {
                    getListView().setOnDoubleClickListener(null);
                } else {
                    getListView().setOnDoubleClickListener(ContactListFragment.this);
                }
                int contactClickAction = SettingsManager.getInt(getActivity(), "contactClickAction");
                boolean allowQuickAction = contactClickAction == 1;
                if (getListView().isQuickActionAllowed() != allowQuickAction) {
                    getListView().setAllowQuickAction(allowQuickAction);
                }

                boolean swipeLeft = SettingsManager.getInt(getActivity(), "swipeLeftAction") != 0;
                boolean swipeRight = SettingsManager.getInt(getActivity(), "swipeRightAction") != 0;

                // Builds the swipe mask: a left action gives 1 and a right action gives 2, so both
                // give 3 and neither gives 0.
                int allowSwipe = (swipeLeft ? 1 : 0) | (swipeRight ? 2 : 0);
                if (getListView().getAllowSwipe() != allowSwipe) {
                    getListView().setAllowSwipe(allowSwipe);
                }
            }
            return false;
        }
    }

    /**
     * Sets the button's rotation directly, without animation, to 180 on hide and 0 on show, so it
     * stays in step when the keypad container changes state by itself.
     */
    private class MyOnShowHideListener implements KeypadContainerLayout.OnShowHideListener {
        @Override
        public void onHide() {
            if (getShowKeypadRotationAxis().equals("rotationY")) {
                mShowKeypad.setRotationY(180);
            } else {
                mShowKeypad.setRotationX(180);
            }
            switchBottomBar(true);
        }

        @Override
        public void onShow() {
            if (getShowKeypadRotationAxis().equals("rotationY")) {
                mShowKeypad.setRotationY(0);
            } else {
                mShowKeypad.setRotationX(0);
            }
            switchBottomBar(false);
        }
    }

    /**
     * Saves whether the keypad is hidden and the current number text; before initKeypad has run,
     * the values saved are false and an empty string.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(KEYPAD_HIDDEN_STATE, mKeypadContainer == null ? false : mKeypadContainer.isHidden());
        savedInstanceState.putString(FILTER_STATE, mNumberEdit == null ? "" : mNumberEdit.getText().toString());
    }

    /**
     * The "contactDoubleClickAction" setting: 1 repeats the single-click action, 2 calls the
     * contact, 3 opens it, and other values do nothing.
     */
    @Override
    public void onDoubleClick(AdapterView<?> adapterView, View view, int position, long id) {
        int contactDoubleClickAction = SettingsManager.getInt(getActivity(), "contactDoubleClickAction");
        switch (contactDoubleClickAction) {
            case 1:
                onListItemClick(getListView(), view, position, id);
                break;
            case 2:
                IntentUtils.callContact(getActivity(), (Contact) mAdapter.getItem(position));
                clearFilter();
                break;
            case 3:
                IntentUtils.showContact(getActivity(), (Contact) mAdapter.getItem(position));
                clearFilter();
                break;
        }
    }

    /**
     * Empties the number field 500 ms later, after the launched call or screen has started. The
     * length check skips a setText on a field that is already empty, which would otherwise run the
     * text watcher again.
     */
    private void clearFilter() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                {
                    // Assumes the keypad has been inflated, since mNumberEdit is not checked for
                    // null.
                    if (mNumberEdit.getText().length() > 0) {
                        mNumberEdit.setText("");
                    }
                }

            }
        }, 500);
    }

    /**
     * Moves the bottom bar background and its three button icons together between two looks; any
     * of them that is not a TransitionDrawable is left unchanged.
     */
    private void switchBottomBar(boolean hideKeypad) {
        // startTransition and reverseTransition each flip the drawable's direction, so the mHidden
        // check stops a repeated call in the same direction from turning the look back the wrong
        // way.
        if (mHidden != hideKeypad) {
            Drawable bottomBarBackground = mBottomBar.getBackground();
            Drawable showKeyapdIcon = mShowKeypad.getDrawable();
            Drawable searchIcon = mSearchButton.getDrawable();
            Drawable callIcon = mCallButton.getDrawable();
            if (bottomBarBackground instanceof TransitionDrawable) {
                if (hideKeypad) {
                    ((TransitionDrawable) bottomBarBackground).startTransition(mAnimDuration);
                } else {
                    ((TransitionDrawable) bottomBarBackground).reverseTransition(mAnimDuration);
                }
            }
            if (showKeyapdIcon instanceof TransitionDrawable) {
                if (hideKeypad) {
                    ((TransitionDrawable) showKeyapdIcon).startTransition(mAnimDuration);
                } else {
                    ((TransitionDrawable) showKeyapdIcon).reverseTransition(mAnimDuration);
                }
            }
            if (searchIcon instanceof TransitionDrawable) {
                if (hideKeypad) {
                    ((TransitionDrawable) searchIcon).startTransition(mAnimDuration);
                } else {
                    ((TransitionDrawable) searchIcon).reverseTransition(mAnimDuration);
                }
            }
            if (callIcon instanceof TransitionDrawable) {
                if (hideKeypad) {
                    ((TransitionDrawable) callIcon).startTransition(mAnimDuration);
                } else {
                    ((TransitionDrawable) callIcon).reverseTransition(mAnimDuration);
                }
            }
            mHidden = hideKeypad;
        }
    }

    /**
     * Contextual action mode for the selected contact; menu items are rebuilt in
     * onPrepareActionMode and resolved to phone numbers in onActionItemClicked.
     */
    private class CABCallback implements ActionMode.Callback {

        /**
         * Maps each menu item that was added to the phone number it acts on, so the click handler
         * can tell which of several numbers was chosen.
         */
        private HashMap<MenuItem, String> menuInfo;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contact_list_action, menu);
            return true;
        }

        /**
         * Runs on each invalidate, so every item that depends on the contact is removed first and
         * then added again for the contact that is now selected.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.removeItem(R.id.action_call_submenu);
            menu.removeItem(R.id.action_call);
            menu.removeItem(R.id.action_message_submenu);
            menu.removeItem(R.id.action_message);
            menu.removeItem(R.id.action_share_submenu);
            menu.removeItem(R.id.action_share);
            menu.removeItem(R.id.action_edit_submenu);
            menu.removeItem(R.id.action_edit);
            menu.removeItem(R.id.action_remove_call_number);
            menu.removeItem(R.id.action_show_contact);
            menu.removeItem(R.id.action_create_contact);
            menu.findItem(R.id.action_remove).setIcon(getDrawable(R.drawable.ic_action_remove));
            SubMenu deleteCallLogSubMenu = menu.findItem(R.id.action_remove).getSubMenu();
            int size = deleteCallLogSubMenu.size();
            for (int i = 1; i < size - 1; i++) {
                deleteCallLogSubMenu.removeItem(R.id.action_remove_call_number);
            }

            menuInfo = new HashMap<MenuItem, String>();
            Contact c = mAdapter.getSelectedContact();
            // Unknown contacts keep only the static items from the menu resource; known ones get
            // show-contact when they have a positive id and add-contact otherwise.
            if (!c.isUnknown()) {
                if (c.getId() > 0) {
                    menu.add(0, R.id.action_show_contact, 2, R.string.action_show_contact).setIcon(getDrawable(R.drawable.ic_action_show_contact));
                } else {
                    menu.add(0, R.id.action_create_contact, 2, R.string.action_add_contact).setIcon(getDrawable(R.drawable.ic_action_add_contact));
                }
                // A contact with at most one number, or one matched by phone number, gets plain
                // items; the number chosen is the first one carrying highlight spans from the
                // match, or else the first number.
                if (c.getPhoneNumbers().size() <= 1 || c.getMatchMode() == Contact.MATCH_PHONE_NUMBER) {
                    PhoneNumber selectedPhone = c.getPhoneNumbers().get(0);
                    for (PhoneNumber phone : c.getPhoneNumbers()) {
                        if (phone.getSpannableString() != null) {
                            selectedPhone = phone;
                            break;
                        }
                    }
                    MenuItem item = menu.add(0, R.id.action_call, 0, R.string.action_call).setIcon(
                            getDrawable(R.drawable.ic_action_call));
                    menuInfo.put(item, selectedPhone.getNumber());
                    item = menu.add(0, R.id.action_message, 1, R.string.action_message).setIcon(
                            getDrawable(R.drawable.ic_action_message));
                    menuInfo.put(item, selectedPhone.getNumber());
                    item = menu.add(0, R.id.action_share, 4, R.string.action_share).setIcon(getDrawable(R.drawable.ic_action_share));
                    menuInfo.put(item, selectedPhone.getNumber());
                    item = menu.add(0, R.id.action_edit, 5, R.string.action_edit).setIcon(getDrawable(R.drawable.ic_action_edit));
                    menuInfo.put(item, selectedPhone.getNumber());
                    return true;
                } else {
                    // A contact with several numbers gets Call, Message, Share and Edit submenus
                    // with one entry per number, sorted, and each number is also added to the
                    // delete-history submenu.
                    SubMenu callSubMenu = menu.addSubMenu(0, R.id.action_call_submenu, 0, R.string.action_call).setIcon(
                            getDrawable(R.drawable.ic_action_call));
                    SubMenu messageSubMenu = menu.addSubMenu(0, R.id.action_message_submenu, 1, R.string.action_message).setIcon(
                            getDrawable(R.drawable.ic_action_message));
                    SubMenu shareSubMenu = menu.addSubMenu(0, R.id.action_share_submenu, 4, R.string.action_share).setIcon(
                            getDrawable(R.drawable.ic_action_share));
                    SubMenu editCallSubMenu = menu.addSubMenu(0, R.id.action_edit_submenu, 5, R.string.action_edit).setIcon(
                            getDrawable(R.drawable.ic_action_edit));

                    int i = 0;
                    List<PhoneNumber> phones = c.getPhoneNumbers();
                    Collections.sort(phones);
                    for (PhoneNumber phone : phones) {
                        MenuItem item = callSubMenu.add(0, R.id.action_call, i, phone.getNumber());
                        menuInfo.put(item, phone.getNumber());
                        item = messageSubMenu.add(0, R.id.action_message, i, phone.getNumber());
                        menuInfo.put(item, phone.getNumber());
                        item = shareSubMenu.add(0, R.id.action_share, i, phone.getNumber());
                        menuInfo.put(item, phone.getNumber());
                        item = editCallSubMenu.add(0, R.id.action_edit, i, phone.getNumber());
                        menuInfo.put(item, phone.getNumber());
                        item = deleteCallLogSubMenu.add(0, R.id.action_remove_call_number, i, phone.getNumber());
                        menuInfo.put(item, phone.getNumber());
                        i++;
                    }
                }
            }
            return true;
        }

        /**
         * Runs the chosen action with the number stored in menuInfo; every handled action closes
         * the mode and clears the filter.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            Contact c = mAdapter.getSelectedContact();

            // Unknown contacts again allow only history and removal actions; the rest show a toast
            // and are reported as handled, which leaves the mode open.
            if (c.isUnknown() && item.getItemId() != R.id.action_call_history &&
                    item.getItemId() != R.id.action_remove &&
                    item.getItemId() != R.id.action_remove_all &&
                    item.getItemId() != R.id.action_remove_call_number && item.getItemId() != R.id.action_remove_last) {
                SuperToast.createToast(getActivity(), R.string.swipe_unknown).setBackgroundColor(
                        getResources().getColor(android.R.color.holo_orange_dark)).show();
                handled = true;
            } else {
                String phoneNumber = menuInfo.get(item);
                switch (item.getItemId()) {
                    case R.id.action_call:
                        IntentUtils.callNumber(getActivity(), phoneNumber);
                        handled = true;
                        break;
                    case R.id.action_create_contact:
                        IntentUtils.createContact(getActivity(), c);
                        handled = true;
                        break;
                    // Edit is left unhandled so that neither mode.finish nor clearFilter runs, and
                    // the number loaded into the keypad stays in place.
                    case R.id.action_edit:
                        editNumberBeforeCall(phoneNumber);
                        break;
                    case R.id.action_message:
                        IntentUtils.messageNumber(getActivity(), phoneNumber);
                        handled = true;
                        break;
                    case R.id.action_remove_call_number:
                        IntentUtils.removeCallHistory(getActivity(), phoneNumber);
                        handled = true;
                        break;
                    case R.id.action_share:
                        IntentUtils.shareNumber(getActivity(), phoneNumber, c.toString());
                        handled = true;
                        break;
                    case R.id.action_show_contact:
                        IntentUtils.showContact(getActivity(), c);
                        handled = true;
                        break;
                    case R.id.action_call_history:
                        IntentUtils.showCallHistory(getActivity(), c);
                        handled = true;
                        break;
                    case R.id.action_remove_last:
                        if (c.getLastCall() != null) {
                            IntentUtils.removeCallHistory(getActivity(), c.getLastCall().getDate());
                        }
                        handled = true;
                        break;
                    case R.id.action_remove_all:
                        IntentUtils.removeCallHistory(getActivity(), c);
                        handled = true;
                        break;
                }
                if (handled) {
                    mode.finish();
                    clearFilter();
                }
            }
            return handled;
        }

        /**
         * Resets mActionMode, turns quick actions back on, rebuilds the swipe mask from settings
         * as ListTouchListener does, clears the selection and redraws the visible rows.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            getListView().setAllowQuickAction(true);
            boolean swipeLeft = SettingsManager.getInt(getActivity(), "swipeLeftAction") != 0;
            boolean swipeRight = SettingsManager.getInt(getActivity(), "swipeRightAction") != 0;

            getListView().setAllowSwipe((swipeLeft ? 1 : 0) | (swipeRight ? 2 : 0));
            mAdapter.clearSelection();
            XListView listView = (XListView) getListView();
            final int size = listView.getChildCount();
            for (int i = 0; i < size; i++) {
                View v = listView.getChildAt(i);
                if (v instanceof XLayout) {
                    ((XLayout) v).getAboveView().invalidate();
                }
            }
        }
    }

}
