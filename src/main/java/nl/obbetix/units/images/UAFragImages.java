/*
 * Shows a grid of image folders and images for one folder level, taken from the unit's
 * UAModelImages. With no folder argument it shows the root level: non-empty folders followed by
 * loose images. Tapping a folder opens a new instance of this fragment, with the folder uid and
 * name as arguments. Tapping an image while the network is available starts UAImage with all
 * images of the current level and the index of the tapped one; without a network it shows a
 * no-connection alert.
 */
package nl.obbetix.units.images;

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

import nl.obbetix.adapters.ImagesAdapter;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.imageflipper.ImageFlipItem;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.media.GalleryViewable;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAImage;

public class UAFragImages extends Unit {
	private UAModelImages imageModel;
	/**
	 * Static, so every instance shares the grid and adapter references, and each instance replaces
	 * them when it builds its view.
	 */
	private static GridView gridView;
	private static ImagesAdapter imagesFolderAdapter;
	private ArrayList<GalleryViewable> gridItems;
    // FRAGMENT ARGS
	private static String FOLDER_TAG = "folder";
    private static String FOLDER_NAME_TAG = "folder_name";
    /**
     * Uid of the folder to show; null means the root level.
     */
    private String folder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// INI
		rootView = inflater
				.inflate(R.layout.images_unit, container, false);
        // These arguments come from the folder tap below; without them the root level is shown.
        if(getArguments() != null){
            if(getArguments().containsKey(FOLDER_TAG)){
                folder = getArguments().getString(FOLDER_TAG);
                setUnitTitle(getArguments().getString(FOLDER_NAME_TAG));
            }
        }
		// The unit model must be a UAModelImages, or this cast fails.
		imageModel = (UAModelImages) getUnitModel();
		iniUnit();
		return rootView;
	}

	private void iniUnit() {
        // FILL MODEL
    	gridItems = new ArrayList<GalleryViewable>();
    	gridItems.addAll(imageModel.getImageObjects(folder));    
		// Create Grid
		gridView = (GridView) rootView.findViewById(R.id.image_grid);		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                //ACTION
                if(gridItems.get(position) instanceof ModelImageFolder){                    
                    Bundle bundle = new Bundle();
                    bundle.putString(FOLDER_TAG, gridItems.get(position).getUid());
                    bundle.putString(FOLDER_NAME_TAG, gridItems.get(position).getName());
                    navigateTo(new UAFragImages(), bundle, true);
                }else{
                	if(UANetwork.isAvailable(getActivity())){
                		ArrayList<ImageFlipItem> flipModels = new ArrayList<ImageFlipItem>();
                		// index among the images only, folders are skipped
                		int index = position;
                		for(GalleryViewable v: gridItems){
                			if(v instanceof ModelImageItem){
                				ModelImageItem img = (ModelImageItem) v;
                				flipModels.add(new ImageFlipItem(img.getName(),img.getSourceUrl(),img.getThumbUrl()));
                			}else{
                				index--;
                			}
                		}
                		Intent startUaImge = new Intent(getActivity(),UAImage.class);
                		Bundle b = new Bundle();
                		b.putParcelableArrayList("image_item_list", flipModels);
                		startUaImge.putExtra("image_bundle", b);
                		b.putInt("index", index);
                		startActivity(startUaImge);
                	}else{
                		UAMessage.displayGeneralAlert(
                				getActivity(), 
     							getLanguageString(UALanguage.UALang.general_alert_noconnection_title), 
     							getLanguageString(UALanguage.UALang.general_alert_noconnection_text), 
     							getLanguageString(UALanguage.UALang.general_alert_noconnection_button_ok), 
     							new Handler(new Handler.Callback(){
									// No follow-up action is taken on the alert's message.
									@Override
									public boolean handleMessage(Message msg) {
										return false;
									}}));
                	}
                }
            }
        });
		// SET ADAPTER
		imagesFolderAdapter = new ImagesAdapter(getActivity(),R.layout.images_item,gridItems);	
		// SET NUM COLS
   		gridView.setNumColumns(getResources().getInteger(R.integer.doc_grid_cols_num));
   		// SET ADAPTER
   		gridView.setAdapter(imagesFolderAdapter);		
	}
}
