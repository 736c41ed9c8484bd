/*
 * Call log row layout whose selected state is refreshed from its adapter on every draw, so
 * selection follows the adapter rather than stored view state. bindAdapterToView and setCall must
 * both run before the first draw.
 */
package com.evletix.dialer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evletix.dialer.adapters.CallLogAdapter;
import com.evletix.dialer.data.CallLogItem;

public class CallLogListItem extends RelativeLayout {
    private static final String LOG_TAG = CallLogListItem.class.getSimpleName();
    
    private CallLogAdapter mAdapter; 
    private CallLogItem mCall;
    
    public CallLogListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CallLogListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallLogListItem(Context context) {
        super(context);
    }

    public void setCall(CallLogItem call) {
        this.mCall = call;
    }
    
    /**
     * Selection is looked up by the call's date, not by the item object.
     */
    @Override
    public void draw(Canvas canvas) {
        setSelected(mAdapter.isSelected(mCall.getDate()));
        super.draw(canvas);
    }

    public void bindAdapterToView(CallLogAdapter adapter) {
        mAdapter = adapter;
    }

}
