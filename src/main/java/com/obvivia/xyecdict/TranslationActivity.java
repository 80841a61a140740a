/*
 * Provides the translation screen: text typed or dictated into the input field is sent through
 * NetworkTask, and the translated sentences are shown in the result field. Two spinner buttons
 * pick the source and target language by position. Those positions index the parallel code arrays
 * when the request, the speech-recognition locale and the AudioPlayTask playback language are
 * built. The text watcher enables translate and source playback only for non-blank input, while
 * target playback is enabled only after a non-empty translation. Spinner positions are saved in
 * onPause and restored in onCreate from the "tran_lang" preferences.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.obvivia.xyecdict.util.AudioPlayTask;
import com.obvivia.xyecdict.util.Language;
import com.obvivia.xyecdict.util.NetworkTask;
import com.obvivia.xyecdict.view.SpinnerButton;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationActivity extends Activity {
	private InputMethodManager imm;

	private SpinnerButton sb_source; // 源语言
	private SpinnerButton sb_target; // 目标语言
	private EditText et_inputstr; // 源内容
	private EditText tv_result; // 调用翻译后的内容

	private ImageButton ibtn_exchange;// 翻译按钮
	private ImageButton ibtn_swap;// 语言交换按钮
	private ImageButton ibtn_record;// 语音输入按钮
	private ImageButton ibtn_radio1;// 调用TTS的播放按钮
	private ImageButton ibtn_radio2;// 调用TTS的播放按钮

	/**
	 * Labels for the source spinner; each index matches the code at the same index of s_lang. It
	 * is not final because onCreate replaces entry 0 with a localized label, and since it is
	 * static that change is shared by every instance.
	 */
	private static String[] s_lang_text = { "[ Detect ]", "中 文", "English",
			"Français", "Español", "Русский", "العربية", "Deutsch", "日本語",
			"Português", "हिंदी", "한국어", };// 源语言选择列表
	/**
	 * Index 0 "auto" asks the service to detect the language; indices 1 onward hold the same codes
	 * as t_lang indices 0 onward, so a matching source position is always the target position plus
	 * one.
	 */
	private static final String[] s_lang = { "auto", "zh",// zh-CN, zh-TW
			"en", "fr", "es", "ru", "ar", "de", "ja", "pt", "hi", "ko", };

	private static final String[] t_lang_text = { "中 文", "English", "Français",
			"Español", "Русский", "العربية", "Deutsch", "日本語", "Português",
			"हिंदी", "한국어" };// 目标语言选择列表
	/**
	 * Target codes parallel to t_lang_text; there is no detect entry, so entry 0 is Chinese and
	 * its script variant is picked when the request is built.
	 */
	private static final String[] t_lang = { "zh",// zh-CN, zh-TW
			"en", "fr", "es", "ru", "ar", "de", "ja", "pt", "hi", "ko", };

	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置视图
		setContentView(R.layout.tab_translation);
		// main ui初始化
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		ibtn_exchange = (ImageButton) findViewById(R.id.ibtn_exchange);
		ibtn_swap = (ImageButton) findViewById(R.id.ibtn_swap);
		ibtn_record = (ImageButton) findViewById(R.id.ibtn_record);
		ibtn_radio1 = (ImageButton) findViewById(R.id.ibtn_radio1);
		ibtn_radio2 = (ImageButton) findViewById(R.id.ibtn_radio2);
		sb_source = (SpinnerButton) findViewById(R.id.sb_source);
		sb_target = (SpinnerButton) findViewById(R.id.sb_target);
		et_inputstr = (EditText) findViewById(R.id.et_inputstr);
		tv_result = (EditText) findViewById(R.id.tv_result);
		et_inputstr.addTextChangedListener(watcher);

		s_lang_text[0] = getString(R.string.detect);
		// 加载源语言列表（按钮下拉列表）
		sb_source.setDatalist(s_lang_text);
		sb_target.setDatalist(t_lang_text);

		sp = getSharedPreferences("tran_lang", MODE_PRIVATE);
		// With no saved values the source starts at position 2 (English) and the target at
		// position 0 (Chinese).
		int lang_s = sp.getInt("lang_s", 2);
		int lang_t = sp.getInt("lang_t", 0);
		sb_source.setPosition(lang_s);
		sb_target.setPosition(lang_t);

		// 交换语言
		ibtn_swap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swapping is skipped while the source is on detect, since no target entry matches
				// it. Otherwise the one-place offset between the arrays is applied: source English
				// (2) with target Chinese (0) becomes source Chinese (1) with target English (1).
				if (sb_source.getPosition() != 0) {
					int pos = sb_source.getPosition();
					sb_source.setPosition(sb_target.getPosition() + 1);
					sb_target.setPosition(pos - 1);
				}
			}
		});

		// 翻译
		ibtn_exchange.setOnClickListener(new View.OnClickListener() {
		    // Created while onCreate runs on the main thread, so runnables posted to it update the
		    // views there.
		    private Handler handler = new Handler();
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(et_inputstr.getWindowToken(), 0);

				String inputstr = et_inputstr.getText().toString().trim();
				
				if (inputstr.length() != 0) {
					//发起请求
					NetworkTask requestTask = new NetworkTask(TranslationActivity.this){
						@Override
						public boolean handleMessage(Message resultmsg) {
							// obj is null when NetworkTask got no 200 response or hit an
							// IOException, and that case shows the network error toast instead.
							Object result = resultmsg.obj;
							if (result != null) {
								final StringBuilder displayresult = new StringBuilder();
								try {
									JSONObject json_Obj = new JSONObject(result.toString());
									// The reply's "sentences" array is joined by appending each
									// entry's "trans" value; on a JSONException the text appended
									// before the error is kept and still shown.
									JSONArray json_sentences = json_Obj.getJSONArray("sentences");
									for (int i = 0; i < json_sentences.length(); i++) {
										JSONObject json_obj = (JSONObject) json_sentences.get(i);
										displayresult.append(json_obj.get("trans"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								handler.post(new Runnable() {
									@Override
									public void run() {
										final String result = displayresult.toString().trim();
										tv_result.setText(result);
										// Target playback stays disabled when nothing was
										// translated, for example a reply without any "trans"
										// text.
										if (result.length() == 0) {
											ibtn_radio2.setEnabled(false);
										} else {
											ibtn_radio2.setEnabled(true);
										}
									}
								});
							} else {
								Toast.makeText(getApplication(),
										getString(R.string.errornetwork),
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					};
					
                    // The query string starts with "&" because NetworkTask appends it to a base
                    // URL that already carries parameters.
                    String uri = "&sc=1&hl=en";
					// source language
					uri += "&sl="+ s_lang[sb_source.getPosition()];
					// target language，需要区分繁简体
					if (sb_target.getPosition() == 0) {
						if ((MainTabActivity.language == 0 && Language.LOCAL_IS_CHINESE_TRADITIONAL())
								|| MainTabActivity.language == 2) {
							uri += "&tl=" + Language.CHINESE_TRADITIONAL;
						} else {
							uri += "&tl=" + Language.CHINESE_SIMPLIFIED;
						}
					} else {
						uri += "&tl="+ t_lang[sb_target.getPosition()];
					}

					uri += "&q=" + URLEncoder.encode(inputstr);
					requestTask.execute(uri);
				}
			}
		});

		// 源语言TTS
		ibtn_radio1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = et_inputstr.getText().toString();
				if (!text.trim().equals("")) {
					// Position 0 yields "auto", which AudioPlayTask does not speak and reports
					// through MainTabActivity.msgHandle instead.
					String lang = s_lang[sb_source.getPosition()];// 当前源语言
					AudioPlayTask at = new AudioPlayTask(
							TranslationActivity.this);
					at.execute(text, lang);
				}
			}
		});
		// 目标语言TTS
		ibtn_radio2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = tv_result.getText().toString();
				if (!text.trim().equals("")) {
					// Uses the plain "zh" code for Chinese, not the traditional or simplified code
					// chosen for the translation request.
					String lang = t_lang[sb_target.getPosition()];// 当前目标语言
					AudioPlayTask at = new AudioPlayTask(
							TranslationActivity.this);
					at.execute(text, lang);
				}
			}
		});

		ibtn_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
				// On detect no EXTRA_LANGUAGE is set, which leaves the recognizer its own default.
				// Chinese gets a region tag chosen by the same rule as the translation target, and
				// other languages pass their s_lang code.
				if (sb_source.getPosition() != 0) { 
					if (sb_source.getPosition() == 1) { 
						if ((MainTabActivity.language == 0 && Language.LOCAL_IS_CHINESE_TRADITIONAL())
								|| MainTabActivity.language == 2) { 
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"zh-TW"); // zh-TW
						} else { // zh-CN
							intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"zh-CN"); 
						} 
					} else { 
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,s_lang[sb_source.getPosition()]); 
					}
				}
				// Request code 0 is the one onActivityResult checks for.
				startActivityForResult(intent, 0);
			}
		}); 
		PackageManager pm = getPackageManager(); 
		// The record button is hidden when no installed activity handles speech recognition, so
		// its click handler is reachable only when one exists.
		List<ResolveInfo> list = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (list.size() <= 0) {
			ibtn_record.setVisibility(View.GONE); 
		}
		
		// Clearing the input fires the watcher, which disables translate and source playback;
		// target playback is disabled here directly because only a translation enables it.
		et_inputstr.setText("");
		tv_result.setText("");
		ibtn_radio1.setEnabled(false);
		ibtn_radio2.setEnabled(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only recognition results with request code 0 are handled here; anything else goes to the
		// default handling.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// 语音识别结果
			List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// 显示最优的识别结果
			if (list != null && list.size() > 0) {
				et_inputstr.setText(list.get(0));
				// The top recognition result is translated at once, as if the translate button had
				// been pressed.
				ibtn_exchange.performClick();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		    // The same trimmed-empty test drives both buttons, so whitespace-only input counts as
		    // empty.
		    final String inputstr = et_inputstr.getText().toString().trim();
			if (inputstr.length() == 0) {
				ibtn_exchange.setEnabled(false);
			} else {
				ibtn_exchange.setEnabled(true);
			}
			if (inputstr.length() == 0) {
				ibtn_radio1.setEnabled(false);
			} else {
				ibtn_radio1.setEnabled(true);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onPause() {
		// Positions are saved rather than codes, so they stay valid only while the array order
		// above stays the same.
		sp.edit().putInt("lang_s", sb_source.getPosition()).commit();
		sp.edit().putInt("lang_t", sb_target.getPosition()).commit();
		super.onPause();
	}
}
