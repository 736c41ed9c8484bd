/*
 * Adapts a list of Contact objects to an XListView. Each row is inflated with the contact's name
 * in a light typeface and a photo from ImageLoader. setContactList stores one list as both the
 * shown list and the source that searches read. filter runs a full KMP search and quickFilter a
 * quick one, and each filter publishes its result as the new shown list before notifying the view.
 * One selected contact is kept by reference, and the swipe and quick-action menu hooks all return
 * false.
 */
package com.evletix.dialer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.loaders.ImageLoader;
import com.evletix.dialer.utilities.KMP;
import com.evletix.dialer.utilities.SettingsManager;

import java.util.List;

import pl.garbetor.XListView.XListAdapter;
import com.actionbarsherlock.view.Menu;

public class ContactListAdapter extends XListAdapter implements Filterable {
  private final static String LOG_TAG = ContactListAdapter.class
      .getSimpleName();

  /**
   * Template for the photo view's tag: a contact with id 42 gives the tag "id:42", a string tied
   * to that contact's id.
   */
  public final static String IMAGE_VIEW_TAG = "id:%d";

  /**
   * The list the view shows, which a filter may have narrowed.
   */
  private List<Contact> mContactList;
  /**
   * The unfiltered list that both filters search, so each new query starts from the full set and
   * not from an earlier result.
   */
  private List<Contact> mOriginalContactList;
  private String mQuickQuery;
  private Filter mQuickFilter;
  private String mQuery;
  private Filter mFilter;
  public ImageLoader mImageLoader;
  private Contact mSelectedContact;
  private final Typeface mTypeface;
  /**
   * Pixel size passed to ImageLoader.getImage for each row's photo.
   */
  private int mContactHeight;
  
  private boolean mUseOldLayout = true;
  
  public boolean isOldLayout() {
    return mUseOldLayout;
  }

  public ContactListAdapter(Context context,
      ImageLoader.OnImageLoadedListener imageLoadedListener) {
    super(context);

    // The application context is used so the loader does not keep a reference to the calling
    // context.
    mImageLoader = new ImageLoader(context.getApplicationContext());
    mImageLoader.setOnImageLoadedListener(imageLoadedListener);
    
    mContactHeight = context.getResources().getDimensionPixelSize(R.dimen.contact_item_height_large);
    mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
  }

  private class ViewHolder {
    public TextView contactNameView;
    public ImageView contactPhotoView;
  }
  
  @Override
  public View getAboveView(int position, View convertView, ViewGroup parent) {
    return getContactView(position, convertView, parent);
  }

