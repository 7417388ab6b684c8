/*
 * Turns the first child into a header that collapses as the user drags. After the first layout the
 * view grows by the header height. Vertical drags then scroll its content up by at most
 * headerHeight. On release a Scroller animates it either fully collapsed or back to zero, and
 * computeScroll applies each step. Each touch goes to the children first and then to the gesture
 * detector. Two AppContext flags record whether a header drag is running and let other code block
 * it.
 */
package com.netease.bluebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.netease.bluebox.AppContext;

import com.netease.bluebox.R;

public class HeaderLinerLayout extends LinearLayout {

	/**
	 * Header height in pixels: -1 until a constructor sets it, and 0 means it is taken from the
	 * first child's measured height later on.
	 */
	public int headerHeight = -1;
	/**
	 * Fraction of headerHeight that decides where a release snaps. With headerHeight 200 the
	 * threshold is 160, so a release at scrollY 170 snaps to 200 and one at 150 snaps to 0.
	 */
	private float scrollRatio = .8f;

	public HeaderLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.HeaderLinerLayout);

		// The default 0 makes the layout listener and onScroll measure the first child instead.
		headerHeight = (int) ta.getDimension(0, 0);

		ta.recycle();

		init(context);

		// One-shot listener. After the first layout it adds the header height to this view's
		// height, so the area below the header still fills the old height once the header scrolls
		// out. For example, 800 plus 200 gives 1000. It removes itself, so the height grows only
		// once.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						int mh = getHeight();

						if (headerHeight == 0) {
							// Needs at least one child, because getChildAt(0) is dereferenced.
							headerHeight = getChildAt(0).getMeasuredHeight();
						}
						ViewGroup.LayoutParams params = getLayoutParams();
						params.height = mh + headerHeight;
						setLayoutParams(params);

						getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

					}
				});

	}

	/**
	 * This constructor neither reads attributes nor registers the layout listener, so headerHeight
	 * stays -1 until onScroll measures the first child, and the height is not extended.
	 */
	public HeaderLinerLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Shared by both constructors: gestures detected here reach HeaderScrollListener, and the
	 * Scroller drives the snap animation in computeScroll.
	 */
	private void init(Context context) {
		scrolling = false;
		gestureListener = new HeaderScrollListener();
		gestureDetector = new GestureDetector(context, gestureListener);
		scroller = new Scroller(context);
	}

	public GestureDetector gestureDetector;
	public HeaderScrollListener gestureListener;

	public Scroller scroller;
	public boolean scrolling;

	/**
	 * On ACTION_UP it snaps to the nearer end. Both tests compare the same scrollY read before the
	 * scroll starts, so exactly one of them fires: 270 ms towards headerHeight, or 300 ms back to
	 * 0.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int mh = this.getScrollY();
			if (mh >= headerHeight * scrollRatio) {
				scroller.startScroll(0, mh, 0, headerHeight - mh, 270);
				invalidate();
			}
			if (mh < headerHeight * scrollRatio) {
				scroller.startScroll(0, mh, 0, 0 - mh, 300);
				invalidate();
			}

		}
		// onDown returns true, so the detector reports the gesture as handled and later events of
		// it keep arriving.
		return gestureDetector.onTouchEvent(event);
	}

	private boolean headScrollable = true;
	public void setHeadScrollable(boolean headScrollable) {
		this.headScrollable = headScrollable;
	}

	/**
	 * Children get the event first. This view's own gesture handling then runs on the same event,
	 * even when a child consumed it, unless setHeadScrollable(false) was called. The children's
	 * result is returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		boolean requestDisallow = true;
		try {
			requestDisallow = super.dispatchTouchEvent(ev);
			if (headScrollable) {
				onTouchEvent(ev);
			}
		} catch (Exception e) {
		}
		return requestDisallow;
	}

	@Override
	public void computeScroll() {
		// 先判断scroller滚动是否完成
		if (scroller.computeScrollOffset()) {
			// 这里调用View的scrollTo()完成实际的滚动
			scrollTo(scroller.getCurrX(), scroller.getCurrY());

			// 必须调用该方法，否则不一定能看到滚动效果
			postInvalidate();
		}
	}



	/**
	 * Moves the header with the finger, only for mainly vertical drags and only while AppContext
	 * does not block it.
	 */
	class HeaderScrollListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Both shared flags are reset at the start of every gesture, so any block set during
			// an earlier gesture does not carry over.
			AppContext.getInstance().headerScrolling = false;
			AppContext.getInstance().headerScrollBlocked = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Horizontal-dominant moves are ignored, so they are left to whatever else handles
			// horizontal drags.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				return false;
			}

			if(AppContext.getInstance().headerScrollBlocked){
				return false;
			}

			// Marks that the header is being dragged, for code that reads the shared AppContext
			// flag.
			AppContext.getInstance().headerScrolling = true;

			if (headerHeight <= 0)
				headerHeight = getChildAt(0).getMeasuredHeight();

			int mh = getScrollY();

			// distanceY is positive while the finger moves up, and the step is capped at the
			// header bottom. With mh 150, header 200 and distance 80, it scrolls min(80, 50) = 50
			// to reach 200.
			if(mh <= headerHeight && distanceY > 0){
				int h = Math.min((int)distanceY, headerHeight - mh);
				scrollBy(0, h);
			}

			// Moving down is capped at 0. With mh 30 and distance -50, it scrolls max(-50, -30) =
			// -30.
			if(mh > 0 && distanceY < 0){
				int h = Math.max((int)distanceY, 0 - mh);
				scrollBy(0, h);
			}

			return false;

		}

	}

}
