/* Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, not served): a small working drawer.
 * It holds the activity's content and, over it, a behind view (the menu). The menu is shown or hidden at once (no
 * animation); while it shows, the last behindOffset pixels of the content stay uncovered, and a tap there closes the
 * menu. Written from the app's callers (DrawerNavigation); only the members the app uses, plus the show/hide state. */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Touch modes of the content (above view). The stand-in only keeps the value. */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout contentFrame;
	// Full-size layer over the content, visible only while the menu shows
	private final FrameLayout behindLayer;
	// Holds the behind view; its right margin is the behind offset
	private final FrameLayout menuFrame;
	// Sits on the content's edge, just right of the menu
	private final View shadowView;

	private View menu;
	private View content;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset = 0;
	private int shadowWidth = 0;
	private float fadeDegree = 0f;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		contentFrame = new FrameLayout(context);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		behindLayer = new FrameLayout(context);
		behindLayer.setVisibility(View.GONE);
		behindLayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the uncovered part of the content closes the menu
				showContent();
			}
		});
		addView(behindLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		menuFrame = new FrameLayout(context);
		// Taps inside the menu do not reach the layer (and do not close the menu)
		menuFrame.setClickable(true);
		behindLayer.addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		shadowView = new View(context);
		behindLayer.addView(shadowView, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	/** Sets the behind view (the menu). */
	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menu = view;
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			menuFrame.addView(view, params);
		}
	}

	public View getMenu() {
		return menu;
	}

	/** Sets the content (above view). */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		contentFrame.removeAllViews();
		content = view;
		if (view != null) {
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			contentFrame.addView(view, params);
		}
	}

	public View getContent() {
		return content;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	/** The width in pixels of the content that stays visible while the menu shows. */
	public void setBehindOffset(int offset) {
		behindOffset = Math.max(0, offset);
		LayoutParams params = (LayoutParams) menuFrame.getLayoutParams();
		params.rightMargin = behindOffset;
		menuFrame.setLayoutParams(params);
		layoutShadow();
	}

	public int getBehindOffset() {
		return behindOffset;
	}

	/** Kept only; the stand-in does not fade the menu. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public float getFadeDegree() {
		return fadeDegree;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		layoutShadow();
	}

	public void setShadowDrawable(int resId) {
		shadowView.setBackgroundResource(resId);
	}

	private void layoutShadow() {
		int width = Math.min(shadowWidth, behindOffset);
		LayoutParams params = (LayoutParams) shadowView.getLayoutParams();
		params.width = width;
		params.rightMargin = behindOffset - width;
		shadowView.setLayoutParams(params);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		// No slide: the menu covers the content at once, where SlidingMenu slides the content
		// aside.
		behindLayer.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		behindLayer.setVisibility(View.GONE);
	}

	public boolean isMenuShowing() {
		return behindLayer.getVisibility() == View.VISIBLE;
	}
}
