/*
 * Downloads one URL with a GET request into a given file path on a background thread, then passes
 * the resulting File to a Handler. On success the message carries arg1 1 with the file in obj; on
 * failure it carries arg1 -1.
 */
package nl.obbetix.downloaders;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nl.obbetix.logging.UALogger;

public class FileDownloadTask extends AsyncTask<String, Void, File>
{
	private static final String TAG = FileDownloadTask.class.getName();

	Handler handler;

	public FileDownloadTask(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	protected void onPostExecute(File result)
	{
		Message msg = new Message();
		if (result != null)
		{
			msg.obj = result;
			msg.arg1 = 1;
		}
		else
		{
			msg.arg1 = -1;
		}
		// Unlike dispatchMessage, sendToTarget queues the message, so the handler processes it
		// later on its own looper.
		msg.setTarget(this.handler);
		msg.sendToTarget();
		super.onPostExecute(result);
	}

	@Override
	protected File doInBackground(String... params)
	{
		// execute needs two strings: the download URL first, then the target path.
		String docUrl = params[0];
		String filePath = params[1];

		File docFile = new File(filePath);
		try
		{
			URL url = new URL(docUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// A download sends no body; output enabled would turn the GET into a POST.
			urlConnection.setDoOutput(false);
			urlConnection.connect();
			FileOutputStream fileOutput = new FileOutputStream(docFile);
			InputStream inputStream = urlConnection.getInputStream();

			int downloadedSize = 0;

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			// Copies up to 1024 bytes per read and stops once read returns no more bytes.
			while ((bufferLength = inputStream.read(buffer)) > 0)
			{
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
			}
			fileOutput.close();
		}
		catch (MalformedURLException e)
		{
			UALogger.logException(TAG, e);
			return null;
		}
		catch (IOException e)
		{
			UALogger.logException(TAG, e);
			docFile.delete();
			return null;
		}
		// A failed download returns null and leaves no file, so the handler sees arg1 -1.
		return docFile;
	}
}
