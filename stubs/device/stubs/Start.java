/*
 * The start: runs the app under Robolectric, its host here, the way a device would. It registers
 * the contacts and call-log stand-in and fills it from a sample file, sets the preferences given,
 * sends the unlock broadcast, runs the services the app starts or binds, starts the launcher
 * activity (or the one named), carries out the taps, swipes and keys named, then writes the window
 * (and a dialog left open) to target/ and prints the texts drawn on screen and the intents the app
 * started. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, Service> mServices = new HashMap<String, Service>();

    @Test
    public void start() throws Exception {
        Device.install();
        loadSample(System.getProperty("sample", "stubs/sample.txt"));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mApp).edit();
        for (String pref : System.getProperty("prefs", "").split(";")) {
            String[] kv = pref.split("=", 2);
            if (kv.length == 2 && (kv[1].equals("true") || kv[1].equals("false"))) {
                prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
            } else if (kv.length == 2) {
                prefs.putString(kv[0], kv[1]);
            }
        }
        prefs.commit();
        Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);
        for (ResolveInfo receiver : mApp.getPackageManager().queryBroadcastReceivers(unlock, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(mApp, unlock);
        }
        settle();

        Intent intent = launchIntent(System.getProperty("activity", ""));
        String data = System.getProperty("data", "");
        if (data.length() > 0) {
            intent.setData(Uri.parse(data));
        }
        for (String extra : System.getProperty("extras", "").split(";")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                String value = extra.substring(eq + 1);
                if (value.startsWith("[") && value.endsWith("]")) {
                    intent.putExtra(extra.substring(0, eq), value.substring(1, value.length() - 1).split(","));
                } else {
                    intent.putExtra(extra.substring(0, eq), value);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        settle();
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.length() > 0) {
                act(activity, name);
                settle();
            }
        }
        show(activity.getWindow().getDecorView().getRootView(), "target/start.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.toUri(0));
        }
    }

    /**
     * One step of -Dtap: "id" taps a view (in the dialog shown, else the activity) and "long:id"
     * long-presses it; "key:DPAD_DOWN" presses a key; "id@2" touches row 2 of a list, "long:id@2"
     * holds it, and "swipe-0.4:id@2" drags it by a share of the list's width (minus is leftwards).
     */
    private void act(Activity activity, String step) throws Exception {
        int colon = step.indexOf(':');
        String kind = colon > 0 && !step.startsWith("android:") ? step.substring(0, colon) : "";
        String name = step.substring(kind.length() == 0 ? 0 : colon + 1);
        if (kind.equals("key")) {
            // Through the window's input stages, as a device's keys go, so that a D-pad key moves focus.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            if (!activity.hasWindowFocus()) {
                // A device gives the window focus back when a dialog over it closes.
                ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
            }
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            return;
        }
        int at = name.indexOf('@');
        String ref = at < 0 ? name : name.substring(0, at);
        boolean framework = ref.startsWith("android:");
        int id = mApp.getResources().getIdentifier(framework ? ref.substring(8) : ref, "id", framework ? "android" : mApp.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        view = view != null ? view : activity.findViewById(id);
        if (at < 0) {
            if (kind.equals("long")) {
                view.performLongClick();
            } else {
                view.performClick();
            }
            return;
        }
        AdapterView<?> list = (AdapterView<?>) view;
        View row = list.getChildAt(Integer.parseInt(name.substring(at + 1)) - list.getFirstVisiblePosition());
        int[] where = new int[2];
        row.getLocationInWindow(where);
        float x = where[0] + row.getWidth() / 2f, y = where[1] + row.getHeight() / 2f;
        float dx = kind.startsWith("swipe") ? Float.parseFloat(kind.substring(5)) * list.getWidth() : 0;
        View root = list.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(kind.equals("long") ? 150 : 16));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 8, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The named activity, or the one the manifest gives the launcher. */
    private Intent launchIntent(String name) {
        if (name.length() > 0) {
            return new Intent().setClassName(mApp, name.startsWith(".") ? mApp.getPackageName() + name : name);
        }
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        if (launcher == null) {
            throw new IllegalStateException("No launcher activity yet: name one with -Dactivity=");
        }
        return launcher;
    }

    /** Lets the looper, the app's background work and the services it starts run until quiet. */
    private void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(mApp).getNextStartedService()) != null) {
                // Flags are always 0 and startId is always 1, whereas the platform gives each
                // start request a new startId.
                service(service.getComponent()).onStartCommand(service, 0, 1);
            }
            Thread.sleep(20);
        }
    }

    /** The running instance of a service of the app, created and made bindable on first use. */
    private Service service(ComponentName component) throws Exception {
        Service service = mServices.get(component.getClassName());
        if (service == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
            service = Robolectric.buildService(type).create().get();
            mServices.put(component.getClassName(), service);
            // onBind runs once, with an empty Intent rather than the one the app binds with, and
            // its binder answers every later bind to the component; the platform passes onBind the
            // binding Intent.
            shadowOf(mApp).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        }
        return service;
    }

    /**
     * Sample lines: "contact|name|starred or -|number,number" and
     * "call|number|minutes ago|seconds|incoming, outgoing or missed|new or -".
     */
    private void loadSample(String path) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        long now = System.currentTimeMillis();
        for (String line; (line = reader.readLine()) != null;) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("contact")) {
                Device.addContact(f[1], f[2].equals("starred"), f[3].length() > 0 ? f[3].split(",") : new String[0]);
            } else if (f[0].equals("call")) {
                int type = f[4].equals("incoming") ? CallLog.Calls.INCOMING_TYPE
                        : f[4].equals("outgoing") ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.MISSED_TYPE;
                Device.addCall(f[1], now - Long.parseLong(f[2]) * 60000, Long.parseLong(f[3]), type, f[5].equals("new"));
            }
        }
        reader.close();
    }

    /** Draws the window to the file named and prints each text drawn, in drawing order. */
    private void show(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        final List<String> texts = new ArrayList<String>();
        root.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.add(new String(text, index, count));
                super.drawText(text, index, count, x, y, paint);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
                super.drawText(text, start, end, x, y, paint);
            }

            @Override
            public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
                                    float x, float y, boolean isRtl, Paint paint) {
                texts.add(text.subSequence(start, end).toString());
                super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
            }

            @Override
            public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
                                    float x, float y, boolean isRtl, Paint paint) {
                texts.add(new String(text, index, count));
                super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
            }
        });
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window: " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : texts) {
            if (text.trim().length() > 0) {
                System.out.println("text: " + text);
            }
        }
    }
}
