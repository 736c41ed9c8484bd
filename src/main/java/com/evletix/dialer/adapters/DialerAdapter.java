/*
 * Feeds an expandable list of contacts for a dialer whose typed digits narrow the list. Each group
 * row is a contact drawn by a ContactView, and each child row is one of its phone numbers with a
 * type label. setContactList filters and sorts incoming contacts into orgContactList and shows
 * that list. addFilter, removeFilter and clearFilter rebuild the shown list contactListFJ by
 * running a KMP search of the typed digits over each contact's nameAsNumber and then its numbers,
 * writing the match spans onto the contacts. Photos come from an ImageLoader whose load callback
 * redraws the list on the UI thread.
 */
package com.evletix.dialer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.R;
import com.evletix.dialer.classes.Contact;
import com.evletix.dialer.classes.PhoneNumber;
import com.evletix.dialer.utils.ImageLoader;
import com.evletix.dialer.views.ContactView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialerAdapter extends BaseExpandableListAdapter {

	public Activity activity;

	public ImageLoader imageLoader;
	
	/**
	 * Shared by setContactList and setSorting; its sortingMethod field is set just before each
	 * sort.
	 */
	private ContactsService.ContactComparator contactComparator = null;

	public boolean searchName = true;

	public int sortingMethod = 1;

	/**
	 * Set for the duration of setContactList, so a call that arrives while an update is running
	 * returns at once instead of rebuilding the lists midway.
	 */
	private boolean isUpdating = false;

	public boolean touch = true;

	public int appTheme = R.style.contact_view_ics;

	public boolean customTheme = false;

	public boolean customizingTheme = false;

	private int mSelected = -1;

	// custom color
	private int nameColor;
	private int numberColor;
	private int timeColor;
	private int moreColor;
	private int backgroundColor;
	private int backgroundSelectedColor;
	private boolean backgroundChanged = false;
	private int moreBackColor;
	private int highlightColor = 0xFFFF0000;

	private float nameSize;
	private float numberSize;
	private float timeSize;
	private float moreSize;

	private LayoutInflater mInflater = null;
	private String filter = "";
	/**
	 * These label strings and mInflater stay null until the first getGroupView loads them, and a
	 * null mobile is the sign that this has not happened yet.
	 */
	private String mobile = null;
	private String home = null;
	private String work = null;
	private String other = null;
	private String unknown = null;
	public boolean finished = false;
	public boolean contactWithCallLog = true;
	public boolean searchInside = true;
	public boolean hideContactIcon = false;
	public boolean showBars = true;
	/**
	 * This is the list the view shows. After setContactList or setSorting it is the same object as
	 * orgContactList, and each filter call replaces it with a new list.
	 */
	private List<Contact> contactListFJ = new ArrayList<Contact>();
	private Drawable backgroundDrawable = null;
	/**
	 * Holds the full sorted list built by setContactList. removeFilter and clearFilter filter from
	 * it because a shorter filter can bring back contacts.
	 */
	private List<Contact> orgContactList = new ArrayList<Contact>();
	
	private int swipeRightListAction = 4;
	private int swipeLeftListAction = 2;
	
	private boolean newContactView = true;
	
	/**
	 * Holds the inclusive index span of a KMP match in the searched text; -1 in start or end means
	 * no match.
	 */
	public class Pair{
		public int start;
		public int end;
		
		public Pair(int start, int end){
			this.start = start;
			this.end = end;
		}
	}
	
	static class ViewHolder {
		TextView text;
		TextView text2;
		
		TextView time;
		ImageView star;
		ImageView image;
		ImageView callType;
		ImageView callImage;
		TextView  header;
	}
	
	/**
	 * ImageLoader may report a finished photo off the UI thread, so the redraw is posted to the
	 * activity's UI thread; each loaded photo triggers a full notifyDataSetChanged.
	 */
	ImageLoader.OnImageLoadedListener imageListener = new ImageLoader.OnImageLoadedListener() {
		
		@Override
		public void imageLoaded(Long photoID, Bitmap photo) {
			activity.runOnUiThread(new ImageLoadedTask());
		}
	};
	
	class ImageLoadedTask implements Runnable{
		
		@Override
		public void run(){
			notifyDataSetChanged();
		}
	}

	public DialerAdapter(Activity activity) {
		super();
		this.activity = activity;
		contactComparator = new ContactsService.ContactComparator();
		imageLoader = new ImageLoader(activity.getApplicationContext());
		imageLoader.setOnImageLoadedListener(imageListener);
	}
	
	/**
	 * The actions are stored and handed to each ContactView in getGroupView, so only rows bound
	 * after this call pick them up.
	 */
	public void setSwipeActions(int left, int right){
		swipeRightListAction = right;
		swipeLeftListAction = left;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return contactListFJ.get(groupPosition).phoneNumbers.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return contactListFJ.get(groupPosition).phoneNumbers.size();
	}

	@Override
	public int getGroupCount() {
		return contactListFJ.size();
	}

	@Override
	public Contact getGroup(int position) {
		return contactListFJ.get(position);
	}
	
	public String getItemName(int position) {
		return contactListFJ.get(position).name;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;

		if (convertView == null) {
			// mInflater is set in getGroupView, so this relies on getGroupView having run before
			// the first child row is built.
			convertView = mInflater.inflate(R.layout.dialer_item_phone, null);

			// Creates a ViewHolder and stores a reference to the child
			// view we want to bind data to.
			holder = new ViewHolder();
			holder.text2 = (TextView) convertView
					.findViewById(R.id.PhoneNumberText);
			
			// With a custom theme, the stored colors are applied once at inflation. Otherwise the
			// layout's own text color is recorded so that getMoreColor reports the default.
			if (customTheme) {
				holder.text2.setTextColor(moreColor);
				convertView.setBackgroundColor(moreBackColor);
			} else {				
				moreColor = holder.text2.getTextColors().getDefaultColor();
			}
			
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView.
			holder = (ViewHolder) convertView.getTag();
		}
		
		// While the theme is being edited, the colors are reapplied on every bind, so recycled
		// rows inflated before a change also show it.
		if (customizingTheme) {
			holder.text2.setTextColor(moreColor);
			convertView.setBackgroundColor(moreBackColor);
		}

		Contact tmpItem = contactListFJ.get(groupPosition);
		PhoneNumber tmpNum = tmpItem.phoneNumbers.get(childPosition);
		String phoneNum = tmpNum.number;
		int type = tmpNum.type;
		// Any type other than home, mobile or work, custom types included, gets the generic other
		// label.
		if (type == Phone.TYPE_HOME) {
			phoneNum = phoneNum + " (" + activity.getString(R.string.home_full)
					+ ")";
		} else if (type == Phone.TYPE_MOBILE) {
			phoneNum = phoneNum + " ("
					+ activity.getString(R.string.mobile_full) + ")";
		} else if (type == Phone.TYPE_WORK) {
			phoneNum = phoneNum + " (" + activity.getString(R.string.work_full)
					+ ")";
		} else {
			phoneNum = phoneNum + " (" + activity.getString(R.string.other_full)
					+ ")";
		}
		
		// setting phone number
		holder.text2.setText(phoneNum, BufferType.SPANNABLE);
		
		return convertView;
	}

	@Override
	public View getGroupView(int position, boolean isExpanded, View convertView,
			ViewGroup parent) {
		
		if (mobile == null) {
			mobile     = activity.getString(R.string.mobile);
			home       = activity.getString(R.string.home);
			work       = activity.getString(R.string.work);
			other      = activity.getString(R.string.other);
			unknown    = "(" + activity.getString(R.string.unknown_number) + ")";

			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		if (convertView == null) {
			// Group rows are built in code as a ContactView with the current appTheme; a recycled
			// view is reused as is and cast to ContactView.
			convertView = new ContactView(activity, appTheme);
			ContactView v = (ContactView)convertView;
			
			// Stored custom colors go into new views; without a custom theme, the view's defaults
			// are copied back so the color getters report them.
			if (customTheme) {
				v.setNameColor(nameColor);
				v.setNumberColor(numberColor);
				v.setDateColor(timeColor);
				v.setBackgroundColor(backgroundColor, backgroundSelectedColor);
			} else {				
				nameColor = v.getNameColor();
				numberColor = v.getNumberColor();
				timeColor = v.getDateColor();
			}
		}
		
		ContactView contactView = (ContactView)convertView;
		Contact contact = contactListFJ.get(position);
		// The photo is looked up only when icons are shown; setHideContactPhoto below tells the
		// view which case applies.
		if (!hideContactIcon) {
			contactView.setImageBitmap(imageLoader.getImage(contact));	
		}			
		contactView.setContact(contact);
		contactView.setHighlightColor(highlightColor);
		contactView.setHideContactPhoto(hideContactIcon);
		contactView.setShowBar(showBars);
		contactView.setShowCallLog(contactWithCallLog);
		contactView.setSwipeActions(swipeLeftListAction, swipeRightListAction);
		
		if (customizingTheme) {
			ContactView v = (ContactView)convertView;
			v.setNameColor(nameColor);
			v.setNumberColor(numberColor);
			v.setDateColor(timeColor);
			v.setBackgroundColor(backgroundColor, backgroundSelectedColor);
		}
		
		return convertView;
	}
	
	public void addFilter(String number){
		// Ignored until setContactList has run once. Adding a digit can only narrow the matches,
		// so the already filtered list is searched; with "5" in effect, typing 2 searches only
		// those contacts for "52".
		if(finished){
			filter = filter + number;
			contactListFJ = filter(filter, contactListFJ);
			notifyDataSetChanged();
		}
	}
	
	public void removeFilter(){
		// Drops the last typed character, and an empty filter stays empty. The full list is then
		// searched again, since a shorter filter can match contacts that were filtered out.
		if(filter.length() > 0){
			String tmp = new String(filter.substring(0, filter.length() - 1));
			filter = null;
			filter = tmp;
		} else {
			filter = "";
		}
		
		contactListFJ = filter(filter, orgContactList);
		notifyDataSetChanged();
	}
	
	public void clearFilter() {
		filter = "";
		contactListFJ = filter("", orgContactList);
		notifyDataSetChanged();
	}
	
	/**
	 * Moves the selected number forward and wraps to the first, so with three numbers
	 * currentNumber goes 0, 1, 2, 0. A bad position or a null list is logged and ignored.
	 */
	public void addCurrentNumber(int position){
		Contact contact;
		
		try {
			contact = contactListFJ.get(position);
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
			return;
		} catch (NullPointerException e) {
			
			e.printStackTrace();
			return;
		}
		
		int numberSize = contact.phoneNumbers.size();
		numberSize--;
		
		if(numberSize > contact.currentNumber)
			contact.currentNumber++;
		else
			contact.currentNumber = 0;
	}
	
	/**
	 * Steps backward with wraparound: with three numbers, 0 goes to 2. Unlike addCurrentNumber, a
	 * bad position throws here.
	 */
	public void removeCurrentNumber(int position){
		Contact contact = contactListFJ.get(position);
		
		int numberSize = contact.phoneNumbers.size();
		numberSize--;
		
		if(contact.currentNumber > 0)
			contact.currentNumber--;
		else
			contact.currentNumber = numberSize;
	}

	public void setContactList(List<Contact> cList) {
		if (cList == null || isUpdating == true) {
			return;
		}

		
		isUpdating = true;
		// Marks that data has arrived, which lets addFilter start working.
		finished = true;
		// Empties both lists and the image cache before the rebuild, so contacts from an earlier
		// call never mix in.
		clear();
		
		for (Contact contact : cList) {
			// Skips null contacts, contacts with no numbers, and disabled contacts with no last
			// call; a disabled contact that has call history is kept.
			if (contact == null || contact.phoneNumbers == null || contact.phoneNumbers.size() == 0 || (contact.enabled == false && contact.lastCall == null)) {
				continue;
			}
			
			Contact tmpContact;
			
			try {
				tmpContact = new Contact(contact);
			} catch (NullPointerException e) {
				e.printStackTrace();
				// A contact whose constructor throws NullPointerException on incomplete data is
				// logged and left out.
				continue;
			}
			
			if (hideContactIcon == false) {
				// The returned bitmap is unused; the call only asks the loader for the photo ahead
				// of the first draw.
				imageLoader.getImage(tmpContact);
			}
			orgContactList.add(tmpContact);
		}
		
		contactComparator.sortingMethod = sortingMethod;
		Collections.sort(orgContactList, contactComparator);
		// From here the shown list is the full list itself, so a change to one is seen in the
		// other until the next filter call.
		contactListFJ = orgContactList;

		notifyDataSetChanged();

		isUpdating = false;

	}

	public void clear() {
		imageLoader.clearCache();
		orgContactList.clear();
		contactListFJ.clear();
		notifyDataSetChanged();
	}

	public String getPhone(int position) {

		// Returns the selected number, or an empty string when the contact has none, because every
		// exception is caught and logged. This covers an out of range position or currentNumber.
		String returnPhone = "";
		try {
			Contact contact = contactListFJ.get(position);
			// user have number
			if (contact.phoneNumbers.size() > 0) {
				returnPhone = contact.phoneNumbers.get(contact.currentNumber).number;
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnPhone;

	}

	// KMP failure function of the pattern
	private void FailureFunction(String P, int F[], int m) {
		// F[i] becomes the length of the longest proper prefix of P that is also a suffix of
		// P[0..i]; for "aba", F is {0, 0, 1}. Only the first m entries are written.
		F[0] = 0;
		int j = 0;
		int i = 1;

		while (i < m) {
			if (P.charAt(i) == P.charAt(j)) {
				F[i] = j + 1;
				i++;
				j++;
			} else if (j > 0) {
				// j follows the matched prefix
				j = F[j - 1];
			} else {
				F[i] = 0;
				i++;
			}
		}
	}

	// KMP search that skips separator characters (space, '-', '(' and ')') in the text
	private Pair KMP(String T, String P) {
		// The table has room for 100 entries, so patterns must be at most 100 characters.
		int F[] = new int[100];
		int m = P.length();
		int n = T.length();
		FailureFunction(P, F, m);
		int i = 0;
		int j = 0;
		Pair result = new Pair(-1, -1);

		// Example with T "555-1234" and P "51": the 5 at i=0 matches, then 5 against 1 fails and j
		// falls back to 0. The same happens at i=1. At i=2 the 5 matches, the '-' at i=3 is
		// skipped, and the 1 at i=4 completes the match. The result is start 2, end 4, and the
		// span covers the skipped separator.
		while (i < n) {
			if (T.charAt(i) == P.charAt(j)) {
				// without searchInside a match may only start at the beginning of a word
				if (searchInside == false && i > 0 && j == 0 && 
						T.charAt(i-1) != ' ' && T.charAt(i-1) != '-' && T.charAt(i-1) != '(' && T.charAt(i-1) != ')') {
					// Clears any partial start and moves on with j still 0, so a character inside
					// a word can never begin a match.
					result.start = -1;
					i++;
					continue;
				}
				
				// The start is recorded at the first matched character of the current attempt and
				// cleared on every failed comparison.
				if (result.start == -1) {
					result.start = i;
				}

				if (j == m - 1) {					
					result.end = i;
					return result;
				}
				i++;
				j++;
			} else {
				// A separator in the text is skipped only when it does not match the pattern
				// character; it neither resets the partial match nor advances j.
				if (T.charAt(i) == ' ' || T.charAt(i) == '-' || T.charAt(i) == '(' || T.charAt(i) == ')') {
					i++;
				} else {
					// After a partial match, i stays put and j falls back through F, so the same
					// text character is retried against a shorter prefix.
					if (j > 0) {
						result.start = -1;
						j = F[j - 1];
					} else {
						result.start = -1;
						i = i + 1;
					}
				}				
			}
		}

		// Reaching the end of the text without the whole pattern always reports no match, even if
		// a partial start was recorded.
		result.start = -1;
		return result;
	}
	
	public List<Contact> filter(String filter, List<Contact> cList) {

		// A new list is returned, but the match spans are written onto the contacts themselves,
		// which are shared with orgContactList, so they reflect the latest call.
		List<Contact> returnList = new ArrayList<Contact>();
		
		for (Contact contact : cList) {
			if (filter.length() > 0) {

				// The name, stored as digits, is searched first; a name match clears every number
				// mark so only the name is highlighted.
				String nAN = contact.nameAsNumber;
				Pair match = KMP(nAN, filter);
				//spelnia kryteria
				
				if (match.start > -1 && match.end > -1) {
										
					contact.matchStart = match.start;
					contact.matchEnd = match.end;			
					for (PhoneNumber tmpNum : contact.phoneNumbers) {
						tmpNum.matchStart = -1;
						tmpNum.matchEnd = -1;
					}
					
					returnList.add(contact);
								
				} else { //szukanie po numerze
					// Otherwise the numbers are tried in order, and the first one that matches is
					// marked and ends the loop.
					contact.matchStart = -1;
					contact.matchEnd = -1;
					for (PhoneNumber tmpNum : contact.phoneNumbers) {
						match = KMP(tmpNum.number, filter);

						// spelnia kryteria
						if (match.start > -1 && match.end > -1) {
							tmpNum.matchStart = match.start;
							tmpNum.matchEnd = match.end;
							
							if (returnList.contains(contact) == false) {
								returnList.add(contact);
							}
							break;
						} else {
							// nie spelnia kryteriow
							tmpNum.matchStart = -1;
							tmpNum.matchEnd = -1;
						}
					}
				}
			} else {
				// With an empty filter, every contact is kept and every mark is cleared.
				returnList.add(contact);
				contact.matchStart = -1;
				contact.matchEnd = -1;
				for (PhoneNumber tmpNum : contact.phoneNumbers) {
					tmpNum.matchStart = -1;
					tmpNum.matchEnd = -1;
				}
			}
		}
		return returnList;
	}	
	
	
	/**
	 * Sorts orgContactList in place. The filter text is reset, and the shown list is the full list
	 * again, in the new order.
	 */
	public void setSorting(int sortMeth) {
		filter = "";
		// Only the comparator gets this value; setContactList sorts by the sortingMethod field
		// instead.
		contactComparator.sortingMethod = sortMeth;
		Collections.sort(orgContactList, contactComparator);
		contactListFJ = orgContactList;
		notifyDataSetChanged();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {		
		return true;
	}
	
	@Override
	public boolean hasStableIds() {
		// The ids are plain positions, so an id names the same contact only until the shown list
		// is refiltered or resorted.
		return true;
	}
	
	public int getNameColor() {
		return nameColor;
	}
	
	public int getNumberColor() {
		return numberColor;
	}
	
	public int getTimeColor() {
		return timeColor;
	}
	
	public int getMoreColor() {
		return moreColor;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	public int getMoreBackColor() {
		return moreBackColor;
	}
	
	public int getHighlightColor() {
		return highlightColor;
	}
	
	public float getNameSize() {
		return nameSize;
	}
	
	public float getNumberSize() {
		return numberSize;
	}
	
	public float getTimeSize() {
		return timeSize;
	}
	
	public float getMoreSize() {
		return moreSize;
	}
	
	public void setNameColor(int color) {
		// Each setter also turns on customTheme, so views created afterwards use the stored
		// values. Views already built change only while customizingTheme is on.
		customTheme = true;
		nameColor = color;		
	}
	
	public void setNumberColor(int color) {
		customTheme = true;
		numberColor = color;		
	}
	
	public void setTimeColor(int color) {
		customTheme = true;
		timeColor = color;		
	}
	
	public void setMoreColor(int color) {
		customTheme = true;
		moreColor = color;		
	}
	
	public void setBackgroundColor(int color, int selectedColor) {
		customTheme = true;
		backgroundColor = color;
		backgroundSelectedColor = selectedColor;
		backgroundChanged = true;
	}
	
	public void setMoreBackColor(int color) {
		customTheme = true;
		moreBackColor = color;		
	}
	
	public void setHighlightColor(int color) {
		customTheme = true;
		highlightColor = color;		
	}
	
	public void setNameSize(float size) {
		customTheme = true;
		nameSize = size;
	}
	
	public void setNumberSize(float size) {
		customTheme = true;
		numberSize = size;
	}
	
	public void setTimeSize(float size) {
		customTheme = true;
		timeSize = size;
	}
	
	public void setMoreSize(float size) {
		customTheme = true;
		moreSize = size;
	}
	
	public Bitmap getContactPicture(Contact contact) {
		return (imageLoader.getImage(contact));
	}
	
}
