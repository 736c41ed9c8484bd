/*
 * Custom-drawn contact row for the dialer list: it paints the photo, a favorite marker, a name
 * line and a second line with the last call, a phone number or the matched number, with search
 * matches drawn as highlighted spans. Paints, the starred drawable and the row height are static
 * and shared by every row; init rebuilds them on first use or when the "contactItemHeight" setting
 * changes, and clearCache forces a rebuild. Layout computes per-width coordinates and applies font
 * sizes to the shared paints. setContact, bindAdapterToView and, unless photos are hidden,
 * setPhoto must run before the first draw.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evletix.dialer.R;
import com.evletix.dialer.adapters.DialerListAdapter;
import com.evletix.dialer.data.Contact;
import com.evletix.dialer.data.PhoneNumber;
import com.evletix.dialer.utilities.BitmapCache;
import com.evletix.dialer.utilities.SettingsManager;
import com.evletix.dialer.utilities.ThemeHelper;
import com.evletix.dialer.view.coordinates.DialerItemCoordinates;

public class DialerListItem extends android.widget.TextView {
    private static final String LOG_TAG = DialerListItem.class.getSimpleName();
    
    /**
     * False until init builds the shared resources; clearCache resets it.
     */
    private static boolean sInit = false;

    private static TextPaint sNamePaint;
    private static TextPaint sCallTimePaint;
    private static NinePatchDrawable sStarredIndicator;
    
    /**
     * The "contactItemHeight" value the shared resources were built for; a differing setting
     * triggers a rebuild.
     */
    private static int sItemSize;

    private Contact mContact;
    private Bitmap mPhoto;
    private Bitmap mCallIcon;

    private BitmapFactory.Options mIconOptions;
    
    private int mViewHeight;
    private int mViewWidth;
    /**
     * Row height from DialerItemCoordinates, refreshed only when the shared resources are rebuilt;
     * used as the default height and for photo scaling.
     */
    private static int sItemHeight;
    private DialerItemCoordinates mCoordinates;
    private boolean mUpdatePhoto = false;
    private DialerListAdapter mAdapter; 

    public DialerListItem(Context context) {
        super(context);
        init();
    }

    public DialerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DialerListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs from every constructor and every onDraw but rebuilds only when nothing is built yet or
     * the item size setting changed, so the typeface and theme lookups are not repeated per row.
     * Colors and the starred drawable come from ThemeHelper when it returns one, else from the
     * app's resources.
     */
    private void init() {
        Context ctx = getContext();
        int itemSize = SettingsManager.getInt(ctx, "contactItemHeight");
        if( !sInit || sItemSize != itemSize ){
            sItemSize = itemSize;
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/"
                    + SettingsManager.getString(getContext(), "contactFont"));
            sNamePaint = new TextPaint();
            sNamePaint.setTypeface(tf);
            sNamePaint.setStyle(Paint.Style.FILL);
            sNamePaint.setAntiAlias(true);

            sCallTimePaint = new TextPaint();
            sCallTimePaint.setTypeface(tf);
            sCallTimePaint.setAntiAlias(true);
            
            sItemHeight = DialerItemCoordinates.getHeight(ctx);
            
            ThemeHelper helper = ThemeHelper.getThemeResources(ctx);
            sNamePaint.setColor(helper != null ? helper.getColor(R.color.contact_name_color):
                getResources().getColor(R.color.contact_name_color));
            sCallTimePaint.setColor(helper != null ? helper.getColor(R.color.contact_time_color):
                getResources().getColor(R.color.contact_time_color));
            
            sStarredIndicator = (NinePatchDrawable) (helper != null ? helper.getDrawable(R.drawable.starred_contact_indicator) :
                getResources().getDrawable(R.drawable.starred_contact_indicator));
            
            sInit = true;
            // Rows already laid out keep their sizes on the new paints.
            if (mCoordinates != null) {
                calculateDrawingData();
            }
        }
    }
    
    /**
     * Drops the shared paints so the next init or calculateDrawingData rebuilds them; the starred
     * drawable is replaced only on that rebuild.
     */
    public static void clearCache(){
        sInit = false;
        sNamePaint = null;
        sCallTimePaint = null;
    }

    public void setContact(Contact contact) {
        this.mContact = contact;
    }

    /**
     * Stores the bitmap without invalidating; updatePhoto also requests a redraw.
     */
    public void setPhoto(Bitmap bitmap) {
        this.mPhoto = bitmap;
    }
    
    /**
     * Decodes the resource and scales it unfiltered to a square of sItemHeight, e.g. 96x96 when
     * the row height is 96.
     */
    public void setPhoto(int id){
        Bitmap before = BitmapFactory.decodeResource(getResources(), id);
        mPhoto = Bitmap.createScaledBitmap(before, sItemHeight, sItemHeight, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A zero width spec, which is UNSPECIFIED with size 0, keeps the sizes from an earlier
        // measure; the first measure always computes them. Example: EXACTLY 480 gives width 480,
        // and a later spec of 0 keeps 480.
        if(widthMeasureSpec != 0 || mViewWidth == 0){
            mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            mViewHeight = measureHeight(heightMeasureSpec);
        }
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * EXACTLY uses the spec size, AT_MOST caps sItemHeight at it and UNSPECIFIED uses sItemHeight;
     * e.g. sItemHeight 96 under AT_MOST 80 gives 80.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = sItemHeight;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Coordinates depend only on the measured width and are fetched again on every layout.
        mCoordinates = DialerItemCoordinates.getCoords(getContext(), mViewWidth);
        calculateDrawingData();
    }

    /**
     * Sets text sizes on the paints every row shares, so the most recently laid-out row decides
     * the sizes all rows draw with. Calls init first when clearCache has dropped the paints.
     */
    private void calculateDrawingData() {
        if(sNamePaint == null){
            init();
        }
        
        sNamePaint.setTextSize(mCoordinates.nameFontSize);
        sCallTimePaint.setTextSize(mCoordinates.callTimeFontSize);
        
        mIconOptions = new BitmapFactory.Options();
        mIconOptions.outWidth = mCoordinates.callIconWidth;
        mIconOptions.outHeight = mCoordinates.callIconHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Covers a draw that comes before any layout.
        if(mCoordinates == null){
            mCoordinates = DialerItemCoordinates.getCoords(getContext(), mViewWidth);
            calculateDrawingData();
        }
        // Picks up a changed item size setting before painting.
        init();
        
        if( !SettingsManager.getBoolean(getContext(), "hideContactPhotos")){
            // Needs mPhoto set beforehand unless photos are hidden.
            canvas.drawBitmap(mPhoto, mCoordinates.photoX, mCoordinates.photoY, null);
        }
        if(mContact.isFavorite()){
            // The indicator is stretched over a square of the view height at the row's left edge.
            sStarredIndicator.setBounds(0, 0, mViewHeight, mViewHeight);
            sStarredIndicator.draw(canvas);
        }
        
        // TODO: move it somewhere else
        if(mContact.getSpannableString() == null && mContact.getMatchMode() != Contact.MATCH_PHONE_NUMBER)
            mContact.setMatchMode(Contact.MATCH_NONE);
        
        // Any mode without a case here leaves the row with only its photo and marker.
        switch (mContact.getMatchMode()) {
            // The mode is forced to MATCH_NONE above when the contact has no spannable string, unless
            // a number matched.
            case Contact.MATCH_NONE:
                // Plain name, ellipsized to nameWidth; its baseline sits nameDescent above the
                // vertical middle, leaving the lower half for the second line.
                CharSequence cs = TextUtils.ellipsize(mContact.toString(), sNamePaint, mCoordinates.nameWidth, TextUtils.TruncateAt.END);
                canvas.drawText(String.valueOf(cs), mCoordinates.nameX, mViewHeight / 2 - mCoordinates.nameDescent, sNamePaint);
                
                // Assumes at least one phone number; the entry itself may be null.
                PhoneNumber phoneNumber = mContact.getPhoneNumbers().get(0);
                
                // The second line prefers the last call's date and icon over the first number and
                // its type icon.
                if (mContact.getLastCall() != null){
                    canvas.drawText((String) mContact.getDisplayDate(getContext()), mCoordinates.callTimeX, mViewHeight / 2 - mCoordinates.callTimeAscent
                            + mCoordinates.margin, sCallTimePaint);
                    canvas.drawBitmap(BitmapCache.getIcon(mContact.getLastCall().getIconRes()), mCoordinates.callIconX, mViewHeight/2 + mCoordinates.margin, null);
                } else if( phoneNumber != null ) {
                    canvas.drawText(phoneNumber.toString(), mCoordinates.callTimeX, mViewHeight / 2 - mCoordinates.callTimeAscent
                            + mCoordinates.margin, sCallTimePaint);
                    
                    Bitmap phoneIcon = BitmapCache.getIcon(phoneNumber.getIconRes(), mCoordinates.callIconWidth, mCoordinates.callIconHeight);
                    canvas.drawBitmap(phoneIcon, mCoordinates.callIconX, mViewHeight/2+mCoordinates.margin, null);
                }
                break;
            case Contact.MATCH_NAME:
            case Contact.MATCH_NICKNAME:
            case Contact.MATCH_ORGANIZATION:
            case Contact.MATCH_NOTES:
                canvas.save();
                // Moves the origin from the plain-name baseline by nameAscent, so the highlighted
                // layout lines up with where the MATCH_NONE branch draws the name.
                canvas.translate(mCoordinates.nameX, mViewHeight / 2 - mCoordinates.nameDescent + mCoordinates.nameAscent);
                // Drawn through a StaticLayout so the spans on the match text are rendered.
                cs = TextUtils.ellipsize(mContact.getSpannableString(), sNamePaint, mCoordinates.nameWidth, TextUtils.TruncateAt.END);
                StaticLayout nameLayout = new StaticLayout(cs, 0,
                        cs.length(), sNamePaint, (int)mCoordinates.nameWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                nameLayout.draw(canvas);
                canvas.restore();
                
                // The second line shows the first number, as in the plain case.
                phoneNumber = mContact.getPhoneNumbers().get(0);
                if(phoneNumber != null){
                    canvas.drawText(phoneNumber.toString(), mCoordinates.callTimeX, mViewHeight / 2 - mCoordinates.callTimeAscent
                            + mCoordinates.margin, sCallTimePaint);
                    
                    Bitmap phoneIcon = BitmapCache.getIcon(phoneNumber.getIconRes(), mCoordinates.callIconWidth, mCoordinates.callIconHeight);
                    canvas.drawBitmap(phoneIcon, mCoordinates.callIconX, mViewHeight/2+mCoordinates.margin, null);
                }
                    
                break;
            case Contact.MATCH_PHONE_NUMBER:
                // Without a lookup key, the highlighted matched number takes the name line and no
                // second line is drawn.
                if( mContact.getLookupKey() == null ){
                    PhoneNumber phoneNum = mContact.getMatchedNumber();
                    if( phoneNum != null ){
                        canvas.save();
                        canvas.translate(mCoordinates.nameX, mViewHeight / 2 - mCoordinates.nameDescent + mCoordinates.nameAscent);
                        cs = TextUtils.ellipsize(phoneNum.getSpannableString(), sNamePaint, mCoordinates.nameWidth, TextUtils.TruncateAt.END);
                        StaticLayout layout = new StaticLayout(cs, sNamePaint, (int)mCoordinates.nameWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        layout.draw(canvas);
                        canvas.restore();
                    }
                } else {
                    // Otherwise the plain name stays on top and the highlighted matched number
                    // goes below it, wrapped at callTimeWidth rather than ellipsized, with the
                    // number's small icon.
                    cs = TextUtils.ellipsize(mContact.toString(), sNamePaint, mCoordinates.nameWidth, TextUtils.TruncateAt.END);
                    canvas.drawText(String.valueOf(cs), mCoordinates.nameX, mViewHeight / 2 - mCoordinates.nameDescent, sNamePaint);
                    
                    PhoneNumber phoneNum = mContact.getMatchedNumber();
                    if(phoneNum != null){
                        canvas.save();
                        canvas.translate(mCoordinates.callTimeX, mViewHeight / 2 + mCoordinates.margin);
                        StaticLayout layout = new StaticLayout(phoneNum.getSpannableString(), sCallTimePaint, mCoordinates.callTimeWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        layout.draw(canvas);
                        canvas.restore();
                        Bitmap phoneIcon = BitmapCache.getIcon(phoneNum.getSmallIconRes(), mCoordinates.callIconWidth, mCoordinates.callIconHeight);
                        canvas.drawBitmap(phoneIcon, mCoordinates.callIconX, mViewHeight/2+mCoordinates.margin, null);
                    }
                }
                break;
        }
    }
    
    /**
     * Swaps the photo and requests a redraw.
     */
    public void updatePhoto(Bitmap bitmap){
        mPhoto = bitmap;
        invalidate();
    }

    public void bindAdapterToView(DialerListAdapter adapter) {
        mAdapter = adapter;
    }
    
    /**
     * Selection is taken from the adapter for this contact on every draw, so the adapter and
     * contact must be bound first.
     */
    @Override
    public void draw(Canvas canvas) {
        setSelected(mAdapter.isSelected(mContact));
        super.draw(canvas);
    }
}
