/*
 * Builds or edits a scene for the current node: it lists the node's stored peripherals as
 * candidates, lets the user join devices to the scene, appending one SceneAction per joined
 * device, and sends the scene as command 143 in ADD_MODE or 148 in EDIT_MODE. The "mode" intent
 * extra picks both the setup done in initGUI and the command sent on save. joineddev and
 * edit_scene.actions grow and shrink together, so a row position in the joined list addresses a
 * device and an action at the same position. Command replies arrive in onSendCmdAnswer and are
 * posted to the handler, where onHandleMessage returns the scene to the caller or redraws the
 * lists.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.adapters.EditSceneActionsAdapter;
import com.melnevik.smart.adapters.EditSceneDevListAdapter;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.widgets.MyListView;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;
import com.melnevik.smart.xmlparser.JsonParserSceneList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The two adapters call back into onJoinClicked and onUnJoinClicked with row positions once
 * initGUI has registered this activity as their listener.
 */
public class EditSceneActivity extends BaseActivity implements
        View.OnClickListener, EditSceneActionsAdapter.IOnActionButtonClicked, EditSceneDevListAdapter.IOnJoinClicked {
    private String m_mode;
    /**
     * Codes posted to handler: OPERATION_OK and OPERATION_FAIL come from command replies, and
     * NEED_REFRESH_LIST comes from join and unjoin clicks.
     */
    private final static int NEED_REFRESH_LIST = 2;
    private static final int OPERATION_FAIL = 1;
    private static final int OPERATION_OK = 0;
    private TextView tv_backtolast = null;
    private TextView tv_add = null;
    private TextView tv_title = null;
    private EditSceneDevListAdapter adpdevlist = null;// 添加设备区listview 适配器
    private EditSceneActionsAdapter adpaction = null;// 动作区listview 适配器
    private MyListView lv_devtojoin;// 已有设备列表
    private MyListView lv_joineddev;// 场景中已添加的设备列表
    private List<DeviceSensor> tojoindev;// 可用设备数据源队列
    private List<DeviceSensor> joineddev;// 已添加设备的队列
    private String cur_device_id;
    private EditText ed_scenename;
    /**
     * Starts as an empty Scene for ADD_MODE; EDIT_MODE replaces it with the stored scene, and the
     * join and unjoin handlers change its actions and actionNum in place.
     */
    Scene edit_scene = new Scene();
    /**
     * Number of low mask bits searched in onJoinClicked for the first set key.
     */
    private static final int AIRCONDITIONKEYNUM = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scene);
        tv_backtolast = (TextView) findViewById(R.id.backtolast);
        tv_add = (TextView) findViewById(R.id.save);
        tv_title = (TextView) findViewById(R.id.tv_title);
        lv_devtojoin = (MyListView) findViewById(R.id.lv_devicelisttojoin);
        lv_joineddev = (MyListView) findViewById(R.id.lv_devicelistjoined);
        lv_devtojoin.setRefreshEnable(false);
        lv_devtojoin.setLoadEnable(false);
        lv_joineddev.setRefreshEnable(false);
        lv_joineddev.setLoadEnable(false);
        ed_scenename = (EditText) findViewById(R.id.ed_scenename);
        tv_backtolast.setOnClickListener(this);
        tv_add.setOnClickListener(this);

        Intent intent = getIntent();
        m_mode = intent.getStringExtra("mode");
        // Without a current node there is no GUID to look up stored peripherals or scenes, so the
        // screen closes before cur_device_id is read.
        if (MyAppContext.getInstance().getCurrentNode() == null) {
            finish();
            return;
        }

        cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();
        if (m_mode.equals("ADD_MODE")) {
            tv_title.setText(R.string.newscene);
            
        } else if (m_mode.equals("EDIT_MODE")) {
            tv_title.setText(R.string.editscene);
            tv_add.setText(R.string.save);
//            数据库
         int index=intent.getIntExtra("index", 0);
         SqlScene sqlScene=new SqlScene(EditSceneActivity.this, MyAppContext.getInstance().getLoginUserId());
         List<Scene>mscenes=sqlScene.getScenes(cur_device_id);
         // index is a position in the list getScenes returns for this device, defaulting to 0; a
         // position past its end makes get throw.
         edit_scene = mscenes.get(index);
        }
        initGUI();
    }

    private void initGUI() {
        if (m_mode.equals("ADD_MODE")) {// 添加模式
            adpdevlist = new EditSceneDevListAdapter(this);
            SqlPeripheral sql=new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
            // Candidate rows in the adapter index into this list, which onJoinClicked relies on
            // when it reads a device by position.
            tojoindev = sql.getPeripherals(cur_device_id);
            /* 去掉主机设备 */
            Iterator<DeviceSensor> dev = tojoindev.iterator();
            // Every entry of type 145 is dropped through the iterator, which allows removal while
            // the list is being walked.
            while (dev.hasNext()) {
                DeviceSensor nextDev = dev.next();
                if (nextDev.type == 145)
                    dev.remove();
            }
            ed_scenename.setText(R.string.scene);
            Log.i("sql", "sql get tojoindev="+tojoindev.size());
            joineddev = new ArrayList<DeviceSensor>();
            /* 动作 */
            adpaction = new EditSceneActionsAdapter(this);
            adpdevlist.setOnJoinClickedListener(this);
            adpaction.setOnActionButtonClickedListener(this);
            refreshGUI();
        } else {// 编辑模式
            adpdevlist = new EditSceneDevListAdapter(this);
            SqlPeripheral sql=new SqlPeripheral(this, MyAppContext.getInstance().getLoginUserId());
            tojoindev = sql.getPeripherals(cur_device_id);
            /* 去掉主机设备 */
            Iterator<DeviceSensor> dev = tojoindev.iterator();
            while (dev.hasNext()) {
                DeviceSensor nextDev = dev.next();
                if (nextDev.type == 145)
                    dev.remove();
            }
            joineddev = new ArrayList<DeviceSensor>();
            // Rebuilds joineddev in action order: for each stored action, the first peripheral
            // whose index equals action.deviceId is added; an action whose device is not found in
            // tojoindev adds no row.
            for (final SceneAction action : edit_scene.actions) {
                 Log.d("'", "initGUI:action= "+action);
                for (DeviceSensor dev2 : tojoindev) {
                    if (dev2.index == action.deviceId) {
                    	joineddev.add(dev2);
                        break;
                    }
                }
            }
            adpaction = new EditSceneActionsAdapter(this);
            ed_scenename.setText(edit_scene.name);
            adpdevlist.setOnJoinClickedListener(this);
            adpaction.setOnActionButtonClickedListener(this);
            refreshGUI();
        }
    }

    /* 调用该函数刷新界面 */
    private void refreshGUI() {
        // Both adapters are rebound on every call, so each join or unjoin redraws from tojoindev,
        // joineddev and edit_scene.
        adpdevlist.setData(tojoindev);
        lv_devtojoin.setAdapter(adpdevlist);
        adpdevlist.notifyDataSetChanged();
        adpaction.setData(joineddev, edit_scene);
        lv_joineddev.setAdapter(adpaction);
        adpaction.notifyDataSetChanged();
    }

    /**
     * Only the name is read from the view; actions and actionNum are already kept current by the
     * join and unjoin handlers.
     */
    private void getDataFromUi(){
    	edit_scene.name=ed_scenename.getText().toString();
    }
    
    private void addNewScene() {
    	getDataFromUi();
    	// If filtering changes the name at all, a toast is shown and nothing is sent; a name the
    	// filter leaves unchanged goes out as command 143 with the action count and actions.
    	if(!TsvUtil.StringFilter(edit_scene.name).equals(edit_scene.name)){
    		MyAppContext.makeToast(R.string.string_no_special_char);
    	}else{
            sendXmlCmd(143, 143,
                    JsonParserSceneList.buildAddScene(143,
                            edit_scene.actionNum, edit_scene.name, edit_scene.actions));
    	}
    }

    private void editScene() {
    	getDataFromUi();
    	if(!TsvUtil.StringFilter(edit_scene.name).equals(edit_scene.name)){
    		MyAppContext.makeToast(R.string.string_no_special_char);
    	}else{
            // Same name check as addNewScene, but the whole scene, its index included, is sent as
            // command 148.
            sendXmlCmd(
                    148,
                    148,
                    JsonParserSceneList.buildSetSceneXml(
                            148, edit_scene));
    	}
    }

    /**
     * Replies to 143 and 148 become OPERATION_OK or OPERATION_FAIL for the handler; replies to any
     * other command are ignored.
     */
    @Override
    public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId, short cmdIdx) {
        switch (cmdId) {
            case 143: {
                if (errorCode == 0) {
                    Message msg = new Message();
                    msg.what = OPERATION_OK;
                    if (extraData != null) {
                        // A reply that carries an index gives the new scene its index; -1 from the
                        // parser leaves edit_scene.index unchanged.
                        int index = JsonParserReturnIndex.getIndex(extraData);
                        if (index != -1) {
                            edit_scene.index = index;
                        }
                    }
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(OPERATION_FAIL);
                }
                break;
            }
            case 148:// 设置场景
            {
                if (errorCode == 0) {
                    handler.sendEmptyMessage(OPERATION_OK);
                } else {
                    handler.sendEmptyMessage(OPERATION_FAIL);
                }
                break;
            }

            default:
                break;
        }

    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            case OPERATION_OK:
                MyAppContext.makeToast(R.string.ok);
                // Both modes hand the scene back under the "scene" extra with result code 1 before
                // closing.
                if (m_mode.equals("ADD_MODE")) {/* 添加模式 */
                    Intent data = new Intent();
                    data.putExtra("scene", edit_scene);
                    setResult(1, data);
                } else if (m_mode.equals("EDIT_MODE")) {
                    Intent data = new Intent();
                    data.putExtra("scene", edit_scene);
                    setResult(1, data);
                }
                finish();
                break;
            case OPERATION_FAIL:
                MyAppContext.makeToast(R.string.fail);
                break;
            case NEED_REFRESH_LIST:
                refreshGUI();
                break;
        }

    }


    @Override
    public void onClick(final View arg0) {
        switch (arg0.getId()) {
            case R.id.backtolast:
                EditSceneActivity.this.finish();
                break;
            case R.id.save:
                if (m_mode.equals("ADD_MODE")) {
                    addNewScene();
                } else if (m_mode.equals("EDIT_MODE")) {
                    editScene();
                }
                break;
        }
    }

    @Override
    public void onUnJoinClicked(int index) {
        // 被移除的行索引，从0开始
    	joineddev.remove(index);
        // The same row position is removed from joineddev and from edit_scene.actions, so it only
        // hits the matching action while the two lists stay aligned; actionNum drops by one with
        // them.
        edit_scene.actions.remove(index);
        edit_scene.actionNum--;
        handler.sendEmptyMessage(NEED_REFRESH_LIST);
        Log.i("scene","unjoin::joined dev size="+joineddev.size()+" actions="+edit_scene.actions.size());
    }

    @Override
    public void onJoinClicked(int index) {
    	// index is a row in the candidate list; the device is appended to joineddev and its action
    	// to edit_scene.actions, keeping both lists in the same order.
    	DeviceSensor dev = tojoindev.get(index);
    	// 添加设备到队列尾，行索引从0开始
    	joineddev.add(dev);
    	edit_scene.actionNum++;
    	// For type 133 the action uses the lowest set bit among mask bits 0 to 9: mask 12 (binary
    	// 1100) fails bits 0 and 1 and gives key 2, while a mask with none of those bits set
    	// leaves the key at -1.
    	if (dev.type == 133) {
    		/* 找出红外设备mask的第一个标志位，进行动作 */
    		int firstLearnedKey = -1;
    		for (int i = 0; i < AIRCONDITIONKEYNUM; i++) {
    			if ((dev.mask & (1 << i)) != 0) {
    				firstLearnedKey = i;
    				break;
    			}
    		}
    		Log.d("firstLearnedKey", "onJoinClicked: dev.mask="+dev.mask+"firstLearnedKey="+firstLearnedKey);
    		edit_scene.actions.add(new SceneAction(dev.index, firstLearnedKey, 2, 0, 0));
    	}else{
    		/* 安防设备默认动作 */
    		edit_scene.actions.add(new SceneAction(dev.index, 0, 0, 0, 0));
    	}
    	handler.sendEmptyMessage(NEED_REFRESH_LIST);
    	Log.i("scene","join::joined dev size="+joineddev.size()+" actions="+edit_scene.actions.size());
    }

}
