/*
 * Flattens one Contact into list rows: a String header for each kind of data the contact has,
 * followed by a DataItem row for each entry. The kinds come in a fixed order: phones, emails,
 * websites, IMs, addresses, events, relations, note, nickname and organization. getItemViewType
 * tells headers from data rows by checking for a String. startActivity(position) launches a row's
 * main intent, and phone rows also get a side button that launches a messaging intent, found
 * through the position stored in the button's tag.
 */
package com.evletix.dialer.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.Email;
import com.evletix.dialer.data.Event;
import com.evletix.dialer.data.Im;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.data.Relation;
import com.evletix.dialer.data.StructuredPostal;
import com.evletix.dialer.data.Website;
import com.evletix.dialer.utilities.BitmapCache;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

import pl.garbetor.XListView.XListAdapter;

public class ContactDetailsAdapter extends XListAdapter {

	/**
	 * Tag key for the row position stored on the side button; View.setTag(int, Object) needs an id
	 * resource as its key.
	 */
	private static final int VIEW_TAG_POSITION = R.id.view_tag_position;
	private static final int ITEM_TYPE_VIEW = 1;
	private static final int ITEM_TYPE_SEPARATOR = 0;

	/**
	 * Holds String headers and DataItem rows mixed together, in display order.
	 */
	private List<Object> mList = new ArrayList<Object>();
	private ThemeHelper mThemeHelper;
	private Contact mContact;

	public ContactDetailsAdapter(Context context) {
		super(context);
		mThemeHelper = ThemeHelper.getThemeResources(context);
	}

	/**
	 * Header rows do nothing; every other entry is assumed to be a DataItem.
	 */
	public void startActivity(int position) {
		Object item = mList.get(position);
		if (!(item instanceof String)) {
			DataItem i = (DataItem) item;
			i.startActivity();
		}
	}

	public Contact getContact() {
		return mContact;
	}

	/**
	 * Rebuilds the rows from scratch, and a null contact leaves an empty list. A header is added
	 * only when its list is non-null and non-empty, so no header stands alone: two numbers and one
	 * email give header, number, number, header, email.
	 */
	public void setContact(Contact c) {
		mContact = c;
		mList.clear();
		DataItem item;
		if (c != null) {
			if (c.getPhoneNumbers() != null && c.getPhoneNumbers().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.phone_number));
				for (PhoneNumber number : c.getPhoneNumbers()) {
					item = new DataItem(number.getNumber(), number.getLabel(), number.getIconRes(), number.getIntent());
					// Only phone rows get a second intent, so only they show the side button and
					// divider.
					item.secondIntent = number.getMessageIntent();
					item.secondIcon = R.drawable.ic_action_message;
					mList.add(item);
				}
			}

