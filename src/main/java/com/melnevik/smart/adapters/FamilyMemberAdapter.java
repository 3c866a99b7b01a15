/*
 * Shows the members bound to the current device, one row each with an admin or user icon, the
 * relation and the phone number. The logged-in user's own row offers a relationship button that
 * opens a text dialog, whose result comes back through onTextSet. For an admin, the other rows
 * offer an unbind button. Both operations call clientJNI on a new thread and post a Message to
 * MyHandler (what 0 for unbind, 1 for relation), which dismisses the shared progress dialog, shows
 * a toast and updates data. If the progress dialog's 5000L timer runs out first, it closes itself
 * with a timeout toast.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.widgets.MyTextEntryDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import tsvClient.pkg.clientJNI;

public class FamilyMemberAdapter extends BaseAdapter implements MyTextEntryDialog.IOnTextSetListener
{
    List<FamilyMemberNode> data;
    LayoutInflater mInflater = null;
    /**
     * Created with the adapter, so results from worker threads are handled on the thread that
     * built the adapter.
     */
    MyHandler handler;
    /**
     * Dialog id passed to MyTextEntryDialog. onTextSet does not check it, since this is the only
     * dialog used.
     */
    final int IDENTIFY_EDIT_RELATION = 1;
    
    /**
     * Phone number from the last unbind click. Workers use a final copy, and the handler reads the
     * number from the message bundle instead.
     */
    String unBindUser = null;
    String newRelation = null;
    Context fcontext = null;
    
    public FamilyMemberAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
        fcontext = context;
        handler = new MyHandler(this);

    	progressDialog = MyProgressDialog.createProgressDialog(fcontext, false, 5000L, 
    			new MyProgressDialog.OnTimeOutListener() {			
			@Override
			public void onTimeOut(MyProgressDialog dialog) {
				if(dialog != null)
				{
					MyAppContext.makeToast(R.string.timeout);
					dialog.dismiss();
				}
			}
		}
    	);
    }
    
    public FamilyMemberAdapter setData(List<FamilyMemberNode> data)
    {
    	this.data = data;
    	return this;
    }
    
    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return  data == null || data.size() <= position ? null : data.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
    
	/**
	 * Removes only the first member with that phone number and returns at once, so the for-each
	 * loop never continues after the list has changed. Returns false when nobody matches.
	 */
	public boolean removeItemByNum(String number)
	{
		for(FamilyMemberNode node : data)
		{
			if(node.getCellphone().equals(number))
			{
				data.remove(node);
				this.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}
    
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
        RelativeLayout item = (RelativeLayout)convertView;

        if (convertView == null)
        {
            item = (RelativeLayout) mInflater.inflate(R.layout.family_member_item, null);            	
        }

        ImageView family_member_role_imageview = (ImageView)item.findViewById(R.id.family_member_role_imageview);
        TextView family_member_name_textview = (TextView)item.findViewById(R.id.family_member_name_textview);
        TextView family_member_phone_textview = (TextView)item.findViewById(R.id.family_member_phone_textview);
        Button family_member_power_button = (Button)item.findViewById(R.id.family_member_power_button);

        // isAdmin is compared as the string "1"; any other value shows the user icon.
        family_member_role_imageview.setImageResource(data.get(pos).getIsAdmin().equals("1") ? R.drawable.ic_admin : R.drawable.ic_user);
        family_member_name_textview.setText(data.get(pos).getRelation());
        family_member_phone_textview.setText(data.get(pos).getCellphone());
        
        if(data.get(pos).getCellphone().equals(MyAppContext.getInstance().getLoginUserId()))//设置自己的Relation
        {
        	family_member_power_button.setVisibility(View.VISIBLE);
        	family_member_power_button.setText(R.string.relationship);
        	family_member_power_button.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				editRelationship();
    			}
    		});
        }
        else
        {
        	// For non-admins, INVISIBLE hides the button while keeping its space in the row
        	// layout.
        	if(!MyAppContext.getInstance().isAdminOfCurrentDev())//不是管理员则隐藏
        	{
        		family_member_power_button.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
        		family_member_power_button.setClickable(true);
        		family_member_power_button.setText(R.string.unbind);
        		family_member_power_button.setVisibility(View.VISIBLE);
        		family_member_power_button.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// The number comes from the phone text of the clicked row, found through
        				// the button's parent rather than through pos, so it matches what the row
        				// currently shows.
        				RelativeLayout parent = (RelativeLayout)v.getParent();
        				
        				unBindUser = ((TextView)parent.findViewById(R.id.family_member_phone_textview)).getText().toString();
        				
        				Log.i("FamilyFragment", "unbind user=" + unBindUser);
        				// Copied into a final local because the worker thread needs it and a later
        				// click can change the field.
        				final String user = unBindUser;
        				
        				progressDialog.show();
                		//在线程里处理
                        new Thread(new Runnable() {
        					@Override
        					public void run() {
        						int ret = clientJNI.TSV_C_UnBindDeviceFromUser(
        								MyAppContext.getInstance().hLoginId, MyAppContext.getInstance().getCurrentNode().getGUID(), user, 0, 5000);
        						Bundle data = new Bundle();
        						data.putString("unBindUser", user);
        						Message msg = new Message();
        						msg.what = 0;
        						msg.arg1 = ret;
        						msg.setData(data);
        						// The result code goes in arg1 and the number in the bundle, so
        						// the handler can act without reading shared fields.
        						handler.sendMessage(msg);
        					}
        				}).start();
        			}
        		});
        	}
        }
        
        return item;
	}

    /**
     * Created once in the constructor and shared by both operations, so each new request shows the
     * same dialog.
     */
    MyProgressDialog progressDialog = null;

	private void editRelationship()
	{
		// Opens with empty initial text; the entered value arrives in onTextSet.
		MyTextEntryDialog textEntry = new MyTextEntryDialog(fcontext, IDENTIFY_EDIT_RELATION, fcontext.getString(R.string.relationship), "");
		textEntry.setTextMode(InputType.TYPE_CLASS_TEXT);
		textEntry.setOnTextSetListener(this);
		textEntry.show();
	}
	
	private void processModifyRelation(final String relation)
	{
		this.newRelation = relation;
		progressDialog.show();
        //在线程里处理
        new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = clientJNI.TSV_C_ModifyDevItem(MyAppContext.getInstance().hLoginId, MyAppContext.getInstance().getCurrentNode().getGUID(),
						2, relation, 5000);
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = ret;
				Bundle data = new Bundle();
				data.putString("newRelation", relation);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	static class MyHandler extends Handler
	{
        /**
         * The weak reference lets the adapter be collected while a message is still pending;
         * messages that arrive after that are ignored.
         */
        WeakReference<FamilyMemberAdapter> mAdapter;   

        MyHandler(FamilyMemberAdapter adapter) 
        {  
        	mAdapter = new WeakReference<FamilyMemberAdapter>(adapter); 
        }   
		
        @Override
        public void handleMessage(Message msg)
        {
        	FamilyMemberAdapter theAdapter = mAdapter.get();
        	if(theAdapter != null)
        	{
	    		switch (msg.what) {
				case 0:
					theAdapter.progressDialog.dismiss();
					// 57618: 设备未绑定
					if(msg.arg1 == 57618)
	        		{
	        			// A member who is already not bound is treated like a success: the row is
	        			// removed, just as for arg1 0.
	        			MyAppContext.makeToast(R.string.toast_device_not_bind);
						String unBindUser = msg.getData().getString("unBindUser");
						theAdapter.removeItemByNum(unBindUser);
	        		}
	        		else if(msg.arg1 == 0)
	        			{
	        				MyAppContext.makeToast(R.string.ok);
						String unBindUser = msg.getData().getString("unBindUser");
						theAdapter.removeItemByNum(unBindUser);
					}
					// 57744: 超时
					else if(msg.arg1 == 57744)
					{
			    		MyAppContext.makeToast(R.string.timeout);
					}
					else
					{
						MyAppContext.makeToast(R.string.fail);
					}
					break;
				case 1:
					theAdapter.progressDialog.dismiss();
					if(msg.arg1 == 0)
					{
						String strRelation = msg.getData().getString("newRelation");
						MyAppContext.makeToast(R.string.ok);
						// On success the stored relation for this user and device is synced. Then
						// every row whose phone equals the login id gets the new relation before
						// the list redraws.
						MyAppContext.getInstance().syncUserGroupRelation(
								MyAppContext.getInstance().getCurrentNode().getGUID(), 
								MyAppContext.getInstance().getLoginUserId(), strRelation);
						
						for(FamilyMemberNode node : theAdapter.data)
						{
							if(node.getCellphone().equals(MyAppContext.getInstance().getLoginUserId()))
				        	{
				        		node.setRelation(strRelation);
				        	}
						}
        				theAdapter.notifyDataSetChanged();
					}
					else
					{
						MyAppContext.makeToast(R.string.fail);
					}
					break;
		
				default:
					break;
				}
	            
	            super.handleMessage(msg);	
            }
        }
	}
	
	@Override
	public void onTextSet(int identify, String content)
	{
		// Any identify value is treated as the relationship dialog and starts the modify request
		// with the entered text.
		processModifyRelation(content);
	}
}
