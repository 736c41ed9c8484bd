/*
 * Turns a list of call log entries into rows for an XListView, with a date separator row placed
 * before each run of entries that share a display date. setCallLogList builds the row list, and
 * getAboveView renders each row by its type; separators are reported as the pinned, non-clickable
 * type. Selection is kept as a set of call dates, not positions, so it stays put when rows are
 * removed or the list is rebuilt. setCallLogList must run before any count, item or view call,
 * because the row list is null until then.
 */
package com.evletix.dialer.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.R;
import com.evletix.dialer.data.CallLogItem;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.utilities.BitmapCache;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.view.CallLogListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import pl.garbetor.XListView.XListAdapter;

public class CallLogAdapter extends XListAdapter {

	/**
	 * Row view types; Android list views require type values from 0 to getViewTypeCount() - 1, so
	 * both must stay below 2.
	 */
	private static final int ITEM_TYPE_VIEW = 1;
	private static final int ITEM_TYPE_SEPARATOR = 0;
	private List<Item> mItems;
	private Context mContext;
	private ThemeHelper mThemeHelper;
	/**
	 * Number of calls from the last setCallLogList, not counting separators, so it differs from
	 * getCount(): three calls on two dates give 3 here and 5 rows.
	 */
	private int mCallsCount;
	/**
	 * Selected calls keyed by their date, so two calls with the same date share one selection
	 * state.
	 */
	private final HashSet<Long> mSelectedItems = new HashSet<Long>();

	public CallLogAdapter(Context context) {
		super(context);
		mContext = context;
		mThemeHelper = ThemeHelper.getThemeResources(mContext);
	}

	/**
	 * Passing an empty array lets toArray allocate one of the right size; HashSet gives no defined
	 * order.
	 */
	public Long[] getSelectedDates() {
		Long[] result = new Long[0];
		return mSelectedItems.toArray(result);
	}

	public int getCallsCount() {
		return mCallsCount;
	}

	/**
	 * Separator rows have no call and are skipped, so the result can be shorter than positions.
	 */
	public Long[] getDatesFromPositions(int[] positions) {
		List<Long> dates = new ArrayList<Long>();
		for (int i = 0; i < positions.length; ++i) {
			Item call = mItems.get(positions[i]);
			if (call.call != null)
				dates.add(call.call.getDate());
		}
		return dates.toArray(new Long[] {});
	}

	/**
	 * Each entry removes one row, so a position given twice removes two rows; clone keeps the
	 * caller's array unsorted, and selected dates are left in the set.
	 */
	public void removeItems(int[] positions) {
		// From the highest position down, so each removal leaves the lower ones in place.
		int[] sorted = positions.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; --i)
			mItems.remove(sorted[i]);

