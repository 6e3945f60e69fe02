/*
 * Shows a poll from the server as a dialog and posts the chosen answer back. start waits through
 * startWhenReady and fetches the poll object with requestSdkObject. show is called only when an
 * activity is present and the answers array is non-empty. show copies the answers into a string
 * array; a tap sends a POST to the same action with the poll id and the tapped text.
 */
package com.milerix.manager.sondage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.milerix.MileRixModuleManagerBase;
import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.util.APLangUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The poll module: asks the SDK host for an open poll ({"id", "question", "answers": [...]}, or {}
 * when none), shows its question with its answers and posts the chosen one (id, answer).
 */
public class APPollManager extends MileRixModuleManagerBase {

    /**
     * One path serves both fetching the poll and posting the answer.
     */
    public static final String POLL_ACTION = "/v4/sdk/poll/";

    public static void start(int delay) {
        startWhenReady(delay, new Runnable() {
            @Override
            public void run() {
                requestSdkObject(POLL_ACTION, new OnAPWSCallListener<JSONObject>() {
                    @Override
                    public void onResponse(APWSRequest request, JSONObject response) {
                        Activity activity = getActivity();
                        JSONArray answers = response.optJSONArray("answers");
                        // An empty {} reply has no "answers" array, so optJSONArray returns null
                        // and no dialog opens; activity is checked because getActivity may give
                        // null.
                        if (activity != null && answers != null && answers.length() > 0) {
                            show(activity, response.optString("id"), response.optString("question"), answers);
                        }
                    }
                });
            }
        });
    }

    private static void show(Activity activity, final String id, String question, JSONArray answers) {
        final String[] items = new String[answers.length()];
        for (int i = 0; i < items.length; i++) {
            items[i] = answers.optString(i);
        }
        new AlertDialog.Builder(activity)
                .setTitle(question)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No listener is set on this request, so the reply to an answer is not
                        // acted on here.
                        APWSStringRequest answer = new APWSStringRequest(APWSManager.HttpMethod.POST, POLL_ACTION);
                        answer.setIsSdkRequest(true);
                        answer.addPostParam("id", id);
                        // The answer is sent as the displayed text at the tapped position, not as
                        // an index; for answers ["Yes","No"], tapping the second posts answer=No.
                        answer.addPostParam("answer", items[which]);
                        APWSManager.doRequest(answer);
                    }
                })
                .setNegativeButton(APLangUtils.getInstance().getString(activity, APLangUtils.TextKey.CLOSE), null)
                .show();
    }
}
