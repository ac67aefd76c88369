package nl.obbetix.helpers;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSON object from a URL (GET) or from an answer that has already come. */
public class JSONParser {

	public static JSONObject fetchDataFromUrl(String url) throws IOException, JSONException {
		// A null body makes this a GET; an error status makes getInputStream throw an IOException.
		return new JSONObject(ApiRequest.readAll(ApiRequest.open(url, null).getInputStream()));
	}

	public static JSONObject fetchDataFromResponse(HttpResponse response) throws IOException, JSONException {
		return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
	}
}
