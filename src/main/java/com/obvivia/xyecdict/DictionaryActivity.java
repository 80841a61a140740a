/*
 * Search screen for an English-Chinese dictionary held in two read-only SQLite files, "ecdict" and
 * "cedict". On create it reads the storage folder from the "config" preferences. Unless both files
 * exist and "installed" is set, it copies them out of the bundled "assets.zip" on a background
 * thread while msgHandle shows a progress dialog. Each edit of the search box fills listword and
 * listdescription with up to 30 prefix matches, which ListAdapter displays. Tapping a row, or
 * calling getDetailIntent, builds the Intent for DetailActivity and turns a Chinese entry's
 * slash-separated glosses into HTML.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivia.xyecdict.util.Language;
import com.obvivia.xyecdict.util.PinyinUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DictionaryActivity extends Activity {
	
	ImageButton ibtn_history,ibtn_deltext;
	EditText et_searchtext;
	InputMethodManager imm;
	View rl_navigation;
	ProgressDialog pdialog;
	Button btn_cancel;
	ListView lv_datalist;
	ListAdapter listAdapter;
	/**
	 * Parallel lists: index i holds a word and its description. Both are cleared and refilled
	 * together on every text change.
	 */
	ArrayList<String> listword = new ArrayList<String>();
	ArrayList<String> listdescription = new ArrayList<String>();
	/**
	 * Static handles shared by every instance and by getDetailIntent. They stay null until
	 * initDatabase opens them.
	 */
	static SQLiteDatabase ecdb;
	static SQLiteDatabase cedb;
	/**
	 * Internal-storage folder that resetActivity switches to after a copy to external storage
	 * fails.
	 */
	public static final String AppDataPath = "/data"+Environment
			.getDataDirectory().getAbsolutePath()+"/com.obvivia.xyecdict/";
	public static final String AppSdcardPath = Environment
	.getExternalStorageDirectory()+"/xyecdict/db/";
	/**
	 * Starts at the external storage folder and is replaced in onCreate by any stored "apppath".
	 */
	public static String defaultDBPath = AppSdcardPath;
  /**
   * Set by the text watcher from the first character of the latest query. The row click handler
   * reads it to choose the formatting, so it always matches the rows shown.
   */
  public static boolean isChinese = false;//判断当前搜索框里是中文还是英文
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tab_dictionary);
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		rl_navigation = this.findViewById(R.id.rl_navigation);
		et_searchtext = (EditText)this.findViewById(R.id.et_searchtext);
		ibtn_history = (ImageButton)this.findViewById(R.id.ibtn_history);
		ibtn_deltext = (ImageButton)this.findViewById(R.id.ibtn_deltext);
		btn_cancel = (Button)this.findViewById(R.id.btn_cancel);		
		lv_datalist = (ListView)this.findViewById(R.id.lv_datalist);
		
		ibtn_history.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MainTabActivity.getContext().startActivity(
							new Intent(DictionaryActivity.this,HistoryActivity.class));					
				MainTabActivity.getContext().overridePendingTransition(
						R.anim.push_up_in, R.anim.delayanim);
			}
		});
		et_searchtext.addTextChangedListener(watcher);
		et_searchtext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//change the ui to be suitable
				btn_cancel.setVisibility(View.VISIBLE);
				rl_navigation.setVisibility(View.GONE);
			}		
		});
		ibtn_deltext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//clear the search text
				et_searchtext.setText("");
			}		
		});
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//change the ui to be suitable
				btn_cancel.setVisibility(View.GONE);
				rl_navigation.setVisibility(View.VISIBLE);
				imm.hideSoftInputFromWindow(et_searchtext.getWindowToken(),0);
			}		
		});
		
		listAdapter = new ListAdapter(this);
		lv_datalist.setAdapter(listAdapter);	
		lv_datalist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent in = new Intent();
				in.setClass(DictionaryActivity.this, DetailActivity.class);
				in.putExtra("lang", "en");
				//dispatch Hanzi or English
				String word = listword.get(position);
				String description = listdescription.get(position);
				// A Chinese description holds glosses separated by "/". For example "good/well"
				// becomes an h2 with the word, an h5 with its pinyin in brackets, and an ordered
				// list of two h4 items. Every piece is HTML-escaped.
				if(isChinese){
					String[] engtra = description.split("/");
					StringBuilder desBuilder=
						new StringBuilder("<h2>"+TextUtils.htmlEncode(word)+"</h2>");//which mean to add the word
					desBuilder.append("<h5>["+TextUtils.htmlEncode(String.valueOf(PinyinUtil.hanziToPinyin(word)))+"]"+"</h5><ol>");
					for(String eng : engtra){//which mean to map English to Chinese
						desBuilder.append("<li><h4>"+TextUtils.htmlEncode(eng)+"</h4></li>");
					}
					desBuilder.append("</ol>");
					description = desBuilder.toString();
					// Replaces the "en" set earlier, so DetailActivity plays the word as Chinese.
					in.putExtra("lang", "zh");//which mean to show it is a Hanzi in DetailActivity
				}
				in.putExtra("word", word);
				in.putExtra("description", description);
				//try to start it
				MainTabActivity.getContext().startActivity(in);
				MainTabActivity.getContext().overridePendingTransition(
						R.anim.push_left_in, R.anim.delayanim);
			}		
		});
		lv_datalist.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard when the list is touched. Returning false lets scrolling and
				// item clicks carry on as usual.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					imm.hideSoftInputFromWindow(et_searchtext.getWindowToken(),0);
				return false;
			}		
		});
		btn_cancel.setVisibility(View.GONE);
		rl_navigation.setVisibility(View.VISIBLE);

		//init the db lib, it should be run once
		String appPath=this.getSharedPreferences("config",MODE_PRIVATE).getString("apppath", defaultDBPath);
		defaultDBPath = appPath;
		File ceFile = new File(defaultDBPath+"cedict");
		File ecFile = new File(defaultDBPath+"ecdict");
		boolean dbIntact = false;
		// The files count as intact only if both exist and the "installed" flag is true. A missing
		// file or an unset flag, such as after a failed copy, causes a new copy.
		if(ceFile.exists()&&ecFile.exists()){
			if(this.getSharedPreferences("config",MODE_PRIVATE).getBoolean("installed",false))
				dbIntact = true;
		}
		if(dbIntact)
			DictionaryActivity.initDatabase();//no need to copy in the background
		else{
			// The copy runs off the UI thread. copydb reports its progress through msgHandle
			// messages.
			Thread checkInit = new Thread(){
				public synchronized void run(){
					copydb();
				}
			};
			checkInit.start();
		}
	}
	
	//listen to back button
	public boolean onKeyUp(int keyCode, KeyEvent event) { 
		// Releasing the back key acts like the cancel button: the navigation bar returns and the
		// keyboard hides. Default handling still runs afterwards.
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			btn_cancel.performClick();
		}	
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The database is opened once per copy of the data. Only cedb is checked because both
	 * databases are always opened and closed together.
	 */
	private static void initDatabase(){
		// Opening is skipped while handles exist. copydb closes them and sets them to null, so a
		// fresh copy gets reopened.
		if(cedb==null){
			cedb = SQLiteDatabase.openDatabase(defaultDBPath
					+"cedict", null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			ecdb = SQLiteDatabase.openDatabase(defaultDBPath
					+"ecdict", null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	}
	
	private void copydb() {
		// Message 0 shows the progress dialog on the UI thread before any file work starts.
		msgHandle.sendEmptyMessage(0);
		File ceFile = new File(defaultDBPath+"cedict");
		File ecFile = new File(defaultDBPath+"ecdict");
		// Handles still open on the old files are closed, so initDatabase opens the new copy.
		if(cedb!=null){
			cedb.close();
			ecdb.close();
			cedb = ecdb = null;
		}
		// Any earlier copy is removed first, then the parent folders are created if needed.
		ceFile.delete();
		ecFile.delete();
		if(!ceFile.getParentFile().exists())
			ceFile.getParentFile().mkdirs();
		try {
			InputStream dataSource = this.getAssets().open("assets.zip");
			unzip(dataSource,defaultDBPath);
			// "installed" becomes true only after unzip returns without an exception.
			this.getSharedPreferences("config",MODE_PRIVATE).edit()
			.putBoolean("installed",true).commit();
		} catch (FileNotFoundException e) {
			this.getSharedPreferences("config",MODE_PRIVATE).edit()
			.putBoolean("installed",false).commit();
			e.printStackTrace();
			// No stored apppath means this was the first attempt on external storage. In that case
			// apppath is switched to internal storage and the activity restarts. A stored apppath
			// means the internal attempt failed too, so the process exits. Either way the files are
			// not there to open.
			if(this.getSharedPreferences("config",MODE_PRIVATE).getString("apppath", null)==null)
				resetActivity();
			else
				System.exit(0);
			return;
		} catch (IOException e) {
			// Handled the same way as a missing asset: mark the copy not installed, then either
			// switch to internal storage or exit.
			this.getSharedPreferences("config",MODE_PRIVATE).edit()
			.putBoolean("installed",false).commit();
			e.printStackTrace();
			if(this.getSharedPreferences("config",MODE_PRIVATE).getString("apppath", null)==null)
				resetActivity();
			else
				System.exit(0);
			return;
		}
		//then, we can real init it
		initDatabase();
		msgHandle.sendEmptyMessage(1);
		//if it is the first start, so match the current language to local language. 
		if(!this.getSharedPreferences("config",MODE_PRIVATE).getBoolean("initlang",false)){			
			// Runs once after the first successful install, guarded by "initlang". It sends
			// message 2 to MainTabActivity's handler.
			MainTabActivity.msgHandle.sendEmptyMessage(2);
			this.getSharedPreferences("config",MODE_PRIVATE).edit().putBoolean("initlang",true).commit();
		}
	}

	/**
	 * Stores AppDataPath as "apppath" and restarts the activity with a filter copy of its intent.
	 * The next onCreate uses the internal folder, and because "installed" is false it copies
	 * again.
	 */
	private void resetActivity(){
		this.getSharedPreferences("config",MODE_PRIVATE).edit()
		.putString("apppath",AppDataPath).commit();
		Intent reIntent = getIntent().cloneFilter();
		finish();
		startActivity(reIntent);
	}
	/**
	 * Removes "apppath" and "installed" and then restarts. Without "installed" the next onCreate
	 * copies the databases again, and the folder falls back to the current defaultDBPath.
	 */
	private void resetApp(){
		this.getSharedPreferences("config",MODE_PRIVATE).edit()
		.remove("apppath").commit();
		this.getSharedPreferences("config",MODE_PRIVATE).edit()
		.remove("installed").commit();
		Intent reIntent = getIntent().cloneFilter();
		finish();
		startActivity(reIntent);
	}
	
/**	 * 解压一个压缩文档 到指定位置  
 	* @param zipStream 压缩包的输入流
 	* @param outputDirectory 解压目录
 	*/  
	 static void unzip(InputStream zipStream,String outputDirectory) throws IOException {  
		 // For each entry the output folder is created one level deep. A directory entry becomes a
		 // subfolder with its trailing slash removed. A file entry is written through a 1 MiB
		 // buffer, and the stream is closed in the finally block even on failure.
		 ZipInputStream in=new ZipInputStream(zipStream);
		 try{
			 ZipEntry entry=in.getNextEntry();  
			 while(entry!=null){  
				 File file=new File(outputDirectory);
				 file.mkdir();  
				 if(entry.isDirectory()){
					 String name=entry.getName();  
					 name=name.substring(0,name.length()-1);  
					 File file1=new File(outputDirectory+File.separator+name);  
					 file1.mkdir();
	 	        }else{  
					 File file1=new File(outputDirectory+File.separator+entry.getName());  
					 file1.createNewFile();  
					 FileOutputStream out=new FileOutputStream(file1);
					 try{
						 int bsize = 1024*1024;
						 byte[] buf = new byte[bsize]; 
						 for(;;){
							 // read returns -1 at the end of the current entry, not the whole
							 // archive. getNextEntry then moves to the next one.
							 bsize = in.read(buf);
							 if (bsize==-1)  
								 break;
							 out.write(buf,0,bsize);	
						 }  
					 }finally{
						 out.close();
					 }
					 // Each file allocates its own 1 MiB buffer, and a collection is requested
					 // after each file is written.
					 System.gc();
				 }
				 entry=in.getNextEntry();  
			 }  
		 }finally{
			 in.close();
		 }
	 }
	 	 
	/**
	 * Created on the UI thread, so messages sent from copydb's thread run here. Messages are
	 * handled in order, so 0 creates pdialog before 1 dismisses it.
	 */
	private Handler msgHandle = new Handler(){		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				pdialog = ProgressDialog.show(DictionaryActivity.this, ""
						,getString(R.string.firststart));
				break;
			case 1:
				pdialog.dismiss();
				break;
			}
		}		
	};
	
	private TextWatcher watcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable arg0) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Cleared on every change, so an empty search box leaves an empty list.
			listword.clear();
			listdescription.clear();
			if(s.length()>0){
				Cursor result = null;
				// The lowercased first character picks the table. "Apple" queries dict_a in ecdb
				// with the pattern "Apple%". Any non-Latin character goes to cedb, using the table
				// for its pinyin initial, or plain "cedict" when PinyinUtil returns no Latin
				// letter.
				char firstchar = Character.toLowerCase(s.charAt(0));
				if(firstchar >= 'a' && firstchar <= 'z'){//normal word
					DictionaryActivity.isChinese = false;//display as English data
					String table= "dict_"+firstchar;
					String[] columns = {"word","description"};
					String selection = "word like ?";
					String[] selectionArgs = {s+"%"};
					try{
						result = ecdb.query(table, columns, selection, selectionArgs, null, null, null,"30");
					}
					catch(SQLiteDatabaseCorruptException e){
						// A corrupt database triggers resetApp, which clears the install flags and
						// restarts so the files are copied again.
						resetApp();
						e.printStackTrace();
					}
				}else{//specific word, and suppose there is no other language
					DictionaryActivity.isChinese = true;//display as Chinese data
					char fchar = PinyinUtil.getPinyingHeadByChar(firstchar);
					String table= "cedict";
					if(fchar >= 'a' && fchar <= 'z')
						table = "cedict_"+fchar;//table by pinyin initial
					String key = "simWord";
					// The traditional column is searched under the same language conditions
					// DetailActivity uses to keep traditional characters. Otherwise the simplified
					// column is searched.
					if((MainTabActivity.language == 0 && Language.LOCAL_IS_CHINESE_TRADITIONAL())
							||(MainTabActivity.language == 2))
						key = "traWord";
					String[] columns = {key,"description"};
					String selection = key+" like ?";
					String[] selectionArgs = {s+"%"};	
					try{
						result = DictionaryActivity.cedb.query(table, columns, selection, selectionArgs, null, null, null,"30");
					}
					catch(SQLiteDatabaseCorruptException e){
						resetApp();
						e.printStackTrace();
					}					
				}	
				// result stays null when the query threw. Otherwise column 0 (the word) and column
				// 1 (the description) are appended row by row, at most 30 rows.
				if(result!=null){
					result.moveToFirst();
					while(!result.isAfterLast()){
						listword.add(result.getString(0));
						listdescription.add(result.getString(1));
						result.moveToNext();
					}
					result.close();
				}
			}
			// Called even when nothing matched, so the list empties on screen.
			listAdapter.notifyDataSetChanged();	
		}
		
	};
	
	private class ListAdapter extends BaseAdapter {
		private Context mContext;
		public ListAdapter(Context context){
			mContext=context;
		}
		public int getCount() {
			return listword.size();
		}
		/**
		 * Returns the position, not the data. The click handler reads listword and listdescription
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses a recycled TextView when one is given and styles a new one only when convertView
		 * is null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView holder;
			if(convertView==null){
				holder = new TextView(mContext);
				holder.setBackgroundResource(R.drawable.main_list_item);
				holder.setTextSize(22);
				holder.setTextColor(Color.BLACK);
				holder.setTypeface(null,Typeface.BOLD);
				holder.setPadding(18, 12, 0, 12);
				convertView=holder; 	
			}else
				holder=(TextView)convertView;	
			holder.setText(listword.get(position));
			return convertView;
		} 
	}
	
	/**
	 * Looks up an exact match and returns null when nothing is found. For a Chinese word the first
	 * pass uses simWord, or traWord under the traditional setting. A miss with isSecond false
	 * retries once with isSecond true, which swaps the column, so "書" typed under the simplified
	 * setting misses simWord and is found in traWord. For English words the retry repeats the same
	 * query.
	 */
	public static Intent getDetailIntent(Context context,String word,boolean isSecond){
		Intent intent = null;
		Cursor result = null;
		char firstchar = Character.toLowerCase(word.charAt(0));
        boolean chineseWord = false;
		if (firstchar >= 'a' && firstchar <= 'z') {//normal word
			String table= "dict_"+firstchar;
			String[] columns = {"word","description"};
			String selection = "word = ?";
			String[] selectionArgs = {word};
			result = ecdb.query(table, columns, selection, selectionArgs, null, null, null,"30");
		}else{//specific word
            chineseWord = true;
			char fchar = PinyinUtil.getPinyingHeadByChar(firstchar);
			String table= "cedict";
			if(fchar >= 'a' && fchar <= 'z')
				table = "cedict_"+fchar;
			String key = "simWord";
			if(isSecond)
				key = "traWord";
			if((MainTabActivity.language == 0 && Language.LOCAL_IS_CHINESE_TRADITIONAL())
					||(MainTabActivity.language == 2)){
				key = "traWord";
				if(isSecond)
					key = "simWord";
			}
			String[] columns = {key,"description"};
			String selection = key+" = ?";
			String[] selectionArgs = {word};	
			result = cedb.query(table, columns, selection, selectionArgs, null, null, null,"30");	
		}	
		// moveToFirst returns false for an empty cursor, which sends control to the retry branch.
		if(result!=null&&result.moveToFirst()){
			intent = new Intent();
			intent.setClass(context, DetailActivity.class);
			intent.putExtra("lang", "en");
			String description = result.getString(1);
            if(chineseWord){
            	String[] engtra = description.split("/");
            	StringBuilder desBuilder=
            		new StringBuilder("<h2>"+TextUtils.htmlEncode(word)+"</h2>");//which mean to add the word
            	desBuilder.append("<h5>["+TextUtils.htmlEncode(String.valueOf(PinyinUtil.hanziToPinyin(word)))+"]"+"</h5><ol>");
            	for(String eng : engtra){//which mean to map English to Chinese
            		desBuilder.append("<li><h4>"+TextUtils.htmlEncode(eng)+"</h4></li>");
            	}
            	desBuilder.append("</ol>");
            	description = desBuilder.toString();
            	intent.putExtra("lang", "zh");//which mean to show it is a Hanzi in DetailActivity
            }
            intent.putExtra("word", word);
			intent.putExtra("description", description);
		}else if(!isSecond)
			intent = getDetailIntent(context, word, true);		
		// The cursor is closed only after any retry has returned, and the retry's intent, possibly
		// null, is passed back.
		if(result!=null)
			result.close();
		return intent;
	}
	
}
