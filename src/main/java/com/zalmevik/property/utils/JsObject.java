/*
 * Exposes phone-call actions to WebView JavaScript through its @JavascriptInterface methods,
 * acting on the Activity passed in. Before calling, each path checks CALL_PHONE. If the permission
 * is missing, it requests it with request code 1 and returns without dialling, so the page must
 * trigger the action again once permission is granted. callJS dials a fixed number directly, while
 * openCall asks for confirmation first and accepts only a number made of digits.
 */
package com.zalmevik.property.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private Activity mContext;
    private Fragment mFragment;

    public JsObject(Activity context) {
        this.mContext = context;
    }
    public JsObject(Activity context, Fragment mFragment) {
        this.mContext = context;
        this.mFragment = mFragment;
    }
    @JavascriptInterface
    public void callJS() {
        if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CALL_PHONE}, 1);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + "10086");
        intent.setData(data);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void openCall(final String phoneNum){
        AlertDialog.Builder builder  = new AlertDialog.Builder(mContext);
        builder.setTitle("提示").setMessage("确定拨打此电话吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With matches() the whole string must be ASCII digits, so the reluctant
                        // quantifier has no effect. A '+', spaces, dashes or an empty string all
                        // fail and show a toast, and a null phoneNum makes matcher() throw.
                        String regex = "\\d+?";
                        Pattern pattern = Pattern.compile(regex);
                        Matcher match = pattern.matcher(phoneNum);
                        if(match.matches() == true){
                            Intent intent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + phoneNum));
                            // Permission is checked only after the user confirms; if it is
                            // missing, the permission request takes the place of the call, and the
                            // user must confirm again afterwards.
                            if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                return;
                            }
                            mContext.startActivity(intent);
                        }else{
                            Toast.makeText(mContext, "号码格式不对", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
