/*
 * Wraps an XListView that lives in the subclass's own content view and relays its events to hook
 * methods that subclasses override. setListAdapter finds the list and the optional empty view,
 * routes item clicks to onListItemClick and the adapter's quick and swipe action callbacks to
 * onQuickActionSelected and onSwipeActionSelected, and then attaches the adapter. Every method
 * finds its views through getView(), so all of them must run only after the content view exists.
 * Until they are overridden, the hooks do nothing or return false.
 */
package pl.garbetor.XListView.menu;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.evletix.XListView.R;

import pl.garbetor.XListView.XListAdapter;
import pl.garbetor.XListView.XListView;

/**
 * A fragment around an XListView in the subclass's own layout, which holds the list as
 * android:id/list, an optional android:id/empty text, and a listContainer and a
 * progressContainer to switch between. Item clicks, quick actions and swipe actions of the list
 * come to the on... methods.
 */
public class XListFragmentSupport extends Fragment {

    /** The list of the content view; throws while there is none. */
    public XListView getListView() {
        if (getView() == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        return (XListView) getView().findViewById(android.R.id.list);
    }

    public void setListAdapter(XListAdapter adapter) {
        final XListView list = getListView();
        View empty = getView().findViewById(android.R.id.empty);
        if (empty != null) {
            list.setEmptyView(empty);
        }
        // The listener passes on the captured XListView instead of the generic AdapterView parent,
        // so an override receives the typed list.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(list, view, position, id);
            }
        });
        // The action listener goes on the adapter before the adapter is attached, and each
        // callback returns the hook's boolean to the adapter unchanged.
        adapter.setOnQuickActionSelectedListener(new XListView.OnQuickActionSelectedListener() {
            @Override
            public boolean quickActionSelected(MenuItem item, int position) {
                return onQuickActionSelected(item, position);
            }

            @Override
            public boolean swipeActionSelected(MenuItem item, int position, int direction) {
                return onSwipeActionSelected(item, position, direction);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * There is no animated path: this does exactly what setListShownNoAnimation does.
     */
    public void setListShown(boolean shown) {
        setListShownNoAnimation(shown);
    }

    /** Shows the list, or the progress in its place. */
    public void setListShownNoAnimation(boolean shown) {
        // The two containers always take opposite states. For example, shown=false makes the
        // progress VISIBLE and the list GONE, and GONE means the hidden one takes no space in the
        // layout.
        getView().findViewById(R.id.progressContainer).setVisibility(shown ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.listContainer).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * The cast requires the layout's android:id/empty view to be a TextView.
     */
    public void setEmptyText(int resId) {
        ((TextView) getView().findViewById(android.R.id.empty)).setText(resId);
    }

    public void onListItemClick(XListView l, View v, int position, long id) {
    }

    /**
     * By default every quick action returns false.
     */
    public boolean onQuickActionSelected(MenuItem item, int position) {
        return false;
    }

    /**
     * By default every swipe action returns false, whatever the direction.
     */
    public boolean onSwipeActionSelected(MenuItem item, int position, int direction) {
        return false;
    }
}
