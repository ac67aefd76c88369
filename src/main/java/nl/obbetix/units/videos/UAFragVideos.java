/*
 * Shows a grid of video folders and videos and handles taps on it. onCreateView reads an optional
 * folder uid and title from the arguments, takes the unit's model and builds the grid. Tapping a
 * folder pushes a new instance of this fragment for that folder's uid, while tapping a video opens
 * the UAVideo activity. The item list is loaded from UAModelVideos once per instance and cached in
 * gridItems, and both the click handler and the adapter read from that cache.
 */
package nl.obbetix.units.videos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import nl.obbetix.adapters.VideosListAdapter;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAVideo;

public class UAFragVideos extends Unit {

	private final static String TAG = UAFragVideos.class.getName();	
	
	private static final String FOLDER_BUNDLE_TAG = "folder";
	private static final String FOLDER_NAME_TAG = "folder_name";
	
	/**
	 * Uid of the folder being shown; null means the root level, where folders and loose videos are
	 * listed together.
	 */
	private String folder;
	private ArrayList<GalleryViewable> gridItems;
	private UAModelVideos videoModel;

	/**
	 * Static, so these hold the grid and adapter of whichever instance last ran iniUnit or
	 * initAdapter.
	 */
	private static GridView gridView;
	private static VideosListAdapter videosListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.videos_unit, container, false);

        Bundle argsToUse = getArguments();
        // Without this argument the fragment stays at the root level and keeps its default title.
        if (argsToUse != null && argsToUse.containsKey(FOLDER_BUNDLE_TAG)) {
            folder = (String) argsToUse.get(FOLDER_BUNDLE_TAG);
            setUnitTitle(argsToUse.getString(FOLDER_NAME_TAG));
        }

		// Must run before iniUnit, because the item list is loaded through this model.
		videoModel = (UAModelVideos) getUnitModel();
        iniUnit();
		
		return rootView;
	}
	
	private void iniUnit() {
		gridView = (GridView) rootView.findViewById(R.id.video_grid);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GalleryViewable selectedItem = getItem(position);

                // The bundle keys match those read in onCreateView, so the pushed instance lists
                // only that folder's videos under the folder's name.
                if (selectedItem instanceof ModelVideoFolder) {
                    Bundle folderBundle = new Bundle();
                    folderBundle.putString(FOLDER_BUNDLE_TAG, selectedItem.getUid());
                    folderBundle.putString(FOLDER_NAME_TAG, selectedItem.getName());
                    navigateTo(new UAFragVideos(), folderBundle, true);
                } else if (hasSrcUrl((ModelVideoItem) selectedItem)) {
                    UALogger.log(TAG, "Video item clicked", UALogger.INFO);
                    Intent intent = new Intent(getActivity(), UAVideo.class);
                    Bundle videoArgs = new Bundle();
                    videoArgs.putBoolean("isLocal", ((ModelVideoItem) selectedItem).isLocal());
                    videoArgs.putString("url", ((ModelVideoItem) selectedItem).getSourceUrl());
                    intent.putExtra("video", videoArgs);
                    // When offline, the intent is dropped and internetIsOn shows an alert instead.
                    if (internetIsOn()) {
                        getActivity().startActivity(intent);
                    }
                }
			}
		}); 
		initAdapter();		
	}
	
	private ArrayList<GalleryViewable> getItems() {
		// Lazy load: the model is queried only on the first call, and later calls reuse the same
		// list.
		if (gridItems == null) {
			gridItems = videoModel.getVideoObjects(folder);
		}
		return gridItems;
	}
	
	private GalleryViewable getItem(int position) {
		if (gridItems == null) {
			gridItems = videoModel.getVideoObjects(folder);
		}
		// Positions outside the list give null.
		if (gridItems.size() > position && position >= 0)
			return gridItems.get(position);
		else 
			return null;
	}
	
	private void initAdapter() {
		videosListAdapter = new VideosListAdapter(getActivity(), R.layout.video_widget, getItems());
		gridView.setAdapter(videosListAdapter);
	}
	
	private boolean internetIsOn() {
		// Returns false after showing a no-connection alert whose handler callback does nothing.
		if (UANetwork.isAvailable(getActivity())) {
			return true;
		}
		else {			
			UAMessage.displayGeneralAlert(getActivity(), 
					getLanguageString(UALanguage.UALang.general_alert_noconnection_title), 
					getLanguageString(UALanguage.UALang.general_alert_noconnection_text), 
					getLanguageString(UALanguage.UALang.general_alert_noconnection_button_ok), 
					new Handler(new Handler.Callback() {
						// This callback DOES NOT HAVE TO DO ANYTHING
						@Override
						public boolean handleMessage(Message msg) {
							return false;
						}
					}));
			return false;
		}
	}

    private boolean hasSrcUrl(ModelVideoItem videoItem) {
        return videoItem.getSourceUrl() != null;
    }

	@Override
	public void onResume() {
		super.onResume();
		UALogger.log(TAG, "onResume");
		// Rebuilds the adapter from the cached list on each resume; the data is not reloaded from
		// the model.
		initAdapter();
	}	
}
