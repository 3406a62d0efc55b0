/*
 * Checks and requests runtime permissions. A fixed list of camera, audio, storage and phone-state
 * permissions is filtered down to those not yet granted. requestPermissionsIfNeed then asks
 * Cordova for exactly that subset under code 768.
 */
package com.zalmevik.live.plugin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class PermissionUtils {

    /**
     * The plugin's permission-result callback receives this code, which tells it the result
     * answers this request.
     */
    public static final int REQUEST_PERMISSION_CODE = 768;

    public static boolean hasPermission(Context context, String permission) {
        // Before API 23 permissions are granted at install time, so the check returns true. Any
        // result other than PERMISSION_DENIED counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !(context.getApplicationContext().checkSelfPermission(permission)
                    == PackageManager.PERMISSION_DENIED);
        } else {
            return true;
        }
    }

    private static synchronized String[] getManifestPermissions() {
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
    }

    private static List<String> getUngrantedPermission(Activity context) {
        String[] requestedPermissions = getManifestPermissions();
        if (requestedPermissions.length == 0) {
            return new ArrayList<>();
        }

        List<String> needPerm = new ArrayList<>();

        for (String permission : requestedPermissions) {
            if (!hasPermission(context, permission))
                needPerm.add(permission);
        }
        return needPerm;
    }

    public static boolean isAllPermissionGranted(Activity context) {
        List<String> needPerm = getUngrantedPermission(context);
        return needPerm.isEmpty();
    }

    /**
     * Returns true only when a request was issued, and the answer then arrives later through the
     * plugin's permission callback. False means either the OS predates runtime permissions or
     * nothing is missing.
     */
    public static boolean requestPermissionsIfNeed(Activity activity, CordovaInterface cordova, CordovaPlugin plugin) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        List<String> needPerm = getUngrantedPermission(activity);
        Log.d("HisenseLive", "needPerms:" + needPerm.size());
        if (needPerm.size() == 0) {
            return false;
        }
        cordova.requestPermissions(plugin, REQUEST_PERMISSION_CODE, needPerm.toArray(new String[0]));
        return true;
    }
}
