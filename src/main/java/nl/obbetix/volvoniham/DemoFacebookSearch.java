package nl.obbetix.volvoniham;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import nl.obbetix.helpers.FacebookRequest;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen of the demo build: the user types the name of a Facebook page, the pages that
 * Facebook's page search finds are listed, and a pick starts Demo again with the page's id, which
 * makes a demo app from that page.
 */
public class DemoFacebookSearch extends Activity {

	private final static String TAG = DemoFacebookSearch.class.getName();

	private EditText searchInput;
	private ArrayAdapter<String> pageNames;
	private ArrayList<String> pageIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_facebook_search);

		searchInput = (EditText) findViewById(R.id.demo_facebook_search_input);
		searchInput.setHint(getResources().getString(R.string.demo_compose_field_facebook_label));
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit starts a search. Trimming means added spaces at either end leave the
				// query unchanged.
				search(s.toString().trim());
			}
		});

		pageNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView pageList = (ListView) findViewById(R.id.demo_facebook_search_list);
		pageList.setAdapter(pageNames);
		pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Demo reads the id only when it is created, so the Demo underneath is replaced by
				// a new one (CLEAR_TOP without SINGLE_TOP).
				Intent intent = new Intent(DemoFacebookSearch.this, Demo.class);
				intent.putExtra(Demo.FACEBOOK_ID, pageIds.get(position));
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Asks Facebook's page search for the name. An answer that comes after the user typed on is
	 * dropped.
	 */
	private void search(final String name) {
		// Blank input clears the list at once and sends no request.
		if (name.isEmpty()) {
			showPages(new JSONArray());
			return;
		}
		// Each search gets its own Handler that remembers its name. This lets an answer to an
		// older query be recognised and dropped below.
		Handler searchHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The name is compared with the input as it is now, trimmed the same way. Without
				// this, a slow answer could replace the list of a newer query.
				if (!name.equals(searchInput.getText().toString().trim())) {
					return false;
				}
				// arg1 1 means success with the response object in msg.obj. An answer without a
				// "data" array shows an empty list, and any other arg1 shows the no-connection
				// alert.
				if (msg.arg1 == 1) {
					JSONArray pages = ((JSONObject) msg.obj).optJSONArray("data");
					showPages(pages == null ? new JSONArray() : pages);
				} else {
					UAMessage.displayGeneralAlert(DemoFacebookSearch.this, getResources().getString(R.string.demo_alert_noconnection_title),
							getResources().getString(R.string.demo_alert_noconnection_text),
							getResources().getString(R.string.general_alert_errorserver_button_ok), null);
				}
				return false;
			}
		});
		// Uri.encode keeps spaces and "&" part of the query: "Volvo & Co" becomes
		// "Volvo%20%26%20Co".
		FacebookRequest.MakeRequestForResponse(getResources().getString(R.string.facebook_search_url) + Uri.encode(name), searchHandler);
	}

	private void showPages(JSONArray pages) {
		// Names and ids are cleared and filled together, so list position i maps to pageIds entry
		// i in the click handler.
		pageNames.clear();
		pageIds.clear();
		for (int i = 0; i < pages.length(); i++) {
			try {
				JSONObject page = pages.getJSONObject(i);
				// The id is read before anything is added. A page missing either id or name throws
				// before both adds and is skipped whole, so the two lists stay aligned.
				String pageId = page.getString("id");
				pageNames.add(page.getString("name"));
				pageIds.add(pageId);
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}
		pageNames.notifyDataSetChanged();
	}
}
