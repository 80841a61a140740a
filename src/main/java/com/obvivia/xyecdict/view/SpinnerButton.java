/*
 * A button that works as a drop-down selector over a string array. Each click builds a popup
 * holding a list view, whose adapter reads the button's datalist. Tapping a row calls setPosition,
 * which stores the index, copies that string into the button's text and closes the popup.
 * setDatalist must come before setPosition, and the list shows no rows while the array is null.
 */
package com.obvivia.xyecdict.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvivia.xyecdict.R;

public class SpinnerButton extends Button{
    private Context context;
    private LayoutInflater mLayoutInflater;
    /**
     * Index of the last chosen entry; it stays 0 until setPosition is first called.
     */
    private int mPosition;

    /**
     * The adapter reads this array each time rows are drawn, so replacing it changes what the next
     * popup lists.
     */
    private String[] datalist;

    public SpinnerButton(Context context) {
        super(context);
        init(context);
    }

    public SpinnerButton(Context context, AttributeSet attrs){
        super(context,attrs);
        init(context);
    }

    public SpinnerButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors so every way of building the button gets the click
     * listener.
     */
    private void init(Context context){
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        setOnClickListener(new SpinnerButtonOnClickListener());
    }

    public void setDatalist(String [] datalist){
        this.datalist = datalist;
    }

    public int getPosition(){
        return mPosition;
    }

    public void setPosition(int position){
        mPosition = position;
        // Requires a non-null datalist and a position from 0 to length-1; with three entries,
        // position 3 throws.
        setText(datalist[position]);
    }

    class SpinnerButtonOnClickListener implements OnClickListener {


        @Override
        public void onClick(View v) {
            // A new popup is built on every click, so it starts hidden and is shown below the
            // button.
            SpinnerDropDownItems  dropDownItems = new SpinnerDropDownItems();
            if(!dropDownItems.isShowing()){
                dropDownItems.showAsDropDown(SpinnerButton.this);
            }
        }
    }

    class SpinnerDropDownItems extends PopupWindow{
        private LinearLayout mLayout;
        private ListView mListView;

        public SpinnerDropDownItems(){
            super(context);
            mLayout = new LinearLayout(context);
            mLayout.setOrientation(LinearLayout.VERTICAL);
            mListView = new ListView(context);
            // The list takes the button's layout width, so the button must already have layout
            // params from its parent.
            mListView.setLayoutParams(new ViewGroup.LayoutParams(
                    SpinnerButton.this.getLayoutParams().width,ViewGroup.LayoutParams.WRAP_CONTENT));
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setAdapter(new SpinnerButtonAdapter());
            mListView.setOnItemClickListener(new ListViewOnItemClickedListener());
            mLayout.addView(mListView);

            mListView.setBackgroundColor(Color.rgb(146,191,235));
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setContentView(mLayout);
            this.setFocusable(true);
            mLayout.setFocusableInTouchMode(true);
            // Drawable alpha runs from 0 to 255, so 68 leaves the popup background about 27%
            // opaque.
            this.getBackground().setAlpha(68); // 设置背景透明度
        }

        class ListViewOnItemClickedListener implements  AdapterView.OnItemClickListener {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the index into datalist.
                SpinnerButton.this.setPosition(position);
                dismiss();
            }
        }

        public class SpinnerButtonAdapter extends BaseAdapter
        {

            @Override
            public int getCount() {
                // A null array gives an empty list instead of an exception.
                if(datalist == null)
                    return 0;
                else
                    return datalist.length;
            }

            @Override
            public Object getItem(int position) {
                // Rows are looked up by position only, so no item object or stable id is supplied.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            public View getView(int position, View contentView, ViewGroup parent) {
                if (contentView == null)
                    contentView = mLayoutInflater.inflate(R.layout.spinner_item,parent,false);

                TextView tv = (TextView) contentView.findViewById(R.id.spinner_dropdown_item_textview);
                tv.setText(datalist[position]);

                return contentView;
            }
        }


    }
}
