package nl.obbetix.volvoniham;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;

import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.imageflipper.ImageFlipper;

/**
 * This class is used for processing images added to the list or seen from the
 * slideshow component
 */
public class UAImage extends FragmentActivity {

	// Bundle strings
	public static final String FILP_MODEL_LIST_TAG = "image_item_list";
	public static final String IMAGE_VIEW_INDEX = "index";
	public static final String IMAGES_UNIT = "image_unit";
	public static final String BUNDLE_TAG = "image_bundle";

	// View content
	private ImageFlipper flipper;
	private ArrayList<ImageFlipItem> imageItems;
	private int viewIndex = 0;

	// Listener
	private GestureDetectorCompat swipeDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		swipeDetector = new GestureDetectorCompat(this, new SwipeDetector());

		this.setContentView(R.layout.uaimage);
		this.flipper = (ImageFlipper) this.findViewById(R.id.image_view_flipper);

		// getExtras() and the nested bundle are used without null checks, so starting this
		// activity without them throws.
		Bundle bundle = this.getIntent()
				.getExtras()
				.getBundle(UAImage.BUNDLE_TAG);

		this.imageItems = bundle
				.getParcelableArrayList(FILP_MODEL_LIST_TAG);

		// The easy way to get the view state
		if (bundle.containsKey(IMAGE_VIEW_INDEX)) {
			this.viewIndex = bundle.getInt(IMAGE_VIEW_INDEX);
		}

		// Adds all the items to the imageFlipper, which does the swipe
		for (ImageFlipItem imgItem : this.imageItems) {
			flipper.addView(imgItem);
		}
		this.flipper.setStartingIndex(0);

		// Set correct image when user started with an index
		for (int i = 0; i < this.viewIndex; i++) {
			flipper.showNext();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swipes are detected first; the event is still passed on to the superclass.
		this.swipeDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// This listener catches any swipe action on the image
	// It Start the animation to swipe
	class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Thresholds are in pixels and pixels per second: a fling must cover over 100 px
		 * horizontally at over 200 px/s.
		 */
		private final int SWIPE_MIN_DISTANCE = 100;
		private final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// A right-to-left fling shows the next image and a left-to-right fling the previous
			// one; returning false leaves other flings unhandled.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// To left
				flipper.setOutAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), android.R.anim.fade_out));
				flipper.setInAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.imageshow_left_coming));
				flipper.showNext();

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// To right
				flipper.setOutAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), android.R.anim.fade_out));
				flipper.setInAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.imageshow_right_coming));
				flipper.showPrevious();

			} else {
				return false;
			}
			return true;
		}

	}
}
