package nl.obbetix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/** Decoding, encoding and scaling of the app's bitmaps. */
public class BitmapHelper {

	private static final int MAX_SIZE = 1024;
	private static final int MAP_ICON_SIZE_DP = 32;

	/** Decodes a local image file, down-sampled to at most about MAX_SIZE pixels a side; null for none. */
	public static Bitmap getDecodedBitmap(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Reads only the dimensions; an unreadable file leaves sample 1, and the real decode
		// returns null.
		BitmapFactory.decodeFile(filePath, bounds);
		int sample = 1;
		// Doubles the sample while half the current size is still MAX_SIZE or more: a 4000×3000
		// photo gets sample 2 and decodes to 2000×1500.
		while (bounds.outWidth / (sample * 2) >= MAX_SIZE || bounds.outHeight / (sample * 2) >= MAX_SIZE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/** The image file as a Base64 JPEG; empty when it can't be read. */
	public static String getBase64StringFromPath(String filePath) {
		Bitmap bitmap = getDecodedBitmap(filePath);
		if (bitmap == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** The drawable scaled to a map marker's size. */
	public static Bitmap getMapIcon(Context context, int drawableRes) {
		// 32 dp in pixels: 96 on a density-3 screen.
		int size = (int) (MAP_ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), drawableRes);
		return Bitmap.createScaledBitmap(icon, size, size, true);
	}
}
