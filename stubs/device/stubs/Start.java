/*
 * The start: runs the app under Robolectric, its host here, the way a device would. It registers
 * the contacts and call-log stand-in and fills it from a sample file, sends the unlock broadcast,
 * runs the services the app starts or binds, starts the launcher activity (or the one named),
 * taps the views named, then writes the window to target/start.png and prints the texts drawn on
 * screen and the intents the app started. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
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
                boolean longTap = name.startsWith("long:");
                View view = activity.findViewById(mApp.getResources().getIdentifier(
                        longTap ? name.substring(5) : name, "id", mApp.getPackageName()));
                if (longTap) {
                    view.performLongClick();
                } else {
                    view.performClick();
                }
                settle();
            }
        }
        show(activity.getWindow().getDecorView().getRootView());
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.toUri(0));
        }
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

    /** Draws the window to target/start.png and prints each text drawn, in drawing order. */
    private void show(View root) throws Exception {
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
        FileOutputStream out = new FileOutputStream("target/start.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("window: target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        for (String text : texts) {
            if (text.trim().length() > 0) {
                System.out.println("text: " + text);
            }
        }
    }
}
