/*
 * Lists if-then automation rules. Each row describes its trigger and action in one line of text,
 * with an icon for each side and an enable checkbox. setDataEx must supply the scene, device and
 * sensor lists before rows are drawn, because getView resolves rule IDs against them by linear
 * search; setData replaces only the rules. The trigger text comes first: either a timer time, or a
 * sensor name and action. The action text is then appended: either a scene name, or a device name
 * and command. Checkbox clicks are reported through IOnEnableChangedListener with the row
 * position.
 */
package com.melnevik.smart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;

import java.util.List;

public class IfthenListAdapter extends BaseAdapter implements View.OnClickListener
{
    List<Ifthen> mdata;
    List<Scene> msceneList;
    List<DeviceSensor> mdevList;
    List<DeviceSensor> msensorList;
    public interface IOnEnableChangedListener
    {
        void onEnableChanged(int index,boolean newstatus);
    };
    IOnEnableChangedListener listener=null;

    LayoutInflater mInflater;
    Context mcontext;
    public IfthenListAdapter(Context context)
    {
        mcontext=context;
        mInflater= LayoutInflater.from(context);
    }

    /**
     * Stores the references as given; neither setter calls notifyDataSetChanged.
     */
    public void setDataEx(List<Ifthen> data, List<Scene> scenelist, List<DeviceSensor> devlist, List<DeviceSensor> sensorList)
    {
        mdata=data;
        msceneList=scenelist;
        mdevList=devlist;
        msensorList=sensorList;
    }
    public void setData(List<Ifthen> data)
    {
        mdata=data;
    }
    public void setOnEnableChangedListener(IOnEnableChangedListener _listener)
    {
        listener=_listener;
    }

    @Override
    public int getCount() {
        return mdata==null?0:mdata.size();
    }
    @Override
    public Object getItem(int position) {
        return mdata==null||mdata.size()<=position?null:mdata.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_ifthen_item, null);
            new ViewHolder(convertView);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Ifthen data=(Ifthen)getItem(position);

