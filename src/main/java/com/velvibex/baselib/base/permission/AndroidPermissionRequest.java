/*
 * Runs one permission request at a time for an activity and reports it once through
 * OnPermissionResult. request stores the permissions, the necessary flag and the callback, and
 * asks the system only for those not yet granted. The forwarded result then rechecks every stored
 * permission. For a necessary request with any still denied, a non-cancelable dialog offers the
 * settings page; coming back from there, or the dialog's other button, ends the request with
 * onPartFailed or onTotalSuccess.
 */
package com.velvibex.baselib.base.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. The host activity must forward onRequestPermissionsResult and
 * onActivityResult. A necessary permission that is denied brings up a dialog that can open the
 * app's settings page; coming back from it checks again.
 */
public class AndroidPermissionRequest {

    /**
     * Distinct codes let the forwarded callbacks pick out their own result and ignore the host's
     * other results.
     */
    private static final int REQUEST_CODE_PERMISSION = 0x4D54;
    private static final int REQUEST_CODE_SETTINGS = 0x4D55;

    /**
     * State of the single pending request; a new request replaces it, and report clears the
     * callback and permissions once the result is given.
     */
    private String[] permissions;
    private boolean isNecessary;
    private OnPermissionResult onPermissionResult;
    private AlertDialog settingsDialog;

    public interface OnPermissionResult {
        void onTotalSuccess();

        void onPartFailed(@NonNull String[] successPermissionArr, @NonNull String[] failPermissionArr);
    }

    public void requestNecessaryPermissionArr(Activity activity, String[] permissions, OnPermissionResult onPermissionResult) {
        request(activity, permissions, true, onPermissionResult);
    }

    public void requestOptionalPermissionArr(Activity activity, String[] permissions, OnPermissionResult onPermissionResult) {
        request(activity, permissions, false, onPermissionResult);
    }

    private void request(Activity activity, String[] permissions, boolean isNecessary, OnPermissionResult onPermissionResult) {
        this.permissions = permissions;
        this.isNecessary = isNecessary;
        this.onPermissionResult = onPermissionResult;

        // Only denied permissions are asked for; when none are, onTotalSuccess is reported at once
        // without the system prompt.
        List<String> denied = split(activity, false);
        if (denied.isEmpty()) {
            finishWithResult(activity, false);
            return;
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE_PERMISSION);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A null callback means the request was already reported, so late or repeated results are
        // dropped.
        if (requestCode != REQUEST_CODE_PERMISSION || onPermissionResult == null) {
            return;
        }
        // grantResults is not read: all stored permissions are checked again, so ones granted
        // before the request also count. Example: CAMERA granted earlier and RECORD_AUDIO refused
        // now gives onPartFailed([CAMERA], [RECORD_AUDIO]) for an optional request, or the
        // settings dialog for a necessary one.
        finishWithResult(activity, isNecessary);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passing false below keeps a permission still denied after the settings page from opening
        // the dialog again; it ends as onPartFailed.
        if (requestCode != REQUEST_CODE_SETTINGS || onPermissionResult == null) {
            return;
        }
        // back from the settings page: report what the player allowed there
        finishWithResult(activity, false);
    }

    public void clearDialog() {
        // dismiss is called only on a showing dialog; the field is dropped either way.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
        settingsDialog = null;
    }

    /**
     * All granted -> onTotalSuccess; else the settings dialog when askSettings, or onPartFailed.
     */
    private void finishWithResult(Activity activity, boolean askSettings) {
        // Both lists come from the current permission state, not from the arrays the system
        // callback passed.
        List<String> granted = split(activity, true);
        List<String> denied = split(activity, false);
        if (denied.isEmpty()) {
            report().onTotalSuccess();
        } else if (askSettings) {
            showSettingsDialog(activity);
        } else {
            report().onPartFailed(granted.toArray(new String[0]), denied.toArray(new String[0]));
        }
    }

    /**
     * Hands the pending callback out once and forgets the request.
     */
    private OnPermissionResult report() {
        // Clearing before the caller runs means a callback that starts a new request does not have
        // its fresh state wiped.
        OnPermissionResult result = onPermissionResult;
        onPermissionResult = null;
        permissions = null;
        return result;
    }

    private List<String> split(Activity activity, boolean granted) {
        List<String> list = new ArrayList<>();
        // permissions is null after report, which gives empty lists.
        if (permissions == null) {
            return list;
        }
        for (String permission : permissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            if (isGranted == granted) {
                list.add(permission);
            }
        }
        return list;
    }

    private void showSettingsDialog(final Activity activity) {
        // Dismisses any earlier dialog first so only one is shown; setCancelable(false) leaves the
        // two buttons as the only way out.
        clearDialog();
        settingsDialog = new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("游戏需要的权限未被允许，请在设置中开启后再返回游戏。")
                .setCancelable(false)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's detail page in system settings; its result returns
                        // through onActivityResult with REQUEST_CODE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the settings page reports the partial result straight away.
                        finishWithResult(activity, false);
                    }
                })
                .create();
        settingsDialog.show();
    }
}
