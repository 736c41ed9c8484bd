/*
 * Static helpers: merging arrays, decoding a bitmap downsampled to a target size, detecting an app
 * version change, applying the saved UI language, and importing a user name and key from external
 * storage. Span color and size are process-wide static state behind paired getters and setters.
 * Persisted values go through SettingsManager under "lastVersion", "language", "user" and "key".
 */
package com.evletix.dialer.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class Utils {
    private static final String LOG_TAG = "Utils";
    
    public static boolean mSearchInside = false;
    
    public static boolean enableLogging(){
        return false;
    }
    
    private static int mSpanColor = 0xff33b5e5;
    private static int mSpanSize = 20;
    
    public static int getSpanColor(){
        return mSpanColor;
    }
    
    public static int getSpanSize(){
        return mSpanSize;
    }
    
    public static void setSpanSize(int spanSize){
        mSpanSize = spanSize;
    }
    
    public static void setSpanColor(int spanColor){
        mSpanColor = spanColor;
    }

    /**
     * Copies array1 then array2, e.g. {a, b} and {c} give {a, b, c}. The element type comes from
     * array1 only, so an Integer[] first and a Number[] holding a Double throws
     * ArrayStoreException.
     */
    public static <T> T[] arrayMerge(T[] array1, T[] array2){
        if( array1 == null || array2 == null )
            throw new NullPointerException("Both arrays must not be null");
        
        @SuppressWarnings("unchecked")
        T[] tmpArr = (T[])Array.newInstance(array1.getClass().getComponentType(), array1.length + array2.length);
        int i = 0;
        for(T el : array1){
            tmpArr[i++] = el;
        }
        for(T el : array2){
            tmpArr[i++] = el;
        }
        
        return tmpArr;
    }
    
    
    /**
     * Returns the smaller of the rounded height and width ratios from a bounds-only decode, or 1
     * when both sides fit. Example: 2000 wide and 1000 high against 500x500 gives min(2, 4) = 2.
     * It can return 0, e.g. 100 high and 2000 wide gives min(0, 4), which BitmapFactory treats as
     * 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height/ (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }
    
    /**
     * Bounds-only decode, then calculateInSampleSize, then a rewind to the mark and the real
     * dithered decode. Returns null if marking or rewinding fails; name only feeds the log line.
     */
    public static Bitmap decodeSampledBitmapFromStream(InputStream inputStream,
            int reqWidth, int reqHeight, String name){
        
        // Marking inputStream to be resetable later
        InputStream is = new BufferedInputStream(inputStream);
        try {
            // The mark limit is the current available() count; a bounds pass that reads further
            // drops the mark, reset then throws and null is returned.
            is.mark(is.available());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception occured while marking InputStream: " + e);
            return null;
        }
        
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        // Calculate inSampleSize
        options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inDither = true;
        options.inJustDecodeBounds = false;

        try {
            is.reset();
        } catch (IOException e) {
            Log.w(LOG_TAG, "Exception occured while reseting InputStream: " + e);
            return null;
        }

        Log.i(LOG_TAG, String.format("reqW: %d, reqH: %d, outW: %d, outH: %d, inSs: %d, %s",
                reqWidth, reqHeight, options.outWidth, options.outHeight, options.inSampleSize, name));
        
        return BitmapFactory.decodeStream(is, null, options);
    }
    
    /**
     * True once per version change: a stored "lastVersion" unlike versionCode is overwritten, so
     * the next call returns false. Stays false if the package lookup throws.
     */
    public static boolean isUpdated(Context ctx) {
        boolean updated = false;
        int lastVersion = SettingsManager.getInt(ctx, "lastVersion");
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

            int currentVersion = pInfo.versionCode;
            if( lastVersion != currentVersion){
                SettingsManager.setInt(ctx, "lastVersion", currentVersion);
            }
            updated = lastVersion != currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen, can't find itself :)
        }
        return updated;
    }
    
    /**
     * Invokes a public setLocale(String) found by reflection on the AssetManager's class, with
     * "system" replaced by the default locale string, e.g. "en_US". Reflection failures just print
     * a stack trace.
     */
    public static void setLanguage(Activity activity){
        String language = SettingsManager.getString(activity, "language");
        if(TextUtils.equals(language, "system")){
            language = Locale.getDefault().toString();
        }
        Class<?> assetMngrClass = activity.getResources().getAssets().getClass();
        Method setLocaleMethod;
        try {
            setLocaleMethod = assetMngrClass.getMethod("setLocale", String.class);
            setLocaleMethod.invoke(activity.getResources().getAssets(), language);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first line of com.evletix.dialer.key on external storage is saved as "user" and the
     * second as "key", each only if non-empty. A missing file saves nothing and prints a stack
     * trace.
     */
    public static void loadKeyFile(Context context) {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/com.evletix.dialer.key");
            FileInputStream inStream = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
            String username = br.readLine();
            android.util.Log.i(LOG_TAG, username);
            if(username != null && !TextUtils.isEmpty(username))
                SettingsManager.setString(context, "user", username);
            String key = br.readLine();
            if( key != null && !TextUtils.isEmpty(key))
                SettingsManager.setString(context, "key", key);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
