/*
 * Wraps a features JSON object and exposes its share node as a ShareOptions view of whether
 * Facebook, email and Twitter sharing are on. getShareOptions returns null when the share node is
 * missing, so callers must check for it. Each canShare method is true only for a value of 1, and
 * false when the key is missing or not numeric, with a log in debug builds.
 */
package nl.obbetix.model;

import android.content.Context;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesModel {
	private static String TAG = "FeaturesModel";
	
	protected final static String FEATURES_TAG = "features";
	
	private JSONObject json;
	private Context context;

	protected FeaturesModel(Context context, JSONObject featuresJsonObject) {
		this.json = featuresJsonObject;
	}
	
	public FeaturesModel.ShareOptions getShareOptions() {
		FeaturesModel.ShareOptions share;
		try {
			share = new ShareOptions(this.json.getJSONObject(FeaturesModel.ShareOptions.SHARE_TAG));
		} catch (JSONException e) {
			UALogger.logException(TAG, e);
			share = null;
		}
		
		return share;
	}
	
	/**
	 * An inner (non-static) class, so instances are created through a FeaturesModel, as
	 * getShareOptions does.
	 */
	public class ShareOptions {
		protected final static String SHARE_TAG = "share";
		private final static String TAG = "FeaturesModel.ShareOptions";
		private JSONObject json;
		
		private final static String FACEBOOK_TAG = "facebook",
									EMAIL_TAG = "email",
									TWITTER_TAG = "twitter";

		protected ShareOptions(JSONObject shareJson) {
			this.json = shareJson;
		}
		
		public boolean canShareFacebook() {
			boolean canShare = true;
			try {
				// Example: 1 gives true; 0 or 2 gives false.
				if (this.json.getInt(FACEBOOK_TAG) != 1) {
					canShare = false;
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				canShare = false;
			}
			
			return canShare;
		}
		
		public boolean canShareEmail() {
			boolean canShare = true;
			try {
				if (this.json.getInt(EMAIL_TAG) != 1) {
					canShare = false;
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				canShare = false;
			}
			
			return canShare;
		}
		
		public boolean canShareTwitter() {
			boolean canShare = true;
			try {
				if (this.json.getInt(TWITTER_TAG) != 1) {
					canShare = false;
				}
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
				canShare = false;
			}
			
			return canShare;
		}
	
	}
}
