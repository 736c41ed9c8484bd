/*
 * A check-box setting that is disabled when it is built if its key names a premium feature and the
 * app is not premium. The key is checked only once, at construction, so a key set later is not
 * checked again.
 */
package com.evletix.dialer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (SettingsManager.isPremiumFeature(getContext(), getKey()) && !DialerApplication.isPremium()) {
			setEnabled(false);
		}
	}

	public CheckBoxPreference(Context context) {
		super(context);
		if (SettingsManager.isPremiumFeature(getContext(), getKey()) && !DialerApplication.isPremium()) {
			setEnabled(false);
		}
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		// The indicator background marks every premium setting, whether or not the app is premium.
		if (SettingsManager.isPremiumFeature(getContext(), getKey())) {
			view.setBackgroundResource(R.drawable.premium_indicator);
		}
		return view;
	}
}
