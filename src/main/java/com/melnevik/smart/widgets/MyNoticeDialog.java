package com.melnevik.smart.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

/**
 * A message dialog with a title, a content text and up to three buttons: OK, a middle button and
 * Cancel. By default OK and Cancel show; setOnlyOkButton leaves only OK and setThreeButtons shows
 * all three. Every button closes the dialog and then calls its listener method, so one instance
 * can be shown again. It takes any Context, so a Service can show it with an overlay window type.
 */
public class MyNoticeDialog extends Dialog implements View.OnClickListener {

	/** Receives the button that closed the dialog. */
	public interface IOnResultListener {
		void onOkClicked();

		void onMiddleClicked();

		void onCancelClicked();
	}

	private TextView tvTitle;
	private TextView tvContent;
	private Button btOk;
	private Button btMiddle;
	private Button btCancel;
	private IOnResultListener listener;

	public MyNoticeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.widget_notice_dialog);
		tvTitle = (TextView) findViewById(R.id.widget_notice_title);
		tvContent = (TextView) findViewById(R.id.widget_notice_content);
		btOk = (Button) findViewById(R.id.widget_notice_ok);
		btMiddle = (Button) findViewById(R.id.widget_notice_middle);
		btCancel = (Button) findViewById(R.id.widget_notice_cancel);
		btOk.setOnClickListener(this);
		btMiddle.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		tvTitle.setText(title);
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	/** Hides Cancel and the middle button. */
	public void setOnlyOkButton() {
		btMiddle.setVisibility(View.GONE);
		btCancel.setVisibility(View.GONE);
	}

	/** Relabels OK and Cancel; which buttons show does not change. */
	public void setButtonText(String okText, String cancelText) {
		btOk.setText(okText);
		btCancel.setText(cancelText);
	}

	/** Shows OK, the middle button and Cancel with these labels. */
	public void setThreeButtons(String okText, String middleText, String cancelText) {
		btOk.setText(okText);
		btMiddle.setText(middleText);
		btCancel.setText(cancelText);
		btOk.setVisibility(View.VISIBLE);
		btMiddle.setVisibility(View.VISIBLE);
		btCancel.setVisibility(View.VISIBLE);
	}

	public void setOnResultGet(IOnResultListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (listener == null) {
			return;
		}
		if (v == btOk) {
			listener.onOkClicked();
		} else if (v == btMiddle) {
			listener.onMiddleClicked();
		} else if (v == btCancel) {
			listener.onCancelClicked();
		}
	}
}
