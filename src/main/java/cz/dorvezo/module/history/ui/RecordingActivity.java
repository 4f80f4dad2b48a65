/*
 * Shows one recorded WAV file, named by the launching intent, and lets the user play, seek, open,
 * mail or copy it. onCreate asks JNI.getWavFileInfo for the file's size, byte rate and channel
 * count, and from these derives the duration in milliseconds. The seek bar and clock map a 0–100
 * percentage onto that duration and byte size. While the file plays, a Timer polls the native
 * playback position once a second and posts UI updates to the main thread through mHandler. The
 * copy button opens a dialog that suggests a file name not already used on external storage.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingActivity extends SoftphoneActivity {

	public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";

	private static final int SAVE_DIALOG = 1;
	private static final int COPY_OK_DIALOG = 2;
	private static final int COPY_ERROR_DIALOG = 3;

	private Button mPlayButton;
	/**
	 * Total duration in milliseconds, derived in onCreate; stays 0 and leaves playback unwired
	 * when the file info gives no duration.
	 */
	private int mMs;
	/**
	 * Size of the audio data in bytes as reported by JNI.getWavFileInfo; all position math scales
	 * against it.
	 */
	private int mBytes;
	private int mChannels;
	private Timer mTimer;
	private boolean mIsPlaying;
	private SeekBar mSeekBar;
	private Handler mHandler;
	private String mWavFile;

	/**
	 * progress update 0 - 100
	 */
	private void setPosition(int progress) {
		// The long casts keep mMs * progress and mBytes * progress from overflowing int. For
		// example, mMs = 60000 and progress 25 show 15000 ms. The native position moves only while
		// playing, so when stopped the next play call starts from the seek bar instead.
		setTextViewString(R.id.recording_position, Util.getHumanReadableTime((long) mMs * progress / 100));
		if (mIsPlaying) {
			JNI.setCurrentPlaybackPosition((int) ((long) mBytes * progress / 100));
		}
	}

	private void startPlaybackGui() {
		mPlayButton.setText(R.string.stop);

		// Timer tasks run on a background thread, so each tick only posts work to mHandler, which
		// was created on the main thread and touches the views there.
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (isFinishing()) {
							// A cancelled java.util.Timer can't schedule again, so a fresh Timer
							// replaces it each time for the next startPlaybackGui call.
							mTimer.cancel();
							mTimer = new Timer();
						} else {
							// The native position is scaled by mChannels to be compared with
							// mBytes. Example: pos = mBytes / 2 gives progress 50 and half of mMs.
							int pos = JNI.getCurrentPlaybackPosition() * mChannels;
							mSeekBar.setProgress((int) ((long) pos * 100 / mBytes));
							setTextViewString(R.id.recording_position, Util.getHumanReadableTime(((long) pos * mMs) / mBytes));
							// Reaching the end stops playback; the isPlaybackFile check below then
							// resets the button and timer on the same tick.
							if (pos >= mBytes) {
								JNI.stopPlayback();
								mSeekBar.setProgress(0);
							}
							if (!JNI.isPlaybackFile()) {
								mIsPlaying = false;
								String play = getText(R.string.play).toString();
								mPlayButton.setText(play);
								mTimer.cancel();
								mTimer = new Timer();
								mSeekBar.setProgress(0);
							}
						}
					}
				});

			}
		};

		// Runs at once, then every 1000 ms, until playback stops or the activity finishes.
		mTimer.schedule(tt, 0, 1000);
	}

	@Override
	public void onBackPressed() {
		JNI.stopPlayback();
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View mainView = getLayoutInflater().inflate(R.layout.recording, null);
		
		setContentView(mainView);
		TextUtil.applyTextSize(mainView, TEXT_SMALL_SIZE);

		// An empty or absent extra leaves the screen with no listeners wired.
		mWavFile = getIntent().getStringExtra(EXTRA_WAV_FILE);

		if (!TextUtils.isEmpty(mWavFile)) {

			int[] data = JNI.getWavFileInfo(mWavFile);
			// A null result means the file couldn't be read; the activity closes after the toast.
			if (data == null) {
				Toast.makeText(this, getString(R.string.cannot_read) + " " + mWavFile, Toast.LENGTH_LONG).show();
				finish();
			} else {

				Button openButton = (Button) findViewById(R.id.recording_open);
				Button mailButton = (Button) findViewById(R.id.recording_mail);
				Button copyButton = (Button) findViewById(R.id.recording_copy);

				openButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						File f = new File(mWavFile);
						if (f.exists()) {

							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri data = Uri.parse("file://" + mWavFile);
							String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
							intent.setDataAndType(data, type);
							startActivity(intent);
						}
					}
				});
				mailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						File f = new File(mWavFile);
						if (f.exists()) {
							final Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Instance2.Settings.getOptionValue("lastEmailAddress") });
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recording_email_subject));
							emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recording_email_subject));
							emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mWavFile));
							startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail)));
						}
					}
				});
				copyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeDialog(SAVE_DIALOG);
						showDialog(SAVE_DIALOG);
					}
				});
				mHandler = new Handler();
				mBytes = data[0];
				mChannels = data[2];
				// data[1] serves as bytes per second. Example: 88200 bytes at 44100 gives 2000 ms.
				// The long cast keeps mBytes * 1000 from overflowing.
				mMs = (int) ((long) mBytes * 1000 / data[1]);
				if (mMs > 0) {
					setTextViewString(R.id.recording_duration, Util.getHumanReadableTime(mMs));
					setPosition(0);
					mTimer = new Timer();
					mPlayButton = (Button) findViewById(R.id.recording_play);
					// Playback may still be running from an earlier visit, so the UI picks up its
					// state and resumes polling. The first poll is posted to the main thread and
					// runs after onCreate returns, when mSeekBar is already set.
					mIsPlaying = JNI.isPlaybackFile();
					if (mIsPlaying) {
						mPlayButton.setText(R.string.stop);
						startPlaybackGui();
					}
					mPlayButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mIsPlaying) {
								JNI.stopPlayback();
								mPlayButton.setText(R.string.play);
								mIsPlaying = false;
								mTimer.cancel();
								mTimer = new Timer();
							} else {
								// Starts at the byte offset matching the seek bar, so a paused
								// seek resumes from the chosen point.
								JNI.playWavFile(mWavFile, (int) ((long) mBytes * mSeekBar.getProgress() / 100));
								mIsPlaying = true;
								startPlaybackGui();
							}
						}
					});

					mSeekBar = (SeekBar) findViewById(R.id.recording_seeker);
					mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek; setProgress calls from the polling task also
							// fire this listener and must not move playback.
							if (fromUser) {
								setPosition(progress);
							}
						}

					});
				}
			}
		}
	}

	private static boolean exists(String filename) {
		File f = new File(filename);
		try {
			return f.exists();
		} catch (java.lang.SecurityException se) {
			return false;
		}
	}

	private static String getDefaultFileName(String dir) {
		String ext = ".wav";
		String base = "recording";
		String file = dir + "/" + base + ext;
		if (exists(file)) {
			int index = 1;
			// Appends 1, 2, … until a free name turns up. With recording.wav and recording1.wav
			// taken, the result is dir/recording2.wav.
			do {
				file = dir + "/" + base + (index++) + ext;
			} while (exists(file));
		}

		return file;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SAVE_DIALOG:
				final EditText edSave;
				LinearLayout contentView = new LinearLayout(this);
				contentView.setOrientation(LinearLayout.VERTICAL);
				TextView messageView = new TextView(this);
				messageView.setText(R.string.please_enter_filename);
				messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
				contentView.addView(messageView);
				edSave = new EditText(this);
				// removeDialog before each showDialog rebuilds this dialog, so the suggested name
				// is worked out again every time.
				edSave.setText(getDefaultFileName(Environment.getExternalStorageDirectory().getAbsolutePath()));
				edSave.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
				contentView.addView(edSave);
				dialog = Util.createAlertDialog(this, R.string.copy, contentView, R.string.cancel, null, R.string.save, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// Util.copy returning 0 counts as success; any other value shows the error
						// dialog.
						if (Util.copy(mWavFile, edSave.getText().toString()) == 0) {
							showDialog(COPY_OK_DIALOG);
						} else {
							showDialog(COPY_ERROR_DIALOG);
						}

					}
				});
			break;
			case COPY_OK_DIALOG:
				dialog = Util.createAlertDialog(this, R.string.copy, R.string.file_copy_ok, null, null, R.string.ok, null);
			break;
			case COPY_ERROR_DIALOG:
				dialog = Util.createAlertDialog(this, R.string.copy, R.string.file_copy_error, null, null, R.string.ok, null);
			break;

			default:
				dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

}
