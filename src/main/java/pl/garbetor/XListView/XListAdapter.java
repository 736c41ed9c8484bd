/*
 * An abstract BaseAdapter whose rows are XLayout containers: getView is final and wraps the
 * subclass's above view, resetting a recycled XLayout through showAboveView(true) before reuse.
 * The swipe-left, swipe-right and quick action views are built from menus that a subclass fills by
 * overriding the matching menu hook and returning true. Each menu becomes an ActionMenuView whose
 * item selection is passed to the registered OnQuickActionSelectedListener with the row position.
 * When the listener handles the item and the parent is an XListView, that list's showAboveView is
 * called for the row.
 */
package pl.garbetor.XListView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.evletix.XListView.R;

import pl.garbetor.XListView.XListView.OnQuickActionSelectedListener;
import com.actionbarsherlock.internal.view.menu.ActionMenuPresenter;
import com.actionbarsherlock.internal.view.menu.ActionMenuView;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuBuilder.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public abstract class XListAdapter extends BaseAdapter {

	protected Context mContext;
	private OnQuickActionSelectedListener mOnQuickActionSelectedListener;
	private MenuInflater mMenuInflater;

	public XListAdapter(Context context) {
		mContext = context;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		XLayout result;
		if (convertView != null) {
			// The cast requires every convertView to be a row this adapter built.
			result = (XLayout) convertView;
			result.showAboveView(true);
			result.setPosition(position);
			// The row's existing above view is offered back to the subclass; returning the same
			// instance leaves it in place.
			result.addAboveView(getAboveView(position, result.getAboveView(), parent));
		} else {
			result = new XLayout(mContext, this);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			result.setLayoutParams(lp);
			result.setPosition(position);
			result.addAboveView(getAboveView(position, null, parent));
		}
		return result;
	}

	/**
	 * Hooks: a subclass adds items to the menu and returns true to get that view; the default
	 * false yields none.
	 */
	public boolean getSwipeLeftMenu(int position, Menu menu) {
		return false;
	}

	public boolean getSwipeRightMenu(int position, Menu menu) {
		return false;
	}

	public boolean getQuickActionMenu(int position, Menu menu) {
		return false;
	}

	public abstract View getAboveView(int position, View convertView, ViewGroup parent);

	/**
	 * Returns null unless the hook returns true and the menu has at least one visible item.
	 */
	public View getSwipeLeftView(final int position, View convertView, final ViewGroup parent) {
		final int ITEMS_NUM = 1;
		MenuBuilder menu = new MenuBuilder(mContext).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		ActionMenuView result = null;
		if (getSwipeLeftMenu(position, menu) && menu.hasVisibleItems()) {
			result = (ActionMenuView) getMenuView(null, menu);
			// A single item is pushed right, where the above view uncovers this view when it
			// slides left.
			if (menu.size() == ITEMS_NUM) {
				result.setGravity(Gravity.RIGHT);
			}
			menu.setCallback(new Callback() {

				@Override
				public void onMenuModeChange(MenuBuilder menu) {
				}

				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
					// 2 marks an action from the left swipe menu
					boolean result = mOnQuickActionSelectedListener != null && mOnQuickActionSelectedListener.swipeActionSelected(item, position, 2);
					if (result && parent instanceof XListView) {
						((XListView) parent).showAboveView(position);
					}
					return result;
				}
			});
		}
		return result;
	}

	public View getSwipeRightView(final int position, View convertView, final ViewGroup parent) {
		final int ITEMS_NUM = 1;
		MenuBuilder menu = new MenuBuilder(mContext).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		ActionMenuView result = null;
		if (getSwipeRightMenu(position, menu) && menu.hasVisibleItems()) {
			result = (ActionMenuView) getMenuView(null, menu);
			// A single item is pushed left, where the above view uncovers this view when it slides
			// right.
			if (menu.size() == ITEMS_NUM) {
				result.setGravity(Gravity.LEFT);
			}
			menu.setCallback(new Callback() {

				@Override
				public void onMenuModeChange(MenuBuilder menu) {
				}

				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
					// 1 marks an action from the right swipe menu
					boolean result = mOnQuickActionSelectedListener != null && mOnQuickActionSelectedListener.swipeActionSelected(item, position, 1);
					if (result && parent instanceof XListView) {
						((XListView) parent).showAboveView(position);
					}
					return result;
				}
			});
		}
		return result;
	}

	public View getQuickActionView(final int position, View convertView, final ViewGroup parent) {
		MenuBuilder menu = new MenuBuilder(mContext).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		ActionMenuView result = null;
		if (getQuickActionMenu(position, menu) && menu.hasVisibleItems()) {
			result = (ActionMenuView) getMenuView(null, menu);
			result.setBackgroundResource(R.drawable.quick_action_bkg);
			menu.setCallback(new Callback() {

				@Override
				public void onMenuModeChange(MenuBuilder menu) {
				}

				@Override
				public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
					boolean result = mOnQuickActionSelectedListener != null && mOnQuickActionSelectedListener.quickActionSelected(item, position);
					if (result && parent instanceof XListView) {
						((XListView) parent).showAboveView(position);
					}
					return result;
				}
			});
		}
		return result;
	}

	/**
	 * Lays the menu out as an action bar row: overflow slot reserved, width capped at the screen
	 * width in pixels, and no item count limit.
	 */
	private View getMenuView(ActionMenuView menuView, Menu menu) {
		ActionMenuPresenter actionMenuPresenter = new ActionMenuPresenter(mContext);
		actionMenuPresenter.setReserveOverflow(true);
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		actionMenuPresenter.setWidthLimit(width, true);
		actionMenuPresenter.setItemLimit(Integer.MAX_VALUE);
		((MenuBuilder) menu).addMenuPresenter(actionMenuPresenter);
		ActionMenuView v = (ActionMenuView) actionMenuPresenter.getMenuView(null);

		return v;
	}

	public final MenuInflater getMenuInflater() {
		// Created on first use and reused afterwards.
		if (mMenuInflater == null) {
			mMenuInflater = new MenuInflater(mContext);
		}
		return mMenuInflater;
	}

	public void setOnQuickActionSelectedListener(OnQuickActionSelectedListener onQuickActionSelectedListener) {
		mOnQuickActionSelectedListener = onQuickActionSelectedListener;
	}

	public boolean isItemViewTypePinned(int viewType) {
		return false;
	}

	public int getPinnedItemBackgroundResource() {
		return -1;
	}

	public Drawable getPinnedItemBackgroundDrawable() {
		return null;
	};

	public int getPinnedItemBackgroundColor() {
		return -1;
	};
}
