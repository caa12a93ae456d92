/*
 * A phone-number login screen. The user picks a dialling code, enters a phone number and an SMS
 * verification code, and login saves these, hands them to loginManager and starts the SendWork
 * service. The outcome comes back as a "LOGIN" broadcast to onReceive: success opens MainActivity
 * and finishes, while failure shows the error and may offer a download of a newer version.
 * loginHandler runs a 10-second login timeout, and timeHandler counts down the resend-code button
 * one message per second. onDestroy removes pending messages from both handlers and unregisters
 * the SMS event handler.
 */
package org.garlevel.tournament.activity.main;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.synodor.library.base.keyvalue.KeyValueStorage;
import com.synodor.library.base.keyvalue.SharedPreferencesKeyValueStorage;
import com.synodor.library.dialog.SelectRadioFullScreenDialog;
import com.synodor.library.dialog.SimpleDialogBuilder;
import com.synodor.library.util.CollectionUtil;
import com.synodor.library.view.text.ClearErrorTextWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.garlevel.tournament.R;
import org.garlevel.tournament.app.BaseActivity;
import org.garlevel.tournament.tcp.SendWork;
import org.garlevel.tournament.util.SMSSDKUtil;

public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * 跳转到登录页面
     *
     * @param from 来源页面
     */
    public static void start(Activity from) {
        Intent intent = new Intent(from, LoginActivity.class);
        from.startActivity(intent);
    }


    private EditText editCountry, editPhone, editCode;
    private TextInputLayout layCountry, layPhone, layCode;
    private Button btnLogin, btnCode;
    private View layout;

    /**
     * country holds the dialling code digits without "+" (default "86"); phone and code hold the
     * last values read by the check methods.
     */
    private String country, phone, code;
    private KeyValueStorage pubKV;
    private ProgressDialog progressDialog;

    /**
     * Dialling codes, index-aligned with valueCountries, so a dialog selection index picks the
     * code from here and the display text from there.
     */
    private List<String> keyCountries;

    private List<String> valueCountries;

    /**
     * 视图查找
     */
    @Override
    public void findView() {
        super.findView();
        setContentView(R.layout.activity_login);
        layCountry = (TextInputLayout) findViewById(R.id.layCountry);
        layCode = (TextInputLayout) findViewById(R.id.layCode);
        layPhone = (TextInputLayout) findViewById(R.id.layPhone);
        editCountry = (EditText) findViewById(R.id.editCountry);
        editCode = (EditText) findViewById(R.id.editCode);
        editPhone = (EditText) findViewById(R.id.editPhone);
        btnCode = (Button) findViewById(R.id.btnCode);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        layout = findViewById(R.id.layout);
    }

    /**
     * 视图处理
     */
    @Override
    public void setView() {
        super.setView();
        // Not cancelable, so the spinner stays until the result broadcast or the timeout handler
        // dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogTheme);
        progressDialog.setMessage(getString(R.string.hint_login));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
    }


    private EventHandler eventHandler;

    /**
     * 内容初始化
     */
    @Override
    public void init() {
        super.init();
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");

        // Work is posted to the UI thread because it touches views.
        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(final int event, final int result, final Object data) {
                // 结果为 0 时表示出错
                if (result == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For event 2 the running countdown is dropped and a new one starts at
                            // 3, so the code button re-enables after 3 seconds instead of waiting
                            // out the rest of the 60.
                            if (event == 2) {
                                timeHandler.removeCallbacksAndMessages(null);
                                timeHandler.sendEmptyMessage(3);
                            }
                            // The failure data is cast to Throwable and mapped to a target (where)
                            // and message (detail), which showError routes to a field or a
                            // snackbar.
                            SMSSDKUtil.ERROR error = SMSSDKUtil.getError(LoginActivity.this, (Throwable) data);
                            showError(error.where, error.detail);
                        }
                    });
                }
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
        keyCountries = new ArrayList<>();
        valueCountries = new ArrayList<>();
        // The grouped country list is flattened. For each entry, c[1] is the dialling code and
        // "+c[1]（c[0]）" is its display text; for example, {"X", "44"} gives the key "44" and the
        // text "+44（X）".
        for (Map.Entry<Character, ArrayList<String[]>> ent : SMSSDK.getGroupedCountryList().entrySet()) {
            for (String[] c : ent.getValue()) {
                String key = c[1];
                String value = String.format("+%s（%s）", c[1], c[0]);
                keyCountries.add(key);
                valueCountries.add(value);
            }
        }
        pubKV = SharedPreferencesKeyValueStorage.getPublicInstance(this);
        // Restores the values saved by the last login attempt that passed validation.
        country = pubKV.getString("COUNTRY", "86");
        phone = pubKV.getString("PHONE", "");
        code = pubKV.getString("CODE", "");
        editCountry.setText(pubKV.getString("COUNTRY_TEXT", "+86（中国）"));
        editPhone.setText(phone);
        editCode.setText(code);
    }

    /**
     * 监听器设置
     */
    @Override
    public void setListener() {
        super.setListener();
        registerReceiver("LOGIN");
        btnLogin.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        editCountry.setOnClickListener(this);
        editPhone.setOnFocusChangeListener(this);
        editCode.setOnFocusChangeListener(this);
        editCountry.setOnFocusChangeListener(this);
        editPhone.addTextChangedListener(new ClearErrorTextWatcher(layPhone));
        editCode.addTextChangedListener(new ClearErrorTextWatcher(layCode));
        editCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action on the code field submits the login.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 收到服务发送的广播
     *
     * @param intent 数据
     */
    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        if ("LOGIN".equals(intent.getAction())) {
            // On success the dialog closes, the main screen opens and this screen finishes.
            if (intent.getBooleanExtra("result", false)) {
                progressDialog.dismiss();
                MainActivity.start(this);
                finish();
            } else {
                progressDialog.dismiss();
                // The failed attempt's timeout must not fire into a retry.
                loginHandler.removeCallbacksAndMessages(null);
                int errCode = intent.getIntExtra("errCode", 0);
                String errStr = intent.getStringExtra("errStr");
                // The error code picks which field, or the snackbar (0), shows errStr.
                int errWhere = SMSSDKUtil.getErrorWhere(errCode);
                showError(errWhere, errStr);
                // The service is stopped so the next attempt starts it again.
                sendWork.stopService();

                // When loginManager reports a version code above 5, an ask dialog offers to
                // download that version.
                if (5 < loginManager.getVersionCode()) {
                    String title = getString(R.string.app_name) + ' ' + loginManager.getVersionName() + ' ' + getString(R.string.update);
                    SimpleDialogBuilder.createAskDialog(this,title, loginManager.getVersionDetail(), getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String fileName = getString(R.string.app_name) + ' ' + loginManager.getVersionName() + ".apk";
                            String downloadUrl = loginManager.getVersionUrl();
                            final Context context = LoginActivity.this;
                            // The download goes to the public Downloads folder, and any file
                            // already there with that name is deleted first.
                            final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName;
                            final Uri uri = Uri.parse("file://" + destination);
                            //Delete update file if exists
                            File file = new File(destination);
                            if (file.exists()) {
                                //delete if exists
                                file.delete();
                            }
                            //get url of app on server
                            String url = downloadUrl;
                            //set downloadmanager
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setDescription("开赛了APP正在更新中...");
                            request.setTitle(fileName);
                            //set destination
                            request.setDestinationUri(uri);

                            // get download service and enqueue file
                            final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            // The id is kept because ACTION_DOWNLOAD_COMPLETE is broadcast for
                            // every download, and only this one should trigger the install.
                            final long mDownloadId = manager.enqueue(request);

                            //set BroadcastReceiver to install app when .apk is downloaded
                            BroadcastReceiver onComplete = new BroadcastReceiver() {
                                public void onReceive(Context ctxt, Intent intent) {
                                    String action = intent.getAction();
                                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                                        long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                        // Released once its own download is complete.
                                        if (downId == mDownloadId) context.getApplicationContext().unregisterReceiver(this);
                                        // The installer opens only if the downloaded archive has
                                        // this app's package name and the same signatures as the
                                        // installed app.
                                        if (downId == mDownloadId && isSignedLikeThisApp(context, destination)) {
                                            Intent install = new Intent(Intent.ACTION_VIEW);
                                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            install.setDataAndType(uri, "application/vnd.android.package-archive");
                                            context.startActivity(install);
                                        }
                                    }
                                }
                            };
                            //register receiver for when .apk download is compete
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                            context.getApplicationContext().registerReceiver(onComplete, intentFilter);
                            dialogInterface.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * 焦点事件
     *
     * @param view       控件
     * @param hasFocused 是否获得焦点
     */
    @Override
    public void onFocusChange(View view, boolean hasFocused) {
        // Focus on the country field opens the picker, so the field acts as a selector. The phone
        // and code fields are validated when they lose focus.
        switch (view.getId()) {
            case R.id.editCountry:
                if (hasFocused) showCountrySelectDialog();
                break;
            case R.id.editCode:
                if (!hasFocused) checkCode();
                break;
            case R.id.editPhone:
                if (!hasFocused) checkPhone();
                break;
            default:
                break;
        }
    }

    /**
     * 检查手机号
     *
     * @return 是否合格
     */
    private boolean checkPhone() {
        // While layPhone still shows an error, the field is not read again and the result is
        // false. The pattern only applies to dialling code 86: 11 digits, "1" then 3, 4, 5, 7 or
        // 8. "13812345678" passes, and "16012345678" fails.
        boolean valid = false;
        if (TextUtils.isEmpty(layPhone.getError())) {
            phone = editPhone.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                layPhone.setError(getString(R.string.error_phone_empty));
            } else if (country.equals("86") && !phone.matches("^1(3|4|5|7|8)\\d{9}$")) {
                layPhone.setError(getString(R.string.error_phone_rule));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private boolean checkCode() {
        // As checkPhone, and the code must be 4 to 6 digits only, so "12345" passes and "12a45"
        // fails.
        boolean valid = false;
        if (TextUtils.isEmpty(layCode.getError())) {
            code = editCode.getText().toString();
            if (TextUtils.isEmpty(code)) {
                layCode.setError(getString(R.string.error_code_empty));
            } else if (!code.matches("^\\d{4,6}$")) {
                layCode.setError(getString(R.string.error_code_rule));
            } else {
                valid = true;
            }
        }
        return valid;
    }


    private void showCountrySelectDialog() {
        // select is -1 when the current code is not in the list.
        int select = keyCountries.indexOf(country);
        String[] items = CollectionUtil.toArray(valueCountries);
        // The request code 11 << 8 (2816) is the one onActivityResult matches.
        SelectRadioFullScreenDialog.start(this, 11 << 8, getString(R.string.hint_country), items, select, getString(R.string.hint_country));
    }

    /**
     * 跳转页面返回时处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored. For a dialog result, "select" (default 0) indexes both
        // lists, keeping the code and the text in step.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 11 << 8:
                    int select = data.getIntExtra("select", 0);
                    country = keyCountries.get(select);
                    editCountry.setText(valueCountries.get(select));
                    break;
                default:
                    break;
            }
        }
    }

    private void login() {
        // Both checks always run, so both fields can show their errors. Phone is checked last, so
        // focus ends on it when both fail.
        boolean error = false;
        if (!checkCode()) {
            editCode.requestFocus();
            error = true;
        }
        if (!checkPhone()) {
            editPhone.requestFocus();
            error = true;
        }
        if (!error) {
            pubKV.putString("COUNTRY", country);
            pubKV.putString("COUNTRY_TEXT", editCountry.getText().toString());
            pubKV.putString("PHONE", phone);
            pubKV.putString("CODE", code);
            loginManager.setPLAT("PH");
            // The key combines code and number, so country 86 and phone 13812345678 give
            // "PH86/13812345678", and the SMS code is used as the token.
            loginManager.setKEY(String.format("PH%s/%s", country, phone));
            loginManager.setTOKEN(code);
            SendWork.getInstance(this).startService();
            // Moves focus off the text fields before the spinner appears.
            layout.requestFocus();
            progressDialog.show();
            // After 10 s the dialog is closed with a timeout error; onDestroy() drops the pending
            // message once login finishes the activity, and a retry drops the earlier attempt's.
            loginHandler.removeCallbacksAndMessages(null);
            loginHandler.sendEmptyMessageDelayed(0, 10000);
        }
    }

    /**
     * 点击事件
     *
     * @param v 控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editCountry:
                showCountrySelectDialog();
                break;
            case R.id.btnLogin:
                login();
                break;
            case R.id.btnCode:
                boolean error = false;
                // Only the phone number is needed to request a code. The old code is cleared, and
                // earlier countdown messages are removed before a new 60-second countdown starts,
                // so two countdowns never run together.
                if (!checkPhone()) {
                    editPhone.requestFocus();
                    error = true;
                }
                if (!error) {
                    editCode.setText("");
                    editCode.requestFocus();
                    SMSSDK.getVerificationCode(country, phone);
                    timeHandler.removeCallbacksAndMessages(null);
                    timeHandler.sendEmptyMessage(60);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any message reaching this handler means the login took too long. The spinner closes, an
     * error shows, and the service stops.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            showError(0, getString(R.string.error_login_too_long));
            sendWork.stopService();
        }
    };

    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the number of seconds left. A positive value shows it, disables the
            // button and schedules what - 1 one second later, so 60 re-enables the button after 60
            // steps; 0 or less restores the normal button.
            if (msg.what <= 0) {
                btnCode.setText(R.string.get_code);
                btnCode.setEnabled(true);
                btnCode.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                btnCode.setText(String.format(getString(R.string.get_code_time), msg.what));
                btnCode.setEnabled(false);
                btnCode.setTextColor(getResources().getColor(R.color.secondary_text_light));
                timeHandler.sendEmptyMessageDelayed(msg.what - 1, 1000);
            }
        }
    };

    /**
     * Returns false if the archive can't be read, has no signatures, or declares another package.
     * Otherwise it compares its signature array, element by element in order, with the installed
     * package's.
     */
    private static boolean isSignedLikeThisApp(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showError(int where, String message) {
        // where 0 shows a long snackbar on the content root, and 1 to 3 set the error on the
        // country, phone or code layout; other values show nothing.
        switch (where) {
            case 0:
                Snackbar.make(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), message, Snackbar.LENGTH_LONG).show();
                break;
            case 1:
                layCountry.setError(message);
                break;
            case 2:
                layPhone.setError(message);
                break;
            case 3:
                layCode.setError(message);
                break;
            default:
                break;
        }
    }


    @Override
    public void onDestroy() {
        // Pending timeout and countdown messages are dropped so they don't touch this screen after
        // it is destroyed.
        loginHandler.removeCallbacksAndMessages(null);
        timeHandler.removeCallbacksAndMessages(null);
        SMSSDK.unregisterEventHandler(eventHandler);
        super.onDestroy();
    }
}
