/*
 * Lists the user's client card items together with their credit balance. The unit model supplies
 * the colour scheme, and UserVouchersAndDeals supplies the items, which feed both the list adapter
 * and the click handler. A tapped row opens UAFragClientcardDealDetail with that item in its
 * bundle, while UserModel provides the credits count shown beside a label from the language model.
 */
package nl.obbetix.units.clientcard;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import nl.obbetix.custom.Impact;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UserModel;
import nl.obbetix.model.UserVouchersAndDeals;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragClientcardVoucher extends Unit {

	public static final String VOUCHER = "vouchers";

	private static final String TAG = UAFragClientcardVoucher.class.getName();

	private UserVouchersAndDeals userVnD;
	/**
	 * Shared by the adapter and the click listener. The click position indexes straight into this
	 * array, so the adapter's rows must keep the same order.
	 */
	private Object[] items;
	private ListView voucherLV;
	private UAClientcardAdapter adapter;
	private ClientcardColourScheme ccs;
	private UAModelClientcard clientCardModel;
	private UserModel usrModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		rootView = inflater.inflate(R.layout.cc_voucher, container, false);
		iniClientVoucherUnit();
		return rootView;
	}

	private void iniClientVoucherUnit() {
		usrModel = UserModel.getInstance(getActivity());
		clientCardModel = (UAModelClientcard) getUnitModel();
		ccs = clientCardModel.getColourScheme();
		userVnD = UserVouchersAndDeals.getInstance(getActivity());

		items = userVnD.getAllClientcardItems();
		// items.length requires getAllClientcardItems to return a non-null array.
		UALogger.log(TAG, "item count: " + items.length, UALogger.INFO);

		adapter = new UAClientcardAdapter(getActivity(), items, ccs);
		voucherLV = (ListView) rootView.findViewById(R.id.ccv_listview);
		voucherLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle vBundle = new Bundle();
				// Every item must be Parcelable for this cast; it reaches the detail unit under
				// the key "voucher_content".
				vBundle.putParcelable("voucher_content", (Parcelable) items[position]);
				navigateTo(new UAFragClientcardDealDetail(), vBundle, true);
			}
		});
		voucherLV.setAdapter(adapter);
		setUnitTitle(clientCardModel.getName());
		setBackgroundColour(getResources().getColor(R.color.white));

		// Set the credits count
		Impact credits = (Impact) rootView.findViewById(R.id.ccv_credits_count);
		// A value of -1 is shown as "0"; any other value, such as 12, is shown as it is.
		credits.setText(usrModel.getCredits() == -1 ? "0" : "" + usrModel.getCredits());
		TextView creditsTag = (TextView) rootView.findViewById(R.id.ccv_credits_tag);
		// Spaces become line breaks, so each word of the label sits on its own line: "My credits"
		// becomes "My\ncredits".
		String credits_tag_alt = getLanguageString(UALanguage.UALang.clientcard_voucher_credits_label).replace(" ", "\n");
		creditsTag.setText(credits_tag_alt);
	}

}
