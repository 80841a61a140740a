/*
 * Plays a spoken rendering of a text in a given language in the background while a cancelable
 * progress dialog is shown. With a network connection it streams audio from an online speech URL
 * through MediaPlayer and falls back to the shared MainTabActivity.mTts engine if that setup
 * fails; without a connection it goes straight to the engine. Problems are reported to
 * MainTabActivity.msgHandle as message 0 (language unavailable to the engine) or 1 (language
 * "auto").
 */
package com.obvivia.xyecdict.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;

import com.obvivia.xyecdict.MainTabActivity;
import com.obvivia.xyecdict.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

public class AudioPlayTask extends AsyncTask<Object, Integer, String> {

	public final boolean DEBUG = false;

	ProgressDialog pdialog;
	public static String AUDIOROOTURL = "http://translate.google.com/translate_tts?ie=UTF-8";

	MediaPlayer mMediaPlayer;
	boolean onlinePlayFail = false;
	boolean isNetworkAvailable;

	/**
	 * Must be built on the UI thread because it shows the dialog; connectivity is sampled once
	 * here and is not rechecked in doInBackground.
	 */
	public AudioPlayTask(Activity activity) {
		pdialog = ProgressDialog.show(activity, "", activity
				.getString(R.string.wating));
		pdialog.setCancelable(true);
		pdialog.setCanceledOnTouchOutside(true);
		pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog cancels the task and clears the field so later dismiss
				// steps skip it.
				AudioPlayTask.this.cancel(true);
				pdialog = null;
			}
		});
		isNetworkAvailable = isNetworkAvailable(activity);
	}

	@Override
	protected String doInBackground(Object... params) {
		// Expects the text as the first parameter and a language code as the second, as the
		// callers pass them to execute(text, lang).
		String text = params[0].toString();
		String lang = params[1].toString();
		if ("auto".equals(lang)) {
			MainTabActivity.msgHandle.sendEmptyMessage(1);
		} else {
			speak(text, lang);
		}
		
		// Read once: the cancel listener may clear the field on the UI thread meanwhile.
		ProgressDialog dialog = pdialog;
		if (dialog != null) {
			dialog.dismiss();
			pdialog = null;
		}
		return null;
	}

	private void speak(final String text, final String lang) {
		// Reset on each call because the completion listener reads it to decide on the fallback.
		onlinePlayFail = false;
		if (isNetworkAvailable) {
			// 在线播放 
			mMediaPlayer = new MediaPlayer();
			try {
				StringBuilder playurl = new StringBuilder(AUDIOROOTURL);
				playurl.append("&tl=" + lang);
				playurl.append("&q=" + URLEncoder.encode(text, "utf-8"));
				mMediaPlayer.setDataSource(playurl.toString());
				// prepare() blocks the background thread until the stream is ready; any exception
				// from building the URL, setting the source or preparing marks the online attempt
				// as failed.
				mMediaPlayer.prepare();
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				onlinePlayFail = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				onlinePlayFail = true;
			} catch (IOException e) {
				e.printStackTrace();
				onlinePlayFail = true;
			} catch (Exception e) {
				e.printStackTrace();
				onlinePlayFail = true;
			}
			// 在线播放失败时改用本地TTS
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							if (onlinePlayFail) {
								ttsSpeak(text, lang);
							}
							mMediaPlayer.release();
							mMediaPlayer = null;
						}
					});
			mMediaPlayer.start();
		} else {
			ttsSpeak(text, lang);
		}
	}

	private void ttsSpeak(String text, String lang) {
		ProgressDialog dialog = pdialog;
		if (dialog != null) {
			dialog.dismiss();
			pdialog = null;
		}
		int ret = MainTabActivity.mTts.setLanguage(new Locale(lang));
		// Only LANG_AVAILABLE speaks; every other result, including the country-level availability
		// codes, sends message 0.
		if (ret == TextToSpeech.LANG_AVAILABLE) {
			MainTabActivity.mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		} else {
			MainTabActivity.msgHandle.sendEmptyMessage(0);
		}
	}

	private boolean isNetworkAvailable(Context con) {
		// False when there is no connectivity service, no active network, or the active network is
		// not connected.
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo netinfo = conManager.getActiveNetworkInfo();
			if (netinfo != null && netinfo.isConnected()) {
				bisConnFlag = true;
			}
		}
		return bisConnFlag;
	}
}
