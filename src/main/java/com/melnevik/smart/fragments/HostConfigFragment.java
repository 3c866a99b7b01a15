/*
 * Shows the alarm host's settings in a nine-cell grid and edits them through pickers and
 * sub-screens. Command 106 reads the config, command 107 writes tmpConfig as XML built by
 * JsonParserCenterConfig, and command 210 sets the voice language; each is sent through the base
 * class's sendXmlCmd. Replies reach onSendCmdAnswer, which packs the outcome into a Message for
 * the handler. onHandleMessage then updates configalm, tmpConfig, the node's stored config and the
 * grid. configalm holds values read from or confirmed by the host, while tmpConfig is the working
 * copy that each picker changes before it is written.
 */
package com.melnevik.smart.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.AlarmReceiptChooseActivity;
import com.melnevik.smart.activitys.DelayTimeSetting;
import com.melnevik.smart.activitys.EditVolumActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.SubAutoArmSettingActivity;
import com.melnevik.smart.activitys.SubSmsSettingActivity;
import com.melnevik.smart.adapters.ConfigItemAdapter;
import com.melnevik.smart.utils.DateUtil;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.wheel.widgets.DoubleNumberPicker;
import com.melnevik.smart.wheel.widgets.NumberPickerDialog;
import com.melnevik.smart.wheel.widgets.TextPickerDialog;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.MyProgressDialog;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tsvClient.pkg.clientJNI;

/**
 * 函数功能：配置列表
 * */
