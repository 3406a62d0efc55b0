/*
 * A Cordova plugin that checks a web API for a newer app version and, when asked to, downloads and
 * installs the APK. execute stores the callback and action name in fields. The version request
 * answers asynchronously through MyGetAppVersionAPI into processData, which reads those fields to
 * decide whether to report success to JavaScript or show the update dialog. Confirming the dialog
 * checks storage permissions, then download saves the file as wy.apk in the app's external files
 * directory. An installer intent is then launched; on Android O and later, the user may first have
 * to allow unknown sources.
 */
package com.zalmevik.property.ota;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalmevik.property.R;
import com.zalmevik.property.utils.AppUIUtils;
import com.zalmevik.property.utils.StringUtils;
import com.zalmevik.property.webapi.GetAppVersionAPI;

import hz.webapi.WebAPIListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 检查升级模块
 */

public class Ota extends CordovaPlugin {
    /**
     * Holds the callback of the most recent execute call. The version check answers later from a
     * network callback, so a second call made before the response arrives receives the first
     * call's result.
     */
    public  CallbackContext currentCallbackContext;
    private ProgressDialog progressDialog;

    /**
     * Set by processData from data.downUrl and read again in onRequestPermissionResult, because
     * the permission callback carries no URL of its own.
     */
    private String DOWN_URL = ""; //接口返回的apk更新地址
    private static String DEFAULT_CONTENT = "有新版本了，下载吧？"; //默认更新内容
    /**
     * Request code passed to cordova.requestPermissions and checked in onRequestPermissionResult
     * to resume the download.
     */
    private int REQUEST_EXTERNAL_STORAGE = 1000;

    /**
     * Read by processData to choose between answering success (hasNewVersion) and showing the
     * update dialog (any other action).
     */
    private String currentAction = ""; //当前调用的方法

    /**
     * Callback and action are recorded before dispatch because the version check replies
     * asynchronously. An unrecognised action returns true and never touches the callback.
     */
    @Override
    public boolean execute(String action, String args, CallbackContext callbackContext) throws JSONException {
        currentCallbackContext = callbackContext;


        currentAction = action;
        Log.i("Ota","Ota enter: " + action);
        if(action.equals("ota")){
            return ota(args);
        }else if(action.equals("hasNewVersion")){
            return hasNewVersion(args);
        }else if (action.equals("changeNetworkStatus")){
            return changeNetworkStatus(args);
        }else if (action.equals("getStbHeight")){
            return getStbHeight(args);
        }
        return true;
    }

