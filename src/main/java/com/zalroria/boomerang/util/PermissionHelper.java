package com.zalroria.boomerang.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.ui.ThemeManager;

import java.util.ArrayList;

/**
 * Storage permission checks for attachments, and the prompt that sends the user to the app's
 * system settings once a permission was refused for good.
 */
public class PermissionHelper {

    /**
     * Permissions still needed to read a file picked for upload. From Android 13 on, a picked file
     * is readable through its URI without any, so the list is empty there.
     */
    public static ArrayList<String> getPendingReadStoragePermission(Activity activity) {
        ArrayList<String> pending = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            addIfNotGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE, pending);
        }
        return pending;
    }

    /**
     * Permissions still needed to save a downloaded attachment. From Android 10 on, apps write
     * their files without one, so the list is empty there.
     */
    public static ArrayList<String> getPendingWriteStoragePermission(Activity activity) {
        ArrayList<String> pending = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            addIfNotGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, pending);
        }
        return pending;
    }

    private static void addIfNotGranted(Activity activity, String permission, ArrayList<String> pending) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            pending.add(permission);
        }
    }

    /**
     * Explains why the permission is needed and offers to open the app's page in system settings,
     * where it can still be granted.
     */
    public static void showMoveToSettingsAlert(final Activity activity, int messageId) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, ThemeManager.getDialogTheme()))
                .setMessage(messageId)
                .setNegativeButton(R.string.no_thanks, null)
                .setPositiveButton(R.string.go_to_system_settings, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                })
                .show();
    }
}