			if (c.getEmails() != null && c.getEmails().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.email));
				for (Email number : c.getEmails()) {
					mList.add(new DataItem(number.address, number.label, number.iconRes, number.getIntent()));
				}
			}

			if (c.getWebsites() != null && c.getWebsites().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.website));
				for (Website website : c.getWebsites()) {
					mList.add(new DataItem(website.url, website.label, website.iconRes, website.getIntent()));
				}
			}

			if (c.getIms() != null && c.getIms().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.im));
				for (Im im : c.getIms()) {
					// IM, event and relation rows have no intent, so tapping them launches
					// nothing.
					mList.add(new DataItem(im.data, im.label, im.iconRes, null));
				}
			}

			if (c.getStructuredPostals() != null && c.getStructuredPostals().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.address));
				for (StructuredPostal im : c.getStructuredPostals()) {
					mList.add(new DataItem(im.formattedAddress, im.label, im.iconRes, im.getIntent()));
				}
			}
			if (c.getEvents() != null && c.getEvents().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.event));
				for (Event event : c.getEvents()) {
					mList.add(new DataItem(event.date, event.label, event.iconRes, null));
				}
			}

			if (c.getRelations() != null && c.getRelations().size() > 0) {
				mList.add(mContext.getResources().getString(R.string.relation));
				for (Relation relation : c.getRelations()) {
					mList.add(new DataItem(relation.name, relation.label, relation.iconRes, null));
				}
			}

			// The note must be non-empty, while nickname and organization are shown whenever they
			// are non-null.
			if (c.getNote() != null && !TextUtils.isEmpty(c.getNote())) {
				mList.add(mContext.getResources().getString(R.string.note));
				mList.add(new DataItem(c.getNote(), "", R.drawable.ic_action_note, null));
			}

			if (c.getNickname() != null) {
				mList.add(mContext.getResources().getString(R.string.nickname));
				mList.add(new DataItem(c.getNickname(), "", R.drawable.ic_action_show_contact, null));
			}

			if (c.getOrganization() != null) {
				mList.add(mContext.getResources().getString(R.string.organization));
				mList.add(new DataItem(c.getOrganization(), "", R.drawable.ic_action_business, null));
			}
		}
	}

	@Override
	public View getAboveView(int position, View convertView, ViewGroup parent) {
		View v;
		switch (getItemViewType(position)) {
		case ITEM_TYPE_SEPARATOR:
			v = getSeparatorView(position, convertView, parent);
			break;

		case ITEM_TYPE_VIEW:
			v = getItemView(position, convertView, parent);
			break;

		default:
			v = null;
			break;
		}
		return v;
	}

	/**
	 * Inflates and styles the header view only once; recycled views just get new text.
	 */
	private View getSeparatorView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.list_separator_without_padding, parent, false);
			holder = new ViewHolder();
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/" + SettingsManager.getString(mContext, "contactFont"));
			holder.separator = (TextView) v.findViewById(R.id.separator);
			holder.separator.setTypeface(tf);

			if (mThemeHelper != null) {
				holder.separator.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.list_separator_background));
				holder.separator.setTextColor(mThemeHelper.getColor(R.color.list_separator_color));
			}
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		// Only String entries reach this method, because getItemViewType routes them here.
		holder.separator.setText((CharSequence) mList.get(position));
		return v;
	}

	/**
	 * Builds or reuses a data row, then binds text, icon and side-button state from the DataItem
	 * at this position.
	 */
	private View getItemView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		if (convertView == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.contact_details_item, parent, false);
			holder = new ViewHolder();

			holder.data = (com.evletix.dialer.view.TextView) v.findViewById(R.id.name);
			holder.label = (com.evletix.dialer.view.TextView) v.findViewById(R.id.summary);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.button = (ImageButton) v.findViewById(R.id.button);
			holder.divider = v.findViewById(R.id.divider);

			if (mThemeHelper != null) {
				v.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.contact_item_background));
				holder.data.setTextColor(mThemeHelper.getColor(R.color.contact_name_color));
				holder.label.setTextColor(mThemeHelper.getColor(R.color.contact_time_color));
			}
			// The listener is created once per inflated view, so it reads the position from the
			// button tag at click time instead of capturing one; a recycled view is moved to other
			// positions.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag(R.id.view_tag_position);
					DataItem item = (DataItem) mList.get(position);
					if (item.secondIntent != null)
						mContext.startActivity(item.secondIntent);
				}
			});

			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		DataItem item = (DataItem) mList.get(position);
		holder.data.setText(item.data);
		holder.label.setText(item.label);
		// Bitmaps are loaded through BitmapCache using the theme helper, which may be null.
		holder.icon.setImageBitmap(BitmapCache.getBitmap(mThemeHelper, mContext, item.icon));
		// The button and divider are shown or hidden together, only when the row has a second
		// intent.
		holder.button.setVisibility(item.secondIntent == null ? View.GONE : View.VISIBLE);
		holder.button.setImageBitmap(BitmapCache.getBitmap(mThemeHelper, mContext, item.secondIcon));
		// Rewritten on every bind, so the click listener always sees the row's current position.
		holder.button.setTag(VIEW_TAG_POSITION, position);
		holder.divider.setVisibility(item.secondIntent != null ? View.VISIBLE : View.GONE);
		return v;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
		// Only headers are stored as raw Strings; data rows keep their text inside DataItem, so
		// nothing is misclassified.
		return mList.get(position) instanceof String ? ITEM_TYPE_SEPARATOR : ITEM_TYPE_VIEW;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == ITEM_TYPE_SEPARATOR;
	}

	@Override
	public Drawable getPinnedItemBackgroundDrawable() {
		return mThemeHelper != null ? mThemeHelper.getDrawable(R.drawable.pinned_separator_background) : mContext
				.getResources().getDrawable(R.drawable.pinned_separator_background);
	}

	class ViewHolder {
		TextView separator;
		com.evletix.dialer.view.TextView data;
		com.evletix.dialer.view.TextView label;
		ImageButton button;
		View divider;
		ImageView icon;
	}

	/**
	 * One data row: display text, label, icon resource, a main intent for row taps, and an
	 * optional second intent and icon for the side button; secondIcon stays 0 unless set.
	 */
	public class DataItem {
		public Intent secondIntent;
		String data;
		String label;
		int icon;
		int secondIcon;
		private Intent mIntent;

		public DataItem(String data, String label, int icon, Intent intent) {
			this.data = data;
			this.label = label;
			this.icon = icon;
			mIntent = intent;
		}

		/**
		 * resolveActivity guards the launch, so an intent that no installed activity handles does
		 * nothing instead of throwing ActivityNotFoundException.
		 */
		public void startActivity() {
			if (mIntent != null && mIntent.resolveActivity(mContext.getPackageManager()) != null)
				mContext.startActivity(mIntent);
		}
	}
}