    /**
     * Stores the appUrl value from the JSON args in the private preferences file "appUrl" under
     * the same key. Invalid JSON or a missing key throws a JSONException, which is swallowed, so
     * nothing is written. The callback is not answered on either path.
     */
    public boolean changeNetworkStatus(String args) {
        Log.i("Ota","Ota enter: ");

        try {
            JSONObject jsonObject = new JSONObject(args);

            SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences("appUrl", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("appUrl",jsonObject.getString("appUrl"));
            editor.commit();
        } catch (JSONException e) {
        }
        return true;
    }

    /**
     * ota and hasNewVersion start the same request; they differ only through currentAction, which
     * processData reads.
     */
    public boolean ota(String args) {
        getAppVersion();

        return true;
    }

    public boolean hasNewVersion(String args) {
        getAppVersion();

        return true;
    }

    /**
     * Delegates to the one-argument form, so the dialog message is always DEFAULT_CONTENT.
     */
    public void popUpdate(String describe,final String downUrl){
        popUpdate(downUrl);
    }

    public void popUpdate(final String downUrl){
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("新版本安装提示");
        builder.setMessage(DEFAULT_CONTENT);
        // The key listener consumes the back key and setCancelable(false) blocks dismissal, so the
        // dialog closes only through its two buttons.
        builder.setOnKeyListener(keylistener).setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //创建权限数组
                String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                //创建权限列表
                List<String> mPermissionList = new ArrayList<>();

                if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }

                if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                //判断是否为空
                if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
                    cordova.requestPermissions(Ota.this, REQUEST_EXTERNAL_STORAGE, PERMISSIONS_STORAGE);
                } else {
                    download(downUrl);
                }

            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns at the first denied result, so the download starts only when every result is granted
     * and the request code matches. An empty grantResults array passes the loop.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            download(DOWN_URL);
        }
    }

    /**
     * Runs on return from the unknown-sources settings screen, which download opens with request
     * code 888. The install starts only if the user enabled the setting; otherwise nothing further
     * happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        //从“安装未知应用”设置返回
        if (requestCode == 888 && cordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
            installApk();
        }
    }


    /**
     * Returns true, marking the event consumed, only for a back-key event whose repeat count is 0.
     * All other keys fall through to default handling.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * A new API object is created for each check. Its response reaches MyGetAppVersionAPI, which
     * forwards success data to processData.
     */
    public void getAppVersion(){
        GetAppVersionAPI getAppVersionAPI = new GetAppVersionAPI(cordova.getActivity());
        getAppVersionAPI.doHttpGet(new MyGetAppVersionAPI());
    }

    /**
     * Expects {resultCode, msg, data:{versionCode, downUrl, content, versionStatus}}. For example,
     * resultCode "0", versionStatus 0, versionCode "12" and installed version 11: 12 > 11, so
     * hasNewVersion gets success and ota shows the dialog. An installed version of 12 or higher
     * yields the "no new version" error instead.
     */
    private void processData(String jsonString){
        if(!StringUtils.isEmpty(jsonString)){
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if(jsonObject.getString("resultCode").equals("0")){
                    JSONObject jData = jsonObject.getJSONObject("data");
                    if(jData != null){
                        String versionCode = jData.optString("versionCode");
                        DOWN_URL = jData.optString("downUrl");
                        String content = jData.optString("content");
                        // optInt returns 0 when the key is absent, so a missing status proceeds to
                        // the version comparison.
                        int versionStatus = jData.optInt("versionStatus");
                        if(versionStatus == 1){
                            Log.d("data", "processData: 当前版本处于禁用状态。");
                            currentCallbackContext.error("没有新版本");
                        }else {
                            try {
                                // optString returns "" for a missing versionCode, and parseInt
                                // then throws. That exception, like a lookup failure in
                                // getVersionCode, is caught below and reported as a retry error.
                                if(Integer.parseInt(versionCode) > getVersionCode()){
                                    if(currentAction.equals("hasNewVersion")){
                                        currentCallbackContext.success();
                                    }else {
                                        // On this path the callback is not answered; the dialog
                                        // flow takes over.
                                        popUpdate(content,DOWN_URL);
                                    }
                                }else {
                                    currentCallbackContext.error("没有新版本");
                                }
                            }catch (Exception e){
                                currentCallbackContext.error("检测失败，请稍后重试！");
                                e.printStackTrace();
                            }
                        }


                    }
                }else {
                    // getString throws if msg is absent, and the outer catch turns that into the
                    // generic retry error.
                    String msg = jsonObject.getString("msg");
                    Log.d("data", "processData: 返回错误信息 -> " + msg);
                    // Only this exact server message counts as "no new version"; any other message
                    // maps to the retry error.
                    if(msg.equals("未找到对应信息")){
                        currentCallbackContext.error("没有新版本");
                    }else {
                        currentCallbackContext.error("检测失败，请稍后重试！");
                    }
                }

            } catch (JSONException e) {
                currentCallbackContext.error("检测失败，请稍后重试！");
                e.printStackTrace();
            }
        }else {
            currentCallbackContext.error("检测失败，请稍后重试！");
        }
    }

    /**
     * Bridges the web API listener to this plugin; only onSuccess and onFail act.
     */
    class MyGetAppVersionAPI implements WebAPIListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess(String successdata) {

            Log.i("data", "-------onSuccess---------返回的数据是：" + successdata);
            processData(successdata);

        }

        @Override
        public void onFail(int code, String errordata) {
            Log.i("data", "-------onFail---------返回的数据是：" + errordata);
            // The API's raw error text is passed straight to JavaScript.
            currentCallbackContext.error(errordata);
        }
    }

    /**
     * Reads versionCode from PackageInfo for this package. A lookup failure propagates to the
     * caller's catch in processData.
     */
    public int getVersionCode() throws Exception {
        PackageInfo packageInfo = cordova.getActivity().getPackageManager().
                getPackageInfo(cordova.getActivity().getPackageName(), 0);

        //获取当前应用版本号
        return packageInfo.versionCode;
    }

    /**
     * The file name wy.apk is fixed. The same path is rebuilt in onSuccess and installApk, so all
     * three must change together. setAutoResume lets xUtils continue a partially downloaded file.
     */
    @SuppressLint("SdCardPath")
    protected void download(String downloadUrl) {
        RequestParams params = new RequestParams(downloadUrl);
        //自定义保存路径，getExternalFilesDir(null)：本应用自己的外部存储目录
        params.setAutoResume(true);
        params.setSaveFilePath(cordova.getActivity().getExternalFilesDir(null) + "/wy.apk");
        //网络请求
        x.http().get(params, new Callback.ProgressCallback<File>() {

            //网络请求之前回调
            @Override
            public void onStarted() {
                System.out.println("开始下载");
                progressDialog = new ProgressDialog(cordova.getActivity());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("正在下载中...");
                progressDialog.setProgress(0);
                progressDialog.show();
            }

            //网络请求等待回调方法
            @Override
            public void onWaiting() {
            }

            //网络请求成功回调
            @Override
            public void onSuccess(File result) {
                if(progressDialog !=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                //安装应用
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // There are three branches. On O and later, installation needs the unknown-sources
                // permission, and the settings screen is opened with code 888 when it is missing.
                // On N up to O, the APK is shared through a FileProvider content URI. Older
                // versions pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (cordova.getActivity().getPackageManager().canRequestPackageInstalls()) {
                        installApk();
                    } else {
                        cordova.startActivityForResult(Ota.this, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + cordova.getActivity().getPackageName())), 888);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 声明一个Uri对象
                    Uri contentUri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".provider", new File(cordova.getActivity().getExternalFilesDir(null), "/wy.apk"));
                    // NEW_TASK is needed to start the installer as a separate task, and the read
                    // grant lets it open the content URI.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                //设置可读
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    intent.setDataAndType(contentUri,
                            "application/vnd.android.package-archive");
                    cordova.getActivity().startActivity(intent);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(Uri.fromFile(new File(cordova.getActivity().getExternalFilesDir(null), "/wy.apk")),
                            "application/vnd.android.package-archive");
                    cordova.getActivity().startActivity(intent);
                }
            }

            //网络请求失败回调方法
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The error is shown only as a toast; JavaScript is not notified, since the
                // callback belongs to the earlier version check.
                if(progressDialog !=null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                Toast.makeText(cordova.getActivity(), "更新失败", Toast.LENGTH_SHORT).show();
                System.out.println("提示更新失败" + ex.getMessage());
            }

            //网络请求被取消回调
            @Override
            public void onCancelled(CancelledException cex) {
            }

            //网络请求完成回调
            @Override
            public void onFinished() {
            }

            // total and current are byte counts. For example, 5,242,880 of 10,485,760 bytes gives
            // "5.00M/10.00M". The int casts limit the bar's range to about 2 GB.
            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                progressDialog.setMax((int) total);
                progressDialog.setProgress((int) current);
                String num = String.format("%.2fM/%.2fM", current*1.0f/1024/1024, total*1.0f/1024/1024);
                Log.d("MyCordovaActivity", "onLoading:  "+num);
                progressDialog.setProgressNumberFormat(num);
            }
        });
    }

    /**
     * The authority packageName + ".provider" must match a FileProvider registered by the app, or
     * getUriForFile throws.
     */
    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 声明一个Uri对象
        Uri contentUri = FileProvider.getUriForFile(cordova.getActivity(), cordova.getActivity().getPackageName() + ".provider", new File(cordova.getActivity().getExternalFilesDir(null), "/wy.apk"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                //设置可读
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(contentUri,
                "application/vnd.android.package-archive");
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Answers immediately with the value AppUIUtils.getPercentageHeight returns for 100; args are
     * not read.
     */
    public boolean getStbHeight(String args) {
        currentCallbackContext.success(AppUIUtils.getPercentageHeight(cordova.getActivity(), 100));
        return true;
    }
}
