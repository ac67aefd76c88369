package nl.obbetix.volvoniham;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.helpers.BitmapHelper;
import nl.obbetix.helpers.ServerLog;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.contact.ModelContactItem;
import nl.obbetix.units.face.ModelFaceItem;
import nl.obbetix.units.list.ListItemModel;

/**
 * This class is used for mapping data the unit returns.
 */
public class UAMap extends FragmentActivity {

	// Used keys for the unit
	public static final String FACE = "face";
	public static final String FACE_DATA = "faceItem";
	public static final String CONTACT = "contact";
	public static final String CONTACT_DATA = "contactItem";
	public static final String LIST = "list";
	public static final String LIST_DATA = "listItems";
	public static final String LIST_COLOUR = "listColour";
	public static final String LIST_TITLE = "listTitle";

	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	/**
	 * Result extra returned to the caller when a list marker is tapped.
	 */
	public static final String LIST_MAP_CLICK = "itemClick";

	// Helps to locate the current pointer
	private GoogleMap googleMap;
	MarkerOptions mOptions;

	// For navigation
	private double longitude;
	private double latitude;
	private String title;
	private String text;

	// Language
	private UALanguage language;

	private static final String TAG = UAMap.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.uamap);

		Intent i = this.getIntent();

		this.language = UAModel.getInstance(this).getLanguage();

		// Any failure while setting up the map is only logged, so the screen can open without
		// markers.
		try {
			iniGps();
			// The map must be initialised before iniMap, because pinning a marker uses googleMap.
			initilizeMap();
			iniMap(i);
		} catch (Exception e) {
			// Log exception
			UALogger.logException(TAG, e);
		}
	}

	// Initialize GPS
	private void iniGps() {
	}

	// Setup the Map element
	private void iniMap(final Intent intent) {
		// Buttons controls
		final Fontastic navigate = (Fontastic) findViewById(R.id.mapNavigate);
		final Fontastic location = (Fontastic) findViewById(R.id.mapLocation);
		final RelativeLayout controlWrapper = (RelativeLayout) this
				.findViewById(R.id.mapControlWrapper);

		if (intent != null) {

			// Do for face
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey(FACE)) {
				ModelFaceItem face = intent.getParcelableExtra(FACE_DATA);

				this.longitude = face.getLongitude();
				this.latitude = face.getLatitude();
				this.title = face.getFirstname() + " " + face.getLastname();
				this.text = face.getAddress() + "\n" + face.getPostalcode()
						+ " " + face.getCity() + "\n" + face.getCountry();

				// Let map add the marker and focus in
				this.pinMarker();

				// Add listener on navigate to button
				navigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						UAMap.this.navigate(latitude, longitude);
					}
				});
			}

			// Do for contact
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey(CONTACT)) {
				ModelContactItem contact = intent
						.getParcelableExtra(CONTACT_DATA);

				this.longitude = contact.getLongitude();
				this.latitude = contact.getLatitude();
				this.title = contact.getName();
				this.text = contact.getAddreesLine() + " \n"
						+ contact.getPostalcode() + " " + contact.getCity()
						+ " \n" + contact.getCountry();

				// Let map add the marker and focus in
				this.pinMarker();

				// Add listener on navigate to button
				navigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						UAMap.this.navigate(latitude, longitude);
					}
				});
			}

			// Do for list
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey(LIST)) {
				final HashMap<Integer, ListItemModel> items = new HashMap<Integer, ListItemModel>();
				final ArrayList<ListItemModel> mItems = intent.getExtras()
						.getParcelableArrayList(LIST_DATA);
				// The colour array must have at least two entries: index 0 is the background
				// colour and index 1 the text and icon colour.
				final int[] colours = intent.getExtras().getIntArray(
						LIST_COLOUR);
				final String title = intent.getExtras().getString(LIST_TITLE);

				// Gets the header controls
				final RelativeLayout headerLayout = (RelativeLayout) this
						.findViewById(R.id.mapListSwitchWrapper);
				headerLayout.setBackgroundColor(colours[0]);
				headerLayout.setVisibility(View.VISIBLE);
				TextView mTitle = (TextView) this.findViewById(R.id.mapTitle);
				mTitle.setText(title);
				mTitle.setTextColor(colours[1]);
				Fontastic listIcon = (Fontastic) this
						.findViewById(R.id.mapToList);
				listIcon.setVisibility(View.VISIBLE);
				listIcon.setTextColor(colours[1]);
				listIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Goes back to previous view
						UAMap.this.finish();
					}
				});

				// Creates a dictionary for the objects and his id
				int i = 0;
				for (ListItemModel currItem : mItems) {
					items.put(i, currItem);
					i++;
				}
				location.setTextColor(colours[1]);
				controlWrapper.setBackgroundColor(colours[0]);

				// Check if it should be singular or if there are multiple items
				if (i == 1) {
					navigate.setTextColor(colours[1]);
					// Add listener on navigate to button
					navigate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							UAMap.this.navigate(items.get(0).getLatitude(),
									items.get(0).getLongitude());
						}
					});
				} else {
					navigate.setVisibility(View.GONE);
				}

				// Let map add the marker and focus in
				if (items.size() > 0) {
					this.pinMarker(items);
				} else {
					ServerLog
							.send(this,
									"UAMap.class",
									"iniMap()",
									"Items should be at least one when setting map, but none have been set.",
									"error");
				}
			}

			// Add listener on navigate to my location
			location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					UAMap.this.iniMap(intent);
				}
			});

		} else {
			// The alert's handler returns false for every message, so closing it has no further
			// effect.
			UAMessage.displayGeneralAlert(
					UAMap.this,
					this.language
							.getString(UALanguage.UALang.general_alert_errorserver_title),
					this.language
							.getString(UALanguage.UALang.general_alert_errorserver_text),
					this.language
							.getString(UALanguage.UALang.general_alert_errorserver_button_ok),
					new Handler(new Handler.Callback() {

						@Override
						public boolean handleMessage(Message msg) {
							return false;
						}
					}));
		}
	}

	// Adds the marker to the Map with listener
	private void pinMarker() {
		// longitude and latitude
		this.mOptions = new MarkerOptions().position(new LatLng(this.latitude,
				this.longitude));

		// adding title and text to user
		this.mOptions.title(this.title);
		this.mOptions.snippet(this.text);

		// adding marker
		Marker marker = googleMap.addMarker(this.mOptions);

		// show marker when user comes to event
		marker.showInfoWindow();

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(this.latitude, this.longitude)) // Sets the
																	// center of
																	// the map
				.zoom(12) // Sets the zoom
				.build(); // Creates a CameraPosition from the builder

		// Move to pin position
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}
	
	/**
	 * Pins every list item with the app icon and zooms to level 8 on item 0; requires keys
	 * 0..size-1 and at least one item.
	 */
	private void pinMarker(HashMap<Integer, ListItemModel> items) {

		// Set showing my location
		this.googleMap.setMyLocationEnabled(true);

		// Add the markers
		MarkerOptions[] marker = new MarkerOptions[items.size()];
		Marker[] markerIcon = new Marker[items.size()];
		final HashMap<String, ListItemModel> markeritem = new HashMap<String, ListItemModel>();

		for (Map.Entry<Integer, ListItemModel> currItem : items.entrySet()) {
			ListItemModel model = currItem.getValue();

			// longitude and latitude
			marker[currItem.getKey()] = new MarkerOptions().position(new LatLng(
					model.getLatitude(), model.getLongitude()));

			// adding title
			marker[currItem.getKey()].title(model.getTitle());

			marker[currItem.getKey()].icon(BitmapDescriptorFactory
					.fromBitmap(BitmapHelper.getMapIcon(this, R.drawable.icon)));

			// adding marker
			markerIcon[currItem.getKey()] = this.googleMap
					.addMarker(marker[currItem.getKey()]);
			// Markers are mapped by their id so that a tap can be traced back to its list item.
			markeritem.put(markerIcon[currItem.getKey()].getId(), model);
		}

		// set camara to the first item
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(items.get(0).getLatitude(), items.get(0)
						.getLongitude())) // Sets the
											// center of
											// the map
				.zoom(8) // Sets the zoom
				.build(); // Creates a CameraPosition from the builder

		// Move to pin position
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		// Add the listener
		googleMap
				.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Tapping a marker returns that item to the caller as RESULT_OK and closes
						// the map.
						Intent returnIntent = new Intent();
						returnIntent.putExtra(LIST_MAP_CLICK,
								markeritem.get(marker.getId()));
						setResult(RESULT_OK, returnIntent);
						finish();

						return true;
					}
				});
	}

	/**
	 * Gets the map only once; if the fragment returns null a toast is shown and later setup calls
	 * fail on the null map.
	 */
	private void initilizeMap() {
		if (this.googleMap == null) {
			this.googleMap = ((SupportMapFragment) this
					.getSupportFragmentManager().findFragmentById(R.id.map))
					.getMap();

			// check if map is created successfully or not
			if (this.googleMap == null) {
				Toast.makeText(
						getApplicationContext(),
						this.language
								.getString(UALanguage.UALang.list_map_failed_alert_text),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tries again on each resume in case the map was not available at creation.
		initilizeMap();
	}

	// Start default maps navigation software
	private void navigate(final double latitude, final double longitude) {
		Handler mapClickHandle = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				boolean returnBool = false;
				// Only a message with arg1 == 1, which this handler treats as the confirming
				// answer, starts the navigation intent.
				if (msg.arg1 == 1) {
					returnBool = true;

					// Stats the navigation
					Intent navigation = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("google.navigation:q=" + latitude + ","
									+ longitude));
					startActivity(navigation);
				}
				return returnBool;
			}
		});

		UAMessage.displayGeneralAlert(
				this,
				this.language
						.getString(UALanguage.UALang.contact_maps_alert_route_title),
				this.language
						.getString(UALanguage.UALang.contact_maps_alert_route_text),
				this.language
						.getString(UALanguage.UALang.contact_maps_alert_route_yes),
				this.language
						.getString(UALanguage.UALang.contact_maps_alert_route_cancel),
				mapClickHandle);
	}

	// Go back without data
	@Override
	public void onBackPressed() {
		// Back always ends with RESULT_CANCELED, so the caller sees no marker selection.
		super.onBackPressed();
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
}
