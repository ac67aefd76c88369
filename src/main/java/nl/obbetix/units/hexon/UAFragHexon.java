package nl.obbetix.units.hexon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Entry of the hexon unit: the car grid of FragHexonList, filled with the cars of the unit model.
 */
public class UAFragHexon extends FragHexonList {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		// The cars are put under CAR_LIST_TAG before super.onCreateView runs. Arguments must have
		// been set on the fragment, and each view creation rebuilds the list from the model.
		getArguments().putParcelableArrayList(CAR_LIST_TAG, ((UAModelHexon) getUnitModel()).getCars());
		return super.onCreateView(inflater, container, bundle);
	}
}
