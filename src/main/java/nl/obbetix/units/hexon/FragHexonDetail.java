/*
 * Shows one car taken from a parcelable car list passed in the arguments under "cars" and "index":
 * a coloured title with previous/next arrows, a horizontal strip of thumbnails loaded with
 * Picasso, a label/value list of details, and an action-bar email button that opens FragHexonEmail
 * for this car. The arrows replace this fragment with a new instance pointing at the neighbouring
 * car, wrapping around at both ends. Each thumbnail load has its own callback; failures count down
 * the static totalImages to show a failure view once every thumbnail has failed, and successes
 * make the thumbnail open the full-screen image viewer. onCreateView must assign selectedCar
 * before the layout helpers run, since each of them reads it.
 */
package nl.obbetix.units.hexon;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

@SuppressWarnings("unused")
public class FragHexonDetail extends Unit{
	
	/**
	 * The whole list is kept so arrow navigation can hand it, unchanged, to the next instance,
	 * which indexes into it again.
	 */
	private ArrayList<ModelHexonCar> cars;
	private ModelHexonCar selectedCar;
	private int customColor;
	private TextView descriptionText;
	private TextView leftArrow;
	private TextView rightArrow;
	/**
	 * Position of selectedCar inside cars; navigateToCar moves it and then passes it on in the new
	 * bundle.
	 */
	private int index;
	/**
	 * Static, so it is shared by every instance of this fragment; makeImageCarrousel resets it to
	 * the thumbnail count and each failed load decrements it.
	 */
	private static int totalImages;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b ){

		rootView = inflater.inflate(R.layout.hexon_detail_view, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		
		// One header colour is reused for the title text and both arrows.
		customColor = UAModel.getInstance(getActivity()).getColorSchemeModel().getHeaderBGColour();
		
		// set data
		Bundle bundle = getArguments();
		cars = bundle.getParcelableArrayList("cars");
		index = bundle.getInt("index");
		// getInt yields 0 when "index" is missing, and the value must lie within the list or get
		// throws.
		selectedCar = cars.get(index);
		
		
		// Set some layout
		makeNavigationHeader();
		// These helpers all read selectedCar, so they run only after it has been set above.
		makeImageCarrousel();
		makeDetailList();
		setEmailButton();
		
		return rootView;
	}
	
	


	private void makeNavigationHeader(){
		// Without a title the description view keeps whatever its layout defines.
		if(this.selectedCar.getTitle() != null){
			descriptionText = (TextView)this.rootView.findViewById(R.id.hexon_detail_description);
			descriptionText.setText(selectedCar.getTitle());
			descriptionText.setTextColor(this.customColor);

		}
		
		leftArrow = (TextView)rootView.findViewById(R.id.hexon_detail_prev_arrow);
		leftArrow.setTextColor(this.customColor);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToCar(-1);
			}
		});
		
		
		rightArrow = (TextView)rootView.findViewById(R.id.hexon_detail_next_arrow);
		rightArrow.setTextColor(this.customColor);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToCar(1);
			}
		});
		
	}
	
	/**
	 * Opens the next unit that refreshes this unit with a new car
	 * @param ind The index is navigated with with an INT. Only -1 and +1 are allowed
	 */
	private void navigateToCar(int ind){
		// Wrap example with 5 cars: index 0 plus -1 gives -1, which becomes 4; index 4 plus 1
		// gives 5, which becomes 0.
		this.index += ind;
		if (this.index == -1){
			this.index = this.cars.size() -1;
		} else if (this.index >= this.cars.size()) {
			this.index = 0;
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("cars", this.cars);
		bundle.putInt("index", this.index);
		// The current entry is popped first so the new instance takes its place rather than being
		// pushed on top of it.
		getFragmentManager().popBackStack();
		this.navigateTo(new FragHexonDetail(), bundle, true);
		
	}
	
	
	private void makeImageCarrousel(){
		
		ArrayList<String> thumbUrls = selectedCar.getThumbs();
		ArrayList<ImageFlipItem> flipItems = new ArrayList<ImageFlipItem>();
		// Starts the failure countdown at the number of thumbnails, so the failure view appears
		// only when all of them fail.
		totalImages = thumbUrls.size();
		LinearLayout galleryView = (LinearLayout)rootView.findViewById(R.id.hexon_gallery_holder);
		for (int i=0; i<thumbUrls.size(); i++){
			// Pairs thumbnail i with full image URL i, so getImageUrls needs at least as many
			// entries as getThumbs; the same list object goes to every callback, so it is complete
			// by the time a thumbnail can be tapped.
			flipItems.add(new ImageFlipItem(selectedCar.getName(), selectedCar.getImageUrls().get(i)));
			// density converts dp to pixels, e.g. at density 2 each thumbnail is 520 px wide with
			// 20 px left and 10 px right padding.
			final float scale = getActivity().getResources().getDisplayMetrics().density;
			ImageView thumbView = new ImageView(getActivity());
			thumbView.setPadding((int) (10 * scale), 0, (int) (5 * scale), 0);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (260 * scale), ViewGroup.LayoutParams.MATCH_PARENT); 
			thumbView.setLayoutParams(params);
			thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			galleryView.addView(thumbView);
			Picasso.with(getActivity()).load(thumbUrls.get(i)).into(
					thumbView, new ImageFail(thumbView, i, flipItems));
		}
	}


	/**
	 * Picasso callback for one thumbnail, holding its view, its position and the shared flip-item
	 * list.
	 */
	class ImageFail implements Callback{
		
		private ImageView view;
		/**
		 * Position of this thumbnail, used as the start image in the viewer.
		 */
		private int index;
		private ArrayList<ImageFlipItem> imageFlipItems;

		private ImageFail(ImageView view, int index, ArrayList<ImageFlipItem> imageFlipItems){
			this.view = view;
			this.index = index;
			this.imageFlipItems = imageFlipItems;
					
		}

		@Override
		public void onError() {
			totalImages--;
			// With 3 thumbnails the count goes 3, 2, 1, 0 as each fails and only then shows the
			// failure view; a successful load never decrements, so one success keeps it hidden.
			if (totalImages == 0){
				rootView.findViewById(R.id.hexon_detail_thumb_fail).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSuccess() {
			// The click listener is attached only after a successful load, so failed thumbnails
			// are not tappable.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Prepare new ACTIVITY
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("image_item_list", imageFlipItems);
					bundle.putInt("index", index);
					// The viewer receives the full image list plus the tapped position, wrapped in
					// a bundle under "image_bundle".
					Intent intent = new Intent(getActivity(), UAImage.class);
					intent.putExtra("image_bundle", bundle);
					startActivity(intent);				
				}
			});
		}
		
	}

	private void makeDetailList(){

		// The view with id demo_loading serves here as the details heading.
		TextView detailHeader = (TextView)rootView.findViewById(R.id.demo_loading);
		detailHeader.setText(getLanguageString(UALanguage.UALang.catalog_hexon_details_title));
		LinearLayout detailsContainer = (LinearLayout)rootView.findViewById(R.id.hexon_car_details_container);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		Map<String, String> carDetails = selectedCar.getDetailMap();
		
		// Rows appear in the iteration order of whatever Map getDetailMap returns.
		Set<String> labels = carDetails.keySet();

		// Loop through the property collection and add the desired content into it
		for (String label : labels) {
			
			// Inflated without a parent and attached to the container just below.
			View detailItemContainer = inflater.inflate(R.layout.hexon_detail_item, null);
			TextView labelText = (TextView)detailItemContainer.findViewById(R.id.hexon_detail_label);
			labelText.setText(label);
			TextView valueText = (TextView)detailItemContainer.findViewById(R.id.hexon_detail_value);
			// Underscores in values are shown as spaces, e.g. "Diesel_engine" becomes "Diesel
			// engine".
			String value = carDetails.get(label).replace("_", " ");
			valueText.setText(value);
			detailsContainer.addView(detailItemContainer);
		}
	}	
	
	/**
	 * Puts an Email button in the header of the Hexon Detail view. 
	 * The button also has a listener attached that opens the next Unit when fired
	 */
	private void setEmailButton(){
		TextView emailButt = getRightActionBarButton();
		emailButt.setText(getResources().getString(R.string.ft_email));
        emailButt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Only the selected car is passed; the email form reads it back under "car".
				bundle.putParcelable("car", selectedCar);				
				navigateTo(new FragHexonEmail(), bundle, true);
					
			}
		});
	}

}
