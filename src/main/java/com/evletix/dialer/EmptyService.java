/*
 * Service that puts itself in the foreground with notification id 1 when created, and returns no
 * binder from onBind.
 */
package com.evletix.dialer;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = new Notification();
        startForeground(1, notification);
    }
}
