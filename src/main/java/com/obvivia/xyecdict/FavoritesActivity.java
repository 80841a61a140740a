/*
 * Shows the words saved in the "bookmark" preferences as a list grouped by first letter, lets a
 * letter bar jump to a group, and lets the user select and delete entries. resetbmList reads the
 * stored keys, tags each with a letter from getAlpha, sorts them, and hands the result to a fresh
 * ListAdapter, whose constructor rebuilds the alphaIndexer that the letter bar reads. Edit mode is
 * the isEdit flag plus selectedMap keyed by word; the click handlers change them and call
 * notifyDataSetChanged so getView redraws icons and highlights. Scroll position is saved when
 * scrolling stops and restored in onResume after the list is rebuilt.
 */
package com.obvivia.xyecdict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivia.xyecdict.util.PinyinUtil;
import com.obvivia.xyecdict.view.LetterListBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoritesActivity extends Activity {
	private ImageButton ibtn_edit;
	private Button btn_del,btn_cancel,btn_checkall;
	private ListView bmListview;
	private LetterListBarView letterListView;
	/**
	 * Maps each section letter to the index of its first row; every ListAdapter constructor
	 * rebuilds it, so it matches the adapter currently set.
	 */
	private HashMap<String,Integer> alphaIndexer;
	/**
	 * Holds at index i the letter of row i when that row starts a group, and null otherwise.
	 */
	private String[] sections;
	private BaseAdapter adapter;
	private boolean isEdit=false;
	/**
	 * Each entry is {letter, word}, sorted by letter then word; the word is also the preferences
	 * key.
	 */
	private List<String[]> bmlist=new ArrayList<String[]>();
	/**
	 * Words selected in edit mode; only the presence of a key matters, and the value is always
	 * true.
	 */
	private Map<String,Boolean> selectedMap=new HashMap<String,Boolean>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_favorites);
		ibtn_edit=(ImageButton)findViewById(R.id.ibtn_edit);
		btn_del=(Button)findViewById(R.id.btn_del);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_checkall=(Button)findViewById(R.id.btn_checkall);
		bmListview=(ListView)findViewById(R.id.list_view);
		letterListView = (LetterListBarView) findViewById(R.id.letterListBarView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        bmListview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
            	if(isEdit){
            		// Toggles the tapped word's selection; because it is keyed by word, rows are
            		// matched by text rather than by position.
            		if(selectedMap.get(bmlist.get(position)[1])!=null){
            			selectedMap.remove(bmlist.get(position)[1]);
            		}else{
            			selectedMap.put(bmlist.get(position)[1],true);
            		}
            		// With a selection the label is the delete string followed by the count, e.g.
            		// three selected gives " (3)" appended, and the button is disabled at zero.
            		if(selectedMap.size()>0){
                		btn_del.setText(getString(R.string.delete)+" ("+selectedMap.size()+")");
                		btn_del.setEnabled(true);
                	}else{
                		btn_del.setText(getString(R.string.delete));
                		btn_del.setEnabled(false);
                	}
            		adapter.notifyDataSetChanged();
            	}else{
	            	// Outside edit mode this opens the word's detail, and a null intent starts
	            	// nothing; the start and the transition go through MainTabActivity's context
	            	// rather than this activity.
	            	Intent in=DictionaryActivity.getDetailIntent(FavoritesActivity.this, bmlist.get(position)[1], false);
	            	if(in!=null){
	        	    	MainTabActivity.getContext().startActivity(in);
	        	    	MainTabActivity.getContext().overridePendingTransition(R.anim.push_left_in, R.anim.delayanim);
	            	}
            	}
            }
        });
        ibtn_edit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				isEdit=true;
				btn_del.setVisibility(View.VISIBLE);
				btn_cancel.setVisibility(View.VISIBLE);
				btn_checkall.setVisibility(View.VISIBLE);
				ibtn_edit.setVisibility(View.GONE);
				// Entering edit mode always starts with nothing selected.
				selectedMap.clear();
				btn_del.setText(getString(R.string.delete));
				adapter.notifyDataSetChanged();
			}
		});
        btn_cancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				isEdit=false;
				btn_del.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
				btn_checkall.setVisibility(View.GONE);
				ibtn_edit.setVisibility(View.VISIBLE);
				// The selection is left as is here; it is cleared the next time edit mode is
				// entered.
				adapter.notifyDataSetChanged();
			}
		});
        btn_del.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(selectedMap.size()>0){
					SharedPreferences sp=getSharedPreferences("bookmark",MODE_PRIVATE);
					SharedPreferences.Editor editer=sp.edit();
					Set<String> key_set=selectedMap.keySet();
					for(String key:key_set){
						// Each selected word is its own preferences key, so removing the key drops
						// the bookmark.
						editer.remove(key);
					}
					editer.commit();
					// Rebuilds the list from preferences, then re-runs the edit button's handler,
					// which keeps edit mode on with an empty selection and the plain delete label.
					resetbmList();
					ibtn_edit.performClick();
				}
			}
		});
        btn_checkall.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Acts as a toggle: if the selection count equals the row count it clears
				// everything, otherwise it selects every row.
				if(selectedMap.size()==bmlist.size()){
					selectedMap.clear();
				}else{
					for(String[] key:bmlist){
						selectedMap.put(key[1],true);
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
        bmListview.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the first visible row only when scrolling stops, while the pixel offset of
				// the first child is read on every state change, so onResume can restore the exact
				// position.
				if(scrollState==OnScrollListener.SCROLL_STATE_IDLE)
					scrollPos=bmListview.getFirstVisiblePosition();
				if(bmlist!=null){
					View cellView = bmListview.getChildAt(0);
					if(cellView != null)
						scrollTop = cellView.getTop();
					else
						scrollTop = 0;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
        	
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on each resume so bookmarks added elsewhere appear, and the saved
		// position is applied after the new adapter is set.
		resetbmList();
		bmListview.setSelectionFromTop(scrollPos, scrollTop);
	}
	
	private void resetbmList(){
		bmlist.clear();
		SharedPreferences sp=getSharedPreferences("bookmark",MODE_PRIVATE);
		// Only the keys are used; the stored values are ignored.
		Map<String,Long> bmMap=(Map<String,Long>)sp.getAll();
		Object[] keyArray=new Object[bmMap.size()];
		int i=0;
		for(String key:bmMap.keySet()){
			String alpha=getAlpha(PinyinUtil.hanziToPinyin(key));
			// Prefixing the one-character letter makes the sort group by letter first, then by
			// word, e.g. "a"+"cat" and "b"+"bee" sort as "acat", "bbee"; '#' sorts before 'a' to
			// 'z', so words without a letter come first.
			keyArray[i]=alpha+key;
			i++;
		}
		Arrays.sort(keyArray);
		for(Object key:keyArray){
			// Splits the sort key back apart: character 0 is the letter and the rest is the word,
			// which holds because getAlpha always returns exactly one character.
			bmlist.add(new String[]{key.toString().charAt(0)+"",key.toString().substring(1)});
		}
	    adapter = new ListAdapter(FavoritesActivity.this, bmlist);  
	    bmListview.setAdapter(adapter);  
	}
	
	/**
	 * Returns the lowercase first character of str when it is a to z, otherwise "#", and null or
	 * blank input also gives "#"; e.g. " Bei" gives "b" after trim and lowercasing, while "3d"
	 * gives "#".
	 */
	private String getAlpha(String str) {
		if (str == null)
		    return "#";
		
		if (str.trim().length() == 0)
		    return "#";
		
		char c = str.toLowerCase().trim().substring(0, 1).charAt(0);
		// 判断首字母是否是英文字母
		if (c >= 'a' && c <= 'z') {
		    return c+"";
		} else {
		    return "#";
		}
    }

	private class ListAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private List<String[]> list;
		public ListAdapter(Context context,List<String[]> list){
			this.inflater =LayoutInflater.from(context);
			this.list = list;
				
		    // Records the index of the first row of each letter; the rows are sorted, so each
		    // letter's rows are contiguous, e.g. letters a, a, b give a→0 and b→2. The " " start
		    // value makes row 0 always begin a group, since no letter is a space.
		    alphaIndexer = new HashMap<String,Integer>();
	        sections = new String[list.size()];
	        
	        for (int i = 0; i < list.size(); i++) {
    	        String currentStr = list.get(i)[0];
    	        String previewStr = (i - 1) >= 0 ? list.get(i - 1)[0] : " ";
    	        if (!previewStr.equals(currentStr)) {
    	                        alphaIndexer.put(currentStr, i);
    	                        sections[i] = currentStr;
    	        }
	        }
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
	                convertView = inflater.inflate(R.layout.favorites_item, null);  
	                holder = new ViewHolder();
	                holder.alpha=(TextView)convertView.findViewById(R.id.alpha);
	                holder.ll_item=(LinearLayout)convertView.findViewById(R.id.ll_item);
	                holder.word=(TextView)convertView.findViewById(R.id.word);
	                holder.iv_del=(ImageView) convertView.findViewById(R.id.iv_del);
	                convertView.setTag(holder);  
	        } else {
	                holder = (ViewHolder) convertView.getTag();  
	        }  
	        String[] cv= list.get(position);
	        holder.word.setText(cv[1]);
	        String currentStr = list.get(position)[0];
	        String previewStr;
	        if((position - 1) >= 0){
	        	previewStr = list.get(position - 1)[0];
	        }
	        else{
	        	previewStr = " ";
	        }
	        // A row shows the letter header only when its letter differs from the row above,
	        // matching the groups recorded in alphaIndexer.
	        if (!previewStr.equals(currentStr)) {
	                        holder.alpha.setVisibility(View.VISIBLE);
	                        holder.alpha.setText(currentStr);
	        } else {
	                	holder.alpha.setVisibility(View.GONE);
	        }
	        // Views are recycled, so every branch sets both the icon and the background to undo
	        // whatever a previous row left there.
	        if(isEdit){
	        	holder.iv_del.setVisibility(View.VISIBLE);
	        	if(selectedMap.get(cv[1])!=null){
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
	        TextView alpha;  
	        TextView word;    
	        ImageView iv_del;
	    }  
	        
	}
	
	/**
	 * First visible row and its top offset in pixels, saved by the scroll listener and restored in
	 * onResume.
	 */
	int scrollPos=0;
	int scrollTop=0;
	private class LetterListViewListener implements LetterListBarView.OnTouchingLetterChangedListener {//实现ListBar接口

        public void onTouchingLetterChanged(final String s) {
        	// Bar letters are lowercased to match the keys from getAlpha; touching a letter with
        	// no bookmarks does nothing.
        	if (alphaIndexer.get(s.toLowerCase()) != null) {
	            int position = alphaIndexer.get(s.toLowerCase());
	            bmListview.setSelection(position);
        	}      

        }

	}
}