public class HostConfigFragment extends BaseFragment implements clientJNI.IDispatchTextAnswerListener,
		CompoundButton.OnCheckedChangeListener, NumberPickerDialog.INumberPickerListener,
		TextPickerDialog.ITextSetListener, DoubleNumberPicker.IDoubleNumberPickerListener,
		AdapterView.OnItemClickListener {
	/**
	 * Identifiers passed to the picker dialogs and echoed back to the set callbacks, so a callback
	 * can tell which setting changed.
	 */
	private final int PICKER_ID_RINGTIME = 1;
	private final int PICKER_ID_CALLIN = 4;
	private final int PICKER_ID_VOLUME = 5;
	private final int PICKER_ID_TIMEZONE = 6;
	private final int PICKER_ID_LANGUAGE = 7;

	private GridView gridView;

	/**
	 * Null until a 106 reply parses; until then the grid shows the default values.
	 */
	AlarmCenterConfig configalm;
	/**
	 * Pending values that are sent by setConfig; replaced by a clone of configalm after each
	 * successful read or write.
	 */
	AlarmCenterConfig tmpConfig = new AlarmCenterConfig();

	View hostConfig_layout;
	LayoutInflater mInflater;
	MyProgressDialog progressdialog;

	private void log(String msg){
		Log.i("HostConfigFragment", msg);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyAppContext.getInstance().getCurrentNode();
		log("HostConfigFragment  onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("HostConfigFragment  onCreateView");
		mInflater = inflater;
		hostConfig_layout = mInflater.inflate(R.layout.hostconfig_layout, null);
		gridView = (GridView) hostConfig_layout.findViewById(R.id.gridView);
		// 如果有主机配置信息，显示之
		if (configalm != null) {
			updateConfigView();
		}

		return hostConfig_layout;
	}

	/**
	 * 函数功能: 获取GridView要填充的数据，并且组合成相应的值。
	 * */
	private List<HashMap<String, Object>> getData() {
		// Builds one map per grid cell from three parallel arrays of nine entries; a cell's
		// position matches the case numbers in onItemClick.
		List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		int[] listImg = { R.drawable.selector_phone_no,
				R.drawable.selector_alarm_time, R.drawable.selector_arm_delay,
				R.drawable.selector_call_in, R.drawable.selector_auto_arm,
				R.drawable.selector_alarm_alert, R.drawable.selector_volume,
				R.drawable.selector_keylock, R.drawable.selector_alarm_delay };

		String[] listDescrip = { getString(R.string.alarm_receipt_setting),
				getString(R.string.alarmtime), getString(R.string.delaysetting),
				getString(R.string.ringtime), getString(R.string.autoarm),
				getString(R.string.alarmalert), getString(R.string.volume),
				getString(R.string.timezone), getString(R.string.language) };

		// Placeholders used before any config is read: "0" for both time cells and the mute label
		// for volume.
		String[] listvalue = { "", "0", "", "0", "", "",
				getString(R.string.mute), "", "" };

		if (configalm != null) {
			String language = "";
			if (configalm.getLanguageStrResId() != 0) {
				language = getString(configalm.getLanguageStrResId());
			}
			// The alarm time is shown in minutes (for example, 300 shows as 5); the call-in ring
			// time is shown as stored, and language stays empty when there is no string resource
			// for it.
			listvalue = new String[] {
					"",
					configalm.getringTime() / 60 + "",
					"",
					configalm.getCallInRingTime() + "",
					"",
					"",
					"",
					DateUtil.getTimeZoneStr(configalm.getTimezone()),
					language
					};
			}

		for (int i = 0; i < listImg.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("setting_item_imv", listImg[i]);
			map.put("setting_item_tv", listDescrip[i]);
			map.put("setting_item_value_tv", listvalue[i]);
			items.add(map);
		}

		return items;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * 函数功能: 刷新GridView的值。
	 * */
	private void updateConfigView() {
		List<HashMap<String, Object>> items = getData();
		// Skipped when detached, because the adapter needs an activity context.
		if (this.getActivity() != null) {
			ConfigItemAdapter adp = new ConfigItemAdapter(getActivity(), items, R.layout.alarm_setting_item, new String[] { "setting_item_imv",
					"setting_item_tv", "setting_item_value_tv" }, new int[] { R.id.setting_item_imv, R.id.setting_item_tv,
					R.id.setting_item_value_tv });
			gridView.setAdapter(adp);
			gridView.setOnItemClickListener(this);
			gridView.invalidate();
		}

	}

	/**
	 * 函数功能: 发送获取配置命令
	 * */
	public void getConfig() {
		// The empty body asks the host for its full configuration; the reply is handled under case
		// 106.
		sendXmlCmd(106, 106, "");
	}

	/**
	 * 函数功能: 发送设置配置命令
	 * */
	private void setConfig() {
		// Every write sends the whole of tmpConfig, not only the field that changed.
		String xml = JsonParserCenterConfig.buildConfigXml(107, tmpConfig);
		sendXmlCmd(107, 107, xml);
	}

	// 重写多个接口
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

	@Override
	public void onNumberSet(int identify, int number) {
		switch (identify) {
		case PICKER_ID_RINGTIME:
			// The picker gives minutes and the config stores them multiplied by 60, so picking 5
			// stores 300.
			tmpConfig.setringTime(number * 60);
			break;
		case PICKER_ID_CALLIN:
			tmpConfig.setCallInRingTime(number);
			break;
		default:
			break;
		}
		// Sends a write even for an unknown identifier, with tmpConfig unchanged.
		setConfig();
	}

	@Override
	public void onTextSet(int identify, String text, int number) {
		switch (identify) {

		case PICKER_ID_VOLUME:
			tmpConfig.setvolume(number);
			setConfig();
			break;
		case PICKER_ID_LANGUAGE:
			// These picker indices show a not-supported toast; any other index asks for
			// confirmation before command 210 is sent.
			if (number != 9 && number != 11 && number != 19 && number != 21 && number != 23) {
				showUpdateLanguageDialog(number);
			} else {
				MyAppContext.makeToast(R.string.notsupportnow);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDoubleNumberSet(int identify, int numFirst, int numSecond) {
		switch (identify) {
		case PICKER_ID_TIMEZONE:// time
			int tmpzone;
			// Minutes take the sign of the hour, so -5 and 30 give -330 and 5 and 30 give 330.
			if (numFirst < 0) {
				tmpzone = (numFirst * 60) + (0 - numSecond);
			} else {
				tmpzone = (numFirst * 60) + numSecond;
			}

			tmpConfig.setTimezone(tmpzone);
			break;
		default:
			break;
		}
		setConfig();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 0 with a "config" extra replaces tmpConfig; the sub-screen gets its
		// copy in onItemClick.
		switch (resultCode) {
		case 0:
			if (data != null) {
				AlarmCenterConfig config = (AlarmCenterConfig) data.getSerializableExtra("config");
				if (config != null) {
					this.tmpConfig = config;
					this.updateConfigView();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showUpdateLanguageDialog(final int index) {
		if (this.getActivity() != null) {
			MyNoticeDialog dialog = new MyNoticeDialog(this.getActivity());
			dialog.setButtonText(this.getString(R.string.confirm), this.getString(R.string.cancel));
			dialog.setTitle(this.getString(R.string.notice));
			dialog.setContent(this.getString(R.string.confirm_to_update_language));
			dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {

				public void onOkClicked() {
					// The picker index is sent one-based, so index 2 becomes "[210,[3]]"; case 8
					// of onItemClick reads it back as language - 1.
					String languageStr = "[210,[" + (index + 1) + "]]";
					sendXmlCmd(210, 210, languageStr);
				}

				public void onMiddleClicked() {

				}

				public void onCancelClicked() {
				}
			});
			dialog.show();
		}

	}

	/**
	 * May run on the LAN worker thread or the JNI reply thread, so it only posts results to the
	 * handler and does not touch views.
	 */
	public void onSendCmdAnswer(int error, String GUID, String content, short cmd, short cmdidx) {
		switch (cmd) {
		case 106:
			Message msg = new Message();
			msg.what = 0;
			msg.arg2 = cmd;
			JsonParserCenterConfig parser = new JsonParserCenterConfig();
			try {
				// A null parse result makes toString throw, so it is caught and reported as
				// failure code 1, like a parse error.
				this.configalm = parser.getConfig(content);
				Log.i("xml", "config:" + this.configalm.toString());
				msg.arg1 = error;
			} catch (Exception e) {
				e.printStackTrace();
				msg.arg1 = 1;
			}
			this.handler.sendMessage(msg);
			break;
		case 107:
			msg = new Message();
			msg.what = 1;
			msg.arg1 = error;
			msg.arg2 = cmd;
			this.handler.sendMessage(msg);
			break;
		case 210:
			msg = new Message();
			msg.what = 2;
			msg.arg1 = error;
			msg.arg2 = cmd;
			this.handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs after the base handler has closed the wait dialog; what 0 is a read, 1 a write and 2 a
	 * language change.
	 */
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Success needs both a zero error and a parsed config.
			if (msg.arg1 == 0 && this.configalm != null) {
				// Stores the read config on the current node and marks the read as successful.
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setGetConfigSuc(true);
				MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(this.configalm);
				this.updateConfigView();
				// Edits then go to a copy, so configalm keeps the host's values until a write is
				// confirmed.
				this.tmpConfig = this.configalm.clone();
				MyAppContext.makeToast(R.string.ok);
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		case 1:
			switch (msg.arg2) {
			case 107:
				if (msg.arg1 == 0) {
					MyAppContext.getInstance().getCurrentNode().getAlarmCenterParam().setHostConfig(tmpConfig);
					// After a successful set, configalm holds the confirmed values and the next
					// edit goes to a fresh clone of them.
					this.configalm = tmpConfig;
					this.tmpConfig = tmpConfig.clone();
					this.updateConfigView();
					MyAppContext.makeToast(R.string.ok);
				} else {
					MyAppContext.makeToast(R.string.fail);
				}
				break;
			default:
				break;
			}
			break;
		case 2:
			if (msg.arg1 == 0) {
				// Read the config again, so the grid and the next 107 carry the new language.
				getConfig();
				Utils.showMessage(getActivity(), getString(R.string.please_note_host_prompt));
			} else {
				MyAppContext.makeToast(R.string.fail);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the cell order built in getData.
		switch (position) {
		case 0:
			if (this.getActivity() != null) {
				// Cells 0, 4 and 5 open their screens only when the current device is online; the
				// other cells do not check.
				if (MyAppContext.getInstance().isCurDevOnline()) {
					Intent intent = new Intent(getActivity(), AlarmReceiptChooseActivity.class);
					startActivity(intent);
				} else {
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 1:
			if (this.getActivity() != null) {
				NumberPickerDialog picker = new NumberPickerDialog(getActivity(), getString(R.string.minutes),
						getString(R.string.alarmtime), PICKER_ID_RINGTIME, 0, 15, (tmpConfig.getringTime() / 60) % 16);
				picker.setNumberPickerListener(this);
				picker.show();
			}

			break;
		case 2:
			if (this.getActivity() != null) {
				Intent intent = new Intent(getActivity(), DelayTimeSetting.class);
				intent.putExtra("config", tmpConfig);
				// Request code 0; the edited copy returns through onActivityResult.
				startActivityForResult(intent, 0);
			}
			break;
		case 3:
			if (this.getActivity() != null) {
				NumberPickerDialog picker = new NumberPickerDialog(getActivity(), getString(R.string.seconds),
						getString(R.string.ringtime), PICKER_ID_CALLIN, 0, 90, tmpConfig.getCallInRingTime());
				picker.setNumberPickerListener(this);
				picker.show();
			}
			break;
		case 4:
			if (this.getActivity() != null) {
				
				if (MyAppContext.getInstance().isCurDevOnline()) {
					Intent intent = new Intent(getActivity(), SubAutoArmSettingActivity.class);
					startActivity(intent);
				} else {
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 5:
			if (this.getActivity() != null) {
				if (MyAppContext.getInstance().isCurDevOnline()) {
					Intent intent = new Intent(getActivity(), SubSmsSettingActivity.class);
					startActivity(intent);
				} else {
					MyAppContext.makeToast(R.string.offline);
				}
			}
			break;
		case 6:
			if (this.getActivity() != null) {
				Intent intent = new Intent(getActivity(), EditVolumActivity.class);
				intent.putExtra("config", tmpConfig);
				startActivityForResult(intent, 0);
			}
			break;
		case 7:
			if (this.getActivity() != null) {
				// Integer division truncates toward zero, so -330 gives a zh of -5 and the zm
				// branch uses 330 % 60 = 30.
				int zh = tmpConfig.getTimezone() / 60;
				int zm = tmpConfig.getTimezone() > 0 ? tmpConfig.getTimezone() % 60 : ((0 - tmpConfig.getTimezone()) % 60);

				// Hours are passed shifted by 12 and minutes as 15-minute steps, so 330 starts at
				// 17 and 2.
				DoubleNumberPicker picker = new DoubleNumberPicker(getActivity(), PICKER_ID_TIMEZONE, -12, 25, 1, zh + 12, 0, 4, 15,
						zm / 15);
				picker.setNumberPickerListener(this);
				picker.show();
			}
			break;
		case 8:
			List<String> options = new ArrayList<String>();
			options.add(getString(R.string.english_female));
			options.add(getString(R.string.english_male));

			options.add(getString(R.string.chinese_female));
			options.add(getString(R.string.chinese_male));

			options.add(getString(R.string.german_female));
			options.add(getString(R.string.german_male));

			options.add(getString(R.string.spanish_female));
			options.add(getString(R.string.spanish_male));

			options.add(getString(R.string.dutch_female));
			options.add(getString(R.string.dutch_male));

			options.add(getString(R.string.sweden_female));
			options.add(getString(R.string.sweden_male));

			options.add(getString(R.string.franch_female));
			options.add(getString(R.string.franch_male));

			options.add(getString(R.string.turkey_female));
			options.add(getString(R.string.turkey_male));

			options.add(getString(R.string.russia_female));
			options.add(getString(R.string.russia_male));

			options.add(getString(R.string.italiano_female));
			options.add(getString(R.string.italiano_male));

			options.add(getString(R.string.portuguese_female));
			options.add(getString(R.string.portuguese_male));

			options.add(getString(R.string.thai_female));
			options.add(getString(R.string.thai_male));

			int current_item = 0;
			// A language from 1 to 24 selects item language - 1, and 0 or a negative value selects
			// 1; a value above 24 leaves the selection at 0.
			if (tmpConfig.getLanguage() <= options.size()) {
				if (tmpConfig.getLanguage() <= options.size() && tmpConfig.getLanguage() > 0)
					current_item = tmpConfig.getLanguage() - 1;
				else
					current_item = 1;
			}
			if (this.getActivity() != null) {
				TextPickerDialog dialog = new TextPickerDialog(getActivity(), PICKER_ID_LANGUAGE, options, current_item);
				dialog.setTextSetListener(this);
				dialog.show();
			}
			break;
		default:
			break;
		}
	}
}
