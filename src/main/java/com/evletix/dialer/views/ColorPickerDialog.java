/*
 * Shows a modal color picker whose view draws a hue ring around a triangle of shades, and reports
 * each picked color to the caller's listener while the user drags. onCreate builds the layout and
 * hands the inner view a forwarding listener and the initial color. The view keeps the hue vertex,
 * marker position and current hue in fields that onTouchEvent updates and onDraw reads. Dragging
 * outside the circle sets the hue and rotates the triangle, while dragging inside samples the
 * triangle's rendered bitmap. OK keeps the last reported color; Cancel, Back or an outside touch
 * report the initial color again.
 */
package com.evletix.dialer.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerDialog extends Dialog {

    /**
     * Called during dragging with each picked color, not only when the user confirms, so callers
     * get live updates.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mListener;
    private int mInitialColor;


    /**
     * Set as the buttons' view IDs so one click listener can tell the two buttons apart.
     */
    protected static final int BUTTON_OK = 1;
    protected static final int BUTTON_CANCEL = 2;

    /**
     * OK only dismisses because the color was already reported while dragging. Cancel reports the
     * initial color itself, since dismiss() does not fire the cancel listener set in the
     * constructor.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(android.view.View view) {
            switch (view.getId()) {
                case BUTTON_OK:
                    dismiss();
                    break;
                case BUTTON_CANCEL:
                    mListener.colorChanged(mInitialColor);
                    dismiss();
                    break;
            }
        }
    };

    private static class ColorPickerView extends View {

        private static final double PIERW3 = 1.7320507764816284;
        private static final double PI = 3.141592502593994;
        private static final int CENTER_X = 110;
        private static final int CENTER_Y = 110;
        /**
         * Radius of the circle the triangle is inscribed in (70), and the line between shade
         * touches and hue touches; the ring itself spans 70 to 100.
         */
        private double promien = CENTER_X - 40.0;
        /**
         * Vertex that carries the full hue, in coordinates centred on the view; it starts straight
         * below the centre.
         */
        private float x1 = 0f;
        private float y1 = (float) promien;
        /**
         * Last touch point relative to the centre, which is also where the marker is drawn.
         */
        private float x = 0f;
        private float y = 0f;
        private double mCurrentX;
        private double mCurrentY;
        private int color = Color.WHITE;
        /**
         * True while the current gesture picks shades inside the circle; the marker is drawn only
         * then.
         */
        private boolean inside = false;

        private OnColorChangedListener mListener;
        private final int[] mColors;
        private Paint mPaintOval;
        private Paint mPaintRect;
        private Paint mPaintTriangle;
        private Paint mPaintCircleOut;
        private Paint mPaintBmp;
        private Bitmap bmp;

        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            this.color = color;
            mListener = l;
            mColors = new int[]{
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                    0xFFFFFF00, 0xFFFF0000
            };
            // Centred at the origin because onDraw translates the canvas to the centre first; the
            // first and last stops match, so the hue wraps without a seam.
            Shader s = new SweepGradient(0, 0, mColors, null);

            mPaintOval = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintOval.setShader(s);
            mPaintOval.setStyle(Paint.Style.STROKE);
            mPaintOval.setStrokeWidth(30f);

            mPaintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintRect.setColor(color);

            mPaintTriangle = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintTriangle.setColor(color);

            mPaintCircleOut = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintCircleOut.setStyle(Paint.Style.STROKE);
            mPaintCircleOut.setStrokeWidth(2f);
            mPaintCircleOut.setColor(0xffDDDDDD);

            mPaintBmp = new Paint();

            // Offscreen layer holding only the triangle, so touches can read the exact drawn
            // color; 220 px width covers every inside point (40 to 180).
            bmp = Bitmap.createBitmap(2 * CENTER_X, 300, Bitmap.Config.ARGB_8888);
        }

       /**
        * Rotates (x1, y1) by 120 degrees one way (wersja 1) or the other (wersja 2) at radius
        * promien. For (0, 70): licznik1 = 0, mianownik = 9800, licznik2 is about 594,100, giving
        * about 60.6 or -60.6. x1 and y1 always lie at radius 70, so mianownik is never zero; any
        * other wersja returns 0.
        */
       private double liczX(int wersja) {
           double retVal = 0;
           double licznik1 = 2f * x1 * x1 * x1 + 2f * x1 * y1 * y1;
           double mianownik = 2f * (x1 * x1 + y1 * y1);
           double licznik2 = 0;
           switch(wersja){
               case 1:
                   licznik2 = Math.sqrt(x1*x1+y1*y1) * (PIERW3 * promien * y1 - 3f * promien * x1);
                   retVal = (licznik1+licznik2)/mianownik;
                   break;
               case 2:
                   licznik2 = Math.sqrt(x1*x1+y1*y1) * (PIERW3 * promien * y1 + 3f * promien * x1);
                   retVal = (licznik1-licznik2)/mianownik;
                   break;
           }
           return (float)retVal;
       }

        /**
         * Y counterpart of liczX; for (0, 70) both versions give -35, so the vertices are (60.6,
         * -35) and (-60.6, -35).
         */
        private double liczY(int wersja) {
            double retVal = 0;
            double licznik1 = 2f * x1 * x1 * y1 + 2f * y1 * y1 * y1;
            double mianownik = 2f * (x1 * x1 + y1 * y1);
            double licznik2 = 0;
            switch(wersja){
                case 1:
                    licznik2 = Math.sqrt(x1*x1+y1*y1) * (PIERW3 * promien * x1 + 3f * promien * y1);
                    retVal = (licznik1-licznik2)/mianownik;
                    break;
                case 2:
                    licznik2 = Math.sqrt(x1*x1+y1*y1) * (PIERW3 * promien * x1 - 3f * promien * y1);
                    retVal = (licznik1+licznik2)/mianownik;
                    break;
            }
            return (float)retVal;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 100 - 15 = 85 centres the 30 px stroke so the ring runs from 70 to 100, just outside
            // the triangle.
            float r = 100f - mPaintOval.getStrokeWidth() * 0.5f;
            float x_a = (float) liczX(1);
            float y_a = (float) liczY(1);
            float x_b = (float) liczX(2);
            float y_b = (float) liczY(2);
            // Cleared each frame so everything outside the new triangle stays transparent, which
            // the touch handler uses to reject points.
            bmp.eraseColor(0x00000000);
            // The first gradient fades from white at b to black one side length (sqrt3 * promien)
            // away. The second rises from black at a to the hue over the same distance. SCREEN
            // combines them: b is white, a is black, and (x1, y1), a side away from both, is the
            // pure hue.
            Shader s = new ComposeShader(new RadialGradient(x_b, y_b, (float) (PIERW3 * promien), 0xffffffff, 0xff000000, Shader.TileMode.CLAMP), new RadialGradient(x_a, y_a, (float) (PIERW3 * promien), 0xff000000, color, Shader.TileMode.CLAMP), PorterDuff.Mode.SCREEN);
            mPaintTriangle.setShader(s);
            Canvas cnv = new Canvas(bmp);
            cnv.translate(CENTER_X, CENTER_Y);
            Path pathTriangle = new Path();
            pathTriangle.setFillType(Path.FillType.EVEN_ODD);
            pathTriangle.moveTo(x1, y1);
            pathTriangle.lineTo(x_a, y_a);
            pathTriangle.lineTo(x_b, y_b);
            pathTriangle.lineTo(x1, y1);
            pathTriangle.close();
            cnv.drawPath(pathTriangle, mPaintTriangle);
            // Drawn before translating, since the bitmap's content was already offset on its own
            // canvas.
            canvas.drawBitmap(bmp, 0, 0, mPaintBmp);
            canvas.translate(CENTER_X, CENTER_Y);
            canvas.drawOval(new RectF(-r, -r, r, r), mPaintOval);
            if (inside) {
                canvas.drawCircle(x, y, 23, mPaintCircleOut);
                canvas.drawCircle(x, y, 20, mPaintRect);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
        }

        /**
         * Linear blend rounded to an int; from 255 to 0 at p = 0.5 it gives round(-127.5) + 255 =
         * 128.
         */
        private int ave(int s, int d, double p) {
            return Math.round((float) p * (d - s)) + s;
        }

        /**
         * Spreads unit over six equal segments of the hue list. For unit 0.25, p = 1.5, so i = 1
         * and half of magenta plus half of blue gives 0xFF8000FF.
         */
        private int interpColor(final int[] colors, double unit) {
            if (unit <= 0.0) {
                return colors[0];
            }

            if (unit >= 1.0) {
                return colors[colors.length - 1];
            }

            double p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            int c0 = colors[i];
            int c1 = colors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            return Color.argb(a, r, g, b);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            float bX = x;
            float bY = y;

            x = event.getX() - CENTER_X;
            y = event.getY() - CENTER_Y;
            boolean insideBefore = inside;
            // Inside points lie within 70 px of (110, 110), so the getPixel calls below stay
            // within the bitmap.
            inside = Math.sqrt(x * x + y * y) <= promien;
            if (Math.sqrt(x * x + y * y) >= CENTER_X + 5) {
            }

            switch (event.getAction()) {

                // A press outside the circle changes nothing; the hue changes only on moves.
                case MotionEvent.ACTION_DOWN:
                    if (inside) {
                        // Alpha below 0xff means a transparent or anti-aliased edge pixel, so the
                        // marker snaps back. An opaque hit keeps the new position but reports no
                        // color until a move or release.
                        int c = bmp.getPixel((int) event.getX(), (int) event.getY());
                        if (Color.alpha(c) < 0xff) {
                            x = bX;
                            y = bY;
                            invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (inside && insideBefore) {
                        int c = bmp.getPixel((int) event.getX(), (int) event.getY());
                        if (Color.alpha(c) < 0xff) {
                            x = bX;
                            y = bY;
                            invalidate();
                        } else {
                            mPaintRect.setColor(c);
                                    mListener.colorChanged(c);
                            invalidate();
                        }
                    } else if (!inside && insideBefore) {
                        inside = insideBefore;
                        x = bX;
                        y = bY;
                        invalidate();
                    } else if (!inside && !insideBefore) {

                        // Projects the touch onto the circle of radius promien to get the new hue
                        // vertex; the distance here is over 70, so the division is safe.
                        x1 = (float) (x * promien / Math.sqrt(x * x + y * y));
                        y1 = (float) (y * promien / Math.sqrt(x * x + y * y));
                        // atan2 and the sweep gradient both measure from the positive x axis
                        // toward positive y, so the angle maps straight onto the ring, wrapped
                        // into [0, 1). A touch straight below the centre gives pi/2, so unit =
                        // 0.25.
                        double unit = Math.atan2(y, x) / (2 * PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        color = interpColor(mColors, unit);
                        mPaintTriangle.setColor(color);
                        mPaintRect.setColor(color);
                        mListener.colorChanged(color);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Release follows the move rules: snap back if the finger has left the circle,
                    // otherwise sample the triangle.
                    if (insideBefore && !inside) {
                        inside = insideBefore;
                        x = bX;
                        y = bY;
                        invalidate();
                    } else if (inside) {
                        int c = bmp.getPixel((int) event.getX(), (int) event.getY());
                        if (Color.alpha(c) < 0xff) {
                            x = bX;
                            y = bY;
                            invalidate();
                        } else {
                            mPaintRect.setColor(c);
                            mListener.colorChanged(c);
                            invalidate();
                        }
                    }
                    break;
            }
            // Returning true claims the gesture so that move and release events keep arriving.
            return true;
        }
    }

    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
        // Back or a touch outside cancels like the Cancel button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.colorChanged(mInitialColor);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the view's colors on to the dialog's listener.
        OnColorChangedListener l = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                mListener.colorChanged(color);
            }

        };
        // Has to come before setContentView, because window features must be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bLayout = new LinearLayout(getContext());

        Button okButton = new Button(getContext());
        okButton.setText("OK");
        okButton.setId(BUTTON_OK);
        okButton.setOnClickListener(clickListener);

        Button cancelButton = new Button(getContext());
        cancelButton.setText("Cancel");
        cancelButton.setId(BUTTON_CANCEL);
        cancelButton.setOnClickListener(clickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Equal weights split the button row evenly between OK and Cancel.
        lp.weight = 1.0f;

        bLayout.addView(okButton, lp);
        bLayout.addView(cancelButton, lp);

        layout.addView(new ColorPickerView(getContext(), l, mInitialColor));
        layout.addView(bLayout);

        setContentView(layout);
    }

}
