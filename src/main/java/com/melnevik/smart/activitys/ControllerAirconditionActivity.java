/*
 * Lets the user drive an infrared air conditioner through ten keys (power off/on, four modes, four
 * temperature presets) whose learned state is the bit mask and hex text in the DeviceSensor passed
 * in the "device" extra. A click on a learned key sends control command 0x89, while a click on an
 * unlearned key, or Study from the long-press menu, sends learn command 0xdc. Clear from the
 * long-press menu sends 0xdd. Answers arrive in onSendCmdAnswer and NotifyParser's onRegisterIrKey
 * and are turned into handler messages, so all UI and database updates happen in onHandleMessage.
 * After a successful learn or clear, mask and priv are rewritten and the device row is saved with
 * SqlPeripheral.
 */
package com.melnevik.smart.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnevik.device.NotifyParser;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.widgets.MyNoticeDialog;
import com.melnevik.smart.widgets.TempRoundProgressBar;
import com.melnevik.smart.xmlparser.JsonParserIrKey;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;

public class ControllerAirconditionActivity extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener,
		NotifyParser.IOnResgiterIrkey {
	private final static int ACTIVITY_CONTROLLER_AIRCONDITION = 4;
	MyNoticeDialog canceldialog;
	TempRoundProgressBar temp_bar = null;
	ImageButton bt_dec_temp = null;
	ImageButton bt_inc_temp = null;
	Button bt_temp1 = null;
	Button bt_temp2 = null;
	Button bt_temp3 = null;
	Button bt_temp4 = null;
	RadioButton rb_poweron = null;
	RadioButton rb_poweroff = null;
	RadioButton rb_auto = null;
	RadioButton rb_heating = null;
	RadioButton rb_refrigeration = null;
	RadioButton rb_dehumidify = null;
	TextView tv_title = null;
	private TextView tv_backtolast = null;

	/**
	 * Message codes posted to the handler by the answer callbacks and dispatched in
	 * onHandleMessage; REGISTER_OK and REGISTER_NG are never posted here.
	 */
	final int CONTROL_DEV_OK = 1;
	final int CONTROL_DEV_NG = 2;
	final int REGISTER_OK = 3;
	final int REGISTER_NG = 4;
	final int CLEAR_KEY_OK = 5;
	final int CLEAR_KEY_NG = 6;
	final int REGISTER_ACK_OK = 7;
	final int REGISTER_ACK_NG = 8;
	final int ON_REG_IRKEY_RESULT = 9;
	DeviceSensor mDev = null;
	/**
	 * Android view id of the key last long-pressed; -1 when none. CLEAR_KEY_OK and the
	 * learn-result filter read it.
	 */
	int mCurLongPressKeyResId = -1;
	int mCurLearnKeyId = -1;
	int mCurLearnKeyResId = -1;

	/**
	 * Shown temperature, and the last one a control command confirmed; a failed command restores
	 * the first from the second.
	 */
	int mCurDisplayTemp = 26;
	int mLastDisplayTemp = 26;

	/**
	 * Inclusive limits for the +/- buttons and the progress bar.
	 */
	final int TEMP_MIN = 16;
	final int TEMP_MAX = 30;

	/**
	 * Key ids: each equals that key's position in buttonResId and its bit number in mDev.mask.
	 */
	final int CMD_POWEROFF = 0;
	final int CMD_POWERON = 1;
	final int CMD_AUTO = 2;
	final int CMD_HEATING = 3;
	final int CMD_REFRIGERATION = 4;
	final int CMD_DEHUMIDIFY = 5;
	final int CMD_TEMP1 = 6;
	final int CMD_TEMP2 = 7;
	final int CMD_TEMP3 = 8;
	final int CMD_TEMP4 = 9;

	/**
	 * Order matters: position i is key id i and mask bit i, so bits 6..9 are the temperature
	 * presets.
	 */
	int[] buttonResId = { R.id.rb_poweroff, R.id.rb_poweron, R.id.rb_auto,
			R.id.rb_heating, R.id.rb_refrigeration, R.id.rb_dehumidify,
			R.id.bt_temp1, R.id.bt_temp2, R.id.bt_temp3, R.id.bt_temp4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_aircondition);

		temp_bar = (TempRoundProgressBar) findViewById(R.id.temp_bar);
		// The bar is given both ends of the 16..30 range, so progress is a temperature rather than
		// a percentage.
		temp_bar.setMax(TEMP_MAX);
		temp_bar.setMin(TEMP_MIN);
		temp_bar.setProgress(mCurDisplayTemp);

		tv_backtolast = (TextView) findViewById(R.id.backtolast);
		tv_title = (TextView) findViewById(R.id.tv_title);
		bt_dec_temp = (ImageButton) findViewById(R.id.bt_dec_temp);
		bt_inc_temp = (ImageButton) findViewById(R.id.bt_inc_temp);

		bt_temp1 = (Button) findViewById(R.id.bt_temp1);
		bt_temp2 = (Button) findViewById(R.id.bt_temp2);
		bt_temp3 = (Button) findViewById(R.id.bt_temp3);
		bt_temp4 = (Button) findViewById(R.id.bt_temp4);

		rb_poweron = (RadioButton) findViewById(R.id.rb_poweron);
		rb_poweroff = (RadioButton) findViewById(R.id.rb_poweroff);
		rb_auto = (RadioButton) findViewById(R.id.rb_auto);
		rb_heating = (RadioButton) findViewById(R.id.rb_heating);
		rb_refrigeration = (RadioButton) findViewById(R.id.rb_refrigeration);
		rb_dehumidify = (RadioButton) findViewById(R.id.rb_dehumidify);

		tv_backtolast.setOnClickListener(this);
		bt_dec_temp.setOnClickListener(this);
		bt_inc_temp.setOnClickListener(this);

		bt_temp1.setOnClickListener(this);
		bt_temp2.setOnClickListener(this);
		bt_temp3.setOnClickListener(this);
		bt_temp4.setOnClickListener(this);

		rb_poweron.setOnClickListener(this);
		rb_poweroff.setOnClickListener(this);
		rb_auto.setOnClickListener(this);
		rb_heating.setOnClickListener(this);
		rb_refrigeration.setOnClickListener(this);
		rb_dehumidify.setOnClickListener(this);

		bt_temp1.setOnLongClickListener(this);
		bt_temp2.setOnLongClickListener(this);
		bt_temp3.setOnLongClickListener(this);
		bt_temp4.setOnLongClickListener(this);

		rb_poweron.setOnLongClickListener(this);
		rb_poweroff.setOnLongClickListener(this);
		rb_auto.setOnLongClickListener(this);
		rb_heating.setOnLongClickListener(this);
		rb_refrigeration.setOnLongClickListener(this);
		rb_dehumidify.setOnLongClickListener(this);

		// A missing device ends the activity at once, since every later handler reads mDev.
		mDev = getIntent().getParcelableExtra("device");
		if (mDev == null)
			finish();
		else {
			tv_title.setText(mDev.name);
			initTempTag();
		}
		// NotifyParser is reached through GetInstance, so this activity is registered as its one
		// learn-result listener until onDestroy clears it.
		NotifyParser.GetInstance().setOnRegisterIrkeyListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops learn results from reaching a destroyed activity.
		NotifyParser.GetInstance().setOnRegisterIrkeyListener(null);
	}

	// get the learned temperatures from mDev.priv
	private void initTempTag() {
		// priv holds two hex digits per learned preset, packed in key order with no gaps for
		// unlearned presets.
		String priv = mDev.priv;
		Log.d("debug",
				"initTempTag: mDev" + mDev + " mDev.priv" + mDev.priv);
		Button[] temps = new Button[] { bt_temp1, bt_temp2, bt_temp3, bt_temp4 };

		// i walks preset key ids 6..9; j advances only on set bits, so it indexes the packed
		// pairs. Example: mask bits 6 and 8 set, priv "2628" gives temp1 26℃, temp3 40℃, while
		// temp2 and temp4 get tag 0.
		for (int i = 6, j = 0; i < 10; i++) {
			if ((mDev.mask & (1 << i)) != 0) {
				try {
					Log.i("aircondition", "temper cmd=" + priv.substring(j * 2, j * 2 + 2) + " ; j="+j);
					int tempCmd = Integer.parseInt(priv.substring(j * 2, j * 2 + 2), 16);
					// Stored code minus 14 is the temperature: "28" is 0x28 = 40, giving 26℃.
					// sendLearnKeyCmd adds the 14 back.
					int tempValue = (tempCmd - 28) + 14;
					
					temps[i - 6].setTag(tempValue);
					temps[i - 6].setText(tempValue + "℃");
				
					j++;
				} catch (Exception e) {

				}
			} else {
				// A tag of 0 marks an unlearned preset; onClick's cast still succeeds on it.
				temps[i - 6].setTag(0);
			}
		}
	}

	/**
	 * Turns each command answer into a handler message, so the resulting UI work runs in
	 * onHandleMessage; a nonzero error picks the NG code.
	 */
	public void onSendCmdAnswer(int error, String serial, String xml, short cmd,
			short idx) {
		switch (cmd) {
		// Answer to a control command sent by sendControlDevCmd.
		case 0x89:
			Message msg = new Message();
			if (error == 0)
				msg.what = CONTROL_DEV_OK;
			else
				msg.what = CONTROL_DEV_NG;
			handler.sendMessage(msg);
			break;

		case 0xdc:
			msg = new Message();
			if (error == 0)
				msg.what = REGISTER_ACK_OK;
			else
				msg.what = REGISTER_ACK_NG;
			handler.sendMessage(msg);
			break;
		case 0xdd:
			msg = new Message();
			if (error == 0)
				msg.what = CLEAR_KEY_OK;
			else
				msg.what = CLEAR_KEY_NG;
			handler.sendMessage(msg);
			break;

		// The answer to a cancel is always reported as a failure toast.
		case 0xde:
			handler.sendEmptyMessage(REGISTER_ACK_NG);
			break;
		}
	}

	/**
	 * Runs the UI side of each answer; the clear and learn-success branches also write the changed
	 * mask and priv to the database and set result 1.
	 */
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case CONTROL_DEV_OK:
			MyAppContext.makeToast(R.string.ok);
			// Commit the shown temperature only once the device confirms it.
			mLastDisplayTemp = mCurDisplayTemp;
			break;
		case CONTROL_DEV_NG:
			MyAppContext.makeToast(R.string.fail);
			// Roll the bar and value back to the last confirmed temperature.
			temp_bar.setProgress(mLastDisplayTemp);
			mCurDisplayTemp = mLastDisplayTemp;
			break;
		case CLEAR_KEY_OK:
			MyAppContext.makeToast(R.string.ok);
			// Clear relies on the key stored by onLongClick; passing 0 resets the preset button to
			// "not set".
			setButtonMaskAndPriv(mCurLongPressKeyResId, false, 0);
			setTempButton(mCurLongPressKeyResId,0);
			setResult(1);
			SqlPeripheral sql = new SqlPeripheral(this, MyAppContext
					.getInstance().getLoginUserId());
			sql.updatePeripheral(mDev, MyAppContext.getInstance()
					.getCurrentNode().getGUID());
			break;

		case CLEAR_KEY_NG:
			MyAppContext.makeToast(R.string.fail);
			break;
		case REGISTER_ACK_OK:
			showWaitDialog();
			break;
		case REGISTER_ACK_NG:
			MyAppContext.makeToast(R.string.fail);
			break;
		case ON_REG_IRKEY_RESULT:
			Log.i("condition","ON_REG_IRKEY_RESULT msg.arg1="+msg.arg1);
			// The wait dialog is dismissed first, whatever the result.
			String s = "";
			if(canceldialog != null)
				canceldialog.dismiss();
			if (msg.arg1 == 1) {
				s += getString(R.string.ok);
				// The temperature recorded is the one shown now, matching what sendLearnKeyCmd
				// sent when the learn began.
				setButtonMaskAndPriv(mCurLearnKeyResId, true, mCurDisplayTemp);
				setTempButton(mCurLearnKeyResId, mCurDisplayTemp);
				setResult(1);
				sql = new SqlPeripheral(this, MyAppContext
						.getInstance().getLoginUserId());
				sql.updatePeripheral(mDev, MyAppContext.getInstance()
						.getCurrentNode().getGUID());
			} else {
				s += getString(R.string.fail);
			}
			Utils.showMessage(this, s);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		boolean isLearned;
		// +/-, back and title are not in buttonResId, so they count as unlearned here.
		isLearned = buttonIsLearned(v.getId()); 

		// Remembers which button an unlearned click came from, so a later successful learn updates
		// that button.
		if (!isLearned)
			mCurLearnKeyResId = v.getId();

		switch (v.getId()) {
		case R.id.backtolast:
			Intent intent = new Intent(this, DeviceListActivity.class);
			setResult(ACTIVITY_CONTROLLER_AIRCONDITION, intent);
			finish();
			break;

		case R.id.bt_dec_temp:
			if (mCurDisplayTemp > TEMP_MIN) {
				// +/- only move the display; nothing goes to the device until a preset is pressed.
				temp_bar.setProgress(--mCurDisplayTemp);
			} else
				MyAppContext.makeToast(R.string.outofrange);
			break;

		case R.id.bt_inc_temp:
			if (mCurDisplayTemp < TEMP_MAX) {
				temp_bar.setProgress(++mCurDisplayTemp);
			} else
				MyAppContext.makeToast(R.string.outofrange);
			break;

		case R.id.bt_temp1:
			if (isLearned) {
				try {

					// The tag set by initTempTag or setTempButton becomes the shown temperature;
					// if the cast fails it falls back to 26.
					mCurDisplayTemp = (Integer) bt_temp1.getTag();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
					mCurDisplayTemp = 26;
				}
				sendControlDevCmd(CMD_TEMP1);
			} else {
				showLearnKeyDialog(CMD_TEMP1, mCurDisplayTemp);
			}
			break;

		case R.id.bt_temp2:
			if (isLearned) {
				try {
					mCurDisplayTemp = (Integer) bt_temp2.getTag();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
					mCurDisplayTemp = 26;
				}
				sendControlDevCmd(CMD_TEMP2);
			} else {
				showLearnKeyDialog(CMD_TEMP2, mCurDisplayTemp);
			}
			break;

		case R.id.bt_temp3:
			if (isLearned) {
				try {
					mCurDisplayTemp = (Integer) bt_temp3.getTag();
					temp_bar.setProgress(mCurDisplayTemp);
				} catch (Exception e) {
					mCurDisplayTemp = 26;
				}
				sendControlDevCmd(CMD_TEMP3);
			} else {
				showLearnKeyDialog(CMD_TEMP3, mCurDisplayTemp);
			}
			break;

		case R.id.bt_temp4:
			if (isLearned) {
				try {
					mCurDisplayTemp = (Integer) bt_temp4.getTag();
				} catch (Exception e) {
					mCurDisplayTemp = 26;
				}
				temp_bar.setProgress(mCurDisplayTemp);
				sendControlDevCmd(CMD_TEMP4);
			} else {
				showLearnKeyDialog(CMD_TEMP4, mCurDisplayTemp);
			}

			break;

		// Mode and power keys pass 0 to the learn dialog, so no temperature line is added.
		case R.id.rb_auto:
			if (isLearned)
				sendControlDevCmd(CMD_AUTO);
			else {
				showLearnKeyDialog(CMD_AUTO, 0);
			}
			break;

		case R.id.rb_dehumidify:
			if (isLearned)
				sendControlDevCmd(CMD_DEHUMIDIFY);
			else {
				showLearnKeyDialog(CMD_DEHUMIDIFY, 0);
			}
			break;

		case R.id.rb_heating:
			if (isLearned)
				sendControlDevCmd(CMD_HEATING);
			else {
				showLearnKeyDialog(CMD_HEATING, 0);
			}

			break;

		case R.id.rb_poweroff:
			if (isLearned)
				sendControlDevCmd(CMD_POWEROFF);
			else {
				showLearnKeyDialog(CMD_POWEROFF, 0);
			}
			break;

		case R.id.rb_poweron:
			if (isLearned)
				sendControlDevCmd(CMD_POWERON);
			else {
				showLearnKeyDialog(CMD_POWERON, 0);
			}
			break;

		case R.id.rb_refrigeration:
			if (isLearned)
				sendControlDevCmd(CMD_REFRIGERATION);
			else {
				showLearnKeyDialog(CMD_REFRIGERATION, 0);
			}
			break;
		}
	}
	/**
	 * The key id goes out unchanged as the control command's key index; the device replays what
	 * was learned for it.
	 */
	private void sendControlDevCmd(int keyId) {
		Log.d("debug","sendControlDevCmd:mDev.index "+mDev.index+"keyId"+keyId);
		sendXmlCmd(0x89, 0x89,
				JsonParserPeripheralList.buildControlDevice(0x89,
						mDev.index, keyId, 2));
	}

	/**
	 * For presets the code is temperature plus 14 (26 becomes 40); the other keys use the fixed
	 * table in getLearnKeyCmd.
	 */
	private void sendLearnKeyCmd(int devIdx, int keyIdx, int temp) {
		int tempcmd;

		if (keyIdx >= CMD_TEMP1)
			tempcmd = (temp + 28) - 14;
		else
			tempcmd = getLearnKeyCmd(keyIdx);

		sendXmlCmd(0xdc, 0xdc,
				JsonParserIrKey.buildLearnIrKey(0xdc, devIdx, keyIdx, tempcmd));
	}

	private void sendClearKeyCmd(int devIdx, int keyIdx) {
		sendXmlCmd(0xdd, 0xdd,
				JsonParserIrKey.buildClearIrKey(0xdd, devIdx, keyIdx));
	}

	private void cancelLearning() {
		// Cancel is sent with an empty body; its answer arrives as 0xde.
		sendXmlCmd(0xde, 0xde, "");
	}

	private void showWaitDialog() {
		canceldialog = new MyNoticeDialog(this);
		canceldialog.setTitle(getString(R.string.confirm));
		canceldialog.setContent(getString(R.string.pleasetriggerirkey));
		canceldialog.setOnlyOkButton();
		canceldialog.setButtonText(getString(R.string.cancel), "");
		// The single visible button is labelled Cancel but wired as OK. It forgets the pending key
		// ids, so a late learn result fails the onRegisterIrKey filter, except for key 0 (see
		// there).
		canceldialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			public void onOkClicked() {
				mCurLearnKeyId = -1;
				mCurLearnKeyResId = -1;
				mCurLongPressKeyResId = -1;
				cancelLearning();
			}

			public void onCancelClicked() {
			}

			public void onMiddleClicked() {
			}
		});
		canceldialog.show();
	}

	private void showLearnKeyDialog(int index, int nTemp) {
		String content = getString(R.string.keyneedtolearn);
		// Example: preset with 26 on the bar shows the prompt followed by "26℃".
		if (nTemp > 0)
			content += "\r\n" + nTemp + "℃";
		mCurLearnKeyId = index;

		MyNoticeDialog dialog = new MyNoticeDialog(this);
		dialog.setButtonText(getString(R.string.learn),
				getString(R.string.cancel));
		dialog.setTitle(getString(R.string.notice));
		dialog.setContent(content);
		dialog.setOnResultGet(new MyNoticeDialog.IOnResultListener() {
			// Reads mCurLearnKeyId and mCurDisplayTemp when OK is pressed, not when the dialog was
			// built.
			public void onOkClicked() {
				Log.d("debug","onOkClicked: mCurLearnKeyId"+ mCurLearnKeyId+",mCurDisplayTemp"+ mCurDisplayTemp);

				sendLearnKeyCmd(mDev.index, mCurLearnKeyId, mCurDisplayTemp);
			}

			public void onCancelClicked() {
			}

			public void onMiddleClicked() {
			}
		});
		dialog.show();
	}

	private void showKeyMenu(final int keyId) {
		String[] menuOption = { getString(R.string.study),
				getString(R.string.clear) };
		// Item 0 is Study and item 1 is Clear, in the order of menuOption.
		new AlertDialog.Builder(new ContextThemeWrapper(this,
				R.style.AlertDialogCustom))
				.setItems(menuOption, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							// Study from the menu copies the long-pressed key into the learn
							// fields so the result handler updates that button.
							mCurLearnKeyResId = mCurLongPressKeyResId; 
							mCurLearnKeyId = getKeyIdFromResId(mCurLearnKeyResId); 
							sendLearnKeyCmd(mDev.index, keyId, mCurDisplayTemp);
							break;
						case 1:
							sendClearKeyCmd(mDev.index, keyId);
							break;
						}
					}
				}).create().show();

	}

	/**
	 * True when the key's bit in mDev.mask is set; ids not in buttonResId give false.
	 */
	boolean buttonIsLearned(int resId) {
		int i = 0;
		for (int res : buttonResId) {
			if (res == resId) {
				return (mDev.mask & (1 << i)) != 0 ? true : false;
			}
			i++;
		}
		return false;
	}

	/**
	 * Key ids 0..5 map to fixed learn codes; any other id yields 0.
	 */
	private int getLearnKeyCmd(int keyIndex) {
		int[] cmds = { 0x0c, 0x0b, 0x12, 0x13, 0x14, 0x15 };
		int idx = 0;
		if (keyIndex >= 0 && keyIndex < cmds.length) {
			idx = cmds[keyIndex];
		}
		return idx;
	}

	/**
	 * Keeps mask and priv consistent after a learn (study true) or clear. Walking buttonResId up
	 * to resId, j reaches the 1-based slot of this preset's pair in priv when its bit is set, or
	 * the count of earlier set presets when it is not.
	 */
	void setButtonMaskAndPriv(int resId, boolean study, int temp) {
		int i = 0;
		int j = 0;
		Log.i("aircondition", "setButtonMaskAndPriv, resId=" + resId + " getKeyIdFromResId(resId)="+getKeyIdFromResId(resId));
		for (int res : buttonResId) {
			if (res == resId) {
				if (study == true) {
					if ((mDev.mask & (1 << i)) != 0) {// for change
						if (mDev.priv != null) {
							StringBuffer svc = new StringBuffer(mDev.priv);

							String cmd;
							if (mCurLearnKeyId < CMD_TEMP1) {
								cmd = getKeyCmdFromKeyId(mCurLearnKeyId);
							} else {
								cmd = getKeyCmdFromTemp(temp);
							}
							// j is zero only for keys 0..5, so this guard leaves priv alone for
							// them; for a set preset, j*2-2 is its pair's offset.
							if (svc.length() >= (j * 2 - 2 + 2) && (j*2-2)>=0)
								svc.replace(j * 2 - 2, j * 2 - 2 + 2, cmd);
							Log.i("aircondition", "key cmd="+cmd+";ADD: before priv=" + mDev.priv);
							mDev.priv = svc.toString();
							Log.i("aircondition", "key cmd="+cmd+";ADD: after priv=" + mDev.priv);
						}
					} else {
						// The bit is set only after the walk, so j did not count this key and j*2
						// is where its new pair belongs.
						mDev.mask |= (1 << i);
						StringBuffer svc = new StringBuffer(mDev.priv);
						String cmd;
						
						if (mCurLearnKeyId < CMD_TEMP1) {
							cmd = getKeyCmdFromKeyId(mCurLearnKeyId);
						}else{
							cmd = getKeyCmdFromTemp(temp);
							
							// Only presets add a pair; keys 0..5 just gain their mask bit.
							svc.insert(j*2, cmd);
							
						}
						Log.i("aircondition", "key cmd="+cmd+";ADD: before priv=" + mDev.priv);
						mDev.priv = svc.toString();
						Log.i("aircondition","key cmd="+cmd+";ADD: after priv=" + mDev.priv);
					}
				} else {
					if ((mDev.mask & (1 << i)) != 0) {
						// Clear example: mask bits 6 and 8, priv "2628", clearing temp3 gives j 2,
						// removes chars 2..4 and leaves "26".
						mDev.mask &= ~(1 << i);
						StringBuffer svc = new StringBuffer(mDev.priv);
						if (svc.length() >= (j * 2 - 2 + 2) && (j*2-2)>=0) {
							svc.replace(j * 2 - 2, j * 2 - 2 + 2, "");
							
							Log.i("aircondition", "DELETE: before priv=" + mDev.priv);
							mDev.priv = svc.toString();
							Log.i("aircondition", "DELETE: after priv=" + mDev.priv);
						}
					}
				}
				return;
			}
			// Before the match, j ends as the count of set preset bits (6..i), the same walk
			// initTempTag uses.
			i++;
			if (i >= CMD_TEMP1 && (mDev.mask & (1 << i)) != 0)
				j++;
		}
	}

	/**
	 * Only the four preset buttons are changed; any other id is ignored.
	 */
	private void setTempButton(int resId, int cmd) {
		int[] resResId = new int[4];
		// Copies the ids at positions 6..9, the presets.
		System.arraycopy(buttonResId, CMD_TEMP1, resResId, 0, 4); 
		for (int res : resResId) {
			if (resId == res) {
				Button bt = (Button) findViewById(resId);
				// A value of 0 means cleared: tag 0 and "not set" text.
				if (cmd == 0) {
					bt.setTag(0);
					bt.setText(R.string.notset);
				} else {
					bt.setTag(cmd);
					bt.setText(cmd + "℃");
				}
				return;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {

		// Stored for CLEAR_KEY_OK, the Study menu item and the learn-result filter.
		mCurLongPressKeyResId = v.getId();

		showKeyMenu(getKeyIdFromResId(v.getId()));

		// Returning false leaves the long press unconsumed, so the view's click may also fire.
		return false;
	}

	/**
	 * Position in buttonResId, which is the key id; unknown ids, including -1, give 0.
	 */
	private int getKeyIdFromResId(int resId) {
		int keyId = 0;
		for (int res : buttonResId) {
			if (resId == res) {
				return keyId;
			}
			keyId++;
		}
		return 0;
	}

	@Override
	public void onRegisterIrKey(String serial, int devIdx, int keyIdx, int result) {
		Log.d("debug'","onRegisterIrKey: index:"+devIdx+" keyIndex:"
				+keyIdx+" status:"+result+" mDev.index:"+mDev.index+" mCurLearnKeyId:"+mCurLearnKeyId
				+""+" getKeyIdFromResId(mCurLongPressKeyResId):"+getKeyIdFromResId(mCurLongPressKeyResId));
		// Accepts a result for this device whose key matches the dialog's key or the long-pressed
		// key. With no long press, -1 maps to 0, so a key-0 result also passes.
		if(devIdx == mDev.index && (mCurLearnKeyId == keyIdx ||getKeyIdFromResId(mCurLongPressKeyResId) == keyIdx)){
			Message msg = new Message();
			msg.what = ON_REG_IRKEY_RESULT;
			msg.arg1 = result;
			this.handler.sendMessage(msg);
		}
	}
	
	/**
	 * Hex text for the learn codes of keys 0..5, the same values getLearnKeyCmd sends; ids from 6
	 * up return "".
	 */
	String  getKeyCmdFromKeyId(int keyid) {
		String[] Cmds = {Integer.toString(0x0c, 16),
						Integer.toString(0x0b, 16),
						Integer.toString(0x12, 16),
						Integer.toString(0x13, 16),
						Integer.toString(0x14, 16),
						Integer.toString(0x15, 16)};
		return (keyid < Cmds.length) ? Cmds[keyid] : "";
	}
	
	/**
	 * Hex text of temperature plus 14 for 16..30 (26 gives "28"), the format initTempTag parses;
	 * other values return "".
	 */
	public String getKeyCmdFromTemp(int temp) {
		String nTemp = "";
		switch(temp){
		case 16:nTemp = Integer.toString(0x1e, 16); break;
		case 17:nTemp = Integer.toString(0x1f, 16); break;
		case 18:nTemp = Integer.toString(0x20, 16); break;
		case 19:nTemp = Integer.toString(0x21, 16); break;
		case 20:nTemp = Integer.toString(0x22, 16); break;
		case 21:nTemp = Integer.toString(0x23, 16); break;
		case 22:nTemp = Integer.toString(0x24, 16); break;
		case 23:nTemp = Integer.toString(0x25, 16); break;
		case 24:nTemp = Integer.toString(0x26, 16); break;
		case 25:nTemp = Integer.toString(0x27, 16); break;
		case 26:nTemp = Integer.toString(0x28, 16); break;
		case 27:nTemp = Integer.toString(0x29, 16); break;
		case 28:nTemp = Integer.toString(0x2a, 16); break;
		case 29:nTemp = Integer.toString(0x2b, 16); break;
		case 30:nTemp = Integer.toString(0x2c, 16); break;

		}
		return nTemp;
		
	}
}
