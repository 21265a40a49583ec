/*
 * Plays a locally stored MP4 video. onCreate reads the "videoId" extra from the launching intent
 * and looks for that file in the application's videos directory. If the file is found, it starts
 * playback with a media controller; if there is no intent or no file, it closes the activity at
 * once.
 */
package de.dorvaza.quickandeasy.content;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;

import java.io.File;

public class VideoViewer extends android.support.v7.app.AppCompatActivity {

	/**
	 * Name, der zum Loggen verwendet wird
	 */
	private static final String TAG = "VideoViewer";

	////////////////////////////////////// UI ////////////////////////////////////////////////////////

	private VideoView videoView;

	/////////////////// INHERITED ACTION BAR TOUCH FUNCTIONS /////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every action-bar item, including the up button enabled in onCreate, is reported as
		// handled without doing anything, so none of them leaves this screen.
		return true;
	}

	/////////////////////////////// UI Lifecycle /////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoview);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() == null) {
			finish();
		} else {
			// An extra of intro resolves to intro.mp4 inside videosDir.
			File videoFile = new File(XaverApplication.videosDir,
					getIntent().getStringExtra("videoId") + ".mp4");
			if (!videoFile.exists()) {
				finish();
				return;
			}

			videoView = (VideoView) findViewById(R.id.surface_view);
			videoView.setVideoPath(videoFile.getAbsolutePath());
			videoView.setMediaController(new MediaController(this));
			videoView.requestFocus();
			videoView.start();

		}

	}


}
