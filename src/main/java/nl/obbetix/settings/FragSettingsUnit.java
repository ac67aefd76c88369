/*
 * Shows a settings page that lists the known app instances by corporation name in a grid. Tapping
 * one stores it as the selected app, starts Demo and finishes the current activity. The list is
 * read from preferences when present. Otherwise it is fetched from the API, and the page is built
 * once AppCallBack receives a successful result. A header shows the logo, a background colour and
 * the currently selected corporation, if any.
 */
package nl.obbetix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.volvoniham.Demo;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.Template;

/**
 * Fragment shows locations unit
 */
public class FragSettingsUnit extends Fragment {
	public static final String MODEL_BUNDLE_TAG = "model";

	private View root;
	private GridView gridView;
	private ArrayList<AppInstanceHelper.AppInstanceModel> apps;
	private SettingsModel settingsModel;

	/**
	 * Fragment is created. This method loads content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.settings_page, container, false);
        // A null result means no instances are stored yet, so they are fetched instead.
        apps = AppInstanceHelper.getAppsFromPreferences(this.getActivity());
        if(apps != null){
         	if(getArguments() != null){
         		if(getArguments().containsKey(MODEL_BUNDLE_TAG)){
         			// This model supplies the menu name that initUnit sets as the unit title.
         			settingsModel = getArguments().getParcelable(MODEL_BUNDLE_TAG);
         		}
         	}
         	initUnit();
        }else{
        	// The root is returned at once, and its content stays unfilled until the handler
        	// reports a result.
        	AppInstanceHelper.makeAppsFromApi(this.getActivity(), new Handler(new AppCallBack()));
        }
		return root;
	}

	/**
	 * Loads layout content which pertains to this page
	 */
	private void initUnit(){
		View headerContainer = root.findViewById(R.id.locations_logo_container);
		headerContainer.setVisibility(View.VISIBLE);
		ImageView logoView = (ImageView) root.findViewById(R.id.locations_logo_view);
		ResourcesModel res = UAModel.getInstance(this.getActivity()).getResourcesModel();
		if (res != null) {
			if (res.getLogoUrl() != null && !res.getLogoUrl().isEmpty()) {
				// Scales the logo to fit within 500 by 500, keeping its aspect ratio; without a
				// URL the view keeps its inflated state.
				Picasso.with(this.getActivity()).load(res.getLogoUrl()).resize(500, 500).centerInside().into(logoView);
			}
		}
		ColorSchemeModel color = UAModel.getInstance(this.getActivity()).getColorSchemeModel();
		// A colour of -1 is treated as unset, and white is used then.
		if (color != null && color.getLogoBGColour() != -1) {
			headerContainer.setBackgroundColor(color.getLogoBGColour());
		} else {
			headerContainer.setBackgroundColor(getResources().getColor(R.color.white));
		}
		
		// Any host activity other than the splash screen is cast to Template, so it must be one.
		if (!this.getActivity().getLocalClassName().endsWith("SplashScreen")) {
			((Template)this.getActivity()).setUnitTitle(settingsModel.getMenuName());
		}
		
		AppInstanceHelper.AppInstanceModel appModel = AppInstanceHelper.getSelectedApp(this.getActivity());
		TextView header = (TextView) root.findViewById(R.id.settings_description_line);
		String settingsHeader;
		if(appModel != null){
			// Gives two lines: the change label, then the current label followed by the
			// corporation name.
			settingsHeader = String.format("%s\n%s %s",
					getResources().getString(R.string.settings_settling_label_change),
					getResources().getString(R.string.settings_settling_label_current),
					appModel.getCorporationName());
		}else{
			settingsHeader = getResources().getString(R.string.settings_settling_label_select);
		}
		header.setText(settingsHeader);

		ArrayAdapter<String> locations = new ArrayAdapter<String>(this.getActivity(), R.layout.standard_spinner_item,R.id.standard_spinner_text);
		for(AppInstanceHelper.AppInstanceModel app: apps){
			// Adapter order matches apps, so a grid position indexes the same instance.
			locations.add(app.getCorporationName());
		}
		gridView = (GridView) root.findViewById(R.id.locations_list_view);
		gridView.setAdapter(locations);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position is saved as the selected index before Demo starts, and finish
					// removes this activity from the back stack.
					AppInstanceHelper.setSelectedApp(FragSettingsUnit.this.getActivity(), position);
					Intent intent = new Intent(FragSettingsUnit.this.getActivity(), Demo.class);
					startActivity(intent);
					getActivity().finish();
				}
			}
		);
	}

	/**
	 * Handles the result of downloading the "app instance/buildings".
	 */
	class AppCallBack implements android.os.Handler.Callback{

		@Override
		public boolean handleMessage(Message msg) {
			// An arg1 of 1 marks success with the list in obj; any other value leaves the page
			// unfilled.
			if(msg.arg1 == 1){
				apps = (ArrayList<AppInstanceHelper.AppInstanceModel>) msg.obj;
				initUnit();
			}

			// Returning false lets the Handler also run its own handleMessage.
			return false;
		}

	}

}
