/* Stand-in for Google Play Services' GoogleCloudMessaging (com.google.android.gms.gcm, not served): a registration
 * service that hands out a token per sender id (the sender id plus a random UUID part; the same sender gets the same
 * token again). Written from the app's callers (GCMRegistrationHelper). */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Map<String, String> tokens = new HashMap<String, String>();

	/** Set by a test: the service can't be reached, as offline. Counts the registration calls. */
	public static volatile boolean unreachable;
	public static volatile int registrations;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Registers for the given sender ids and returns the registration token.
	 *
	 * @throws IOException "INVALID_SENDER" when no sender id is given or one is empty, "SERVICE_NOT_AVAILABLE" when
	 *         unreachable.
	 */
	public String register(String... senderIds) throws IOException {
		registrations++;
		if (unreachable) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder key = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			if (key.length() > 0) {
				key.append(',');
			}
			key.append(senderId.trim());
		}
		// Tokens are made locally; GCM gets them from its servers over the network.
		synchronized (tokens) {
			String token = tokens.get(key.toString());
			if (token == null) {
				token = key.toString().replace(',', '-') + ":" + UUID.randomUUID().toString().replace("-", "");
				tokens.put(key.toString(), token);
			}
			return token;
		}
	}
}
