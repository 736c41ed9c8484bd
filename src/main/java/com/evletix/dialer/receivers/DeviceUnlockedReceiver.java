/*
 * Turns phone-state and unlock broadcasts into ContactsService commands. When the phone returns to
 * idle, the service reloads from its caches, marks the load as following a call and turns its
 * content observers back on. Any other phone state, or a missing one, only turns the observers
 * off. Unlocking asks for a load without cache, which the service may still serve from cache once
 * it has started.
 */
package com.evletix.dialer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evletix.dialer.services.ContactsService;
import com.evletix.dialer.utilities.Log;

public class DeviceUnlockedReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "DeviceUnlockedReceiver";
	private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, intent.getAction());
		Bundle bundle = intent.getExtras();
		// A compareTo result of 0 means the action equals PHONE_STATE. A broadcast without extras
		// is ignored here.
		if (PHONE_STATE.compareTo(intent.getAction()) == 0 && bundle != null) {
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				Intent ci = new Intent(context, ContactsService.class);
				ci.setAction(ContactsService.LOAD_CONTACTS_WITH_CACHE);
				ci.putExtra(ContactsService.DATA_OBSERVERS, ContactsService.REGISTER_DATA_OBSERVERS);
				// The service only checks whether this extra is present; it never reads the value.
				ci.putExtra(ContactsService.AFTER_CALL, ContactsService.REGISTER_DATA_OBSERVERS);
				context.startService(ci);
			} else {
				Intent ci = new Intent(context, ContactsService.class);
				ci.setAction(ContactsService.DONT_LOAD_CONTACTS);
				ci.putExtra(ContactsService.DATA_OBSERVERS, ContactsService.UNREGISTER_DATA_OBSERVERS);
				context.startService(ci);
			}
		}
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			Intent i = new Intent(context, ContactsService.class);
			i.setAction(ContactsService.LOAD_CONTACTS_WITHOUT_CACHE);
			context.startService(i);
		}

	}

}
