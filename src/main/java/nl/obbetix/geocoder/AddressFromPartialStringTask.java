/*
 * Forward-geocodes free text typed by the user. The text is cleaned, encoded and put into a
 * geocoder query, and every entry of the response's "results" array that parses becomes a
 * UAAddress. The whole list, which may be empty, goes to the Handler as a message's obj, so the
 * receiver can offer every match. Request and parse errors are logged and yield an empty list.
 */
package nl.obbetix.geocoder;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.obbetix.helpers.JSONParser;
import nl.obbetix.logging.UALogger;
import nl.obbetix.volvoniham.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class AddressFromPartialStringTask extends AsyncTask<String, Void, List<UAAddress>>
{
	Context context;
	Handler handler;
	Location location;
	private static final String RESULTS_TAG = "results";
	private static final String TAG = AddressFromPartialStringTask.class.getName();

	public AddressFromPartialStringTask(Context context, Handler handler, Location location)
	{
		this.handler = handler;
		this.context = context;
	}

	@Override
	protected List<UAAddress> doInBackground(String... params)
	{
		// The text to look up is the first argument passed to execute.
		String partialAddress = params[0];

		List<UAAddress> addressArray = new ArrayList<UAAddress>();
		JSONArray jsonAddressArray = new JSONArray();
		StringBuilder url = new StringBuilder();
		HttpClient client = new DefaultHttpClient();

		if (partialAddress != null)
		{
			url.append(this.context.getResources().getString(R.string.geocoder_base_url));
			url.append("address=");
			// encode the user input so characters like '&' or '#' cannot alter the query
			url.append(Uri.encode(partialAddress.replace("\n", "").replace(",", "").replace(" ", "+"), "+"));
			url.append("&language=");
			url.append(Locale.getDefault().getLanguage());
			url.append("&key=");
			url.append(this.context.getResources().getString(R.string.google_services));
		}

		HttpPost post = new HttpPost(url.toString());

		try
		{
			HttpResponse response = client.execute(post);
			jsonAddressArray = JSONParser.fetchDataFromResponse(response).getJSONArray(RESULTS_TAG);

		}
		catch (ClientProtocolException e)
		{
			UALogger.logException(TAG, e);
		}
		catch (IOException e)
		{
			UALogger.logException(TAG, e);
		}
		catch (JSONException e)
		{
			UALogger.logException(TAG, e);
		}

		for (int i = 0; i < jsonAddressArray.length(); i++)
		{
			try
			{
				// An entry that fails to parse is logged and skipped, and the remaining entries
				// are kept.
				UAAddress address = new UAAddress(jsonAddressArray.getJSONObject(i));
				addressArray.add(address);
			}
			catch (JSONException e)
			{
				UALogger.logException(TAG, e);
			}
		}

		return addressArray;
	}

	@Override
	protected void onPostExecute(List<UAAddress> result)
	{
		Message msg = new Message();
		msg.obj = result;
		// The handler runs directly inside onPostExecute, on the UI thread.
		this.handler.dispatchMessage(msg);
		super.onPostExecute(result);
	}
}
