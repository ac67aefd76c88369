/*
 * Shows the cars from the "cars" argument in a grid through HexonListAdapter; tapping a cell shows
 * the processing overlay and opens FragHexonDetail with the full list and the tapped position.
 */
package nl.obbetix.units.hexon;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import nl.obbetix.adapters.HexonListAdapter;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class FragHexonList extends Unit{
	
	/**
	 * FragHexonDetail reads the same "cars" and "index" keys, written there as literals.
	 */
	public static final String CAR_LIST_TAG = "cars";
	public static final String CAR_INDEX_TAG = "index";
	private ArrayList<ModelHexonCar> cars;
	private GridView hexonListView;
	private View processingOverlay;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle ){   
			    
		rootView = inflater.inflate(R.layout.hexon_list_view, container, false);
		processingOverlay = rootView.findViewById(R.id.processing_overlay);
		// Hidden while the grid is built; made visible on tap while the detail screen opens.
		processingOverlay.setVisibility(View.INVISIBLE);
		rootView.setBackgroundColor(Color.WHITE);
		
		// Set data
		this.cars = this.getArguments().getParcelableArrayList(CAR_LIST_TAG);
		
		hexonListView = (GridView)rootView.findViewById(R.id.hexon_list_layout);
		
	    iniUnit();
    	
	    // return the final view object    
	    return rootView;
	}	
    
	private void iniUnit(){
		HexonListAdapter listAdapter = new HexonListAdapter(getActivity(), this.cars);
		hexonListView.setAdapter(listAdapter);
		hexonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				processingOverlay.setVisibility(View.VISIBLE);
				
				// Prepare the next call to the Details Unit
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList(CAR_LIST_TAG, cars);
				// The grid position is used directly as the index into cars, so the adapter must
				// show the cars in list order.
				bundle.putInt(CAR_INDEX_TAG, position);			
				navigateTo(new FragHexonDetail(), bundle, true);
				
			}
		});
	}
}
