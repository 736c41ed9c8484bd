/*
 * Hosts ContactListFragment in the fragment_container view and offers Back to it first, falling
 * back to the default Back handling when the fragment does not use the key.
 */
package com.evletix.dialer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evletix.dialer.R;
import com.evletix.dialer.fragments.ContactListFragment;

/**
 * The app's start: the dialer screen, ContactListFragment under the window's action bar. It also
 * answers DIAL, whose tel: data the fragment types in, and lets the fragment have Back first.
 */
public class DialerActivity extends FragmentActivity {
    private ContactListFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        // After a rotation the fragment manager has already restored the fragment, so it is looked
        // up first; adding a new one each time would stack copies.
        mFragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (mFragment == null) {
            mFragment = new ContactListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
