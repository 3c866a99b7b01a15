/*
 * Edits five alarm numbers of the host. onCreate fills the title and the fields, then sends the
 * get command with an empty body. The answer is parsed into exactly five strings and handed to the
 * main thread through the handler, which fills the fields. Save trims each field and sends the set
 * command with all five values. cmdGet, cmdSet and titleRes are protected, non-final fields. A
 * subclass instance initializer runs during construction, before onCreate, so it can switch the
 * commands and title.
 */
package com.melnevik.smart.activitys;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

import org.json.JSONArray;


/**
 * The five alarm phone numbers of the host: read with 216 ({@code [216,[n1..n5]]}), saved with
 * {@code [217,[n1..n5]]}; "" is an unset number. SubSmsSettingActivity reuses it for 218 / 219.
 */
public class SubPhoneSettingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Five edit fields; this length sets the size of ed_numbers, of the parsed array and of the
	 * saved JSON.
	 */
	private static final int[] NUMBER_IDS = { R.id.ed_number1, R.id.ed_number2, R.id.ed_number3,
			R.id.ed_number4, R.id.ed_number5 };

	/**
	 * Defaults for the phone screen; SubSmsSettingActivity replaces them with 218 and 219 before
	 * onCreate uses them.
	 */
	protected int cmdGet = 216;
	protected int cmdSet = 217;
	protected int titleRes = R.string.set_alarm_phones;
	private EditText[] ed_numbers = new EditText[NUMBER_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sub_phone_setting);
		((TextView) findViewById(R.id.tv_title)).setText(titleRes);
		findViewById(R.id.backtolast).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		for (int i = 0; i < NUMBER_IDS.length; i++) {
			ed_numbers[i] = (EditText) findViewById(NUMBER_IDS[i]);
		}
		sendXmlCmd(cmdGet, cmdGet, "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtolast:
			finish();
			break;
		case R.id.save:
			JSONArray numbers = new JSONArray();
			for (EditText ed : ed_numbers) {
				// Each value is trimmed, so " 123 " is sent as "123" and a blank field is sent as
				// "" (unset), e.g. [217,["123","","","",""]].
				numbers.put(ed.getText().toString().trim());
			}
			sendXmlCmd(cmdSet, cmdSet, new JSONArray().put(cmdSet).put(numbers).toString());
			break;
		}
	}

	/** Worker thread: parses the get answer here and hands the numbers over in msg.obj. */
	@Override
	public void onSendCmdAnswer(int errorCode, String deviceId, String extraData, short cmdId,
			short cmdIdx) {
		// cmdId is a short and widens to int for the comparison with the fields.
		if (cmdId != cmdGet && cmdId != cmdSet) {
			return;
		}
		Message msg = handler.obtainMessage(cmdId, errorCode, 0);
		if (cmdId == cmdGet && errorCode == 0) {
			try {
				JSONArray values = new JSONArray(extraData).getJSONArray(1);
				String[] numbers = new String[NUMBER_IDS.length];
				for (int i = 0; i < numbers.length; i++) {
					// optString fills positions the host left out with "", so a three-number
					// answer still gives five entries.
					numbers[i] = values.optString(i, "");
				}
				msg.obj = numbers;
			} catch (Exception e) {
				msg.arg1 = -1;
			}
		}
		handler.sendMessage(msg);
	}

	@Override
	public void onHandleMessage(Message msg) {
		if (msg.what != cmdGet && msg.what != cmdSet) {
			return;
		}
		if (msg.arg1 != 0) {
			MyAppContext.makeToast(R.string.fail);
			return;
		}
		MyAppContext.makeToast(R.string.ok);
		if (msg.what == cmdGet) {
			// The array always has five entries, so it lines up with ed_numbers.
			String[] numbers = (String[]) msg.obj;
			for (int i = 0; i < numbers.length; i++) {
				ed_numbers[i].setText(numbers[i]);
			}
		} else {
			// A successful save closes the screen.
			finish();
		}
	}
}
