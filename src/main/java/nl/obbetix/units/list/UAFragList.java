/*
 * Fragment unit that lists the items of a UAModelList in headed groups, with a search box and an
 * optional map button. iniUnit builds one ListUnitAdapter per group inside a
 * PartitionedListAdapter. Each edit of the search box empties that adapter and refills it with
 * either the original groups or one partition of query matches. Picking an item, in the list or on
 * the UAMap screen opened through startActivityForResult, opens UAFragListDetail with a Bundle
 * holding the item, its title and its index in the full item list.
 */
package nl.obbetix.units.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obbetix.adapters.PartitionedListAdapter;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;
import nl.obbetix.volvoniham.UAMap;

public class UAFragList extends Unit {

	/**
	 * LIST_UNIT_KEY, LIST_UNIT_POS and LIST_UNIT are the Bundle keys for the chosen item's title,
	 * its index in the full list and the item itself.
	 */
	public static final String LIST_UNIT_KEY = "list-key";
	public static final String LIST_UNIT_POS = "list-position";
	public static final String LIST_ITEMS = "list-items";
	public static final String LIST_UNIT = "list-unit";
	/**
	 * Request code for the map activity; onActivityResult handles only results that carry it.
	 */
	public static final int MAP_REQUEST = 1;
	private PartitionedListAdapter adapter;
	private String[] headings;
	private EditText search;
    private Fontastic mapButt;
	private TextView noResults;
	private RelativeLayout lv_separator;
	private UAModelList lModel;
	private ArrayList<ListItemModel> items;
	/**
	 * Number of group partitions, reused by the search box to rebuild the groups when the query is
	 * emptied.
	 */
	private int groupCount;
	private ListView unitListView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		rootView = inflater.inflate(R.layout.list_unit, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		// Runs after rootView is inflated because iniUnit looks up all its views from rootView.
		iniUnit();
		return rootView;
	}