		notifyDataSetChanged();
	}

	/**
	 * Dates are compared only with the previous entry, so the input must be grouped by date or a
	 * date gets several separators: dates A, A, B give [sep A, A1, A2, sep B, B1].
	 */
	public void setCallLogList(List<CallLogItem> list) {
		String date = "";
		mCallsCount = list.size();
		mItems = new ArrayList<Item>();

		for (CallLogItem item : list) {
			if (item.getDisplayDate().compareTo(date) != 0) {
				date = item.getDisplayDate();
				mItems.add(new Item(date));
			}

			mItems.add(new Item(item));
		}
	}

	@Override
	public View getAboveView(int position, View convertView, ViewGroup parent) {
		View v;
		switch (getItemViewType(position)) {
		case ITEM_TYPE_SEPARATOR:
			ViewHolder holder;
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.list_separator_without_padding, parent, false);
				holder = new ViewHolder();
				// The font is read from settings only when a view is inflated, so recycled rows
				// keep the font they were created with.
				Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/" + SettingsManager.getString(mContext, "contactFont"));
				holder.separator = (TextView) v.findViewById(R.id.separator);
				holder.separator.setTypeface(tf);

				if (mThemeHelper != null) {
					holder.separator.setBackgroundDrawable(mThemeHelper
							.getDrawable(R.drawable.list_separator_background));
					holder.separator.setTextColor(mThemeHelper.getColor(R.color.list_separator_color));
				}
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			holder.separator.setText(mItems.get(position).text);
			return v;
		case ITEM_TYPE_VIEW:
			if (convertView == null) {
				v = LayoutInflater.from(mContext).inflate(R.layout.call_log_item, parent, false);
				holder = new ViewHolder();
				holder.container = (CallLogListItem) v;
				Typeface tf = Typeface.createFromAsset(mContext.getAssets(),
						"fonts/" + SettingsManager.getString(mContext, "contactFont"));
				holder.numberView = (TextView) v.findViewById(R.id.number_text);
				holder.numberView.setTypeface(tf);

				holder.durationView = (TextView) v.findViewById(R.id.duration_text);
				holder.durationView.setTypeface(tf);

				holder.timeView = (TextView) v.findViewById(R.id.time_text);
				holder.timeView.setTypeface(tf);

				holder.numberIcon = (ImageView) v.findViewById(R.id.number_icon);
				holder.callIcon = (ImageView) v.findViewById(R.id.call_icon);
				// Hands the row view a reference to this adapter.
				holder.container.bindAdapterToView(this);

				if (mThemeHelper != null) {
					v.setBackgroundDrawable(mThemeHelper.getDrawable(R.drawable.contact_item_background));
					holder.numberView.setTextColor(mThemeHelper.getColor(R.color.contact_name_color));
					holder.durationView.setTextColor(mThemeHelper.getColor(R.color.contact_time_color));
					holder.timeView.setTextColor(mThemeHelper.getColor(R.color.contact_time_color));
				}
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			// View-type rows always hold a call, so item is set here.
			CallLogItem item = mItems.get(position).call;

			holder.numberView.setText(item.getNumber());
			holder.timeView.setText(item.getDisplayTime());
			holder.durationView.setText(item.getDurationString());
			holder.numberIcon.setImageBitmap(BitmapCache.getIcon(PhoneNumber.getIconRes(item.getNumberType())));
			holder.callIcon.setImageBitmap(BitmapCache.getIcon(item.getIconRes()));
			// Every bind passes the current call to the row view, because a recycled view still
			// holds the call of its previous row.
			holder.container.setCall(item);

			return v;
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift whenever rows are removed.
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
		// Separators are disabled so they can't be clicked or selected.
		return getItemViewType(position) != ITEM_TYPE_SEPARATOR;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).type;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == ITEM_TYPE_SEPARATOR;
	}

	@Override
	public Drawable getPinnedItemBackgroundDrawable() {
		// Without a theme, the drawable comes from the app's own resources.
		return mThemeHelper != null ? mThemeHelper.getDrawable(R.drawable.pinned_separator_background) : mContext
				.getResources().getDrawable(R.drawable.pinned_separator_background);
	}

	/**
	 * Separator positions are ignored; call rows flip the selection of their date.
	 */
	public void toggleSelection(int position) {
		Item i = mItems.get(position);
		if (i.call != null) {
			if (isSelected(i.call.getDate())) {
				mSelectedItems.remove(i.call.getDate());
			} else {
				mSelectedItems.add(i.call.getDate());
			}
		}
	}

	public boolean isSelected(long date) {
		return mSelectedItems.contains(date);
	}

	public void clearSelection() {
		mSelectedItems.clear();
	}

	/**
	 * A row holds either separator text or a call, never both; type tells which one is set.
	 */
	private class Item {
		public String text;
		public CallLogItem call;
		public int type;

		public Item(String text) {
			type = ITEM_TYPE_SEPARATOR;
			this.text = text;
		}

		public Item(CallLogItem call) {
			type = ITEM_TYPE_VIEW;
			this.call = call;
		}
	}

	/**
	 * Separator rows fill only separator; call rows fill the other fields.
	 */
	private class ViewHolder {
		public TextView separator;
		public TextView numberView;
		public TextView durationView;
		public TextView timeView;
		public ImageView numberIcon;
		public ImageView callIcon;
		public CallLogListItem container;
	}
}
