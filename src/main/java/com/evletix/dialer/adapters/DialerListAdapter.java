/*
 * Adapts a list of contacts for the dialer list, inserting plain String section headers
 * ("favorites", "recently called", "other contacts") between contacts and keeping both kinds of
 * entry in one mixed list. setContactList stores the unfiltered contacts and builds the displayed
 * list; quickFilter and filter run a search over that stored list on Filter's worker thread, then
 * rebuild the displayed list from the results. Rows are drawn with either the old or the new
 * contact view, chosen from a setting each time a row is drawn, and photos come from an
 * ImageLoader. The adapter also builds swipe menus and a per-contact quick action menu, attaching
 * the chosen phone number to menu items through ContactMenuInfo.
 */
package com.evletix.dialer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.loaders.ImageLoader;
import com.evletix.dialer.utilities.KMP;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.view.DialerListItem;
import com.evletix.dialer.view.OldDialerItem;
import com.evletix.dialer.view.coordinates.DialerItemCoordinates;
import com.evletix.dialer.view.coordinates.OldDialerItemCoordinates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.garbetor.XListView.XListAdapter;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;

public class DialerListAdapter extends XListAdapter implements Filterable{

    private static final String LOG_TAG = DialerListAdapter.class.getSimpleName();

    /**
     * Displayed entries: each element is either a String separator or a Contact, and
     * getItemViewType tells them apart only by instanceof String.
     */
    private List<Object> mList = new ArrayList<>();
    private ThemeHelper mThemeHelper;
    public ImageLoader mImageLoader;
    private Contact mSelectedContact;
    /**
     * Last value read from the "useOldContactLayout" setting in getAboveView; before any contact
     * row is drawn it stays true.
     */
    private boolean mUseOldLayout = true;

    private String mQuickQuery;
    private String mQuery;
    /**
     * Unfiltered contacts from setContactList; both filters always search this list, never the
     * displayed one.
     */
    private List<Contact> mOriginalContactList;
    private Filter mQuickFilter;
    private Filter mFilter;

    public static final String IMAGE_VIEW_TAG = "id:%d";
    private static final int ITEM_TYPE_VIEW = 0;
    private static final int ITEM_TYPE_SEPARATOR = 1;



    public DialerListAdapter(Context context, ImageLoader.OnImageLoadedListener imageLoaderListener) {
        super(context);
        mImageLoader = new ImageLoader(context.getApplicationContext());
        mImageLoader.setOnImageLoadedListener(imageLoaderListener);
        mThemeHelper = ThemeHelper.getThemeResources(context);
    }

    public boolean isOldLayout() {
        return mUseOldLayout;
    }

