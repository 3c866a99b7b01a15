/*
 * Lets the user create or edit one if-then rule of the current node. The condition is either a
 * sensor reporting an action or a node timer. The result is either a device command or a scene.
 * Sensors, peripherals and scenes come from the local SQL tables, and each spinner choice is
 * written into the working copy m_ifthentmp. Changing a type or target rebuilds the spinners that
 * depend on it and shows or hides rows. Saving copies the working rule into m_ifthensent and sends
 * it as command 150 (add) or 154 (edit); the reply in onSendCmdAnswer stores that copy and posts a
 * handler message, and onHandleMessage closes the screen on success. A timer condition first needs
 * a timer id, which is asked for with command 164 and set from its reply.
 */
package com.melnevik.smart.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.widgets.CustomerSpinner;
import com.melnevik.smart.widgets.MyWeekPicker;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EditIfthenActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, DoubleNumberPicker.IDoubleNumberPickerListener,
		MyWeekPicker.OnWeekDaySetListener {
	/**
	 * Handler message codes: the OPERATION_* and APPLY_TIMER_* codes are posted from
	 * onSendCmdAnswer, UPDATE_ACTIVE_TIME from onActivityResult, and onHandleMessage switches on
	 * all of them.
	 */
	private static final int OPERATION_OK = 0;
	private static final int OPERATION_FAIL = 1;
	/**
	 * Tell the picker callbacks apart; onDoubleNumberSet and onDateSet act only on their own
	 * identifier.
	 */
	private static final int PICKER_ID_TIMER = 2;
	private static final int IDENTIFY_ID_DATE = 3;
	private static final int APPLY_TIMER_OK = 4;
	private static final int APPLY_TIMER_FAIL = 5;
	private static final int UPDATE_ACTIVE_TIME = 6;
	/**
	 * Request code for ActiveTimeActivity, matched again in onActivityResult.
	 */
	private static final int ACTIVE_TIME = 1;
	/**
	 * The timerId value that a 164 reply carries when the node has no free timer; onIftypeChanged
	 * treats it like -1 and asks again.
	 */
	private static final int TIME_RESOURCE_LACK = 0xFFFF;

	private TextView tv_backtolast = null;
	private TextView tv_add = null;
	private TextView tv_title = null;
	private TextView tv_time = null;
	private TextView tv_dateflag = null;
	private TextView tv_activetime = null;

	private EditText ed_name = null;
	private String cur_device_id = null;

	/**
	 * Loaded per node, in the same order as the labels in the matching spinners, so a spinner
	 * position indexes straight into these lists.
	 */
	private List<DeviceSensor> msensors = null;
	private List<DeviceSensor> mdevices = null;
	private List<Scene> mscenes = null;
	/**
	 * Timer id granted by the node for a timer condition, or -1 while none is held; saveParams
	 * writes it into ifSensorId when the condition spinner is on time.
	 */
	private int timerId = -1;

	/**
	 * Working copy that every spinner, picker and the name field write into while editing.
	 */
	private Ifthen m_ifthentmp = new Ifthen();
	/**
	 * Rule as loaded for editing, or a new empty one when adding; onIfSensoridChanged takes the
	 * preselected sensor action from it, not from the working copy.
	 */
	private Ifthen m_ifthen = null;
	/**
	 * The rule as last sent with 150 or 154, and stored once the node accepts it. saveParams maps
	 * an air conditioner's command into this copy, so a save after a failed one maps afresh.
	 */
	private Ifthen m_ifthensent = new Ifthen();
	CustomerSpinner spinner_iftype = null;
	CustomerSpinner spinner_ifsensorid = null;
	CustomerSpinner spinner_ifdata = null;
	CustomerSpinner spinner_thentype = null;
	CustomerSpinner spinner_thenid = null;
	CustomerSpinner spinner_thenondeid = null;
	CustomerSpinner spinner_thencmdid = null;
	CustomerSpinner spinner_thentimeoutcmdid = null;
	EditText ed_thentimeout = null;

	LinearLayout ll_ifsensorid = null;
	LinearLayout ll_timerflag = null;
	LinearLayout ll_timer = null;
	LinearLayout ll_ifdata = null;
	LinearLayout ll_thennodeid = null;
	LinearLayout ll_thencmdid = null;
	LinearLayout ll_thentimeout = null;
	LinearLayout ll_thentimeoutcmdid = null;
	LinearLayout ll_activetime = null;

	/**
	 * JSON array text of the active-time windows, taken from the loaded rule or from
	 * ActiveTimeActivity; empty or null means no window is chosen.
	 */
	private String activeTimeJsonStr = "";
	private String activeTimeText = "";
	private String m_mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_ifthen);

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_add = (TextView) findViewById(R.id.save);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_dateflag = (TextView) findViewById(R.id.tv_dateflag);
		tv_activetime = (TextView) findViewById(R.id.tv_activetime);
		ed_name = (EditText) findViewById(R.id.ed_name);

		tv_backtolast.setOnClickListener(this);
		tv_add.setOnClickListener(this);

		// Either ADD_MODE or EDIT_MODE; both initGUI and saveParams branch on it.
		m_mode = getIntent().getStringExtra("mode");

		// Everything below reads the current node's GUID, so without a current node the screen
		// closes at once.
		if (MyAppContext.getInstance().getCurrentNode() == null) {
			finish();
		} else {
			cur_device_id = MyAppContext.getInstance().getCurrentNode().getGUID();

			initGUI();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// Loads the three lists of the current node for the logged-in user, the same way the
		// refresh methods below do.
		SqlSensor sqlSensor = new SqlSensor(this, MyAppContext.getInstance()
				.getLoginUserId());
		SqlPeripheral sqlPeripheral = new SqlPeripheral(this,
				MyAppContext.getInstance().getLoginUserId());
		SqlScene sqlScene = new SqlScene(this, MyAppContext.getInstance()
				.getLoginUserId());
		msensors = sqlSensor.getSensors(cur_device_id);
		mdevices = sqlPeripheral.getPeripherals(cur_device_id);
		mscenes = sqlScene.getScenes(cur_device_id);
	}

	/**
	 * 初始化界面
	 */
	private void initGUI() {
		spinner_iftype = (CustomerSpinner) findViewById(R.id.spinner_iftype);
		spinner_ifsensorid = (CustomerSpinner) findViewById(R.id.spinner_ifsensorid);
		spinner_ifdata = (CustomerSpinner) findViewById(R.id.spinner_ifdata);
		spinner_thentype = (CustomerSpinner) findViewById(R.id.spinner_thentype);
		spinner_thenid = (CustomerSpinner) findViewById(R.id.spinner_thenid);
		spinner_thenondeid = (CustomerSpinner) findViewById(R.id.spinner_thenondeid);
		spinner_thencmdid = (CustomerSpinner) findViewById(R.id.spinner_thencmdid);
		spinner_thentimeoutcmdid = (CustomerSpinner) findViewById(R.id.spinner_thentimeoutcmdid);
		ed_thentimeout = (EditText) findViewById(R.id.ed_thentimeout);

		ll_ifsensorid = (LinearLayout) findViewById(R.id.ll_ifsensorid);
		ll_timerflag = (LinearLayout) findViewById(R.id.ll_timerflag);
		ll_timer = (LinearLayout) findViewById(R.id.ll_timer);
		ll_ifdata = (LinearLayout) findViewById(R.id.ll_ifdata);
		ll_thennodeid = (LinearLayout) findViewById(R.id.ll_thennodeid);
		ll_thencmdid = (LinearLayout) findViewById(R.id.ll_thencmdid);
		ll_thentimeout = (LinearLayout) findViewById(R.id.ll_thentimeout);
		ll_thentimeoutcmdid = (LinearLayout) findViewById(R.id.ll_thentimeoutcmdid);
		ll_activetime = (LinearLayout) findViewById(R.id.ll_activetime);

		// Positions 0 and 1 become ifType 1 (sensor) and 2 (time) through position + 1 in
		// onItemSelected, so this order must stay.
		ArrayList<String> ifstrings = new ArrayList<String>();
		ifstrings.add(getString(R.string.sensor));
		ifstrings.add(getString(R.string.time));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, ifstrings);
		spinner_iftype.setList(ifstrings);
		spinner_iftype.setAdapter(adapter);

		// Same scheme for thenType: position 0 gives 1 (device) and position 1 gives 2 (scene).
		ArrayList<String> thenstrings = new ArrayList<String>();
		thenstrings.add(getString(R.string.device));
		thenstrings.add(getString(R.string.scene));

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, thenstrings);
		spinner_thentype.setList(thenstrings);
		spinner_thentype.setAdapter(adapter1);

		spinner_iftype.setOnItemSelectedListener(this);
		spinner_ifsensorid.setOnItemSelectedListener(this);
		spinner_ifdata.setOnItemSelectedListener(this);
		spinner_thentype.setOnItemSelectedListener(this);
		spinner_thenid.setOnItemSelectedListener(this);
		spinner_thenondeid.setOnItemSelectedListener(this);
		spinner_thencmdid.setOnItemSelectedListener(this);
		spinner_thentimeoutcmdid.setOnItemSelectedListener(this);

		ll_timerflag.setOnClickListener(this);
		ll_timer.setOnClickListener(this);
		ll_ifdata.setOnClickListener(this);
		ll_thennodeid.setOnClickListener(this);

		ll_activetime.setOnClickListener(this);

		// Add mode starts from the defaults of a fresh Ifthen held in m_ifthentmp, and preselects
		// the first sensor and the first device.
		if (m_mode.equals("ADD_MODE")) {
			tv_title.setText(R.string.newifthen);
			m_ifthen = new Ifthen();
			ed_name.setText(R.string.ifthen);
			tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour,
					m_ifthentmp.timerMinute));
			tv_dateflag.setText(TsvUtil
					.getStringFromDateFlag(m_ifthentmp.timerFlag));
			tv_activetime.setText(R.string.nothing);
			onIftypeChanged(m_ifthentmp.ifType);
			refreshOptionalSensorFromDB(m_ifthentmp.ifType, 0);

			onThenTypeChanged(m_ifthentmp.thenType);
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType, 0);

			onThenDeviceIdChanged();

			updateVisibilityOfDevNode();
		} else if (m_mode.equals("EDIT_MODE")) {
			tv_title.setText(R.string.editifthen);
			tv_add.setText(R.string.save);

			// The index extra is a position in the node's rule list as returned by SqlIfthen, so
			// the caller must use the same order.
			int index = getIntent().getIntExtra("index", 0);
			SqlIfthen sqlIfthen = new SqlIfthen(this, MyAppContext
					.getInstance().getLoginUserId());
			List<Ifthen> ifthenList = sqlIfthen.getIfttts(cur_device_id);
			m_ifthen = ifthenList.get(index);
			SqlPeripheral sql = new SqlPeripheral(this,
					MyAppContext.getInstance().getLoginUserId());
			mdevices = sql.getPeripherals(cur_device_id);
			// Reverses the save-time mapping in saveParams, where the chosen command went into
			// thenDevNodeId, so the command spinner shows it again. It runs only when the rule's
			// target device has type 133.
			for (DeviceSensor dev : mdevices) {
				// 133: 空调
				if (dev.type == 133 && dev.index == m_ifthen.thenDevId) {
					m_ifthen.thenCmdId = m_ifthen.thenDevNodeId;
				}

			}
			Log.i("ifttt", "get from " + "MyAppContext[iftttList]="
					+ m_ifthen.toString());

			// Edits then touch only m_ifthentmp until a save is sent.
			m_ifthen.cloneTo(m_ifthentmp);
			Log.i("ifttt", "m_ifthentmp=" + m_ifthentmp.toString());
			// A stored timer rule keeps its timer id in ifSensorId. Holding it in timerId before
			// onIftypeChanged runs stops a fresh 164 request for it.
			if (m_ifthentmp.ifType == 2) {
				timerId = m_ifthentmp.ifSensorId;
			}

			ed_name.setText(m_ifthentmp.name);
			tv_time.setText(TsvUtil.transSecondToTimeStr(m_ifthentmp.timerHour,
					m_ifthentmp.timerMinute));
			tv_dateflag.setText(TsvUtil
					.getStringFromDateFlag(m_ifthentmp.timerFlag));

			// Spinner positions are the type values minus one; setSelectionSafe skips any value
			// out of range.
			setSelectionSafe(spinner_iftype, m_ifthentmp.ifType - 1);
			onIftypeChanged(m_ifthentmp.ifType);
			refreshOptionalSensorFromDB(m_ifthentmp.ifType,
					m_ifthentmp.ifSensorId);

			setSelectionSafe(spinner_thentype, m_ifthentmp.thenType - 1);
			onThenTypeChanged(m_ifthentmp.thenType);
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,
					m_ifthentmp.thenDevId);
			onThenDeviceIdChanged();

			ed_thentimeout.setText(m_ifthentmp.thenTimeout + "");

			// The active-time text is built only when the stored rule had a non-empty array.
			if (m_ifthentmp.activeTimeJsonArray != null) {
				activeTimeJsonStr = m_ifthentmp.activeTimeJsonArray.toString();
			}
			if ((activeTimeJsonStr != null) && !(activeTimeJsonStr.isEmpty())) {
				update_tv_activetime();
			} else {
				tv_activetime.setText(R.string.nothing);
			}
		}
		// Whatever the mode, the timeout rows end setup hidden.
		ll_thentimeout.setVisibility(View.GONE);
		ll_thentimeoutcmdid.setVisibility(View.GONE);

	}

	/**
	 * Shows the node-number row only when the chosen target device reports more than one node;
	 * when no device in mdevices matches thenDevId, the row is left as it was.
	 */
	public void updateVisibilityOfDevNode() {
		for (DeviceSensor item : mdevices) {
			if (item.index == m_ifthentmp.thenDevId) {
				if (MyAppContext.device_type_list.getDeviceNodeNumber(
						item.type, item.subType) <= 1) {
					ll_thennodeid.setVisibility(View.GONE);
				} else {
					ll_thennodeid.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Each device in mdevices sets both timeout rows in turn, so the last device in the list
	 * decides: hidden when its type is 133, shown otherwise.
	 */
	public void AirConditionerShieldTimeoutAndThentimeoutCmd() {
		for (DeviceSensor item : mdevices) {
			if (item.type == 133) {
				ll_thentimeout.setVisibility(View.GONE);
				ll_thentimeoutcmdid.setVisibility(View.GONE);
			} else {
				ll_thentimeout.setVisibility(View.VISIBLE);
				ll_thentimeoutcmdid.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Fills the sensor spinner with labels such as 07:Door, with the index zero-padded below 10.
	 * It selects the entry whose index equals sensorIndex and falls back to position 0 when none
	 * matches.
	 */
	public void refreshOptionalSensorFromDB(int iftype, int sensorIndex) {
		if (iftype == 2) {
			ll_ifdata.setVisibility(View.GONE);
			// A timer rule gets the sensor list too, for a later switch to the sensor condition.
			refreshOptionalSensorFromDB(1, 0);
		} else {
			SqlSensor sql = new SqlSensor(this, MyAppContext.getInstance()
					.getLoginUserId());
			msensors = sql.getSensors(cur_device_id);

			ArrayList<String> sensornames = new ArrayList<String>();
			int index = 0;
			int chooseIndex = 0;
			for (DeviceSensor sensor : msensors) {
				sensornames.add(""
						+ (sensor.index < 10 ? ("0" + sensor.index)
								: sensor.index) + ":" + sensor.name);
				if (sensorIndex == sensor.index) {
					chooseIndex = index;
				}
				index++;
			}

			spinner_ifsensorid.setList(sensornames);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, sensornames);
			spinner_ifsensorid.setAdapter(adapter);

			Log.i("ifttt", "spinner_ifsensorid.setSelection="
					+ chooseIndex + " sensor.index=" + sensorIndex);
			setSelectionSafe(spinner_ifsensorid, chooseIndex);
		}
	}

	/**
	 * Fills the target spinner with devices (thentype 1) or scenes (thentype 2), labelled like the
	 * sensor list, and preselects the one whose index equals thenIndex, else the first. Any other
	 * thentype changes nothing.
	 */
	public void refreshOptionalDeviceOrSceneFromDB(int thentype, int thenIndex) {
		switch (thentype) {
		case 1: {
			SqlPeripheral sql = new SqlPeripheral(this, MyAppContext
					.getInstance().getLoginUserId());
			// Type 145 devices are dropped from mdevices itself, not only from the labels, so
			// spinner positions still index straight into mdevices.
			mdevices = sql.getPeripherals(cur_device_id);

			// 遍历mdevices删除类型为145的设备
			for (Iterator<DeviceSensor> device = mdevices.iterator(); device
					.hasNext();) {
				DeviceSensor nextDev = device.next();
				if (nextDev.type == 145) {
					device.remove();
				}
			}

			ArrayList<String> devnames = new ArrayList<String>();
			int index = 0;

			int chooseIndex = 0;
			for (DeviceSensor dev : mdevices) {
				devnames.add(""
						+ (dev.index < 10 ? ("0" + dev.index) : dev.index)
						+ ":" + dev.name);
				if (thenIndex == dev.index) {
					chooseIndex = index;
				}
				index++;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, devnames);
			spinner_thenid.setList(devnames);
			spinner_thenid.setAdapter(adapter);

			Log.i("ifttt", "spinner_thenid.setSelection=" + chooseIndex
					+ " thenIndex=" + thenIndex);
			setSelectionSafe(spinner_thenid, chooseIndex);
		}

			break;
		case 2: {
			SqlScene sql = new SqlScene(this, MyAppContext.getInstance()
					.getLoginUserId());
			// Showing scenes leaves mdevices as it was.
			mscenes = sql.getScenes(cur_device_id);

			ArrayList<String> scenenames = new ArrayList<String>();
			int index = 0;

			int chooseIndex = 0;

			for (Scene scene : mscenes) {
				scenenames.add(""
						+ (scene.index < 10 ? ("0" + scene.index) : scene.index)
						+ ":" + scene.name);
				if (thenIndex == scene.index) {
					chooseIndex = index;
				}
				index++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, scenenames);
			spinner_thenid.setList(scenenames);
			spinner_thenid.setAdapter(adapter);
			setSelectionSafe(spinner_thenid, chooseIndex);
		}

			break;
		}

	}

	/**
	 * Handles the node's replies to the three commands this screen sends, and passes each outcome
	 * to onHandleMessage as a handler message.
	 */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId,
			String extraData, short cmdId, short cmdIdx) {
		switch (cmdId) {
		// 150: 添加联动
		case 150: {

			if (errorCode == 0) {
				Message msg = new Message();
				msg.what = OPERATION_OK;
				if (extraData != null) {
					// A -1 from the parser means no index was found, and the rule keeps the index
					// it had.
					int index = JsonParserReturnIndex.getIndex(extraData);
					if (index != -1) {
						m_ifthensent.index = index;
					}
				}
				SqlIfthen sql = new SqlIfthen(this, MyAppContext.getInstance()
						.getLoginUserId());
				// The sent copy is what gets stored, so an air conditioner's rule is kept in its
				// mapped form; initGUI maps it back on the next edit.
				sql.updateIfthen(m_ifthensent, cur_device_id);
				handler.sendEmptyMessage(OPERATION_OK);
			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}
		}
			break;
		// 154: 修改联动
		case 154:

			if (errorCode == 0) {
				SqlIfthen sql = new SqlIfthen(this, MyAppContext.getInstance()
						.getLoginUserId());
				sql.updateIfthen(m_ifthensent, MyAppContext.getInstance()
						.getCurrentNode().getGUID());
				handler.sendEmptyMessage(OPERATION_OK);

			} else {
				handler.sendEmptyMessage(OPERATION_FAIL);
			}

			break;
		// 164: 申请定时器
		case 164:

			if (errorCode == 0) {

				// The granted timer id is read as the first element of the second array in the
				// reply; if parsing fails, timerId keeps its old value.
				try {
					JSONArray jsonArr = new JSONArray(extraData);
					JSONArray jsonArr1 = jsonArr.getJSONArray(1);
					timerId = jsonArr1.getInt(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				handler.sendEmptyMessage(APPLY_TIMER_OK);

			} else {
				// A failed reply may still carry an id, such as the no-free-timer value.
				// Unparseable data resets timerId to -1, so APPLY_TIMER_FAIL shows the generic
				// retry message.
				if (extraData != null) {
					try {
						JSONArray jsonArr = new JSONArray(extraData);
						JSONArray jsonArr1 = jsonArr.getJSONArray(1);
						timerId = jsonArr1.getInt(0);
					} catch (JSONException e) {
						e.printStackTrace();
						timerId = -1;
					}
				}
				handler.sendEmptyMessage(APPLY_TIMER_FAIL);
			}
			break;
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		// Only a successful 150 or 154 closes the screen; a failure leaves the edits in place so
		// the user can save again.
		case OPERATION_OK:
			MyAppContext.makeToast(R.string.ok);
			Log.i("ifttt", "onHandleMessage EditIfthenActivity.finish() "
					+ "[m_ifthen]=" + m_ifthentmp.toString());
			finish();
			break;
		case OPERATION_FAIL:
			// 保存失败
			MyAppContext.makeToast(R.string.fail);
			break;
		// Position 1 is the time condition; the timer rows replace the sensor rows.
		case APPLY_TIMER_OK:
			spinner_iftype.setSelection(1);
			ll_ifsensorid.setVisibility(View.GONE);
			ll_ifdata.setVisibility(View.GONE);
			ll_timer.setVisibility(View.VISIBLE);
			ll_timerflag.setVisibility(View.VISIBLE);
			break;
		case APPLY_TIMER_FAIL:

			if (timerId == -1) {
				// 获取数据失败
				Utils.showMessage(this, getString(R.string.failandretry));
			} else if (TIME_RESOURCE_LACK == timerId) {
				// 时间资源不足
				Utils.showMessage(this, getString(R.string.timerislimited));
			}
			// Falls back to the sensor condition, so the spinner_iftype branch of onItemSelected
			// sets ifType back to 1.
			if (spinner_iftype.getSelectedItemPosition() != 0) {
				spinner_iftype.setSelection(0);
			}
			break;
		// A wait-dialog timeout of command 164 (in arg1) also returns the condition type to
		// sensor.
		case MSG_TIMEOUT:
			if (msg.arg1 == 164) {
				if (spinner_iftype.getSelectedItemPosition() != 0) {
					spinner_iftype.setSelection(0);
				}
			}
			break;
		case UPDATE_ACTIVE_TIME:
			update_tv_activetime();
			break;
		default:
			break;
		}

	}

	/**
	 * Rebuilds the active-time label from activeTimeJsonStr, listing only windows whose flag has
	 * bit 0x80 set. Times are minutes of the day, so time1 545 and time2 1230 give the day text
	 * from the flag followed by 09:05~20:30, each window on its own line. A parse failure leaves
	 * timers null and the label shows the nothing text.
	 */
	public void update_tv_activetime() {
		activeTimeText = "";
		List<AlarmCenterConfig.Timeralm> timers = null;
		try {
			timers = new JsonParserIfthenList().getActiveTime(activeTimeJsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; timers != null && i < timers.size(); i++) {
			if ((timers.get(i).flag & 0x80) != 0) {
				String date = TsvUtil.getStringFromDateFlag(timers.get(i).flag);
				int hour1 = timers.get(i).time1 / 60;
				int minute1 = timers.get(i).time1 % 60;
				int hour2 = timers.get(i).time2 / 60;
				int minute2 = timers.get(i).time2 % 60;
				// Hours and minutes below 10 get a leading zero; larger values are reduced modulo
				// 24 and 60.
				String startTime = "" + ((hour1 > 9) ? (hour1 % 24) : ("0" + hour1)) + ":" + ((minute1 > 9) ? (minute1 % 60) : ("0" + minute1));
				String endTime = "" + ((hour2 > 9) ? (hour2 % 24) : ("0" + hour2)) + ":" + ((minute2 > 9) ? (minute2 % 60) : ("0" + minute2));

				activeTimeText += date + startTime + "~" + endTime + "\n";
			}
		}
		// A filled list uses the small text size so several lines fit; an empty one shows the
		// nothing text at size 12.
		if ((activeTimeText != null) && !(activeTimeText.isEmpty())) {
			tv_activetime.setTextSize(7);

		} else {
			activeTimeText = getString(R.string.nothing);
			tv_activetime.setTextSize(12);

		}
		tv_activetime.setText(activeTimeText);
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();

		switch (id) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			// saveParams returns 0 once a command is sent; each negative code below maps to the
			// toast for the input that blocked it.
			int ret = saveParams();
			if (ret < 0) {
				switch (ret) {
				case -1:
					MyAppContext.makeToast(R.string.nameempty);
					break;
				case -2:
					MyAppContext.makeToast(R.string.sensorempty);
					break;
				case -3:
					MyAppContext.makeToast(R.string.deviceempty);
					break;
				case -4:
					MyAppContext.makeToast(R.string.sceneempty);
					break;
				default:
					break;
				}
			}

			break;
		case R.id.ll_timer: {
			// Stored values are reduced into the picker's ranges before they become its start
			// values.
			int startHour = m_ifthentmp.timerHour % 24;
			int startMinute = m_ifthentmp.timerMinute % 60;
			DoubleNumberPicker
					picker = new DoubleNumberPicker(this, PICKER_ID_TIMER, 0,
							24, 1, startHour, 0, 60, 1, startMinute);
			picker.setNumberPickerListener(this);
			picker.show();
		}

			break;
		case R.id.ll_timerflag:
			MyWeekPicker datePicker = new MyWeekPicker(this,
					IDENTIFY_ID_DATE, m_ifthentmp.timerFlag);
			datePicker.setWeekDaySetListener(this);
			datePicker.show();
			break;
		case R.id.ll_activetime: {
			// The current JSON goes along so the editor starts from it; the result comes back in
			// onActivityResult.
			Intent intent = new Intent(this, ActiveTimeActivity.class);
			intent.putExtra("activeTimeJsonStr", activeTimeJsonStr);
			startActivityForResult(intent, ACTIVE_TIME);
		}

			break;
		}
	}

	/**
	 * Validates the form and sends the rule. It returns -1 for an empty name, -2 for a sensor
	 * condition with no sensors, -3 or -4 for a device or scene action with none to choose, and 0
	 * once a command is sent. The node's answer arrives later in onSendCmdAnswer, which stores
	 * m_ifthensent.
	 */
	int saveParams() {
		int ret = -1;
		m_ifthentmp.name = ed_name.getText().toString();

		if (!m_ifthentmp.name.isEmpty()) {
			try {
				// A blank or non-numeric timeout is saved as 0.
				m_ifthentmp.thenTimeout = Integer.parseInt(ed_thentimeout
						.getText().toString());
			} catch (Exception e) {
				m_ifthentmp.thenTimeout = 0;
			}
			if ((m_ifthentmp.ifType == 1)
					&& (msensors.size() == 0)) {
				ret = -2;
			} else if (m_ifthentmp.thenType == 1
					&& mdevices.size() == 0) {
				ret = -3;
			} else if (m_ifthentmp.thenType == 2
					&& mscenes.size() == 0) {
				ret = -4;
			} else {

				// With no window chosen, a single default entry is sent, and it also stays in
				// activeTimeJsonStr for later saves.
				if (activeTimeJsonStr == null || activeTimeJsonStr.isEmpty()) {
					activeTimeJsonStr = "[[0,0,0,0,0]]";
				}
				// If the text is not valid JSON, the rule keeps the array it already had.
				JSONArray jsonArr = null;
				try {
					jsonArr = new JSONArray(activeTimeJsonStr);
					m_ifthentmp.activeTimeJsonArray = jsonArr;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (m_mode.equals("ADD_MODE")) {
					// Position 1 of the condition spinner is time, and the rule then refers to its
					// timer through ifSensorId.
					if (spinner_iftype.getSelectedItemPosition() == 1) {
						m_ifthentmp.ifSensorId = timerId;
					}
					// 名称中不允许出现特殊字符
					if (!(TsvUtil.StringFilter(m_ifthentmp.name)
							.equals(m_ifthentmp.name))) {
						// Returns before anything is sent, so the name has to be changed and saved
						// again.
						MyAppContext.makeToast(R.string.string_no_special_char);
						return ret;
					}
					// Example of the mapping below: an air-conditioner rule whose chosen command
					// is mask bit 7 goes out with thenDevNodeId 7 and thenCmdId 2, while
					// m_ifthentmp keeps thenCmdId 7.
					m_ifthentmp.cloneTo(m_ifthensent);
					for (DeviceSensor dev : mdevices) {
						if (dev.index == m_ifthentmp.thenDevId
								&& dev.type == 133) {
							// 空调: 所选命令存入节点号, 命令号固定为2
							m_ifthensent.thenDevNodeId = m_ifthentmp.thenCmdId;
							m_ifthensent.thenCmdId = 2;
						}

					}
					// Command id and index are both 150; the reply's cmdId selects the branch in
					// onSendCmdAnswer.
					sendXmlCmd(
							150,
							150,
							JsonParserIfthenList.buildAddOrSetIfthen(
									150, m_ifthensent));

				} else if (m_mode.equals("EDIT_MODE")) {
					// Edit mode repeats the add steps but sends 154, so the node updates the rule
					// it already holds.
					if (spinner_iftype.getSelectedItemPosition() == 1) {
						m_ifthentmp.ifSensorId = timerId;
					}
					// 名称中不允许出现特殊字符
					if (!(TsvUtil.StringFilter(m_ifthentmp.name)
							.equals(m_ifthentmp.name))) {
						MyAppContext.makeToast(R.string.string_no_special_char);
						return ret;
					}
					m_ifthentmp.cloneTo(m_ifthensent);
					for (DeviceSensor dev : mdevices) {
						if (dev.index == m_ifthentmp.thenDevId
								&& dev.type == 133) {
							// 空调: 所选命令存入节点号, 命令号固定为2
							m_ifthensent.thenDevNodeId = m_ifthentmp.thenCmdId;
							m_ifthensent.thenCmdId = 2;
						}

					}

					sendXmlCmd(
							154,
							154,
							JsonParserIfthenList.buildAddOrSetIfthen(
									154, m_ifthensent));
				}
				// A return of 0 means only that the command was sent; whether the node accepts it
				// is reported later.
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Copies each spinner choice into m_ifthentmp and rebuilds the spinners that depend on it.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinner, View v, int position,
			long arg3) {
		switch (spinner.getId()) {
		case R.id.spinner_ifdata:
			// The chosen action name becomes an action id through the device type table, using the
			// sensor selected in the sensor spinner.
			String cmdname = (String) spinner_ifdata.getAdapter().getItem(
					position);
			DeviceSensor sensor = msensors.get(spinner_ifsensorid
					.getSelectedItemPosition());
			m_ifthentmp.ifData = MyAppContext.device_type_list.getActionId(
					sensor.type, sensor.subType, cmdname);

			Log.i("ifttt", "spinner_ifdata:" + m_ifthentmp.ifData);
			break;
		case R.id.spinner_ifsensorid:

			// Changing the sensor reloads its action list, and that list's selection then sets
			// ifData.
			sensor = msensors.get(position);
			m_ifthentmp.ifSensorId = sensor.index;
			onIfSensoridChanged(sensor.type, sensor.subType);

			Log.i("ifttt", "spinner_ifsensorid:" + m_ifthentmp.ifSensorId);
			break;
		case R.id.spinner_iftype:
			m_ifthentmp.ifType = position + 1;
			Log.i("ifttt", "onIftypeChanged:" + m_ifthentmp.ifType);

			onIftypeChanged(m_ifthentmp.ifType);
			break;
		case R.id.spinner_thencmdid:
			DeviceSensor dev = mdevices.get(spinner_thenid
					.getSelectedItemPosition());
			cmdname = (String) spinner_thencmdid.getAdapter().getItem(position);
			if (dev != null) {
				if (dev.type == 133) {
					// For type 133 the command id is a bit number in the device mask. The six
					// fixed commands map by name to bits 0 to 5, and the method returns as soon as
					// one matches.
					int[] cmds = { R.string.off, R.string.on, R.string.auto,
							R.string.heating, R.string.refrigeration,
							R.string.transmit };

					for (int i = 0; i < cmds.length; i++) {
						if (MyAppContext.getInstance().getString(cmds[i]).equals(cmdname)) {
							m_ifthentmp.thenCmdId = i;
							return;
						}
					}

					// 温度命令: 在priv中查找对应的位
					if (cmdname.contains("℃")) {
						// A temperature name maps back to its priv byte by subtracting 14 and
						// adding 28, so 30℃ gives 44. Set mask bits 6 to 9 each take the next two
						// hex characters of priv, and the bit whose byte equals 44 becomes
						// thenCmdId.
						int cmd = Integer.parseInt(cmdname.replace("℃", ""))
								- 14
								+ 28;
						for (int i = 6, j = 0; i < 10; i++) {

							if (((dev.mask) & (1 << i)) != 0
									&& ((j * 2) < dev.priv.length() || (j * 2 + 2) < dev.priv
											.length())) {
								int tempCmd = Integer.parseInt(dev.priv
										.substring(j * 2, j * 2 + 2), 16);
								j++;
								if (tempCmd == cmd) {
									m_ifthentmp.thenCmdId = i;
									return;
								}

							}

						}
					}

				} else {
					// Other device types look the command name up in the device type table.
					m_ifthentmp.thenCmdId = MyAppContext.device_type_list
							.getActionId(dev.type, dev.subType, cmdname);
				}
				Log.i("ifttt", "spinner_thencmdid:" + m_ifthentmp.thenCmdId);

			}

			break;
		case R.id.spinner_thenid:
			// For type 133 the command id is taken from thenDevNodeId, the same field a saved rule
			// uses for its command.
			if (m_ifthentmp.thenType == 1) {
				dev = mdevices.get(position);
				m_ifthentmp.thenDevId = dev.index;
				if (dev.type == 133) {
					m_ifthentmp.thenCmdId = m_ifthentmp.thenDevNodeId;
				}
			} else {
				Scene scene = mscenes.get(position);
				m_ifthentmp.thenDevId = scene.index;
			}

			onThenDeviceIdChanged();

			Log.i("ifttt", "spinner_thenid:" + m_ifthentmp.thenDevId);
			break;
		case R.id.spinner_thenondeid:
			// The node number is the zero-based position in the node list.
			m_ifthentmp.thenDevNodeId = position;
			Log.i("ifttt", "spinner_thenondeid:" + m_ifthentmp.thenDevNodeId);
			break;
		case R.id.spinner_thentimeoutcmdid:
			dev = mdevices
					.get(spinner_thenid.getSelectedItemPosition());
			cmdname = (String) spinner_thentimeoutcmdid.getAdapter().getItem(
					position);
			if (dev != null) {
				m_ifthentmp.thenTimeoutCmdId = MyAppContext.device_type_list
						.getActionId(dev.type, dev.subType, cmdname);
			}

			Log.i("ifttt", "spinner_thentimeoutcmdid:"
					+ m_ifthentmp.thenTimeoutCmdId);
			break;
		case R.id.spinner_thentype:
			// Row visibility is set first, and onThenDeviceIdChanged still works with the previous
			// thenDevId and mdevices; the target spinner is rebuilt last.
			m_ifthentmp.thenType = position + 1;

			onThenTypeChanged(m_ifthentmp.thenType);
			onThenDeviceIdChanged();
			refreshOptionalDeviceOrSceneFromDB(m_ifthentmp.thenType,
					m_ifthentmp.thenDevId);
			Log.i("ifttt", "spinner_thentype:" + m_ifthentmp.thenType);
			break;
		}
	}

	/**
	 * Rebuilds the node-number and command spinners for the device whose index equals thenDevId;
	 * for a scene action it does nothing.
	 */
	private void onThenDeviceIdChanged() {
		int node = 0;
		if (m_ifthentmp.thenType != 2) {

			DeviceSensor device = null;
			for (DeviceSensor dev : mdevices) {
				if (dev.index == m_ifthentmp.thenDevId) {
					device = dev;
					node = MyAppContext.device_type_list.getDeviceNodeNumber(
							dev.type, dev.subType);
					break;
				}
			}

			// A device with more than one node gets a node list sized by getDevNodes, preselected
			// at thenDevNodeId.
			if (node > 1) {

				ll_thennodeid.setVisibility(View.VISIBLE);

				ArrayList<String> nodes = MyAppContext.device_type_list
						.getDevNodes(node);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, nodes);
				spinner_thenondeid.setList(nodes);
				spinner_thenondeid.setAdapter(adapter);

				setSelectionSafe(spinner_thenondeid, m_ifthentmp.thenDevNodeId);

			} else {
				ll_thennodeid.setVisibility(View.GONE);
			}

			if (device != null) {

				String[] thencmdidnames;
				// Type 133 gets no node row, and its command list comes from the mask: bits 0 to 5
				// add the fixed commands in the order of cmds, and bits 6 to 9 add temperatures.
				if (device.type == 133) {

					ll_thennodeid.setVisibility(View.GONE);

					ArrayList<String> AirConditionActions = new ArrayList<String>();

					int[] cmds = { R.string.off, R.string.on, R.string.auto,
							R.string.heating, R.string.refrigeration,
							R.string.transmit };
					for (int i = 0; i < 6; i++) {
						if (((device.mask) & (1 << i)) != 0) {
							AirConditionActions.add(MyAppContext.getInstance()
									.getString(cmds[i]));
						}
					}

					// 第6~9位为温度命令, 温度值保存在priv中
					for (int i = 6, j = 0; i < 10; i++) {

						if (((device.mask) & (1 << i)) != 0
								&& ((j * 2) < device.priv.length() || (j * 2 + 2) < device.priv
										.length())) {
							// Each set temperature bit takes the next two hex characters of priv,
							// and the byte minus 28 plus 14 is the temperature, so 2C (44) shows
							// as 30℃.
							int tempCmd = Integer.parseInt(device.priv
									.substring(j * 2, j * 2 + 2), 16);

							int tempValue = tempCmd
									- 28
									+ 14;
							AirConditionActions.add(tempValue + "℃");
							j++;
						}

					}
					thencmdidnames = AirConditionActions.toArray(new String[0]);
					Log.d("cmdtypes'",
							"device.type == ConstantValue.SensorType.TYPE_AIRCON cmdtypes="
									+ Arrays.toString(thencmdidnames));
				} else {
					thencmdidnames = MyAppContext.device_type_list
							.getCmdTypes(device.type, device.subType);
				}
				if (thencmdidnames != null) {
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item,
							thencmdidnames);
					spinner_thencmdid.setList(thencmdidnames);
					spinner_thencmdid.setAdapter(adapter);

					// For type 133 the selection counts set mask bits up to thenCmdId. Example:
					// mask bits 0, 1, 6 and 7 with priv 2A2C list off, on, 28℃ and 30℃, and
					// thenCmdId 7 selects position 3.
					int selection = -1;
					if (device.type == 133) {
						int index = -1;
						for (int i = 0; i < 10; i++) {
							if (((device.mask) & (1 << i)) != 0) {
								index++;
								if (i == m_ifthentmp.thenCmdId) {
									selection = index;
								}

							}
						}
					} else {
						selection = MyAppContext.device_type_list
								.getActionIndex(device.type, device.subType,
										m_ifthentmp.thenCmdId);
					}
					setSelectionSafe(spinner_thencmdid, selection);
					// The timeout spinner shares the adapter and names, but its selection comes
					// from the device type table even for type 133; a -1 or out-of-range result
					// leaves the selection unchanged.
					spinner_thentimeoutcmdid.setList(thencmdidnames);
					spinner_thentimeoutcmdid.setAdapter(adapter);
					selection = MyAppContext.device_type_list.getActionIndex(
							device.type, device.subType,
							m_ifthentmp.thenTimeoutCmdId);
					setSelectionSafe(spinner_thentimeoutcmdid, selection);
				}
			}
		}
	}

	/**
	 * Scene actions have no node, command or timeout rows. Device actions show the command row and
	 * leave the node row to onThenDeviceIdChanged.
	 */
	private void onThenTypeChanged(int thenType) {
		if (thenType == 1) {
			ll_thencmdid.setVisibility(View.VISIBLE);
		} else if (thenType == 2) {
			ll_thennodeid.setVisibility(View.GONE);
			ll_thencmdid.setVisibility(View.GONE);
			ll_thentimeout.setVisibility(View.GONE);
			ll_thentimeoutcmdid.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches the condition rows: a sensor condition shows the sensor, action and active-time
	 * rows and hides the timer rows.
	 */
	private void onIftypeChanged(int iftype) {
		if (iftype == 1) {
			ll_ifsensorid.setVisibility(View.VISIBLE);
			ll_ifdata.setVisibility(View.VISIBLE);
			ll_timer.setVisibility(View.GONE);
			ll_timerflag.setVisibility(View.GONE);
			ll_activetime.setVisibility(View.VISIBLE);

		} else if (iftype == 2) {
			ll_activetime.setVisibility(View.GONE);
			// A timer is requested from the node (command 164) only while none is held, or the last
			// request found none free. The reply decides the rows through APPLY_TIMER_OK or
			// APPLY_TIMER_FAIL.
			if (timerId == -1 || timerId == TIME_RESOURCE_LACK) {
				sendXmlCmd(164,
						164, "");
			} else {
				ll_ifsensorid.setVisibility(View.GONE);
				ll_ifdata.setVisibility(View.GONE);
				ll_timer.setVisibility(View.VISIBLE);
				ll_timerflag.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Loads the chosen sensor type's action names into the action spinner and preselects
	 * m_ifthen's ifData. When the type table has no actions, the spinner keeps its previous list.
	 */
	private void onIfSensoridChanged(int sensorType, int subtype) {
		String[] actions = MyAppContext.device_type_list.getCmdTypes(
				sensorType, subtype);
		if (actions == null) {
			Log.i("ifttt", "onIfSensoridChanged actions=null" + " ---------"
					+ "type=" + sensorType + " subtype=" + subtype);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, actions);
			spinner_ifdata.setList(actions);
			spinner_ifdata.setAdapter(adapter);

			int index = MyAppContext.device_type_list.getActionIndex(
					sensorType, subtype, m_ifthen.ifData);
			setSelectionSafe(spinner_ifdata, index);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Stores the picked hour and minute in the working rule and shows them as a time string.
	 */
	@Override
	public void onDoubleNumberSet(int identify, int number1, int number2) {
		switch (identify) {
		case PICKER_ID_TIMER:
			m_ifthentmp.timerHour = number1;
			m_ifthentmp.timerMinute = number2;
			tv_time.setText(TsvUtil.transSecondToTimeStr(number1, number2));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSet(int identify, int flag) {
		switch (identify) {
		case IDENTIFY_ID_DATE:
			m_ifthentmp.timerFlag = flag;
			tv_dateflag.setText(TsvUtil.getStringFromDateFlag(flag));
			break;
		}
	}

	/**
	 * Selects only positions inside the adapter, so a -1 or stale value from a lookup leaves the
	 * current selection as it was.
	 */
	private void setSelectionSafe(CustomerSpinner spinner, int index) {
		if (index < spinner.getCount() && index >= 0) {
			spinner.setSelection(index);
		}
	}

	/**
	 * The result code is not checked: any returned intent replaces activeTimeJsonStr. A missing
	 * extra makes it null, which saveParams later replaces with the default entry. The label is
	 * refreshed through the handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVE_TIME:
			if (intent != null) {
				activeTimeJsonStr = intent.getStringExtra("activeTime");
				Log.d("ACTIVE_TIME result", "onActivityResult josnStr: " + activeTimeJsonStr);
				handler.sendEmptyMessage(UPDATE_ACTIVE_TIME);
			}

			break;
		}
	}

}
