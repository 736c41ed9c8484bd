/*
 * Holds the application context in a static field for code that has no context of its own. When
 * the process starts it also starts crash reporting and restarts the keep-alive service if the
 * saved setting asks for it. isPremium reads billing and preferences through that context, so
 * every static method here needs onCreate to have run first.
 */
package com.evletix.dialer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evletix.billing.BillingController;
import com.evletix.billing.model.Transaction;
import com.evletix.dialer.utils.KeyCheck;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: keeps the application context for the data classes, sets up crash reporting,
 * answers whether the app is registered, and keeps the process in memory on request.
 */
@ReportsCrashes(formKey = "")
public class DialerApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that getContext, isPremium and keepInMemory work from here
        // on; before onCreate they see null.
        sContext = getApplicationContext();
        ACRA.init(this);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepInMemory", false)) {
            keepInMemory(true);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * True only when the store holds a purchased registration, or the stored user and key pass
     * KeyCheck.
     */
    public static boolean isPremium() {
        // A purchased reg_key transaction is enough; the stored user and key are checked only when
        // none is found.
        for (Transaction t : BillingController.getTransactions(sContext)) {
            if (t.purchaseState == Transaction.PurchaseState.PURCHASED && "reg_key".equals(t.productId)) {
                return true;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
        String user = prefs.getString("user", "");
        String key = prefs.getString("key", "");
        // An empty user or key returns false without calling KeyCheck.
        return user.length() > 0 && key.length() > 0 && KeyCheck.checkKeyA(user, key, sContext);
    }

    /**
     * Starts or stops the foreground EmptyService that keeps the process alive.
     */
    public static void keepInMemory(boolean keep) {
        Intent intent = new Intent(sContext, EmptyService.class);
        if (keep) {
            sContext.startService(intent);
        } else {
            sContext.stopService(intent);
        }
    }
}