  private View getContactView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new row is inflated when nothing is recycled or the recycled view has no holder tag;
    // otherwise the cached child views are reused without looking them up again.
    if ((convertView == null) || (convertView.getTag() == null)) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_item, parent,
          false);

      holder = new ViewHolder();
      holder.contactNameView = (TextView) convertView
          .findViewById(R.id.contact_name_view);
      holder.contactNameView.setTypeface(mTypeface);
      
      holder.contactPhotoView = (ImageView) convertView
          .findViewById(R.id.contact_photo_view);
      convertView.setTag(holder);
    }
    else {
      holder = (ViewHolder) convertView.getTag();
    }

    // position indexes the shown, possibly filtered list, not the original one.
    Contact contact = mContactList.get(position);

    // Match mode 0 means the contact has no highlighted match
    if (contact.getMatchMode() == Contact.MATCH_NONE) {
      holder.contactNameView.setText(contact.toString());
    }
    else {
      holder.contactNameView.setText(contact.getSpannableString());
    }

    Bitmap image = mImageLoader.getImage(contact, mContactHeight);
    // A recycled bitmap cannot be drawn, so it gets the same placeholder as a photo the loader has
    // not returned yet.
    if (image != null && !image.isRecycled()) {
      holder.contactPhotoView.setImageBitmap(image);
    }
    else {
      holder.contactPhotoView.setImageResource(R.drawable.contact_photo);
    }
    // The tag is reset on every bind because a recycled row can move to a different contact.
    holder.contactPhotoView.setTag(String.format(IMAGE_VIEW_TAG,
        contact.getId()));

    return convertView;
  }

  @Override
  public int getCount() {
    // Before setContactList is first called the list is null, so the view sees an empty adapter.
    return mContactList != null ? mContactList.size() : 0;
  }

  @Override
  public Object getItem(int position) {
    return mContactList != null ? mContactList.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return mContactList != null ? mContactList.get(position).getId() : 0;
  }

  public boolean getSwipeMenu(Menu menu, int actionId) {
    return false;
  }

  @Override
  public boolean getSwipeLeftMenu(int index, Menu menu) {
    // Reads the configured action for this swipe direction, but getSwipeMenu does not use it and
    // returns false.
    int actionId = SettingsManager.getInt(mContext, "swipeLeftAction");
    return getSwipeMenu(menu, actionId);
  }

  @Override
  public boolean getSwipeRightMenu(int index, Menu menu) {
    int actionId = SettingsManager.getInt(mContext, "swipeRightAction");
    return getSwipeMenu(menu, actionId);
  }

  @Override
  public boolean getQuickActionMenu(int index, Menu menu) {
    return false;
  }

  /**
   * Stores the same list object in both fields, which drops any filtered view until a filter runs
   * again.
   */
  public void setContactList(List<Contact> contactList) {
    mContactList = contactList;
    mOriginalContactList = mContactList;
    this.notifyDataSetChanged();
  }

  public class ContactMenuInfo implements ContextMenu.ContextMenuInfo {
    public PhoneNumber phoneNumber;
  }

  public void quickFilter(String quickQuery) {
    mQuickQuery = quickQuery;
    // Android filters work on a background thread and publish on the UI thread, so the shown list
    // changes after this call returns.
    getFilter().filter(quickQuery);
  }

  public void filter(String query) {
    // The full filter is created on first use and then reused.
    if (mFilter == null) {
      mFilter = new FullFilter();
    }

    mQuery = query;
    mFilter.filter(query);
  }

  public void toggleSelection(int position) {
    // Replaces any earlier selection with the contact at this position in the shown list.
    mSelectedContact = mContactList.get(position);
  }

  public void clearSelection() {
    mSelectedContact = null;
  }

  public Contact getSelectedContact() {
    return mSelectedContact;
  }

  public boolean isSelected(Contact contact) {
    // Compares references, so a separate Contact object with equal fields does not count as
    // selected.
    return mSelectedContact == contact;
  }

  public void clearFilter() {
    // Any non-empty quick or full query triggers a reset through the quick filter with an empty
    // string.
    if (mQuickQuery != null && mQuickQuery.length() > 0
        || mQuery != null && mQuery.length() > 0) {
      quickFilter("");
    }
  }

  @Override
  public Filter getFilter() {
    // The quick filter is created once and then returned on every later call.
    if (mQuickFilter != null) {
      return mQuickFilter;
    }
    mQuickFilter = new QuickFilter();

    return mQuickFilter;
  }

  class FullFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      List<Contact> filteredContactList = KMP.search((String) constraint,
          mOriginalContactList, true);

      results.values = filteredContactList;
      results.count = filteredContactList.size();
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Only the shown list is swapped; mOriginalContactList stays intact for the next search.
      mContactList = (List<Contact>) results.values;

      ContactListAdapter.this.notifyDataSetChanged();
    }
  }

  class QuickFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      List<Contact> filteredContactList = KMP.quickSearch((String) constraint,
          mOriginalContactList);

      results.values = filteredContactList;
      results.count = filteredContactList.size();
      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      mContactList = (List<Contact>) results.values;

      ContactListAdapter.this.notifyDataSetChanged();
    }
  }
}
