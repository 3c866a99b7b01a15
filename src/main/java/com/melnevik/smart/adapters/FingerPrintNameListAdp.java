/*
 * Renders a list of FingerPrintName entries as editable rows, each with a name field, a numbered
 * label, and edit and save buttons. getView reuses the ViewHolder kept in the row's tag and stores
 * the row position in the tags of the name field and both buttons. The adapter itself is the click
 * listener: edit only reports the position, while save copies the row's typed text into the list
 * item and then reports the position and new name through IOnButtonClick. setData only replaces
 * the list reference, so the caller must call notifyDataSetChanged.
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
import com.melnevik.smart.data.FingerPrintName;

import java.util.List;

public class FingerPrintNameListAdp extends BaseAdapter implements View.OnClickListener
{
    List<FingerPrintName> data=null;
    LayoutInflater mInflater;
    /**
     * When false, the submenu icon is set GONE, so the row closes up its space.
     */
    boolean m_showSubmenu=false;
    public interface IOnButtonClick
    {
        void onEditClicked(int index);
        void onSaveClicked(int index,String newName);
    }
    IOnButtonClick listener=null;
    public FingerPrintNameListAdp setData(List<FingerPrintName> data) {
        this.data = data;
        return this;
    }
    public FingerPrintNameListAdp(Context context,boolean showSubmenu)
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
        if (convertView == null) {
            // This inflates the same fingerprint_lock_item layout as the lock list adapter, so the
            // view IDs used here are shared.
            convertView = mInflater.inflate(R.layout.fingerprint_lock_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(m_showSubmenu)
        {
            holder.imv_showsubmenu.setVisibility(View.VISIBLE);
        }else
        {
            holder.imv_showsubmenu.setVisibility(View.GONE);
        }

        FingerPrintName fingerp=data.get(position);
        holder.ed_fp_name.setText(fingerp.name);
        holder.ed_fp_name.setTag(position);
        // Shows a 1-based number padded to three digits: index 4 becomes "005", and index 99
        // becomes "100".
        holder.tv_fp_index.setText(String.format("%03d",fingerp.index+1));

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
                // The text is read from the name field that sits under the same parent as the
                // pressed save button, not from the holder.
                TextView ed=(TextView)((ViewGroup)v.getParent()).findViewById(R.id.ed_fp_name);
                // The list item is updated before the listener runs, so the adapter already holds
                // the saved name when the callback happens.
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
            v.setTag(this);
        }
    }
}
