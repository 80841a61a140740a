/*
 * Shows one dictionary entry that arrives through the intent extras "word", "description" and
 * "lang". It records the lookup time in the "history" preferences and wraps the HTML description
 * with a stylesheet and a speaker icon. It renders that in a WebView whose JavaScript reaches
 * play() through the "playaudio" bridge. The bookmark button stores the word in the "bookmark"
 * preferences, and the more button loads a remote page for the word into a second WebView. The
 * back key and the return button both finish with a slide-out animation, and the banner ad created
 * in onCreate is destroyed in onDestroy.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.obvivia.xyecdict.util.AudioPlayTask;
import com.obvivia.xyecdict.util.ChineseLanguage;
import com.obvivia.xyecdict.util.Language;

import java.net.URLEncoder;
import java.util.Date;

public class DetailActivity extends Activity{

	String word,lang,description;
	private AdView adView;
	WebView wv_detail,wv_more;
	ScrollView sv_detail;
	Button btn_more;
	ImageButton ibtn_bookmarkadd;
	private static final String css="<link rel=\"stylesheet\" "+"href=\"file:///android_asset/dict.css\" type=\"text/css\"/>";
	/**
	 * Markup that is added after each closing h2 tag. Its onclick calls the object registered as
	 * "playaudio", which is this activity, so a tap runs play().
	 */
	private static final String speaker="&nbsp;&nbsp;<img align=\"top\" "
		+"src=\"file:///android_asset/speaker.png\" onclick=\"playaudio.play()\"/>";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detail);
		word = this.getIntent().getStringExtra("word");
		description = this.getIntent().getStringExtra("description");
		lang = this.getIntent().getStringExtra("lang");
		
		// Traditional characters are kept when the language setting is 0 and the device locale is
		// traditional Chinese, or when the setting is 2. Every other case converts the description
		// to simplified characters.
		if((MainTabActivity.language == 0 && Language.LOCAL_IS_CHINESE_TRADITIONAL())
				||(MainTabActivity.language == 2)){
			//keep traditional characters
		}else{//ask to simplefy
			description = ChineseLanguage.TraToSimp(description);
		}
		//save the history
		getSharedPreferences("history",MODE_PRIVATE).edit().putLong(word, new Date().getTime())
		.commit();

		wv_detail = (WebView)this.findViewById(R.id.wv_detail);
		wv_more = (WebView)this.findViewById(R.id.wv_more);
		btn_more = (Button)this.findViewById(R.id.btn_more);
		sv_detail = (ScrollView)this.findViewById(R.id.sv_detail);
		ibtn_bookmarkadd=(ImageButton)this.findViewById(R.id.ibtn_bookmarkadd);

		wv_more.getSettings().setJavaScriptEnabled(true);
		
		wv_detail.setVerticalScrollbarOverlay(true);
		wv_detail.getSettings().setJavaScriptEnabled(true);
		wv_detail.addJavascriptInterface(DetailActivity.this, "playaudio");
		// The icon is placed after every "</h2>". For example "<h2>好</h2>" gets a speaker after
		// the headword, and a description with no h2 gets no icon.
		description = "<html>"+css+description.replace("</h2>", speaker+"</h2>")+"</html>";
		wv_detail.loadDataWithBaseURL("about:blank", description, "text/html", "utf-8",null);
		
		//mark the icon
		if(getSharedPreferences("bookmark",MODE_PRIVATE).getLong(word, 0)!=0){
			// Reached when the bookmark store holds a nonzero time for this word. getLong returns
			// 0 for a missing key, so the add button starts disabled and dimmed.
			ibtn_bookmarkadd.setEnabled(false);
			ibtn_bookmarkadd.setAlpha(100);
			ibtn_bookmarkadd.getBackground().setAlpha(100);
		}
		ibtn_bookmarkadd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The value stored is the current time in milliseconds. The button is then
				// disabled, so the word cannot be added again from this screen.
				getSharedPreferences("bookmark",MODE_PRIVATE).edit()
				.putLong(word, new Date().getTime())
				.commit();
				ibtn_bookmarkadd.setEnabled(false);
				ibtn_bookmarkadd.setAlpha(100);
				ibtn_bookmarkadd.getBackground().setAlpha(100);
			}
		});

		btn_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				more();
			}
		});
		
		//set the word view
		String tvwordtext = word;
		// word must be non-empty here. A Latin first letter allows up to 20 characters, so a
		// 25-letter word shows its first 16 letters plus "...". Any other first character, such as
		// a Chinese one, allows up to 10 characters and is cut to 8.
		char firstchar = Character.toLowerCase(word.charAt(0));
		if (firstchar >= 'a' && firstchar <= 'z') {//output limit
			if(tvwordtext.length()>20)
				tvwordtext = tvwordtext.substring(0,16)+"...";	
		}else{//display in small
			if(tvwordtext.length()>10)
				tvwordtext = tvwordtext.substring(0,8)+"...";
		}
		((TextView)this.findViewById(R.id.tv_word)).setText(tvwordtext);
		
		//set the return button
		this.findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				DetailActivity.this.finish();
				DetailActivity.this.overridePendingTransition(R.anim.delayanim,R.anim.push_left_out);
			}			
		});
		
		//load the ad
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout ll_adview = (LinearLayout)this.findViewById(R.id.ll_adview);
		ll_adview.addView(adView);
	    // Initiate a generic request to load it with an ad
	    AdRequest adRequest = new AdRequest();
	    adView.loadAd(adRequest);
	}
	
	/**
	 * Called from page JavaScript through the bridge. It passes the word and "en" or "zh" to
	 * AudioPlayTask.
	 */
	public void play(){
		new AudioPlayTask(this).execute(word,lang);
	}
	
	/**
	 * Shows the loading text, installs a client that handles errors, links and completion, and
	 * then loads the remote page for the URL-encoded word.
	 */
	public void more(){
		btn_more.setText(R.string.loading);
		wv_more.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{ 
				view.stopLoading();
				view.clearView();
				// On a load error the page is cleared and replaced with an inline failure message.
				DetailActivity.this.wv_more.loadDataWithBaseURL("about:blank"
						,"<font color=#c30 align=center>" +
						" &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Failed to load more</font>" ,"text/html", "utf-8", null);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {					
				// Returning true stops the WebView from following links itself. Only links under
				// the same remote path are loaded again explicitly, and all others are ignored.
				if(url.indexOf("http://dict.hujiang.com/em/Android/en/")>=0)
					wv_more.loadUrl(url);
				return true;
			}
			
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				// After the page loads, the outer ScrollView jumps to the extra content, the more
				// button is hidden, and the divider is shown.
				sv_detail.scrollTo(0, wv_more.getTop());
				btn_more.setVisibility(View.GONE);
				DetailActivity.this.findViewById(R.id.ll_cutline).setVisibility(View.VISIBLE);
			}	  
		});
		wv_more.loadUrl("http://dict.hujiang.com/em/Android/en/1.6.7/"+URLEncoder.encode(word));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//获取返回键执行返回操作
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Returning true consumes the back key, so it behaves exactly like the return button.
			DetailActivity.this.finish();
			DetailActivity.this.overridePendingTransition(R.anim.delayanim,R.anim.push_left_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
	    if (adView != null) {
	      adView.destroy();
	    }
	    super.onDestroy();
	}
}
