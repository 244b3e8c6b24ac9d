/*
 * Turns a list of Message objects into chat rows: getView picks a left or right row layout from
 * each message's isLeft flag and fills the body and time text views, which both layouts share by
 * id. The row count is the list size.
 */
package com.jaldetec.customers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldetec.customers.R;
import com.jaldetec.customers.model.Message;

import java.util.List;

public class MessageListViewAdapter extends BaseAdapter{
	private final List<Message> messageList;
	private final Context context;
	
	/**
	 * The list is kept as passed, not copied.
	 */
	public MessageListViewAdapter(Context context, List<Message> objects) {
        this.messageList = objects;
        this.context = context;
    }
	
	public int getCount() {
        return messageList.size();
    }
	
	@Override
    public Object getItem(int position) {
        // No item object or id is exposed; rows are read only by position inside getView.
        return null;
    }
	
	@Override
    public long getItemId(int position) {
        return 0;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is read here, but each branch below overwrites v, so no row is reused.
		View v = convertView;
        LayoutInflater mInflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Each row is inflated anew, since left and right messages use different layouts
        boolean isLeft = messageList.get(position).isLeft();
        
        if(isLeft){
        	v = mInflater.inflate(R.layout.listview_item_messaging_left, parent,
        			false);
        	
        	TextView textView = 
        			(TextView) v.findViewById(R.id.listview_item_messaging_body_textView);
        	TextView textView2 = 
        			(TextView) v.findViewById(R.id.listview_item_messaging_status_textView);
        	// Body and time go into the same view ids in both layouts, so only the layout resource
        	// differs between the branches.
        	textView.setText(messageList.get(position).getBody());
        	textView2.setText(messageList.get(position).getTime());
        }
        else if(!isLeft){
        	v = mInflater.inflate(R.layout.listview_item_messaging_right, parent,
        			false);
        	
        	TextView textView = 
        			(TextView) v.findViewById(R.id.listview_item_messaging_body_textView);
        	TextView textView2 = 
        			(TextView) v.findViewById(R.id.listview_item_messaging_status_textView);
        	textView.setText(messageList.get(position).getBody());
        	textView2.setText(messageList.get(position).getTime());
        }

        return v;
	}
	
	class ViewHolder {
        EditText editText;

        public ViewHolder(EditText editText) {
           this.editText = editText;
        }
    }
}
