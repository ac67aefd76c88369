/*
 * Turns a JSON object with nested "twitter", "facebook" and "email" objects into typed share
 * settings. Each getter builds a new inner-class instance from its nested object on every call.
 * That constructor copies the wanted strings into fields once, so the later getters only return
 * stored values. A getter logs and returns null when its nested object is absent or is not a JSON
 * object.
 */
package nl.obbetix.model;

import android.content.Context;

import nl.obbetix.logging.UALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareModel {

	public static final String SHARE_TAG = "share";

	private static final String TAG = ShareModel.class.getName();

	private JSONObject json;

	private Context context;

	public ShareModel(Context context, JSONObject json) {
		this.context = context;
		this.json = json;
	}

	/**
	 * Example: for {"twitter":{"title":"Hi"}} this returns a share whose title is "Hi" and whose
	 * message and link are "". For {} getJSONObject throws, the exception is logged and null is
	 * returned, so callers must check for null.
	 */
	public TwitterAppShare getTwitterAppShare() {
		TwitterAppShare twitterShare = null;
		try {
			twitterShare = new TwitterAppShare(json.getJSONObject(TwitterAppShare.TWITTER_TAG));
		} catch (JSONException e1) {
			UALogger.logException(TAG, e1);
		}
		return twitterShare;
	}

	public FacebookAppShare getFacebookAppShare() {
		FacebookAppShare facebookShare = null;
		try {
			facebookShare = new FacebookAppShare(json.getJSONObject(FacebookAppShare.FACEBOOK_TAG));
		} catch (JSONException e1) {
			UALogger.logException(TAG, e1);
		}
		return facebookShare;
	}

	public EmailAppShare getEmailAppShare() {
		EmailAppShare emailShare = null;
		try {
			emailShare = new EmailAppShare(json.getJSONObject(EmailAppShare.EMAIL_TAG));
		} catch (JSONException e1) {
			UALogger.logException(TAG, e1);
		}
		return emailShare;
	}

	/**
	 * This is a non-static inner class, so each instance is tied to the ShareModel that created it
	 * in getTwitterAppShare.
	 */
	public class TwitterAppShare {

		protected static final String TWITTER_TAG = "twitter";
		private static final String TITLE_TAG = "title";
		private static final String LINK_TAG = "link";
		private static final String MESSAGE_TAG = "message";

		private JSONObject json;

		private String title;
		private String message;
		private String link;

		protected TwitterAppShare(JSONObject twitter) {
			this.json = twitter;

			try {
				// isNull is true both for a missing key and for a JSON null, so either case gives
				// "" instead of throwing. If a read still throws, the fields after it in this
				// block stay null.
				this.title = (!json.isNull(TITLE_TAG)) ? json.getString(TITLE_TAG) : "";
				this.message = (!json.isNull(MESSAGE_TAG)) ? json.getString(MESSAGE_TAG) : "";
				this.link = (!json.isNull(LINK_TAG)) ? json.getString(LINK_TAG) : "";
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getLink() {
			return link;
		}

	}

	public class FacebookAppShare {

		protected static final String FACEBOOK_TAG = "facebook";
		private static final String TITLE_TAG = "title";
		private static final String LINK_TAG = "link";
		private static final String CAPTION_TAG = "caption";
		private static final String ICON_TAG = "icon";
		private static final String DESCRIPTION_TAG = "description";

		private JSONObject json;

		private String title;
		private String link;
		private String caption;
		private String description;
		private String icon;

		public FacebookAppShare(JSONObject share) {
			this.json = share;

			try {
				// The same rule as in TwitterAppShare applies: absent or null keys become "", and
				// a throw leaves the remaining fields null.
				this.title = (!json.isNull(TITLE_TAG)) ? json.getString(TITLE_TAG) : "";
				this.caption = (!json.isNull(CAPTION_TAG)) ? json.getString(CAPTION_TAG) : "";
				this.icon = (!json.isNull(ICON_TAG)) ? json.getString(ICON_TAG) : "";
				this.link = (!json.isNull(LINK_TAG)) ? json.getString(LINK_TAG) : "";
				this.description = (!json.isNull(DESCRIPTION_TAG)) ? json.getString(DESCRIPTION_TAG) : "";
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

		}

		/**
		 * Fields are taken straight from the arguments with no "" default, so null arguments stay
		 * null, and json is never set here.
		 */
		public FacebookAppShare(String title, String caption, String icon, String link, String description) {
			this.title = title;
			this.caption = caption;
			this.icon = icon;
			this.link = link;
			this.description = description;
		}

		public String getTitle() {
			return title;
		}

		public String getCaption() {
			return caption;
		}

		public String getDescription() {
			return description;
		}

		public String getIcon() {
			return icon;
		}

		public String getLink() {
			return link;
		}

	}

	public class EmailAppShare {

		protected static final String EMAIL_TAG = "email";
		private static final String SUBJECT_TAG = "subject";
		private static final String MESSAGE_TAG = "message";

		private JSONObject json;

		private String subject;
		private String message;

		protected EmailAppShare(JSONObject email) {
			this.json = email;

			try {
				// Only subject and message are read, with the same "" default for absent or null
				// keys.
				this.subject = (!json.isNull(SUBJECT_TAG)) ? json.getString(SUBJECT_TAG) : "";
				this.message = (!json.isNull(MESSAGE_TAG)) ? json.getString(MESSAGE_TAG) : "";
			} catch (JSONException e) {
				UALogger.logException(TAG, e);
			}

		}

		public String getSubject() {
			return subject;
		}

		public String getMessage() {
			return message;
		}

	}

}
