/*
 * Shows nine numbered speed-dial slots from a string array of phone numbers given through setList.
 * For a filled slot, the contacts provider is queried by number, and when a contact is found its
 * display name and photo replace the raw number. An empty string marks a free slot, shown with its
 * own image and an empty-slot label. setList must supply at least nine entries before any row is
 * drawn.
 */
package com.evletix.dialer.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.dialer.R;

import java.io.InputStream;

public class SpeedDialAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    private String[] list;
    private Activity activity;
    
    static class ViewHolder {
		TextView number;
		ImageView image;
	}

	public SpeedDialAdapter(Activity activity) {
		super();
		this.activity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// The slot count is fixed regardless of the array length; positions 0 to 8 are labelled 1
		// to 9.
		return 9;
	}

	@Override
	public String getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls to findViewById() on each row.
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.speed_dial_item, null);
	
			// Creates a ViewHolder and stores references to the two children
			// views we want to bind data to.
			holder = new ViewHolder();
			holder.number = (TextView)convertView.findViewById(R.id.SpeedNumber);
			holder.image =  (ImageView)convertView.findViewById(R.id.SpeedImage);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView
			// and the ImageView.
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		if (list[position].equals("") == false) {
			ContentResolver cr = activity.getContentResolver();
			// For position 2 holding a number, the label starts as "3. " followed by that number,
			// in case no contact is found.
			String name = Integer.toString(position+1) + ". " + list[position];
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(list[position]));
			Cursor lookupNum = null;
			// The default photo is set first, so a recycled row never keeps another slot's picture
			// when no contact or photo is found.
			holder.image.setImageResource(R.drawable.default_photo);
			
			try {
				lookupNum = cr.query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
			} catch (IllegalStateException exc) {
				// A failed query is logged, leaving the number label and the default picture.
				Log.e("DialerApp", "WARNING! lookup query exc, " + exc);
			}
			
			
			if (lookupNum != null) {
				if (lookupNum.getCount() > 0) {
					lookupNum.moveToFirst(); //there should be only one!
					// Only the first row is used: column 1 is the display name, and column 0 is
					// the contact id used to build the photo URI.
					name = Integer.toString(position+1) + ". " + lookupNum.getString(1);
					holder.image.setImageResource(R.drawable.default_photo);
					Uri uriPhoto = ContentUris.withAppendedId(Contacts.CONTENT_URI, lookupNum.getLong(0));
					InputStream input = Contacts.openContactPhotoInputStream(cr,
							uriPhoto);
					if (input != null) {
						holder.image.setImageBitmap(BitmapFactory.decodeStream(input));
					}
				}
				// The cursor is closed whether or not a row was found.
				lookupNum.close();
			}
			holder.number.setText(name);
		} else {
			holder.image.setImageResource(R.drawable.speed_dial_new);
			holder.number.setText(Integer.toString(position+1) + ". " + activity.getString(R.string.speed_dial_empty));
		}
		
        return convertView;
    }

	public void setList(String[] cList) {
		list = cList;
	}

}
