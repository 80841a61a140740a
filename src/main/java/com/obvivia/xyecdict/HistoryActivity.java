/*
 * Lists recently viewed words stored in the "history" preferences as word-to-timestamp pairs,
 * newest first, and lets the user select and delete entries. clearResetHistory sorts the
 * timestamps, matches each back to its word, deletes all but the newest 200 from storage, and
 * installs a new ListAdapter over the kept rows. Edit mode is the isEdit flag with selectedMap
 * keyed by word; the edit button toggles it, and the delete button removes the selected keys,
 * reloads, and turns edit mode off by clicking that button. The back key and the return button
 * both finish with the same exit animation.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HistoryActivity extends Activity{
	private Button btn_return,btn_edit,btn_del,btn_checkall;
	private ListView historyListview;
	private BaseAdapter adapter;
	private boolean isEdit=false;
	/**
	 * Each row is {word, timestamp as Long}, ordered newest first.
	 */
	private List<Object[]> historyList=new ArrayList<Object[]>();
	private Map<String,Boolean> selectedMap=new HashMap<String,Boolean>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		btn_return=(Button)findViewById(R.id.btn_return);
		btn_edit=(Button)findViewById(R.id.btn_edit);
		btn_del=(Button)findViewById(R.id.btn_del);
		btn_checkall=(Button)findViewById(R.id.btn_checkall);
		historyListview=(ListView)findViewById(R.id.list_view);
        historyListview.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
            	if(isEdit){
            		// The word is held as Object but is the String taken from the preferences key
            		// set, so lookup and removal match the toString form stored below.
            		if(selectedMap.get(historyList.get(position)[0])!=null){
            			selectedMap.remove(historyList.get(position)[0]);
            		}else{
            			selectedMap.put(historyList.get(position)[0].toString(),true);
            		}
            		if(selectedMap.size()>0){
                		btn_del.setText(getString(R.string.delete)+" ("+selectedMap.size()+")");
                		btn_del.setEnabled(true);
                	}else{
                		btn_del.setText(getString(R.string.delete));
                		btn_del.setEnabled(false);
                	}
            		adapter.notifyDataSetChanged();
            	}else{
	            	// Outside edit mode this opens the word's detail from this activity; a null
	            	// intent starts nothing.
	            	Intent in=DictionaryActivity.getDetailIntent(HistoryActivity.this,historyList.get(position)[0].toString(), false);
	            	if(in!=null){
	            		System.out.println("in!=null");
	        	    	startActivity(in);
	        	    	overridePendingTransition(R.anim.push_left_in, R.anim.delayanim);
	            		
	            	}
            	}
            }
        });
        btn_edit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The same button enters and leaves edit mode; entering clears the selection and
				// resets the delete label, while leaving keeps the selection until the next entry.
				isEdit=!isEdit;
				if(isEdit){
					btn_return.setVisibility(View.GONE);
					btn_checkall.setVisibility(View.VISIBLE);
					btn_del.setVisibility(View.VISIBLE);
					btn_edit.setText(getString(R.string.cancel));
					selectedMap.clear();
					btn_del.setText(getString(R.string.delete));
				}else{
					btn_return.setVisibility(View.VISIBLE);
					btn_checkall.setVisibility(View.GONE);
					btn_del.setVisibility(View.GONE);
					btn_edit.setText(getString(R.string.editing));
				}
				adapter.notifyDataSetChanged();
			}
		});
        btn_del.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(selectedMap.size()>0){
					SharedPreferences sp=getSharedPreferences("history",MODE_PRIVATE);
					SharedPreferences.Editor editer=sp.edit();
					Set<String> key_set=selectedMap.keySet();
					for(String key:key_set){
						editer.remove(key);
					}
					editer.commit();
					// Reloads from preferences, then clicks the edit button, which flips isEdit
					// back to false and restores the normal bar.
					clearResetHistory();
					btn_edit.performClick();
				}
			}
		});
        btn_return.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.delayanim, R.anim.push_up_out);
			}
		});
        btn_checkall.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Acts as a toggle: if every row is already selected it clears all, otherwise it
				// selects every word.
				if(selectedMap.size()==historyList.size()){
					selectedMap.clear();
				}else{
					for(Object key[]:historyList){
						selectedMap.put(key[0].toString(),true);
					}
				}
				if(selectedMap.size()>0){
            		btn_del.setText(getString(R.string.delete)+" ("+selectedMap.size()+")");
            		btn_del.setEnabled(true);
            	}else{
            		btn_del.setText(getString(R.string.delete));
            		btn_del.setEnabled(false);
            	}
        		adapter.notifyDataSetChanged();
			}
		});
        clearResetHistory();
	}
	
	private void clearResetHistory(){
		SharedPreferences sp=getSharedPreferences("history",MODE_PRIVATE);
		Map<String,Long> historyMap=(Map<String,Long>)sp.getAll();
		SharedPreferences.Editor editer=sp.edit();
		// An empty typed array lets toArray return a Long[] sized to the number of stored values.
		Long[] datetime={};
		datetime=historyMap.values().toArray(datetime);
		Arrays.sort(datetime);
		historyList.clear();
		Map<String,Long> unmatched=new HashMap<String,Long>(historyMap);
		// Walks the timestamps from newest to oldest, so historyList ends up newest first.
		for(int i=datetime.length-1;i>=0;i--){
			String key=null;
			// Finds the word by matching its time, taking the first key not yet taken, so words
			// with the same time each come once. The pass is therefore quadratic in the number of
			// stored entries.
			for(String word:unmatched.keySet()){
				if(historyMap.get(word).longValue()==datetime[i].longValue()){
					key=word;
					break;
				}
			}
			unmatched.remove(key);
			// Past 200 entries the oldest are deleted from storage: with 205 entries, indices 0 to
			// 4 satisfy i < 5 and are removed, and the other 200 are listed.
			if(historyMap.size()>200 && i<historyMap.size()-200){
				editer.remove(key);
			}else{
				historyList.add(new Object[]{key,historyMap.get(key)});
			}
		}
		// Writes all the trimming removals queued in the loop in one commit.
		editer.commit();
	    adapter = new ListAdapter(HistoryActivity.this, historyList);  
	    historyListview.setAdapter(adapter);
	}
	
	/**
	 * Back closes the screen with the same animation as the return button and consumes the key;
	 * other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode==KeyEvent.KEYCODE_BACK) {  
			finish();
			overridePendingTransition(R.anim.delayanim, R.anim.push_up_out);
		  	handled = true;  
		} else {
		  	handled = super.onKeyDown(keyCode, event);  
		}
		return handled;
	}
	
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<Object[]> list;
		public ListAdapter(Context context,List<Object[]> list){
			this.inflater =LayoutInflater.from(context);
			this.list = list;
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
	        ViewHolder holder;  

	        if (convertView == null) {
                convertView = inflater.inflate(R.layout.history_item, null);  
                holder = new ViewHolder();
                holder.ll_item=(LinearLayout)convertView.findViewById(R.id.ll_item);
                holder.iv_del=(ImageView) convertView.findViewById(R.id.iv_del);
                holder.word=(TextView)convertView.findViewById(R.id.word);
                holder.datetime=(TextView)convertView.findViewById(R.id.datetime);
                convertView.setTag(holder);  
	        } else {
	                holder = (ViewHolder) convertView.getTag();  
	        }  
	        Object[] cv= list.get(position);
	        holder.word.setText(cv[0].toString());
	        // The stored value is read as milliseconds since the epoch and shown in the device
	        // locale's date format.
	        Date datetime=new Date(Long.parseLong(cv[1].toString()));
	        holder.datetime.setText(datetime.toLocaleString());
	        // Views are recycled, so every branch sets both the icon and the background to undo
	        // whatever a previous row left there.
	        if(isEdit){
	        	holder.iv_del.setVisibility(View.VISIBLE);
	        	if(selectedMap.get(cv[0])!=null){
	        		holder.iv_del.setImageResource(R.drawable.btn_remove_select);
	        		holder.ll_item.setBackgroundColor(Color.rgb(230, 245, 255));
	        	}else{
	        		holder.iv_del.setImageResource(R.drawable.btn_remove_none);
	        		holder.ll_item.setBackgroundColor(Color.TRANSPARENT);
	        	}
	        }else{
	        	holder.iv_del.setVisibility(View.GONE);
	        	holder.ll_item.setBackgroundColor(Color.TRANSPARENT);
	        }
	        return convertView;
		}

		private class ViewHolder {  
	        LinearLayout ll_item;  
	        TextView word;    
	        TextView datetime;
	        ImageView iv_del;
	    }  
	        
	}
}
