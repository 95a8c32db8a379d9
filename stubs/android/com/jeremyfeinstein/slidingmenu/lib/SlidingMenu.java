/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which
 * no package registry serves. It has only the members the app calls and does their work in a
 * small way: it takes the activity's content view, hosts the menu layout beside it on the left,
 * and shows the menu (content pushed right, leaving the behind offset of it in view) or the
 * content. A swipe opens or closes the menu; a tap on the content strip beside the menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity style; this stand-in slides the activity's content view. */
	public static final int SLIDING_WINDOW = 0;
	/** The menu lies left of the content (the only side the app uses). */
	public static final int LEFT = 0;

	private final FrameLayout mMenu;
	private final FrameLayout mContent;
	private final int mTouchSlop;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private boolean mMenuShowing;

	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mContent = new FrameLayout(context);
		mMenu.setVisibility(View.INVISIBLE);
		addView(mMenu);
		addView(mContent);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** The width of content still in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/** LEFT is the only side there is: the menu always lies left of the content. */
	public void setMode(int mode) {
	}

	/** Moves the activity's content view into this menu and puts the menu in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and only the children of android.R.id.content move. For
		// SLIDING_WINDOW, the library instead moves the window decor's child, so the action bar
		// slides too.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			mContent.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the layout as the menu. */
	public void setMenu(int layoutResId) {
		mMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mMenu, true);
	}

	public void showMenu() {
		// The menu shows at once here, whereas the library's showMenu() animates the slide.
		mMenuShowing = true;
		mMenu.setVisibility(View.VISIBLE);
		requestLayout();
	}

	public void showContent() {
		mMenuShowing = false;
		mMenu.setVisibility(View.INVISIBLE);
		requestLayout();
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = mMenu.getMeasuredWidth();
		int shift = mMenuShowing ? menuWidth : 0;
		mMenu.layout(0, 0, menuWidth, height);
		mContent.layout(shift, 0, shift + width, height);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& (mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mMenuShowing) {
				if (mDragging || onContentStrip()) {
					showContent();
				}
			} else if (mDragging) {
				showMenu();
			}
			mDragging = false;
		}
		return handled;
	}

	/** Returns true once the gesture belongs to the menu: a tap on the content strip beside the
	 * open menu, or a sideways drag that opens or closes it. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return onContentStrip();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			boolean towards = mMenuShowing ? -dx > mTouchSlop
					: mTouchModeAbove == TOUCHMODE_FULLSCREEN && dx > mTouchSlop;
			if (towards && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			return mDragging || onContentStrip();
		default:
			return mDragging;
		}
	}

	private boolean onContentStrip() {
		return mMenuShowing && mDownX >= mMenu.getWidth();
	}
}