	private void iniUnit() {
		lModel = (UAModelList) getUnitModel();
		setUnitTitle(lModel.getName());
		items = lModel.getItems();
		noResults = (TextView) rootView.findViewById(R.id.noResults);
		noResults.setText(getLanguageString(UALanguage.UALang.catalog_order_search_alert_noresults));
		lv_separator = (RelativeLayout) rootView.findViewById(R.id.list_unit_lv_separator);

		if (lModel.useMap()) {
			mapButt = (Fontastic) getRightActionBarButton(true);
			mapButt.setText(getResources().getString(R.string.ft_world));
			mapButt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigateToMap();
					mapButt.setVisibility(View.VISIBLE);
				}
			});
		}

		// With no items, the search box and list adapter are never set up and only the no-results
		// text is shown.
		if (items != null && items.size() > 0) {
			setSearchBox();
			
			// Heading i labels group i, so the model must supply at least getGroupHeaderCount()
			// headers.
			headings = lModel.getPartionHeaders().toArray(
					new String[lModel.getPartionHeaders().size()]);
			
			adapter = new PartitionedListAdapter(getActivity());

			groupCount = lModel.getGroupHeaderCount();
			
			for (int i = 0; i < groupCount; i++) {
				adapter.addPartition(headings[i], new ListUnitAdapter(getActivity(), lModel.getGroupItemsFromPosition(i), lModel.isRounded()));
			}
			unitListView = (ListView) rootView.findViewById(R.id.list_unit_lv);
			unitListView.setAdapter(adapter);
			
			unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {
					hideSoftKeyboard();
					InputMethodManager mgr = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
					Bundle bundle = new Bundle();
					// The clicked item comes from its position in the partitioned adapter, not in
					// the full list, so its full-list index is found separately below.
					bundle.putParcelable(LIST_UNIT, (ListItemModel) adapter.getItem(pos));
					ArrayList<ListItemModel> mItems = lModel.getItems();
					int itemPosition = 0;
					// Titles are compared without breaking, so the last match wins: with titles A,
					// B, A and A clicked, the index is 2. No match leaves 0.
					for (int i = 0; i < mItems.size(); i++) {
						ListItemModel currItem = mItems.get(i);
						if (currItem.getTitle().equals(((ListItemModel) adapter.getItem(pos)).getTitle())) {
							itemPosition = i;
						}
					}
					bundle.putInt(LIST_UNIT_POS, itemPosition);
					bundle.putString(LIST_UNIT_KEY, ((ListItemModel) adapter.getItem(pos)).getTitle());
					navigateTo(new UAFragListDetail(), bundle, true);
				}
			});
		} else {
			noListItems();
		}
	}

	private void setSearchBox() {

		search = (EditText) rootView.findViewById(R.id.list_unit_search);
		search.setHint(getLanguageString(UALanguage.UALang.list_searchbar_search));
		hideSoftKeyboard();
		// On each edit, beforeTextChanged detaches and empties the partitioned adapter,
		// onTextChanged adds the new partitions, and afterTextChanged reattaches and refreshes it.
		// This keeps partitions from piling up across keystrokes.
		search.addTextChangedListener(new TextWatcher(){

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// An empty query restores the original grouped partitions.
				if(s.length()==0){
					noResults.setVisibility(View.GONE);
					for (int i = 0; i < groupCount; i++) {
						updateAdapter(headings[i],
								new ListUnitAdapter(getActivity(), lModel.getGroupItemsFromPosition(i), lModel.isRounded()));
					}					
				} else {
					ArrayList<ListItemModel> qItems = lModel.getItemsFromQuery(s.toString());
					if (qItems != null && qItems.size() != 0) {
						noResults.setVisibility(View.GONE);
						lv_separator.setVisibility(View.VISIBLE);
						// All matches go into one partition headed by the search label and the
						// quoted query, for example the label followed by ': "abc"'.
						updateAdapter(getLanguageString(UALanguage.UALang.list_searchbar_search) + ": \"" + s.toString() + "\"",
								new ListUnitAdapter(getActivity(), lModel.getItemsFromQuery(s.toString()), lModel.isRounded()));
					} else {
						// No partition is added here, so the list stays empty while the no-results
						// text is shown.
						noResults.setVisibility(View.VISIBLE);
						lv_separator.setVisibility(View.GONE);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				unitListView.setAdapter(null);
				adapter.clear();
				adapter.notifyDataSetInvalidated();
			}

			public void afterTextChanged(Editable s) {
                unitListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void updateAdapter(String title, ListUnitAdapter sub_adapter) {
		adapter.addPartition(title, sub_adapter);
	}

	private void noListItems() {
		noResults.setVisibility(View.VISIBLE);
		lv_separator.setVisibility(View.GONE);
	}

	private void navigateToMap() {
		Intent intent = new Intent(getActivity(), UAMap.class);
		// The map receives the full item list, the list title, and the header background and
		// foreground colours as a two-element array. The chosen item comes back through
		// onActivityResult.
		intent.putExtra("listItems", lModel.getItems());
		intent.putExtra("list", 1);
		intent.putExtra("listTitle", lModel.getName());
		ColorSchemeModel csm = UAModel.getInstance(getActivity()).getColorSchemeModel();
		intent.putExtra("listColour", new int[]{csm.getHeaderBGColour(), csm.getHeaderFGColour()});
		startActivityForResult(intent, MAP_REQUEST);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        killStickyIcon();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The map activity must return the chosen item as a ListItemModel parcelable under
		// "itemClick".
		if (requestCode == MAP_REQUEST && resultCode == Activity.RESULT_OK) {
			ListItemModel item = data.getExtras().getParcelable("itemClick");
			// Unlike the list click, this takes the first title match. If none matches, i ends
			// equal to the list size, for example 5 for five items.
			int i = 0;
			ArrayList<ListItemModel> mItems = lModel.getItems();
			// The parcelled copy is matched by title, which is unique in the list (as the list
			// click does).
			for (ListItemModel currItem : mItems) {
				if (currItem.getTitle().equals(item.getTitle())) {
					break;
				}
				i++;
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable(LIST_UNIT, item);
			bundle.putString(LIST_UNIT_KEY, item.getTitle());
			bundle.putInt(LIST_UNIT_POS, i);
			navigateTo(new UAFragListDetail(), bundle, true);
		}
	}
}
