/*
 * Base for activities that pass plain text to one installed app through ACTION_SEND and then
 * close. A subclass builds the text in onCreate and calls send. A missing app is reported as an
 * error at once; otherwise the target's result arrives in onActivityResult and is reported as
 * complete or cancel. Every path ends with finish.
 */
package com.netease.bluebox.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import unnamed.Logger;
import unnamed.ShareError;
import unnamed.ShareHelper;
import unnamed.ToastUtils;

/**
 * Hands a share's text to another app (QQShareActivity, WBShareActivity) and reports the result
 * through ShareHelper.notifyComplete/Cancel/Error, then closes.
 */
abstract class PlatformShareActivity extends Activity {

    private static final int REQUEST_SHARE = 1;

    /**
     * The platform's name in the log.
     */
    private final String name;

    PlatformShareActivity(String name) {
        this.name = name;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is turned into false.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the text to the package's app; where it isn't installed, reports the message and
     * closes. A null subject is left out.
     */
    void send(String packageName, String missingMessage, String subject, String text) {
        if (!isPackageInstalled(this, packageName)) {
            Logger.debug("YPW Share", name + " share error (" + missingMessage + ")");
            ToastUtils.showToast(this, missingMessage);
            // The error carries code -1, the message shown and the missing package; finish
            // followed by return keeps any intent from being sent.
            ShareHelper.notifyError(new ShareError(-1, missingMessage, packageName));
            finish();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Limits the intent to activities of that one package.
        intent.setPackage(packageName);
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Started for a result so that onActivityResult can report the outcome and close this
        // activity.
        startActivityForResult(intent, REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            // Any result other than RESULT_OK, including a target app that sets no result, counts
            // as a cancel.
            if (resultCode == RESULT_OK) {
                Logger.debug("YPW Share", name + " share complete");
                ShareHelper.notifyComplete();
            } else {
                Logger.debug("YPW Share", name + " share canceled");
                ShareHelper.notifyCancel();
            }
            finish();
        }
    }
}
