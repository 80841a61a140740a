/*
 * Hosts three child screens (dictionary, translation, favourites) in a tab host that is switched
 * by three radio buttons, and restores the last chosen tab and interface language from the
 * "config" shared preferences. onCreate applies the saved locale before inflating the layout, adds
 * the tabs, then checks the saved button; that check runs onCheckedChanged, which selects the tab,
 * restyles the buttons and stores the choice. The latest instance and one TextToSpeech engine are
 * held in static fields for other classes, and msgHandle shows errors or the language dialog on
 * their behalf. Picking a language saves it and restarts the activity, with isChangLanguage
 * telling onDestroy to leave the engine running.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener,TextToSpeech.OnInitListener
{
	private RadioButton tb1;
	private RadioButton tb2;
	private RadioButton tb3;
	private TabHost mTabHost;
	/**
	 * Latest created instance, set in onCreate; getContext and msgHandle read it, so it is null
	 * until the first onCreate.
	 */
	static Activity context;
	/**
	 * One engine shared through this static field; each onCreate replaces it.
	 */
	public static TextToSpeech mTts;
	public static Activity getContext() {
		return context;
	}
	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Read before updateLanguage and setContentView, so the layout's strings resolve in the
		 // chosen locale; 0 means device default.
		 language = getSharedPreferences("config", MODE_PRIVATE).getInt("language", 0);
		 updateLanguage();
		 setContentView(R.layout.maintabs);		
		 context = this;
		//获取界面上的RadioButton 控件并设置监听
	    tb1 = (RadioButton)findViewById(R.id.radio_button1);
	    tb1.setOnCheckedChangeListener(this);
	    tb2 = (RadioButton)findViewById(R.id.radio_button2);
	    tb2.setOnCheckedChangeListener(this);
	    tb3 = (RadioButton)findViewById(R.id.radio_button3);
	    tb3.setOnCheckedChangeListener(this);
	
	    mTabHost = getTabHost();
	
	    // Tab for Dictionary
	    mTabHost.addTab(buildTabSpec("A_TAB", R.string.tabname_dictionary, R.drawable.icon_dictionary,
	                    new Intent(this, DictionaryActivity.class)));
	    // Tab for Translation
	    mTabHost.addTab(buildTabSpec("B_TAB", R.string.tabname_translate, R.drawable.icon_translate,
	            new Intent(this, TranslationActivity.class)));
	    // Tab for Favorites
	    mTabHost.addTab(buildTabSpec("C_TAB", R.string.tabname_favorite, R.drawable.icon_favorite,
	            new Intent(this, FavoritesActivity.class)));
	    // Stored values 2 and 3 pick the second and third button, and anything else, including the
	    // default 1, picks the first. Checking a button runs onCheckedChanged, which shows the tab
	    // and writes the value back.
	    int tab = getSharedPreferences("config", MODE_PRIVATE).getInt("tab", 1);
	    switch (tab) {
				case 2:
					tb2.setChecked(true);
					break;
				case 3:
					tb3.setChecked(true);
					break;
				default:
					tb1.setChecked(true);
					break;
	    }
	    // The previous engine is stopped and shut down before the static field is overwritten, so
	    // only the newest engine is kept.
	    if(mTts!= null) {//防止用户横竖屏切换造成TTs初始化错误
	    	mTts.stop();
	    	mTts.shutdown();
	    }
	    
	   // This activity is the init listener, so onInit receives the engine's startup status.
	   mTts = new TextToSpeech(this, this);// TTS
    }
	 
	 /**
	  * Only failure is reported; on success nothing else is set up here.
	  */
	 public void onInit(int status) {
	        if (status != TextToSpeech.SUCCESS) {
	            // Initialization failed.
	            Toast.makeText(getApplication(),"Could not initialize TextToSpeech.",Toast.LENGTH_LONG).show();
	        }
	    }
	/**
	 * 该方法主要实现按下按钮之后自动切换相应的activity
	 */

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Stays 1 for the first button, so that choice is saved as 1. Unchecked events are
		// ignored. For example, checking button 3 shows C_TAB, gives button 3 the _select icon and
		// white text, greys the other two, and stores 3.
		int tab = 1;
		if (isChecked)
		{
			switch (buttonView.getId()){
				case R.id.radio_button1:
					mTabHost.setCurrentTabByTag("A_TAB");
					tb1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_dictionary_select),null,null);
					tb2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_translate),null,null);
					tb3.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_favorite),null,null);
					tb1.setTextColor(Color.WHITE);
					tb2.setTextColor(Color.GRAY);
					tb3.setTextColor(Color.GRAY);
					break;
				case R.id.radio_button2:
					mTabHost.setCurrentTabByTag("B_TAB");
					tb1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_dictionary),null,null);
					tb2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_translate_select),null,null);
					tb3.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_favorite),null,null);
					tb1.setTextColor(Color.GRAY);
					tb2.setTextColor(Color.WHITE);
					tb3.setTextColor(Color.GRAY);
					tab = 2;
					break;
				case R.id.radio_button3:
					mTabHost.setCurrentTabByTag("C_TAB");
					tb1.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_dictionary),null,null);
					tb2.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_translate),null,null);
					tb3.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.icon_favorite_select),null,null);
					tb1.setTextColor(Color.GRAY);
					tb2.setTextColor(Color.GRAY);
					tb3.setTextColor(Color.WHITE);
					tab = 3;
					break;
			}
	        // commit writes synchronously, so onCreate reads the latest tab on the next start.
	        getSharedPreferences("config", MODE_PRIVATE).edit().putInt("tab", tab).commit();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected; the language title
    	// set here is replaced in onPrepareOptionsMenu.
    	menu.add(0, 0, 0, "语言设定(自动)");
    	menu.add(0, 1, 1, getString(R.string.score));
    	menu.add(0, 2, 2, getString(R.string.exitapp));
        return true; 
    }   
    
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// language must be an index from 0 to 2 into languageText; the dialogs store only their
    	// item index, which keeps it in range.
    	menu.findItem(0).setTitle("语言设定(" + languageText[language] + ")");
    	return true;
    }	
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
    		case 0://语言切换
    		{
    			createLanguageDialog().show();
			}		
			break;    			
            case 1://评分
            {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the app's store page; if no app handles the market scheme, the exception
                // is caught and only logged.
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                	// No app-store app is installed to open the link.
                	e.printStackTrace();
                }
            }
            break;
            case 2://退出
            	// finish runs first, then a timer thread ends the process one second later, giving
            	// the activity time to close.
            	finish();
    			Timer t = new Timer();  
    			t.schedule(new TimerTask() {  
    			    public void run() {  
    			        System.exit(0); 
    			    }  
    			}, 1000 ); 
                break;            
            default:
                // Unknown ids return false so the event is not treated as handled.
                result=false;
                break;
        }
        return result;
    }     
	/**
	 * 注意父类方法的使用，该方法可以在创建TAB面板之后显示图片和文字信息
	 */

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
            // The indicator carries both label and icon, and the intent's activity becomes the
            // tab's content.
            return mTabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
                            .setContent(content);
    }
    /**
     * The array index equals the stored language value: 0 automatic, 1 simplified, 2 traditional.
     */
    public static final String[] languageText = new String[]{"自动", "简体","繁体"};
    
    public static int language;
    public static boolean isChangLanguage = false;
    private void updateLanguage(){
    	Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		// Starts as simplified Chinese; 0 switches to the device default and 2 to traditional, so
		// 1 keeps simplified. For example, language 2 ends with TRADITIONAL_CHINESE.
		configuration.locale = Locale.SIMPLIFIED_CHINESE;
    	if (language == 0) {
    		configuration.locale = Locale.getDefault();
		}
    	if (language == 2) {
			configuration.locale = Locale.TRADITIONAL_CHINESE;
		}
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Pushes the changed locale into this activity's resources so later string lookups use it.
		resources.updateConfiguration(configuration, dm);
    }
    
    protected void onDestroy() {    	
        // A language restart sets the flag so the engine is not shut down here; the flag is reset
        // afterwards so a normal destroy later does shut it down.
        if (mTts != null && !isChangLanguage) {
        	mTts.stop();
        	mTts.shutdown();
        }
        isChangLanguage = false;
        super.onDestroy();
    }
    
    private Dialog createLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("语言设定");        
        builder.setItems(languageText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// which is the tapped index into languageText and becomes the stored language.
            	getSharedPreferences("config", MODE_PRIVATE).edit().putInt("language", which).commit();
            	// cloneFilter copies the intent's action, data, type, component and categories but
            	// no extras, and starting it builds a new instance that reads the new language in
            	// onCreate.
            	Intent reIntent =getIntent().cloneFilter();
            	finish();
                isChangLanguage = true;
            	startActivity(reIntent);
            }
        });
        return builder.create();
    }
    /**
     * Messages from other classes: 0 shows the network error toast, 1 the cannot-play toast, and 2
     * the language dialog; other values are ignored. Every case uses context, so an instance must
     * have been created first.
     */
    public static Handler msgHandle= new Handler(){
		public void handleMessage(Message  msg ){
			switch (msg.what) {
			case 0: 
				 Toast.makeText(context.getApplication(),context.getString(R.string.errornetwork),Toast.LENGTH_LONG).show();			
				break;
			case 1: 
				Toast.makeText(context.getApplication(),context.getString(R.string.canotplay),Toast.LENGTH_LONG).show();			
				break;
			case 2: 
				// Same dialog as createLanguageDialog, built on the static context because this
				// handler has no instance of its own.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("语言设定");        
		        builder.setItems(languageText, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	context.getSharedPreferences("config", MODE_PRIVATE).edit().putInt("language", which).commit();
		            	Intent reIntent =context.getIntent().cloneFilter();
		            	context.finish();
		                isChangLanguage = true;
		            	context.startActivity(reIntent);
		            }
		        });
		        builder.create().show();
				break;
			default:
				break;
			}
	}

};
}
