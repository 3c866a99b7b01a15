/*
 * Loads one camera account by the id passed in the intent, shows its id, last snapshot, name and
 * password, and writes an edited name and password back to the same store. onCreate reads the
 * record into mCameraAccount. A click on save runs saveParam, which lets updateParam check the
 * input and copy the two fields into that object before the store update. The screen result is 1
 * after a successful save and 0 on back; a failed check keeps the screen open with a toast.
 */
package com.melnevik.smart.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.CameraAccount;
import com.melnevik.smart.sql.SqlCameraAccouts;

import java.io.File;

public class EditCameraInfoActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Loaded once in onCreate; updateParam edits this object in place and saveParam hands the same
	 * object to the store update.
	 */
	private CameraAccount mCameraAccount;

	private EditText ed_camera_name, ed_camera_password;
	private TextView tv_camera_id;
	private TextView tv_save;
	private ImageView imv_camera_draft;
	private ImageView   backtolast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_camera_info);
		
        backtolast = (ImageView) findViewById(R.id.backtolast);
        tv_save = (TextView) findViewById(R.id.tv_save);
        
        imv_camera_draft = (ImageView) findViewById(R.id.imv_camera_draft);
        tv_camera_id = (TextView) findViewById(R.id.tv_camera_id);
        ed_camera_name = (EditText) findViewById(R.id.ed_camera_name);
        ed_camera_password = (EditText) findViewById(R.id.ed_camera_password);
        
        backtolast.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        
		// An empty or missing id ends the screen before any store lookup; the return stops the
		// rest of onCreate from running on a finishing activity.
		String cameraId = getIntent().getStringExtra("cameraId");
		if (cameraId==null || cameraId.equals("")) {
			MyAppContext.makeToast(R.string.invalidnumber);
			finish();
			return;
		}
		SqlCameraAccouts   sql = new SqlCameraAccouts(this);
		mCameraAccount = sql.getCamera(cameraId);
		
        tv_camera_id.setText(mCameraAccount.p2p_uid);
        // 设置摄像头缩略图
        Drawable      draw;
        // Shows the last saved snapshot if its file exists. A missing file, or a decode that
        // throws or yields no bitmap, falls back to the bundled default camera image.
        File          file = new File(mCameraAccount.latestScreen_fileName);
        if (file.exists()) {
			try {
				Bitmap      bm = BitmapFactory.decodeFile(mCameraAccount.latestScreen_fileName);
				draw = bm != null ? new BitmapDrawable(getResources(),bm) : getResources().getDrawable(R.drawable.defaultcamera);
			} catch(Exception e) {
				draw = getResources().getDrawable(R.drawable.defaultcamera);
			}
		} else {
			draw = getResources().getDrawable(R.drawable.defaultcamera);
		}
		imv_camera_draft.setImageDrawable(draw);        
 
        ed_camera_name.setText(mCameraAccount.camera_name);
        ed_camera_password.setText(mCameraAccount.password);
        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.backtolast:
			// Result 0 tells the caller nothing was saved; the save branch below reports 1
			// instead.
			setResult(0);
			finish();
			break;
		
		case R.id.tv_save:
			// When saveParam returns false the screen stays open so the user can correct the
			// fields shown in the toast.
			if (saveParam()) {
				setResult(1);
				finish();
			}
			break;
			
		default:
			break;
		}		
	}
	

	private boolean  saveParam() {
		boolean    ret;

		// The store is written only after updateParam succeeds; on failure mCameraAccount is left
		// unchanged, because updateParam copies fields only in its success branch.
		ret = updateParam();
		if (ret) {
			SqlCameraAccouts  sql = new SqlCameraAccouts(this);
			sql.updateCamera(mCameraAccount);
		}
		return ret;
	}


	private boolean  updateParam() {
		// The name is checked before the password, so with both empty only the name toast appears;
		// both fields are copied only when both are non-empty.
		boolean    valid=false;
		
		// 检查用户输入
		if (ed_camera_name.getText().length() == 0) {
			MyAppContext.makeToast(R.string.invalidinput);
		}
		else if (ed_camera_password.getText().length()==0) {
			MyAppContext.makeToast(R.string.pleaseenterpassword);
		}
		else {
			mCameraAccount.camera_name = ed_camera_name.getText().toString();
			mCameraAccount.password = ed_camera_password.getText().toString();
			valid = true;
		}
		return valid;
	}	

}
