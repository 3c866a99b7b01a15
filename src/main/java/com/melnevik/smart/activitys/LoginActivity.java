/*
 * Runs the login screen: it fills in saved credentials, signs in through the native clientJNI
 * client and opens MainActivity on success. A tap on the login button is posted to MyHandler,
 * which calls onLogonButton on the main thread. That method shows the splash layout and progress
 * dialog and starts a worker thread, which logs out the stored session, runs doLogin and asks the
 * handler to hide the dialog. The worker then either requests the device list and starts
 * MainActivity or posts LOGIN_FAILED with the return code. The iwt_login_set preferences are
 * shared by initLoginData, doLogin and the remember checkbox, which decides whether the password
 * is kept.
 */
package com.melnevik.smart.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.config.FontsManager;
import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.widgets.MyProgressDialog;

import java.lang.ref.WeakReference;

import tsvClient.pkg.clientJNI;

public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText userId;
    private EditText passwd;
    private LinearLayout login_layout;
    private RelativeLayout splash_layout;

    private Button forget_passwd_button;
    private Button setup_wifi_button;
    private LinearLayout new_account_button;
    private Button login_bt;
    private TextView registernew_tv;
    private CheckBox rememberpwd;
    private TextView maintitle;
    private LayoutInflater mInflater;

    MyAppContext appContext = null;
    MyHandler handler = null;

    MyProgressDialog progressDialog = null;
    /**
     * Seconds before the progress dialog's timeout fires; it is multiplied by 1000 when the dialog
     * is built, so 10 becomes 10000 ms.
     */
    int LOGIN_TIMEOUT = 10;
    /**
     * Message codes handled by MyHandler; LOGIN_FAILED carries the login return code in arg1.
     */
    static final int LOGIN_FAILED = 0;
    static final int ON_CLICK_LOGIN_BUTTON = 1;
    static final int HIDE_PROCESS_DIALOG = 2;

    /**
     * Same object as this, kept so the anonymous timeout listener can build its toast.
     */
    Activity fContext;

    private void log(String message) {
        Log.i("LoginActivity", message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = LayoutInflater.from(this);

        fContext = this;
        appContext = MyAppContext.getInstance();
        handler = new MyHandler(this);
        appContext.addActivity(this);
        ((MyAppContext) getApplication()).setCurrentActivity(this);

        // Both layouts are inflated once and swapped with setContentView during login, so the
        // views found on login_layout keep their state and listeners while the splash is showing.
        login_layout = (LinearLayout) mInflater.inflate(R.layout.login_layout,
                null);
        splash_layout = (RelativeLayout) mInflater.inflate(
                R.layout.splash_layout, null);

        setContentView(login_layout);

        Typeface segoewp = FontsManager.getSegoeWp();
        Typeface myriadpro = FontsManager.getMyriadPro();

        userId = (EditText) login_layout.findViewById(R.id.login_edit_account);
        passwd = (EditText) login_layout
                .findViewById(R.id.login_edit_password);
        login_bt = (Button) login_layout.findViewById(R.id.bt_login);
        registernew_tv = (TextView) login_layout
                .findViewById(R.id.registernew_tv);

        rememberpwd = (CheckBox) login_layout
                .findViewById(R.id.rememberme);

        maintitle = (TextView) login_layout.findViewById(R.id.maintitle);

        rememberpwd.setOnClickListener(this);

        forget_passwd_button = (Button) login_layout
                .findViewById(R.id.forget_passwd_button);

        setup_wifi_button = (Button) login_layout
                .findViewById(R.id.setup_wifi_button);
        forget_passwd_button.setOnClickListener(this);
        setup_wifi_button.setOnClickListener(this);

        new_account_button = (LinearLayout) login_layout
                .findViewById(R.id.ll_new_account);
        new_account_button.setOnClickListener(this);
        login_bt.setOnClickListener(this);

        // The timeout listener only shows a toast; the dialog is otherwise hidden by the
        // HIDE_PROCESS_DIALOG message.
        progressDialog = MyProgressDialog.createProgressDialog(fContext,
                false, LOGIN_TIMEOUT * 1000,
                new MyProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(MyProgressDialog dialog) {
                        if (dialog != null) {
                            Toast.makeText(
                                    fContext,
                                    getString(R.string.toast_connect_timeout),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        progressDialog.setMessage("");

        maintitle.setTypeface(myriadpro);
        userId.setTypeface(myriadpro);
        passwd.setTypeface(myriadpro);
        forget_passwd_button.setTypeface(segoewp);
        registernew_tv.setTypeface(segoewp);
        login_bt.setTypeface(segoewp);

        rememberpwd.setTypeface(segoewp);

        initLoginData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 从xml中获取上次的登陆信息, 并赋值给控件
     */
    void initLoginData() {

        SharedPreferences t_settings = getSharedPreferences(
                "iwt_login_set", MODE_PRIVATE);
        String login_user = t_settings.getString("username", "");
        String login_pwd = t_settings.getString("password", "");
        boolean autoLogin = t_settings.getBoolean("autologin",
                false);

        // The fields are filled only when autologin is true. Missing keys read as empty strings,
        // so a remembered user whose password was removed gets an empty password box.
        if (autoLogin) {
            userId.setText(login_user);
            passwd.setText(login_pwd);
            rememberpwd.setChecked(autoLogin);
        }
    }

    /**
     * Finishing the login screen keeps it off the back stack once the main screen opens.
     */
    public void startMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        this.startActivity(mainIntent);
        this.finish();
    }

    public void startForgotPw() {
        Intent forgotPwIntent = new Intent(this, ForgotPasswordActivity.class);
        startActivityForResult(forgotPwIntent, 100);
    }

    public void startNewAccount() {
        Intent newAccountIntent = new Intent(this, NewAccountActivity.class);
        startActivityForResult(newAccountIntent, 101);

    }

    /**
     * 切换到Wifi设置页面.
     */
    public void setupServer() {
        Intent newAccountIntent = new Intent(this, SetUpWifiActivity.class);
        startActivityForResult(newAccountIntent, 102);
    }

    /**
     * Results from the forgot-password, new-account and Wi-Fi screens, request codes 100 to 102,
     * are not acted on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Called from the login worker thread. The handler was created on the main thread in onCreate,
     * so the dialog is dismissed there.
     */
    private void sendHideProcessMsg() {
        Message msg = new Message();
        msg.what = HIDE_PROCESS_DIALOG;
        handler.sendMessage(msg);
    }

    // 登陆按钮被单击
    private boolean onLogonButton() {

        String usernameStr = userId.getText().toString();
        String passwordStr = passwd.getText().toString();
        // An empty id or password stops before any network work and keeps the login layout.
        if (usernameStr.equals("") || passwordStr.equals("")) {
            MyAppContext.makeToast("Please enter id and password");
            setContentView(login_layout);
            return false;
        }
        setContentView(splash_layout);
        progressDialog.show();

        // The network login runs off the main thread; apart from startMain on success, the worker
        // reaches the UI only through handler messages.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MyAppContext myapp = (MyAppContext) getApplication();

                String usernameStr = userId.getText().toString();
                String passwordStr = passwd.getText().toString();
                int ret;

                log("login out");
                // The stored login handle is logged out first, so a repeated attempt starts from a
                // fresh session.
                clientJNI.TSV_C_LogOut(myapp.hLoginId);

                ret = doLogin(usernameStr, passwordStr);
                // The dialog is hidden before branching, so it closes on both success and failure.
                sendHideProcessMsg();

                if (0 == ret) {
                    MyAppContext.getInstance().setLogin(true);

                    // Asks the server for the device list, written to devicelist.xml under
                    // Constant.DEVICELIST_FILEPATH, before the main screen opens.
                    clientJNI.TSV_C_Request_DeviceList(myapp.hLoginId, 0,
                            Constant.DEVICELIST_FILEPATH + "devicelist.xml");

                    startMain();

                } else {
                    MyAppContext.getInstance().setLogin(false);

                    Message msg = new Message();
                    msg.what = LOGIN_FAILED;
                    msg.arg1 = ret;
                    handler.sendMessage(msg);
                    log("login failed");
                }
            }
        });
        t.start();

        return false;
    }

    private String userName;
    private String password;

    /**
     * 登录到服务器
     */
    public int doLogin(String _userID, String _password) {

        // Preset so that if TSV_C_Login throws, the method returns 61958, the code this class logs
        // and shows as network unreachable.
        int suc = 61958;

        // One-element arrays, read back after the call, for the session handle and the login type.
        long[] logid = new long[1];
        long[] logtype = new long[1];

        userName = _userID;
        password = _password;

        MyAppContext myapp = (MyAppContext) getApplication();
        try {
            suc = clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT,
                    userName, password, logid, 5000,
                    logtype);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On 57352, which MyHandler shows as wrong login info, the user name is kept but any saved
        // password is removed.
        if (suc != 0) {

            if (suc == 61958) {
                log("login fail, network unreachable:" + Constant.SERVER_ADDR);
            } else if (suc == 57352) {

                SharedPreferences settings = getSharedPreferences(
                        "iwt_login_set", MODE_PRIVATE);
                settings.edit()
                        .putString("username", userName)
                        .remove("password").commit();
            }

        } else {
            // Success stores the handle and type on the application for later calls and saves the
            // user name; the password is kept only while autologin is on.
            myapp.hLoginId = logid[0];
            myapp.hLogType = (int) logtype[0];
            myapp.setUserId(userName);
            SharedPreferences settings = getSharedPreferences(
                    "iwt_login_set", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit()
                    .putString("username", userName);
            if (settings.getBoolean("autologin", false)) {
                editor.putString("password", password);
            } else {
                editor.remove("password");
            }
            editor.commit();

        }

        return suc;
    }

    private long mExitTime;

    /**
     * mExitTime starts at 0, so the first back press always shows the toast. For example, presses
     * at 10000 and 11500 ms are 1500 ms apart, so the second one exits; a second press at 12500 ms
     * would instead show the toast again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                MyAppContext.makeToast("Press again to exit");
                mExitTime = System.currentTimeMillis();
            } else {
                MyAppContext.getInstance().exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Login goes through the handler, so onLogonButton runs on the main thread after this
            // click returns.
            case R.id.bt_login:
                Message msg = new Message();
                msg.what = ON_CLICK_LOGIN_BUTTON;
                handler.sendMessage(msg);

                break;
            case R.id.forget_passwd_button:
                startForgotPw();
                break;
            case R.id.ll_new_account:
                startNewAccount();
                break;

            // Opens the Wi-Fi setup directly, without a request code, unlike setupServer.
            case R.id.setup_wifi_button: {

                Intent intent = new Intent(this, SetUpWifiActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.rememberme: {
                SharedPreferences t_settings = getSharedPreferences(
                        "iwt_login_set", MODE_PRIVATE);
                // Unchecking removes the saved password at once; checking only sets the flag, so
                // the password is saved at the next successful login.
                boolean autoLogin = rememberpwd.isChecked();
                SharedPreferences.Editor editor = t_settings.edit()
                        .putBoolean("autologin", autoLogin);
                if (!autoLogin) {
                    editor.remove("password");
                }
                editor.commit();
            }
            break;
            default:
                break;
        }

    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
     * that arrive after it is gone are dropped.
     */
    private static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case LOGIN_FAILED: {
                        String login_prompt;
                        // Chooses the toast from the return code in arg1; any code other than the
                        // three listed gets the generic failure text.
                        if (57351 == msg.arg1) {
                            login_prompt = theActivity.getString(
                                    R.string.toast_login_already);
                        } else if (61958 == msg.arg1) {
                            login_prompt = theActivity.getString(
                                    R.string.toast_network_unreachable);
                        } else if (57352 == msg.arg1) {
                            login_prompt = theActivity.getString(
                                    R.string.toast_login_wrong_info);
                        } else {
                            login_prompt = theActivity.getString(
                                    R.string.toast_login_fail);
                        }
                        // Restores the login layout that the splash replaced, so the user can
                        // retry.
                        theActivity.login_bt.setClickable(true);
                        theActivity.setContentView(theActivity.login_layout);
                        MyAppContext.makeToast(login_prompt);
                    }
                    break;

                    case ON_CLICK_LOGIN_BUTTON: {
                        theActivity.onLogonButton();
                    }
                    break;

                    case HIDE_PROCESS_DIALOG:
                        if (theActivity.progressDialog != null) {
                            theActivity.progressDialog.dismiss();
                        }
                        break;

                    default:
                        break;
                }

                super.handleMessage(msg);
            }

        }
    }

}