    @Override
    public View getAboveView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == ITEM_TYPE_SEPARATOR) {
            return getSeparatorView(position, convertView, parent);
        } else {
            // The setting is read again for every contact row, so a change takes effect on the
            // next row drawn and is what isOldLayout then reports.
            mUseOldLayout = SettingsManager.getBoolean(mContext, "useOldContactLayout");
            return mUseOldLayout ? getOldContactView(position, convertView, parent) : getContactView(position, convertView, parent);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != ITEM_TYPE_SEPARATOR;
    }

    @Override
    public int getItemViewType(int position) {
        // Any String element counts as a separator; everything else is cast to Contact by the
        // other methods.
        return mList.get(position) instanceof String ? ITEM_TYPE_SEPARATOR : ITEM_TYPE_VIEW;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Separator rows are the pinned type, so the list pins section headers and gives them
        // getPinnedItemBackgroundDrawable as background.
        return viewType == ITEM_TYPE_SEPARATOR;
    }

    @Override
    public Drawable getPinnedItemBackgroundDrawable() {
        return mThemeHelper != null ? mThemeHelper.getDrawable(R.drawable.pinned_separator_background) :
                mContext.getResources().getDrawable(R.drawable.pinned_separator_background);
    }

    private class ViewHolder {
        public TextView tv;
    }

    private View getSeparatorView(int position, View convertView, ViewGroup parent) {
        String separator = (String) mList.get(position);
        ViewHolder holder;
        // Inflates only when there is no view to reuse or it carries no holder; the font and theme
        // colours are applied only at that point, so a reused row keeps the font it was inflated
        // with.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.list_separator, parent, false);
            holder = new ViewHolder();
            holder.tv = (TextView) convertView.findViewById(R.id.separator);
            // Loads the typeface from assets under "fonts/" plus the "contactFont" setting, once
            // per inflated separator.
            Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + SettingsManager.getString(mContext, "contactFont"));
            holder.tv.setTypeface(tf);
            if (mThemeHelper != null) {
                holder.tv.setTextColor(mThemeHelper.getColor(R.color.list_separator_color));
                holder.tv.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.list_separator_background));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv.setText(separator);
        return convertView;
    }

    private View getContactView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is already a DialerListItem whose height equals the
        // current item height; otherwise a new item is built and bound to this adapter.
        if (convertView == null || ((View) convertView).getHeight() != DialerItemCoordinates.getHeight(mContext) || !(convertView instanceof DialerListItem)) {
            convertView = new DialerListItem(mContext);
            ((DialerListItem) convertView).bindAdapterToView(this);
            convertView.setBackgroundDrawable(mThemeHelper != null ? mThemeHelper.getDrawable(R.drawable.contact_item_background) :
                    mContext.getResources().getDrawable(R.drawable.contact_item_background));
        }

        Contact contact = (Contact) mList.get(position);
        DialerListItem item = (DialerListItem) convertView;
        item.setContact(contact);

        Bitmap bitmap = mImageLoader.getImage(contact, DialerItemCoordinates.getHeight(mContext));
        // A recycled bitmap cannot be drawn, so both a missing and a recycled bitmap fall back to
        // the default contact photo resource.
        if ( bitmap != null && !bitmap.isRecycled()) {
            item.setPhoto(bitmap);
        } else {
            item.setPhoto(R.drawable.contact_photo);
        }

        // Tags the row with "id:" plus the contact id using the public IMAGE_VIEW_TAG format, so
        // code outside the adapter can build the same tag to find a contact's row.
        item.setTag(String.format(IMAGE_VIEW_TAG, contact.getId())); //Set view tag
        item.invalidate();
        return item;
    }

    private View getOldContactView(int position, View convertView, ViewGroup parent) {
        // Same reuse rule as getContactView but against OldDialerItem and its height; the old item
        // is not bound to the adapter.
        if (convertView == null || ((View) convertView).getHeight() != OldDialerItemCoordinates.getHeight(mContext) || !(convertView instanceof OldDialerItem)) {
            convertView = new OldDialerItem(mContext);
            convertView.setBackgroundDrawable(mThemeHelper != null ? mThemeHelper.getDrawable(R.drawable.contact_item_background) :
                    mContext.getResources().getDrawable(R.drawable.contact_item_background));
        }

        Contact contact = (Contact) mList.get(position);
        OldDialerItem item = (OldDialerItem) convertView;
        item.setContact(contact);

        Bitmap bitmap = mImageLoader.getImage(contact, OldDialerItemCoordinates.getHeight(mContext));

        if ( bitmap != null && !bitmap.isRecycled()) {
            item.setPhoto(bitmap);
        } else {
            item.setPhoto(R.drawable.contact_photo);
        }

        item.setTag(String.format(IMAGE_VIEW_TAG, contact.getId())); //Set view tag
        item.invalidate();

        return item;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Skips separators; returns null when the list is empty or holds only separators.
     */
    public Contact getFirstContact() {
        for (Object contact : mList) {
            if (!(contact instanceof String)) {
                return (Contact) contact;
            }
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Contacts use their own id; separators use their position instead.
        if (getItemViewType(position) != ITEM_TYPE_SEPARATOR) {
            return ((Contact) mList.get(position)).getId();
        } else {
            return position; //for separator - returns unique id
        }
    }

    private Drawable getDrawable(int res) {
        return mThemeHelper != null ? mThemeHelper.getDrawable(res) : mContext.getResources().getDrawable(res);
    }

    /**
     * Maps a swipe setting to one menu entry: 1 call, 2 message, 3 show contact, 4 call history, 5
     * share. Any other value adds nothing, yet the method still returns true.
     */
    public boolean getSwipeMenu(Menu menu, int swipeAction) {
        switch (swipeAction) {
            case 1: {
                menu.add(0, R.id.action_call, 0, R.string.action_call)
                        .setIcon(getDrawable(R.drawable.ic_action_call));
                break;
            }
            case 4: {
                menu.add(0, R.id.action_call_history, 0, R.string.action_call_history)
                        .setIcon(getDrawable(R.drawable.ic_action_call_history));
                break;
            }
            case 2: {
                menu.add(0, R.id.action_message, 0, R.string.action_message)
                        .setIcon(getDrawable(R.drawable.ic_action_message));
                break;
            }
            case 5: {
                menu.add(0, R.id.action_share, 0, R.string.action_share)
                        .setIcon(getDrawable(R.drawable.ic_action_share));
                break;
            }
            case 3: {
                menu.add(0, R.id.action_show_contact, 0, R.string.action_show_contact)
                        .setIcon(getDrawable(R.drawable.ic_action_show_contact));
                break;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean getSwipeLeftMenu(int position, Menu menu) {
        return getSwipeMenu(menu, SettingsManager.getInt(mContext, "swipeLeftAction"));
    }

    @Override
    public boolean getSwipeRightMenu(int position, Menu menu) {
        return getSwipeMenu(menu, SettingsManager.getInt(mContext, "swipeRightAction"));
    }

    @Override
    public View getQuickActionView(int position, View convertView, ViewGroup parent) {
        View view = super.getQuickActionView(position,convertView, parent);

        // Child buttons get the themed button background only when a theme helper exists, while
        // the container background below is set in every case.
        if (mThemeHelper != null && view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount =  vg.getChildCount();

            for (int i=0; i < childCount ; i++) {
                View child = vg.getChildAt(i);
                child.setBackgroundDrawable(getDrawable(R.drawable.quick_action_button_background));
            }
        }

        view.setBackgroundDrawable(getDrawable(R.drawable.quick_action_background));
        return view;
    }

    @Override
    public boolean getQuickActionMenu(int position, Menu menu) {
        // Separators get no quick action menu.
        if (getItemViewType(position) == ITEM_TYPE_SEPARATOR) {
            return false;
        }

        Contact contact = (Contact) mList.get(position);
        // The inflated menu resource must contain the call history and remove items, since both
        // are looked up by id right after.
        getMenuInflater().inflate(R.menu.contact_list_action, menu);

        menu.findItem(R.id.action_call_history).setIcon(getDrawable(R.drawable.ic_action_call_history));
        menu.findItem(R.id.action_remove).setIcon(getDrawable(R.drawable.ic_action_remove));

        // An unknown contact keeps only the inflated items, with no show, create, call, message,
        // share or edit entries.
        if (contact.isUnknown()) {
            return true;
        }

        // A positive id means a stored contact, which gets "show contact"; otherwise "add contact"
        // is offered, both at order 2.
        if (contact.getId() > 0) {
            menu.add(0, R.id.action_show_contact, 2, R.string.action_show_contact)
                    .setIcon(getDrawable(R.drawable.ic_action_show_contact));
        } else {
            menu.add(0, R.id.action_create_contact, 2, R.string.action_add_contact)
                    .setIcon(getDrawable(R.drawable.ic_action_add_contact));
        }

        // Submenus per action are used only when the contact has several numbers and was not
        // matched by phone number. A contact with two numbers found by name gets five submenus
        // with two entries each, at orders 0 and 1.
        if (contact.getPhoneNumbers().size() > 1 && contact.getMatchMode() != Contact.MATCH_PHONE_NUMBER) {
            SubMenu subMenu1 = menu.addSubMenu(0,0,0, R.string.action_call).setIcon(getDrawable(R.drawable.ic_action_call));
            SubMenu subMenu2 = menu.addSubMenu(0,0,1, R.string.action_message).setIcon(getDrawable(R.drawable.ic_action_message));
            SubMenu subMenu3 = menu.addSubMenu(0,0,4, R.string.action_share).setIcon(getDrawable(R.drawable.ic_action_share));
            SubMenu subMenu4 = menu.addSubMenu(0,0,5, R.string.action_edit).setIcon(getDrawable(R.drawable.ic_action_edit));
            // The remove entry's submenu comes from the inflated menu resource rather than being
            // created here.
            SubMenu subMenu5 = menu.findItem(R.id.action_remove).getSubMenu();

            int i = 0;
            List<PhoneNumber> numbers = contact.getPhoneNumbers();
            // Sorts the list returned by getPhoneNumbers in place, so submenu entries follow the
            // PhoneNumber natural order.
            Collections.sort(numbers);
            for (PhoneNumber number : numbers) {
                ContactMenuInfo contactMenuInfo = new ContactMenuInfo();
                contactMenuInfo.phoneNumber = number;
                // Each item takes the menu info its menu holds when it is added.
                for (SubMenu subMenu : new SubMenu[]{subMenu1, subMenu2, subMenu3, subMenu4, subMenu5}) {
                    ((MenuBuilder) subMenu).setCurrentMenuInfo(contactMenuInfo);
                }
                // All five items for a number share one ContactMenuInfo, so any of them leads back
                // to the same PhoneNumber.
                subMenu1.add(0, R.id.action_call, i, number.getNumber());
                subMenu2.add(0, R.id.action_message, i, number.getNumber());
                subMenu3.add(0, R.id.action_share, i, number.getNumber());
                subMenu4.add(0, R.id.action_edit, i, number.getNumber());
                subMenu5.add(0, R.id.action_remove_call_number, i, number.getNumber());
                i++;
            }
        } else {
            // Defaults to the first number, so a contact with no numbers would fail here.
            PhoneNumber phoneNumber = contact.getPhoneNumbers().get(0);
            for (PhoneNumber number : contact.getPhoneNumbers()) {
                if (number.getSpannableString() != null) { //this means that we found a matched number - use that one to identify contact
                    phoneNumber = number;
                    break;
                }
            }

            ContactMenuInfo contactMenuInfo = new ContactMenuInfo();
            contactMenuInfo.phoneNumber = phoneNumber;
            ((MenuBuilder) menu).setCurrentMenuInfo(contactMenuInfo);
            menu.add(0, R.id.action_call, 0, R.string.action_call).setIcon(getDrawable(R.drawable.ic_action_call));
            menu.add(0, R.id.action_message, 1, R.string.action_message).setIcon(getDrawable(R.drawable.ic_action_message));
            menu.add(0, R.id.action_share, 4, R.string.action_share).setIcon(getDrawable(R.drawable.ic_action_share));
            menu.add(0, R.id.action_edit, 5, R.string.action_edit).setIcon(getDrawable(R.drawable.ic_action_edit));
        }
        return true;
    }

    /**
     * Menu info carried by quick action items; phoneNumber is the number the chosen item acts on.
     */
    public class ContactMenuInfo implements ContextMenu.ContextMenuInfo {
        public PhoneNumber phoneNumber;
    }

    /**
     * The displayed list is built before the original list is stored, so later filters search this
     * same list object.
     */
    public void setContactList(List<Contact> list) {
        setupList(list);
        mOriginalContactList = list;
    }

    /**
     * Rebuilds the displayed list from contacts in their given order, inserting headers only at
     * group transitions. A null list leaves the current entries in place and sends no change
     * notification.
     */
    private void setupList(List<Contact> list) {
        List<Object> list2 = new ArrayList<>();
        Contact lastContact = null;

        if (list != null) {
            for (Contact contact : list) {

                // With separators turned off, every contact is added as-is and lastContact stays
                // null.
                if (!SettingsManager.getBoolean(mContext, "showSeparators")) {
                    list2.add(contact);
                    continue;
                }

                // The favorites-on-top setting picks which grouping rules decide where headers go.
                if (SettingsManager.getFavoriteOnTop()) {
                    addSeparatorFavorite(list2, lastContact, contact);
                } else {
                    addSeparator(list2, lastContact, contact);
                }
                list2.add(contact);
                lastContact = contact;
            }

            mList = list2;

            notifyDataSetChanged();
        }
    }

    /**
     * Adds a header only at two transitions: before the first contact if it has a last call, and
     * whenever a contact without a last call follows a called one or starts the list. Example:
     * A(called), B(called), C(not called) gives "recently called", A, B, "other contacts", C. A
     * called contact after an uncalled one gets no header.
     */
    private void addSeparator(List<Object> list, Contact lastContact, Contact contact) {
        /*If first entry is a call*/
        if (lastContact == null && contact.getLastCall() != null) {
            list.add(mContext.getString(R.string.separator_recently_called));
        } else if ((lastContact == null || lastContact.getLastCall() != null) && contact.getLastCall() == null) { //if last entry was call and current is not
            list.add(mContext.getString(R.string.separator_other_contacts));
        }
    }

    /**
     * Three groups in order: favorites, non-favorite called, non-favorite uncalled. Example:
     * F(favorite), C(called), O(neither) gives "favorites", F, "recently called", C, "other
     * contacts", O. A list starting with C skips the favorites header because the second branch
     * also accepts a null lastContact.
     */
    private void addSeparatorFavorite(List<Object> list, Contact lastContact, Contact contact) {
        if (lastContact == null && contact.isFavorite()) { //first item on list
            list.add(mContext.getString(R.string.separator_favorites));
        } else if ((lastContact == null || lastContact.isFavorite()) && contact.getLastCall() != null && !contact.isFavorite()) { //last entry was favorite (or none) and this one is a non-favorite call
            list.add(mContext.getString(R.string.separator_recently_called));
        } else if (((lastContact == null || lastContact.getLastCall() != null) || lastContact.isFavorite()) && contact.getLastCall() == null && !contact.isFavorite()) { //if last entry was call and current is not
            list.add(mContext.getString(R.string.separator_other_contacts));
        }
    }

    /**
     * Stores the query, then runs it through the lazily created QuickFilter that getFilter
     * returns.
     */
    public void quickFilter(String query) {
        mQuickQuery = query;
        getFilter().filter(query);
    }

    public void filter(String query) {
        // FullFilter is created on first use and reused after that, like QuickFilter.
        if (mFilter == null)
            mFilter = new FullFilter();
        mQuery = query;
        mFilter.filter(query);
    }

    /**
     * Only sets the selection; calling it again for the same row does not clear it, and separator
     * positions are ignored.
     */
    public void toggleSelection(int position) {
        if (getItemViewType(position) != ITEM_TYPE_SEPARATOR)
            mSelectedContact = (Contact) mList.get(position);
    }

    public void clearSelection() {
        mSelectedContact = null;
    }

    public Contact getSelectedContact() {
        return mSelectedContact;
    }

    public boolean isSelected(Contact other) {
        // Compares by reference, so only the same Contact object counts as selected.
        return mSelectedContact == other;
    }

    public void clearFilter() { //clear filter results
        // Runs an empty quick filter when either query is non-empty. It resets only mQuickQuery,
        // so a non-empty mQuery makes every later call filter again.
        if (mQuickQuery != null && mQuickQuery.length() > 0 || mQuery != null && mQuery.length() > 0)
            quickFilter("");
    }

    @Override
    public Filter getFilter() {
        if (mQuickFilter != null) {
            return mQuickFilter;
        } else {
            mQuickFilter = new QuickFilter();
            return mQuickFilter;
        }
    }

    class QuickFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence input) {
            FilterResults filterResults = new FilterResults();

            // Runs on Filter's worker thread and reads the shared original list; the cast expects
            // the query to be a String.
            List<Contact> result = KMP.quickSearch((String) input, mOriginalContactList);

            filterResults.values = result;
            filterResults.count = result.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
            // Runs on the UI thread; setupList replaces the displayed entries and already
            // notifies, and a null result leaves the list unchanged.
            setupList((List<Contact>) filterResults.values);
            notifyDataSetChanged();
        }
    }

    class FullFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();

            // Same flow as QuickFilter but with KMP.search instead of quickSearch; the result is
            // published through setupList the same way.
            List<Contact> result = KMP.search((String) charSequence, mOriginalContactList);

            filterResults.values = result;
            filterResults.count = result.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            setupList((List<Contact>) filterResults.values);
            notifyDataSetChanged();
        }
    }
}
