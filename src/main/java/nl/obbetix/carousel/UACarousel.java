package nl.obbetix.carousel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UAImagePairWithTitle;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

/**
 * This class initializes a caroursel out of the box for use in ObbeTix
 * applications.
 */
public class UACarousel extends RelativeLayout {
	/**
	 * Do not have any animation for the carousel.
	 */
	public static final int ANIM_DEFAULT = 0;
	/**
	 * Images slides in/out the carousel view.
	 */
	public static final int ANIM_SLIDE = 1;
	/**
	 * Images are zoomed out when paging through.
	 */
	public static final int ANIM_ZOOM = 2;

	private static final String TAG = UACarousel.class.getName();
	private Context mContext;
	private View mView;
	private ViewPager mPager;
	private CirclePageIndicator cIndicator;
	/**
	 * Holds whatever list addImages was last given; it is read again when initCarousel runs.
	 */
	private List<? extends UAImagePair> mImages;
	private ArrayList<ImageFlipItem> flipItems;

	public UACarousel(Context context) {
		this(context, null);
	}

	public UACarousel(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	/**
	 * Inflates ua_carousel straight into this layout, so mView is this view itself.
	 */
	public UACarousel(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mContext = context;
		mView = LayoutInflater.from(mContext).inflate(R.layout.ua_carousel,
				this, true);
	}

	/**
	 * Adds a list of images to the carousel.<br>
	 * {@link UAImagePair}<br>
	 * {@link UAImagePairWithTitle}
	 * 
	 * @param images
	 */
	public void addImages(List<? extends UAImagePair> images) {
		mImages = images;
		initCarousel();
	}

	/**
	 * Set this carousels animation style.<br>
	 * (e.g. ANIM_SLIDE)
	 * 
	 * @param animation
	 */
	public void setCarouselAnimation(int animation) {
		// mPager is only set by initCarousel, so addImages must run before an animation can be
		// set.
		if (mPager == null)
			throw new NullPointerException(
					"The UACarousel must initialized before tyring to apply an animation");

		// ANIM_DEFAULT and any unknown value leave the current transformer in place instead of
		// clearing it.
		switch (animation) {
		case ANIM_SLIDE:
			mPager.setPageTransformer(true, new UASlideTransformer());
			break;
		case ANIM_ZOOM:
			mPager.setPageTransformer(true, new UAZoomOutTransformer());
			break;
		}
	}

	/**
	 * Initializes the carousels View.<br>
	 * {@link UACarouselAdapter}
	 */
	private void initCarousel() {
		/*
		 * Initialize a new SparseArray in which the carousel elements are
		 * stored.
		 */
		flipItems = new ArrayList<ImageFlipItem>();
		SparseArray<RelativeLayout> itemArray = new SparseArray<RelativeLayout>();
		int imageCount = 0;
		try {
			// A null mImages throws here; it is logged and imageCount stays 0.
			imageCount = mImages.size();
		} catch (Exception e) {
			UALogger.logException(TAG, e);
		}

		if (imageCount > 0) {
			int index = 0;
			for (UAImagePair item : mImages) {
				// Captured per page so a click opens the full-screen viewer at the image that was
				// touched.
				final int currIndex = index;

				String title = "";
				try {
					// Items that are plain UAImagePair objects fail this cast and keep an empty
					// title, so the logged exception is normal.
					title = ((UAImagePairWithTitle) item).getTitle();
				} catch (ClassCastException e) {
					UALogger.logException(TAG, e, "Exception with expected behaviour.");
				}

				String thumb = item.getThumb();
				String source = item.getSource();
				RelativeLayout itemLayout = (RelativeLayout) View.inflate(mContext,
						R.layout.carousel_item, null);

				flipItems.add(new ImageFlipItem(title, source));

				ImageView image = (ImageView) itemLayout
						.findViewById(R.id.carousel_image);

				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						/*
						 * If an image inside the caroursel is touched, the
						 * usual image viewing activity is fired.
						 */
						Intent i = new Intent(view.getContext(), UAImage.class);
						Bundle bundle = new Bundle();
						// Every page passes the whole flipItems list, so the viewer can page
						// through all images starting at currIndex.
						bundle.putParcelableArrayList("image_item_list",
								flipItems);
						bundle.putInt("index", currIndex);
						i.putExtra("image_bundle", bundle);
						mContext.startActivity(i);
					}
				});

				// A non-empty thumb is loaded as is; otherwise the full source is scaled to
				// 640x480 to limit memory use.
				if (thumb != null && !thumb.isEmpty()) {
					// Load the resized image.
					Picasso.with(mContext).load(thumb)
							.error(R.drawable.image_error)
							.placeholder(R.drawable.image_placeholder)
							.into(image);
				} else {
					// Load the full-sized image.
					Picasso.with(mContext).load(source)
							.placeholder(R.drawable.image_placeholder)
							.error(R.drawable.image_error)
							.resize(640, 480).into(image);
				}

				// Keys run 0..count-1 with no gaps, which UACarouselAdapter relies on when it
				// looks pages up by position.
				itemArray.put(index, itemLayout);
				index++;
			}
		}
		/*
		 * Initialize the carousel with the constructed carousel items.
		 */
		mPager = (ViewPager) mView.findViewById(R.id.ua_carousel);
		UACarouselAdapter adapter = new UACarouselAdapter(mContext, itemArray);
		mPager.setAdapter(adapter);

		initIndicator();
	}

	/**
	 * Sets the carousel's paging indicator.<br>
	 * (e.g. the circles which are filled from left to right).
	 */
	private void initIndicator() {
		cIndicator = (CirclePageIndicator) mView
				.findViewById(R.id.ua_caroursel_indicator);
		// Attaches the indicator to the pager that was just set, starting on the first page.
		cIndicator.setViewPager(mPager, 0);
		cIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});

		// The colour resources are read as strings and parsed, so they must hold a form
		// Color.parseColor accepts, such as "#RRGGBB".
		cIndicator.setPageColor(Color.parseColor(mContext.getResources()
				.getString(R.color.black_obbetix)));
		cIndicator.setFillColor(Color.parseColor(mContext.getResources()
				.getString(R.color.light_grey)));
		cIndicator.setSnap(true);
		cIndicator.setRadius(15f);
		// A stroke colour of 0 is fully transparent, so the circles are drawn without an outline.
		cIndicator.setStrokeColor(Color.TRANSPARENT);
	}

}
