/*
 * Downloads every image in a key-to-URL map on a background thread and saves each one in the app's
 * private pictures directory, named by its key plus an extension taken from the URL. Each entry is
 * handled on its own, so a failed download is logged and left out while the rest go on. The map
 * from key to saved path then goes to the Handler on the UI thread, with arg1 set to 1.
 */
package nl.obbetix.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.logging.UALogger;

public class ApplicationImageDownloader extends AsyncTask<HashMap<String, String>, Void, HashMap<String, String>>
{
	private Context context;
	private static final String TAG = "ApplicationImageDownloader.class";
	private static final int BUFFER_LEN = 1024;
	private Handler handler;

	private static final String PNG_TAG = ".png";

	public ApplicationImageDownloader(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected HashMap<String, String> doInBackground(HashMap<String, String>... args)
	{
		// Only the first map passed to execute is used.
		HashMap<String, String> urls = args[0];
		HashMap<String, String> resultMap = new HashMap<String, String>();
		int i = 0;
		for (Map.Entry<String, String> entry : urls.entrySet())
		{
			try
			{
				URL url = new URL(entry.getValue());
				// For example, key "logo" with a URL ending in "/logo.jpg" is saved as "logo.jpg"
				// in the directory returned by getDir.
				File file = new File(this.context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE), entry.getKey()
						+ getExtension(entry.getValue()));
				FileOutputStream fOut = new FileOutputStream(file);
				byte[] buffer = new byte[BUFFER_LEN];
				int read;
				InputStream is = url.openStream();
				// read returns -1 at end of stream; a zero-byte read writes nothing and the loop
				// continues.
				while ((read = is.read(buffer, 0, BUFFER_LEN)) >= 0)
				{
					fOut.write(buffer, 0, read);
				}
				fOut.close(); // ensure that everything is really written out
				is.close();
				i++;
				resultMap.put(entry.getKey(), file.getAbsolutePath());
			}
			catch (MalformedURLException e)
			{
				UALogger.logException(TAG, e);
			}
			catch (IOException e)
			{
				UALogger.logException(TAG, e);
			}
		}

		return resultMap;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> resultMap)
	{
		if (handler != null)
		{
			Message msg = new Message();
			if (resultMap != null)
			{
				msg.arg1 = 1;
				msg.obj = resultMap;
			}
			else
			{
				msg.arg1 = -1;
			}
			// dispatchMessage calls the handler directly on this thread, which for onPostExecute
			// is the UI thread.
			handler.dispatchMessage(msg);
		}
	}

	private String getExtension(String url)
	{
		String extension;

		try
		{
			extension = url.replace(url.substring(0, url.lastIndexOf('.')), "");
			// A path without a dot has its last dot in the host name: no extension there.
			if (extension.contains("/"))
			{
				extension = PNG_TAG;
			}
		}
		catch (Exception exception)
		{
			UALogger.logException(TAG, exception);
			extension = PNG_TAG;
		}

		return extension;
	}
}
