/*
 * Plays a video from a URL passed in the launching intent, with no playback controls, and closes
 * itself when playback ends or fails. onCreate reads the URL and name extras, starts playback only
 * for a non-empty URL and reports the screen to analytics. startVideo shows a loading dialog, sets
 * the URI and registers three listeners: one starts playback once the player is prepared, one
 * finishes on error, and one sets RESULT_OK and then finishes on completion.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.VideoView;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.view.ProgressWindowDialog;

public class VideoPlayerActivity extends Activity {

	private final String TAG = "VideoPlayerFragment";

	private String mVideoName;
	private String mVideoUrl;

	private VideoView mVideoView;

	public static final String EXTRA_VIDEO_URL = "video_url";
	public static final String EXTRA_VIDEO_NAME = "video_name";
	public static final String ACTION_SHOW_ADS = "show_ads";

	public static final int REQUEST_VIDEO_PLAYER = 78;

	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_video_player);

		aq = new AQuery(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mVideoUrl = extras.getString(EXTRA_VIDEO_URL);
			mVideoName = extras.getString(EXTRA_VIDEO_NAME);

		} else {
			mVideoUrl = "";
			mVideoName = "";

		}

		mVideoView = (VideoView) aq.id(R.id.video_player).getView();

		// With no URL nothing plays, and the activity stays open with an empty player.
		if (!TextUtils.isEmpty(mVideoUrl)) {
			startVideo();
		}

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.AdsVideoPlayer.getName());
	}

	private void startVideo() {
		final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(
				getString(R.string.ads_loading), this);

		try {
			Uri video = Uri.parse(mVideoUrl);

			// Passing null removes the media controller, so the user cannot pause or seek.
			mVideoView.setMediaController(null);
			mVideoView.setVideoURI(video);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		mVideoView.requestFocus();

		// The loading dialog is dismissed once the player reports it is prepared or fails.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				progressDialog.dismiss();
				mVideoView.start();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Video playback error: " + what + ", " + extra);
				progressDialog.dismiss();
				// Returning true marks the error as handled, so the completion listener is not
				// called. The result stays unset, which the caller receives as RESULT_CANCELED.
				finish();
				return true;
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				gotoEnd();
			}
		});
	}

	/**
	 * The only place RESULT_OK is set, reached when the video plays to its end.
	 */
	private void gotoEnd() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	
}
