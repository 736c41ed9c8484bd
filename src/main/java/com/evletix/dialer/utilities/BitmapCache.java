/*
 * Keeps one process-wide copy of each call-direction and phone-type icon, decoded once and then
 * looked up by drawable resource id. loadBitmaps fills the static fields, taking each bitmap from
 * the ThemeHelper it obtains or, when that is null, from the app's own resources. getIcon maps an
 * id to the stored bitmap, and its sized overload returns a scaled copy. getIcon is meant to run
 * after loadBitmaps, since until then every field is still null.
 */
package com.evletix.dialer.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evletix.dialer.R;

public class BitmapCache {
	/**
	 * Set only at the end of loadBitmaps, so later calls skip all decoding; nothing here resets
	 * it, so the first load stays for the life of the process.
	 */
	private static boolean sInit = false;

	/**
	 * Each constant is the drawable id itself, so callers may pass either the constant or the
	 * matching R.drawable id and getIcon's switch will match it.
	 */
	public static final int CALL_IN = R.drawable.ic_call_incoming; 
	public static final int CALL_OUT = R.drawable.ic_call_outgoing; 
	public static final int CALL_MISSED = R.drawable.ic_call_missed; 
	public static final int CALL_OUT_MISSED = R.drawable.ic_call_outgoing_missed;
	public static final int PHONE_CAR = R.drawable.ic_phone_car;
	public static final int PHONE_FAX = R.drawable.ic_phone_fax;
	public static final int PHONE_HOME = R.drawable.ic_phone_home;
	public static final int PHONE_MOBILE = R.drawable.ic_phone_mobile;
	public static final int PHONE_WORK = R.drawable.ic_phone_work;
	public static final int PHONE_DEFAULT = R.drawable.ic_phone_default;
	public static final int PHONE_CAR_SMALL = R.drawable.ic_phone_car_small;
	public static final int PHONE_FAX_SMALL = R.drawable.ic_phone_fax_small;
	public static final int PHONE_HOME_SMALL = R.drawable.ic_phone_home_small;
	public static final int PHONE_MOBILE_SMALL = R.drawable.ic_phone_mobile_small;
	public static final int PHONE_WORK_SMALL = R.drawable.ic_phone_work_small;
	public static final int PHONE_DEFAULT_SMALL = R.drawable.ic_phone_default_small;
	
	/**
	 * Filled only by loadBitmaps, one field per constant above, plus sTransparent as the fallback.
	 */
	private static Bitmap sCallIn; 
	private static Bitmap sCallOut; 
	private static Bitmap sCallMissed; 
	private static Bitmap sCallOutMissed;
	private static Bitmap sPhoneCar;
	private static Bitmap sPhoneFax;
	private static Bitmap sPhoneHome;
	private static Bitmap sPhoneMobile;
	private static Bitmap sPhoneWork;
	private static Bitmap sPhoneDefault;
	private static Bitmap sPhoneCarSmall;
	private static Bitmap sPhoneFaxSmall;
	private static Bitmap sPhoneHomeSmall;
	private static Bitmap sPhoneMobileSmall;
	private static Bitmap sPhoneWorkSmall;
	private static Bitmap sPhoneDefaultSmall;
	private static Bitmap sTransparent;

	/**
	 * Id 0 means "no resource" and yields null before any lookup. Otherwise the theme, when
	 * present, supplies the bitmap; without one, the id is decoded from the app's resources
	 * through context.
	 */
	public static Bitmap getBitmap(ThemeHelper theme, Context context, int id){
		if (0 == id) {
			return null;
		}
		return (null != theme) ? theme.getBitmap(id) : BitmapFactory.decodeResource(context.getResources(), id);
	}

	public static void loadBitmaps(Context context) {
		if (sInit) {
			return;
		}
		
		ThemeHelper theme = ThemeHelper.getThemeResources(context);
		
		sCallIn = getBitmap(theme, context, R.drawable.ic_call_incoming);
		sCallOut = getBitmap(theme, context, R.drawable.ic_call_outgoing);
		sCallMissed = getBitmap(theme, context, R.drawable.ic_call_missed);
		sCallOutMissed = getBitmap(theme, context, R.drawable.ic_call_outgoing_missed);
		sPhoneCar = getBitmap(theme, context, R.drawable.ic_phone_car);
		sPhoneFax = getBitmap(theme, context, R.drawable.ic_phone_fax);
		sPhoneHome = getBitmap(theme, context, R.drawable.ic_phone_home);
		sPhoneMobile = getBitmap(theme, context, R.drawable.ic_phone_mobile);
		sPhoneWork = getBitmap(theme, context, R.drawable.ic_phone_work);
		sPhoneDefault = getBitmap(theme, context, R.drawable.ic_phone_default);

		sPhoneCarSmall = getBitmap(theme, context, R.drawable.ic_phone_car_small);
		sPhoneFaxSmall = getBitmap(theme, context, R.drawable.ic_phone_fax_small);
		sPhoneHomeSmall = getBitmap(theme, context, R.drawable.ic_phone_home_small);
		sPhoneMobileSmall = getBitmap(theme, context, R.drawable.ic_phone_mobile_small);
		sPhoneWorkSmall = getBitmap(theme, context, R.drawable.ic_phone_work_small);
		sPhoneDefaultSmall = getBitmap(theme, context, R.drawable.ic_phone_default_small);
		
		// The fallback image skips the theme and is always decoded from the app's own resources.
		sTransparent = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent);
		
		// Set last, so if any decode above throws, the flag stays false and the next call retries
		// the whole load.
		sInit = true;
	}

	/**
	 * Scales without filtering; for example, getIcon(PHONE_HOME, 32, 32) gives a new 32x32 bitmap
	 * and leaves the cached sPhoneHome unchanged.
	 */
	public static Bitmap getIcon(int id, int width, int height) {
		return Bitmap.createScaledBitmap(getIcon(id), width, height, false);
	}
	
	public static Bitmap getIcon(int id) {
		switch (id) {
		
		case CALL_IN:
			return sCallIn; 

		case CALL_OUT: 
			return sCallOut;

		case CALL_MISSED: 
			return sCallMissed;
			
		case CALL_OUT_MISSED:
			return sCallOutMissed;
			
		case PHONE_CAR:
			return sPhoneCar;

		case PHONE_FAX:
			return sPhoneFax;

		case PHONE_HOME:
			return sPhoneHome;

		case PHONE_MOBILE:
			return sPhoneMobile;

		case PHONE_WORK:
			return sPhoneWork;

		case PHONE_DEFAULT:
			return sPhoneDefault;
			
		case PHONE_CAR_SMALL:
			return sPhoneCarSmall;

		case PHONE_FAX_SMALL:
			return sPhoneFaxSmall;

		case PHONE_HOME_SMALL:
			return sPhoneHomeSmall;

		case PHONE_MOBILE_SMALL:
			return sPhoneMobileSmall;

		case PHONE_WORK_SMALL:
			return sPhoneWorkSmall;

		case PHONE_DEFAULT_SMALL:
			return sPhoneDefaultSmall;
	
		// Any id not listed, including 0, gets the transparent bitmap rather than null.
		default:
			return sTransparent;
		}

	}
}
