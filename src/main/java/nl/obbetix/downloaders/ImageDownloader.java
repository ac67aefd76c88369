package nl.obbetix.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import nl.obbetix.logging.UALogger;

/**
 * Downloads an image to the public Pictures folder and hands the File to the handler (arg1 1),
 * or null (arg1 -1) when it failed. The work is all in the background, so get() may wait for it.
 */
public class ImageDownloader extends AsyncTask<String, Void, File> {

	private static final String TAG = ImageDownloader.class.getName();

	private Context context;
	private Handler handler;

	public ImageDownloader(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected File doInBackground(String... urls) {
		try {
			String url = urls[0];
			// The name is the last path segment without its query: .../img/photo.jpg?w=2 gives
			// photo.jpg.
			String name = url.substring(url.lastIndexOf('/') + 1);
			int query = name.indexOf('?');
			if (query >= 0) {
				name = name.substring(0, query);
			}
			if (name.isEmpty()) {
				name = "image.png";
			}
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// With no public Pictures folder, the app's own external Pictures folder is used.
			if (dir == null) {
				dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			}
			dir.mkdirs();
			// A file of the same name in that folder is overwritten.
			File file = new File(dir, name);
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			UALogger.logException(TAG, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		Message msg = new Message();
		msg.arg1 = file != null ? 1 : -1;
		msg.obj = file;
		// onPostExecute runs on the main thread, and dispatchMessage calls the handler there at
		// once.
		handler.dispatchMessage(msg);
	}
}