        String content="";
        // ifType 2 is a timer trigger, so the time and date rows are shown along with the timer
        // icon and the date flags as text. ifType 1 is a sensor trigger, so those rows are hidden
        // and the sensor's type icon is used. Any other value leaves content empty and the
        // recycled row's views unchanged.
        if(data.ifType==2)
        {
            content= TsvUtil.transSecondToTimeStr(data.timerHour,data.timerMinute);
            Bitmap ifImage= Utils.getImageFromAssetsFile("img/dev/timer.png");
            holder.ll_ifthen_date.setVisibility(View.VISIBLE);
            holder.ll_ifthen_time.setVisibility(View.VISIBLE);
            holder.tv_timer.setText(content);
            holder.tv_date.setText(TsvUtil.getStringFromDateFlag(data.timerFlag));
            holder.imv_iftype.setImageBitmap(ifImage);
        }else if(data.ifType==1)
        {

            DeviceSensor sensor=getSensor(data.ifSensorId);
            // If no sensor matches the ID, the trigger text stays empty and the icon and rows keep
            // their previous state.
            if(sensor!=null)
            {
                content=sensor.name;
                content+=" (";
                content+=getSensorActionName(sensor.type,sensor.subType,data.ifData);
                content+=")";
                Bitmap ifImage= Utils.getImageFromAssetsFile("img/dev/"+     MyAppContext.device_type_list.getImgName( sensor.type,sensor.subType));
                holder.ll_ifthen_date.setVisibility(View.GONE);
                holder.ll_ifthen_time.setVisibility(View.GONE);
                holder.imv_iftype.setImageBitmap(ifImage);
            }

        }
        // thenType 2 appends the scene name and the "excute" string; the scene icon is set even
        // when the scene is not found. thenType 1 appends a device and its command.
        if(data.thenType==2)
        {
            Scene scene=getScene(data.thenDevId);
            if(scene!=null)
            {
                content+="  "+scene.name;
                content+=" "+mcontext.getString(R.string.excute);
            }
            Bitmap thenImage=  Utils.getImageFromAssetsFile("img/dev/scene.png");
            holder.imv_thentype.setImageBitmap(thenImage);
        }else if(data.thenType==1)
        {
            DeviceSensor dev = getDevice(data.thenDevId);
            if(dev!=null)
            {
                content+="  "+dev.name;
                // For type 133 devices the command is taken from thenDevNodeId. It is written into
                // thenCmdId on the stored rule itself, so the rule keeps that value after drawing.
                if (dev.type == 133)
                {
                    data.thenCmdId=data.thenDevNodeId;
                    String deviceActionName = "";
                    // Commands 0 to 5 name a mode from cmds, but only when the device mask has
                    // that bit set. For example, thenCmdId 1 with mask 0b10 gives the "on" string,
                    // while with mask 0 the label stays empty.
                    if (data.thenCmdId < 6) {
                        int cmds[] = {R.string.off, R.string.on, R.string.auto, R.string.heating, R.string.refrigeration, R.string.transmit};
                        if ((dev.mask & (1 << data.thenCmdId)) != 0)
                            deviceActionName = MyAppContext.getInstance().getString(cmds[data.thenCmdId]);
                    } else if (data.thenCmdId >= 6 && data.thenCmdId < 10) {
                        // For commands 6 to 9, j counts the enabled bits among 6 to 9, so each
                        // enabled command takes the next two-character hex pair of priv. Example:
                        // mask bits 6 and 8 set, priv "2A30", thenCmdId 8: bit 6 takes "2A", bit 8
                        // takes "30" = 48, and 48 - 28 + 14 = 34, shown as "34℃".
                        int j = 0;
                        int tempValue = -1;
                        for (int i = 6; i < 10; i++) {
                            tempValue = -1;
                            if ((dev.mask & (1 << i)) != 0) {
                                if (j * 2 < dev.priv.length() || j * 2 + 2 < dev.priv.length()) {
                                    tempValue = Integer.parseInt(dev.priv.substring(j * 2, j * 2 + 2), 16) - 28 + 14;
                                    j++;
                                }
                            }
                            // tempValue is reset on each pass, so a command whose mask bit is
                            // clear produces no label.
                            if (data.thenCmdId == i && tempValue != -1) {
                                deviceActionName = "" + tempValue + "℃";
                            }
                        }
                    }
                    content+=" (";
                    content+=deviceActionName;
                    content+=") ";
                } else {
                    // Other device types get their command label from the shared device type list,
                    // keyed by type, subtype and command ID.
                    content+=" (";
                    content+=getDeviceActionName(dev.type,dev.subType,data.thenCmdId);
                    content+=") ";
                }

                Bitmap thenImage= Utils.getImageFromAssetsFile("img/dev/"+    MyAppContext.device_type_list.getImgName(dev.type,dev.subType));
                holder.imv_thentype.setImageBitmap(thenImage);
            }
        }
        holder.tv_content.setText(content);
        // The checkbox shows checked only when enable equals 1, and its tag carries the position
        // that onClick reads back.
        holder.cb_ifthenenable.setChecked(data.enable==1);
        holder.cb_ifthenenable.setTag(position);
        holder.cb_ifthenenable.setOnClickListener(this);
        return convertView;
    }

    /**
     * Returns the first sensor whose index equals the ID, or null; msensorList must already be set
     * through setDataEx.
     */
    private DeviceSensor getSensor(int ifSensorId) {
        for(DeviceSensor sensor:msensorList) {
            if(ifSensorId==sensor.index)
            {
                return  sensor;
            }
        }
        return null;
    }

    /**
     * Looks up a device by index in mdevList, giving the first match or null.
     */
    private DeviceSensor getDevice(int devId) {
        for(DeviceSensor sensor:mdevList) {
            if(devId==sensor.index)
            {
                return  sensor;
            }
        }
        return null;
    }

    /**
     * Looks up a scene by index in msceneList, giving the first match or null.
     */
    private Scene getScene(int thenDevId) {
        for(Scene scene:msceneList) {
            if(thenDevId==scene.index)
            {
                return  scene;
            }
        }
        return null;
    }

    //通过设备类型获取 动作名称
    private String getDeviceActionName(int devtype,int subtype,int actionId)
    {
        return MyAppContext.device_type_list.getActionName(devtype,subtype,actionId);
    }
    //通过传感器类型 传感器动作 获取传感器动作名字
    private String getSensorActionName(int sensorType,int subtype,int actionId)
    {
        return MyAppContext.device_type_list.getActionName(sensorType,subtype,actionId);
    }

    class ViewHolder {
        TextView tv_content;
        CheckBox cb_ifthenenable;
        ImageView imv_iftype,imv_thentype;
        LinearLayout ll_ifthen_time;
        LinearLayout ll_ifthen_date;
        TextView tv_timer;
        TextView tv_date;

        public ViewHolder(View v) {
            tv_content = (TextView) v.findViewById(R.id.tv_content);
            cb_ifthenenable = (CheckBox) v.findViewById(R.id.cb_ifthenenable);
            imv_iftype = (ImageView) v.findViewById(R.id.imv_iftype);
            imv_thentype = (ImageView) v.findViewById(R.id.imv_thentype);
            ll_ifthen_time = (LinearLayout) v.findViewById(R.id.ll_ifthen_time);
            ll_ifthen_date = (LinearLayout) v.findViewById(R.id.ll_ifthen_date);
            tv_timer = (TextView) v.findViewById(R.id.tv_timer);
            tv_date = (TextView) v.findViewById(R.id.tv_date);
            v.setTag(this);
        }
    }
    @Override
    public void onClick(View v)
    {
        // A CheckBox has already toggled by the time its click listener runs, so isChecked is the
        // new state passed to the listener.
        int index=(Integer)v.getTag();
        CheckBox cb=(CheckBox)v;
        if(listener!=null)
        {
            listener.onEnableChanged(index,cb.isChecked());
        }
    }
}
