package nl.obbetix.volvoniham;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the extra bundle "video": its "url" is a file on the device when "isLocal",
 * else a stream; a MediaController gives play, pause and seek.
 */
public class UAVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uavideo);

		// The "video" bundle is required: without it the reads below throw a NullPointerException.
		Bundle video = getIntent().getBundleExtra("video");
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		MediaController controller = new MediaController(this);
		// The controller is anchored to the video view so its play, pause and seek bar show over
		// it.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);

		// A missing "isLocal" reads as false, so the url is then treated as a stream URI.
		if (video.getBoolean("isLocal")) {
			videoView.setVideoPath(video.getString("url"));
		} else {
			videoView.setVideoURI(Uri.parse(video.getString("url")));
		}
		videoView.requestFocus();
		videoView.start();
	}
}
