/*
 * Handles the status broadcasts that commit() requests from PackageInstaller. Success is ignored
 * and pending user action launches the system confirmation screen. Any other outcome, or a
 * confirmation that cannot be launched, shows a toast.
 */
package com.norrito.app.update;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION = "com.norrito.app.UPDATE_INSTALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION.equals(intent.getAction())) return;
        // A missing status is read as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) return;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                try {
                    // NEW_TASK is needed because a receiver context has no activity task to start
                    // into.
                    context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
        }
        // Only a user-aborted install gets its own message, and every other failure status shares
        // the second one.
        String message = status == PackageInstaller.STATUS_FAILURE_ABORTED ? "更新已取消"
                : "系统未能安装更新，请重试";
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
