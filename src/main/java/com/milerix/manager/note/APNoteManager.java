package com.milerix.manager.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.util.APLangUtils;
import com.milerix.util.APPrefUtils;

/**
 * The rating module: asks the user to rate the app. Yes opens the app's store page and records
 * "aVoter", so the question is not asked again; no leaves it for a later session.
 */
public class APNoteManager extends MileRixModuleManagerBase {

    public static void start(int delay) {
        startWhenReady(delay, new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                APLangUtils lang = APLangUtils.getInstance();
                new AlertDialog.Builder(activity)
                        .setMessage(lang.getString(activity, APLangUtils.TextKey.RATE_APP))
                        .setPositiveButton(lang.getString(activity, APLangUtils.TextKey.YES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                APPrefUtils.writeBoolean("aVoter", true);
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            }
                        })
                        .setNegativeButton(lang.getString(activity, APLangUtils.TextKey.NO), null)
                        .show();
            }
        });
    }
}
