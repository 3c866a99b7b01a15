/*
 * Shows a pushed notification's text and offers four actions: going back, opening the home page,
 * opening a camera app, or, for special type 1 only, composing an SMS. onCreate reads the
 * "specialtype" and "message" extras, reflows the message and wires every button to onClick, which
 * dispatches by view id. The camera and home actions check the app's login state first. A
 * logged-out user is routed through SplashActivity, which logs in before continuing.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.jianshuzhineng.R;

public class ShowNotificationActivity extends Activity implements View.OnClickListener {

    ImageView backtolast = null;
    TextView tv_pushcontent = null;

    Button bt_entercamera = null;
    /**
     * Taken from the "specialtype" extra; only the value 1 keeps the SMS button visible.
     */
    int specialType = 0;
    /**
     * Holds the message after its line break is inserted; onClick reuses it for the SMS body.
     */
    String message = null;
    Button bt_sendmessage = null;
    Button bt_entermain = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_show_notification);

        backtolast = (ImageView) findViewById(R.id.backtolast);
        tv_pushcontent = (TextView) findViewById(R.id.tv_pushcontent);
        bt_entercamera = (Button) findViewById(R.id.bt_entercamera);
        bt_entermain = (Button) findViewById(R.id.bt_entermain);
        bt_sendmessage = (Button) findViewById(R.id.bt_sendmessage);

        backtolast.setOnClickListener(this);
        bt_entercamera.setOnClickListener(this);
        bt_sendmessage.setOnClickListener(this);
        bt_entermain.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        specialType = data.getInt("specialtype");
        if (specialType != 1) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            bt_sendmessage.setVisibility(View.INVISIBLE);
        }
        message = data.getString("message");

        Log.i("ShowActivity", "message=" + message);

        if (message != null) {
            // A line break goes right after the last colon, e.g. "Code:1234567" gives pos 4 and
            // becomes "Code:\n1234567"; with no colon pos is -1 and the break lands at index 0.
            int pos = message.lastIndexOf(":");
            StringBuffer stringBuffer = new StringBuffer(message);
            stringBuffer.insert(pos + 1, '\n');
            message = stringBuffer.toString();
            tv_pushcontent.setText(message);

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backtolast:
                finish();
                break;
            case R.id.bt_entermain:
                enterHomePage();
                break;
            case R.id.bt_entercamera:
                enterCamera();
                break;
            case R.id.bt_sendmessage:
                Uri smsToUri = Uri.parse("smsto:");
                Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                // The body is the requirepasss string, a colon and the last seven characters of
                // the stored message, so the message must hold at least seven characters.
                mIntent.putExtra("sms_body", getString(R.string.requirepasss) + ":" + message.substring(message.length() - 7, message.length()));
                startActivity(mIntent);
                break;
        }
    }

    private void enterCamera() {

        // A logged-out user goes to the splash screen with the "Start_CameraListActivity" action,
        // which its login handler passes on to MainActivity; otherwise one of two camera apps is
        // launched, preferring the one whose package is checked here.
        if (!MyAppContext.getInstance().isLogin()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("Start_CameraListActivity");
            startActivity(intent);
            this.finish();
        } else if (isAppInstalled(this, "com.yoosee")) {
            startYoosee();
        } else {
            startIsmsee();
        }

    }

    private void startYoosee() {

        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("com.yoosee", "com.jwkj.activity.LogoActivity");
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) {

            // Reached when startActivity throws, e.g. when the target component is not present on
            // the device.
            Toast.makeText(this, getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
        }
    }

    private void startIsmsee() {

        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName("ismsee.ipcam", "hsl.p2pipcam.activity.WelcomeActivity");
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.toast_install_camera), Toast.LENGTH_SHORT).show();
        }
    }


    private boolean isAppInstalled(Context context, String packagename) {

        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    private void enterHomePage() {

        // Both branches finish this screen; a logged-out user lands on the splash screen, which
        // decides between login and main.
        if (MyAppContext.getInstance().isLogin()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }
}
