/*
 * Wraps one private SharedPreferences file so that each String value is stored AES/CBC encrypted
 * and Base64 encoded, and each key too when encryptKeys is set. The constructor hashes the secure
 * key with SHA-256 once. put and getString then run every key through toKey and every value
 * through encrypt or decrypt, all with that same key and IV.
 */
package nl.obbetix.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import nl.obbetix.logging.UALogger;

/**
 * SharedPreferences whose values (and keys, when asked) are stored AES/CBC encrypted with a key
 * made from the given secure key.
 */
public class SecurePreferences {

	private static final String TAG = SecurePreferences.class.getName();
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private SecretKeySpec key;
	private IvParameterSpec iv;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			// The first 16 bytes of the 32-byte hash become the AES-128 key and the last 16 become
			// the IV; any failure here is rethrown unchecked.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes("UTF-8"));
			byte[] ivBytes = new byte[16];
			System.arraycopy(hash, 16, ivBytes, 0, 16);
			this.key = new SecretKeySpec(hash, 0, 16, "AES");
			this.iv = new IvParameterSpec(ivBytes);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, String value) {
		if (value == null) {
			// A null value removes the entry instead of storing it.
			preferences.edit().remove(toKey(key)).commit();
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/** The stored value, or null when the key is absent. */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	private String toKey(String key) {
		// Looking up an encrypted key works because the same key and IV always turn the same name
		// into the same ciphertext.
		return encryptKeys ? encrypt(key) : key;
	}

	private String encrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String value) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			return null;
		}
	}
}
