/*
 * Reverse-geocodes one latitude/longitude pair. On a background thread it builds a query on the
 * geocoder base URL from resources, sends it, and turns each entry of the response's "results"
 * array into a UAAddress. Only the first address reaches the Handler, on the UI thread, as the
 * message's obj. Network and JSON errors are logged and leave the list empty instead of failing
 * the task.
 */
package nl.obbetix.geocoder;

import android.content.Context;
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

public class AddressFromCoordinatesTask extends AsyncTask<Void, Void, List<UAAddress>>
{
	Context context;
	Handler handler;
	double latitude;
	double longitude;
	private static final String RESULTS_TAG = "results";
	private static final String TAG = AddressFromCoordinatesTask.class.getName();

	public AddressFromCoordinatesTask(Context context, Handler handler, double latitude, double longitude)
	{
		this.context = context;
		this.handler = handler;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected List<UAAddress> doInBackground(Void... params)
	{
		List<UAAddress> addressArray = new ArrayList<UAAddress>();
		// Starts empty, so a failed request gives the loop below zero iterations.
		JSONArray jsonAddressArray = new JSONArray();
		HttpClient client = new DefaultHttpClient();

		StringBuilder sb = new StringBuilder();
		// For example, latitude 52.37 and longitude 4.89 with a Dutch locale give
		// "latlng=52.37,4.89&language=nl&key=" followed by the key resource.
		sb.append(this.context.getResources().getString(R.string.geocoder_base_url));
		sb.append("latlng=");
		sb.append(this.latitude);
		sb.append(",");
		sb.append(this.longitude);
		sb.append("&language=");
		sb.append(Locale.getDefault().getLanguage());
		sb.append("&key=");
		sb.append(this.context.getResources().getString(R.string.google_services));

		HttpPost post = new HttpPost(sb.toString());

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
				// A malformed result is logged and skipped, so the list can hold fewer addresses
				// than the response.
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
	protected void onPostExecute(List<UAAddress> addresses)
	{
		// With no results the handler receives a message without an address.
		if (!addresses.isEmpty())
		{
			Message msg = new Message();

			msg.obj = addresses.get(0);
			// dispatchMessage calls the handler at once on the UI thread instead of queueing the
			// message.
			this.handler.dispatchMessage(msg);
		}
		else
		{
			this.handler.dispatchMessage(new Message());
		}
		super.onPostExecute(addresses);
	}
}
