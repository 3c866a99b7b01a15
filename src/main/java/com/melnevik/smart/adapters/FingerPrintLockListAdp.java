/*
 * Renders a list of DeviceSensor entries as editable rows, each with a name field, the raw index,
 * and edit and save buttons. getView fills each row through the ViewHolder cached in the row's
 * tag, and it stores the row position in the tags of the name field and both buttons. The adapter
 * itself handles clicks on those buttons: onClick reads the position back from the tag. On save it
 * first copies the typed name into the list item, then calls the registered IOnButtonClick.
 * setData only swaps the list reference, so callers must call notifyDataSetChanged themselves.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

public class FingerPrintLockListAdp extends BaseAdapter implements View.OnClickListener
{
    List<DeviceSensor> data=null;
    LayoutInflater mInflater;
    /**
     * When false, the submenu icon is set INVISIBLE, so it still takes up its space in the row.
     */
    boolean m_showSubmenu=false;
    /**
     * Callback for the row buttons; index is the list position, and onSaveClicked receives the
     * name already written into the item.
     */
    public interface IOnButtonClick
    {
        void onEditClicked(int index);
        void onSaveClicked(int index,String newName);
    }
    IOnButtonClick listener=null;
    public FingerPrintLockListAdp setData(List<DeviceSensor> data) {
        this.data = data;
        return this;
    }
    public FingerPrintLockListAdp(Context context,boolean showSubmenu)
    {
        mInflater= LayoutInflater.from(context);
        m_showSubmenu=showSubmenu;
    }
    int editIndex=-1;
    public void setListener(IOnButtonClick _listener)
    {
        listener=_listener;
    }

    @Override
    public int getCount() {
        return data==null?0:data.size();
    }
    @Override
    public Object getItem(int position) {
        return data==null||data.size()<=position?null:data.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView gets a fresh layout whose ViewHolder attaches itself as the tag; a
        // recycled view reuses that holder, so tags and listeners are set again on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fingerprint_lock_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(m_showSubmenu)
        {
            holder.imv_showsubmenu.setVisibility(View.VISIBLE);
        }else
        {
            holder.imv_showsubmenu.setVisibility(View.INVISIBLE);
        }

        DeviceSensor fingerp=data.get(position);
        holder.ed_fp_name.setText(fingerp.name);
        holder.ed_fp_name.setTag(position);
        // The index is shown as stored, without padding or offset.
        holder.tv_fp_index.setText(""+fingerp.index);

        holder.bt_edit.setTag(position);
        holder.bt_edit.setOnClickListener(this);
        holder.bt_save.setTag(position);
        holder.bt_save.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.bt_edit:
            {
                int position=(Integer)v.getTag();
                if(listener!=null)listener.onEditClicked(position);
                break;
            }
            case R.id.bt_save:
            {
                int position=(Integer)v.getTag();
                // The name field is searched for under the save button's parent, so both must stay
                // inside the same ViewGroup in fingerprint_lock_item.
                TextView ed=(TextView)((ViewGroup)v.getParent()).findViewById(R.id.ed_fp_name);
                // The item is changed before the callback runs, so the adapter's data already
                // holds the new name when onSaveClicked is called.
                data.get(position).name=ed.getText().toString();
                if(listener!=null)listener.onSaveClicked(position,data.get(position).name);
                break;
            }
        }
    }
    class ViewHolder {
        TextView ed_fp_name, tv_fp_index;
        Button bt_edit, bt_save;
        ImageView imv_showsubmenu;

        public ViewHolder(View v) {
            imv_showsubmenu=(ImageView)v.findViewById(R.id.imv_showsubmenu);
            ed_fp_name = (TextView) v.findViewById(R.id.ed_fp_name);
            tv_fp_index = (TextView) v.findViewById(R.id.tv_fp_index);
            bt_edit = (Button) v.findViewById(R.id.bt_edit);
            bt_save = (Button) v.findViewById(R.id.bt_save);
            // Storing the holder as the row tag is what lets getView recover it from a recycled
            // convertView.
            v.setTag(this);
        }
    }
}
