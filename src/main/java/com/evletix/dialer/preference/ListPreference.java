/*
 * A list setting with the same premium gating as the check-box setting: it is disabled when built
 * for a premium key while the app is not premium, and it is drawn on the premium indicator
 * background.
 */
package com.evletix.dialer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evletix.dialer.DialerApplication;
import com.evletix.dialer.R;
import com.evletix.dialer.utilities.SettingsManager;

public class ListPreference extends android.preference.ListPreference {
	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (SettingsManager.isPremiumFeature(getContext(), getKey()) && !DialerApplication.isPremium()) {
			setEnabled(false);
		}
	}

	public ListPreference(Context context) {
		super(context);
		if (SettingsManager.isPremiumFeature(getContext(), getKey()) && !DialerApplication.isPremium()) {
			setEnabled(false);
		}
	}

	@Override
	public void setValue(String value) {
		// Each value set here also sets the summary to the chosen entry's label. A value that
		// matches no entry gives a null label.
		super.setValue(value);
		setSummary(getEntry());
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		if (SettingsManager.isPremiumFeature(getContext(), getKey())) {
			view.setBackgroundResource(R.drawable.premium_indicator);
		}
		return view;
	}
}
