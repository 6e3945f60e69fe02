/*
 * Sends the app's web service calls through APWSManager and turns each answer into an ok/nok
 * verdict for a ReponseInterface. doRequest checks the activity and the connection, then builds an
 * APWSRequest whose listener runs checkErrorInWS and then checkDimensionOk on each body. It adds
 * the stored token to GET calls through formatUrlGet and queues the request. Error bodies of the
 * form {"error":{code,message}} raise a popup through isAPJSONerror and showErrorPopin, and a 401
 * code sends the user back to ConnexionActivity. The showChargement methods and hideChargement
 * share one dialogChargement field and a CountDownTimer, so each instance has at most one loading
 * dialog at a time.
 */
package com.milerix.taxiparis.network;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.activities.ConnexionActivity;
import com.milerix.taxiparis.baseactivities.OriginalActivity;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;
import com.milerix.util.APBase64;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequests {

    protected final int RESPONSE_CODE_OK = 1;
    protected final int RESPONSE_CODE_ERROR = 2;

    /**
     * Return values of isAPJSONerror; callers compare with > WS_ERROR_NO, so any larger value
     * counts as an error.
     */
    protected final int WS_ERROR_NO = 1;
    protected final int WS_ERROR_YES = 2;

    /**
     * Key names read inside the JSON error object, as in {"error":{"code":401,"message":"..."}}.
     */
    protected final String WS_JSON_MESSAGE = "message";
    protected final String WS_JSON_CODE = "code";

    /**
     * Used by showChargementTimeOut: it hides the dialog after 7 seconds and is replaced each time
     * the countdown is restarted.
     */
    private CountDownTimer timer ;
    /**
     * The single loading dialog of this instance; each show method builds a new one only when none
     * is showing, and hideChargement dismisses it.
     */
    protected AppCompatDialog dialogChargement;

    /**
     * Passed to showError: ERROR_EMPTY from doRequest when a body is empty, ERROR_UNKNOWN from
     * getObject when the decoded code differs from "0".
     */
    public enum ErrorType
    {
        ERROR_EMPTY,
        ERROR_FORMAT,
        ERROR_UNKNOWN
    }

    protected final String WS_JSON_ERROR = "error";

    /**
     * Default locale as text, for example "fr_FR", read once when the instance is built.
     */
    protected String langue = Locale.getDefault().toString();



    /**
     * Classe d'envoie de Http Post - corps de la requête (dooutput)
     */
    DataOutputStream dos = null;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "apiclient-" + System.currentTimeMillis();
    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    int maxBufferSize = 1024 * 1024;
    String mimeType = null;
    byte[] bitmapData;


    /**
     * Caller hooks for doRequest: doBefore and doAfter are forwarded from the request's hooks of
     * the same name, ok receives each response body with its verdict, and nok each HTTP error.
     */
    public interface ReponseInterface{
        public void doBefore();
        public void doAfter();
        public void ok(boolean isOK, String response);
        public void nok();

    }



    /**
     * Requests are dropped silently when the activity is null or finishing. The activity must be
     * an OriginalActivity, since it is cast to one to test the connection. errorPopin is passed to
     * that test and also governs the empty-body error.
     */
    public void doRequest(final Activity activity, APWSManager.HttpMethod method, String url, HashMap<String, String> parametersGet,
                          HashMap<String, String> parametersPost, final ReponseInterface reponseInterface, final boolean errorPopin, final String TAG) {

        if(activity == null || activity.isFinishing()){
            return;
        }
        // testConnexion(false, errorPopin) decides whether the call goes out; on false nothing is
        // queued and no callback runs.
        if(!((OriginalActivity)activity).testConnexion(false, errorPopin)){
            APLog.d("INFO", "Error connexion ");

            return;
        }
        APWSRequest<String> wsRequest = new APWSRequest<String>(method, url) {

            // The tag supplied by the library is ignored, so every log line and lookup uses the
            // TAG passed to doRequest.
            @Override
            public void setTag(String pTag) {
                super.setTag(TAG);
            }

            @Override
            public void setFinalUrl(String pUrl) {
                APLog.d("URL", TAG + " > " + pUrl);
                super.setFinalUrl(pUrl);
            }
        };

        wsRequest.setOnAPWSCallListener(new OnAPWSCallListener<String>() {

            @Override
            public void onResponse(APWSRequest request, String body) {
                APLog.d("RESPONSE", "Reponse " + TAG + " : " + body);
                // Verifier par defaut si la réponse est erreur ou que le format n'est pas correct.
                boolean responseOk= false;

                // The body counts as valid only when checkErrorInWS finds no error and
                // checkDimensionOk finds it non-empty. A null body stops at checkErrorInWS, so
                // checkDimensionOk never sees null. An error body has already raised its popup
                // inside checkErrorInWS.
                if(!BaseRequests.this.checkErrorInWS(activity, body)){

                        if (!BaseRequests.this.checkDimensionOk(activity, body)) {


                            if (errorPopin) {
                                BaseRequests.this.showError(ErrorType.ERROR_EMPTY, activity);
                            }

                        } else {
                            responseOk= true;


                        }

                }

                // Every response, valid or not, clears the cache flag before the caller hears
                // back.
                ApplicationProject.getInstance().getPrefManager().writeBoolean(C.PREFS_CACHE_ACTIVATE,false);

                if (reponseInterface != null)
                {
                    // The raw body is passed along even when responseOk is false, so callers can
                    // inspect error payloads.
                    reponseInterface.ok(responseOk, body);
                }
            }

            @Override
            public void onError(APWSRequest request, int httpErrorCode, String errorMessage) {

                // nok runs before the library's own error handling, so the caller reacts first.
                if (reponseInterface != null)
                {
                    reponseInterface.nok();
                }

                APLog.d("INFO", TAG +  " Error : "+  httpErrorCode+" " + errorMessage);
                super.onError(request, httpErrorCode, errorMessage);
            }


            @Override
            public void doBefore(APWSRequest request) {
                if (reponseInterface != null)
                {
                    reponseInterface.doBefore();
                }
                super.doBefore(request);
            }
            @Override
            public void doAfter(APWSRequest request) {
                if (reponseInterface != null)
                {
                    reponseInterface.doAfter();
                }

                // A 307 or 203 answer carries an order in the body. Its fields are copied into a
                // Commande, the nested taxi object is mapped with Jackson, and CommandeActivity is
                // opened with it. Any parse failure, including a missing taxi object, is only
                // logged and no screen opens.
                if(request.getResponseHttpCode() == 307 || request.getResponseHttpCode() == 203) {

                    try {
                        JSONObject jsonObject = new JSONObject((String) request.getResponseObject());
                        Commande commande = new Commande();
                        commande.setId_hail(jsonObject.optString("id_hail"));
                        commande.setOd_id(jsonObject.optString("od_id"));
                        commande.setStatus(jsonObject.optString("status"));
                        commande.setAdresse(jsonObject.optString("address"));
                        commande.setTaxi(Utils.fromJSON(new TypeReference<Taxi>() {
                        }, jsonObject.optJSONObject("taxi").toString()));
                        Intent intent = new Intent(activity, CommandeActivity.class);
                        intent.putExtra(C.EXTRA_object, commande);
                        activity.startActivity(intent);

                        APLog.d("INFO", "StartActivity CommandeActivity");
                    } catch (JSONException pE) {
                        APLog.d("INFO", "Erreur retry hel" + pE.getMessage());
                    } catch (Exception pE) {
                        APLog.d("INFO", "Erreur retry hel" + pE.getMessage());

                    }


                }

                super.doAfter(request);
            }
        });
        // For GET the token is added before the caller's parameters; HashMap iteration order
        // decides the order of the rest.
        if (method == APWSManager.HttpMethod.GET) {

            formatUrlGet(wsRequest);


        }
        if(parametersGet !=null){
            for (Map.Entry<String, String> entry : parametersGet.entrySet()) {
                wsRequest.addGetParam(entry.getKey(), entry.getValue());
            }
        }
        if(parametersPost != null){
            for (Map.Entry<String, String> entry : parametersPost.entrySet()) {
                wsRequest.addPostParam(entry.getKey(), entry.getValue());
            }
        }
        APWSManager.doRequest(wsRequest);
    }

    /**
     * Sends the request once the calling activity finds a connection, as doRequest does; offline,
     * it shows the no-connection dialog and nothing is sent.
     */
    protected void sendIfOnline(Activity activity, APWSRequest request) {
        // Activities that are not OriginalActivity skip the connection check, and the request is
        // sent directly.
        if (!(activity instanceof OriginalActivity) || ((OriginalActivity) activity).testConnexion(false, true)) {
            APWSManager.doRequest(request);
        }
    }

    public void showError(ErrorType typeError , Activity pActivity){
        switch (typeError) {
            case ERROR_EMPTY:

                break;

            case ERROR_FORMAT:

                break;
            case ERROR_UNKNOWN:

                break;

            default:
                break;
        }

    }



    /**
     * Returns true when the body is null, or when it is a single-key JSON object {"error":{...}}
     * holding both code and message; that case also shows the error popup. JSON arrays, other
     * objects and text that is not JSON all return false, which leaves the decision to
     * checkDimensionOk. Example: {"error":{"code":401,"message":"x"}} gives WS_ERROR_YES, and 2 >
     * 1, so the result is true.
     */
    public boolean checkErrorInWS(Activity activity ,String body){

        if(body == null){
            return true;
        }

        boolean isArray = false;

        // Any body that parses as an array is accepted without further checks.
        try {
            new JSONArray(body);
            isArray = true;
        }catch (JSONException e) {

        }

        if(!isArray){
            try {
                JSONObject jsonObject = new JSONObject(body);


                if(isAPJSONerror(activity,jsonObject) > WS_ERROR_NO){
                    return true;
                }

            } catch (JSONException e) {

            }
        }

        return false;

    }


    /**
     *  Verifie que l'utilisateur est bien connecté
     */
    public boolean isDeconnected(Activity activity ,String body){


        // Only an exact match of the error message text counts as a logged-out user; any other
        // message, a missing error object or a non-JSON body returns false.
        try {
            JSONObject jsonObject = new JSONObject(body);

            JSONObject error = jsonObject.optJSONObject(WS_JSON_ERROR);
            if(error != null && error.has(WS_JSON_MESSAGE)) {
                if (error.opt(WS_JSON_MESSAGE).equals("Jeton utilisateur invalide.")) {
                    return true;
                }
            }



        } catch (JSONException e) {

        }

        return false;
    }



    /**
     * Shows error.message from the body in a dialog with a single OK button, and only while the
     * activity is still alive. With error.code 401, dismissing the dialog empties the stored user
     * token and opens ConnexionActivity.
     */
    protected void showErrorPopin(final Activity context , String errorBody){
        try {
            JSONObject jsonObject = new JSONObject(errorBody);

           AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AlertDialog);


            builder.setMessage(jsonObject.optJSONObject(WS_JSON_ERROR).optString(WS_JSON_MESSAGE));

            builder.setNegativeButton(APDevTextManager.stringForKey(
                    "FrameworkOk"), null);

            if(jsonObject.optJSONObject(WS_JSON_ERROR).optInt(WS_JSON_CODE) == 401){
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_USER_TOKEN, "");
                        ApplicationProject.getInstance().getPrefManager().writeString(C.PREFS_KEY_USER_TOKEN, "");
                        Intent intent = new Intent(context, ConnexionActivity.class);

                        context.startActivity(intent);
                    }
                });

            }
            if (context != null && !context.isFinishing()) {

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } catch (JSONException e) {
            APLog.d("INFO", "Error code from WS " + e.getMessage());
        }
    }

    /**
     *@return WS_ERROR_NO on n'a pas trouvé d'erreur, WS_ERROR_YES l'erreur est surement une erreur
     * de l'application et non à gerer.
     */
    protected int isAPJSONerror(Activity activity ,JSONObject object){
        // Recuperation du code et du message de l'APP
        if (object.length() == 1 && object.has( WS_JSON_ERROR)) {
            // The object must have exactly one key, error, whose value holds both code and
            // message; {"error":{...},"data":[]} has two keys and returns WS_ERROR_NO.
            try {
                JSONObject jsonObjectAPP = object.getJSONObject(WS_JSON_ERROR);

                if (jsonObjectAPP.has( WS_JSON_CODE) && jsonObjectAPP.has( WS_JSON_MESSAGE)) {
                    // Showing the popup is a side effect of this check, so every caller of
                    // checkErrorInWS can raise it.
                    showErrorPopin(activity ,object.toString());

                    return WS_ERROR_YES;
                }
            } catch (JSONException pE) {
            }

        }
        return WS_ERROR_NO;
    }




    /**
     * Returns the parsed object, or null when the body is not a JSON object. The "code" field is
     * Base64-decoded, and any value other than "0" goes to showError; a decode failure is only
     * logged.
     */
    public JSONObject getObject(Activity activity , String body) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);
            try {
                if(!(Utils.Decode64Utf8(jsonObject.optString("code"))).equals("0")){
                    showError(ErrorType.ERROR_UNKNOWN, activity);
                }
            }catch (IOException pE){
                APLog.d("INFO", "Error getObject Error found pb B64 " + pE.getMessage());
            }
        } catch (JSONException e) {
            APLog.d("INFO", "Error getObject " + e.getMessage());

        }
        return jsonObject;
    }

    /**
     * Returns null when the body is not a JSON array; in that case the body also goes through
     * getObject, which may run its code check.
     */
    protected JSONArray getArray(Activity activity , String body) {

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(body);
        } catch (JSONException e) {
            APLog.d("INFO", "Error getArray " + e.getMessage());

            JSONObject jsonObject = getObject(activity, body);

            if (jsonObject != null) {


            }
        }

        return jsonArray;
    }




    /**
     * Surcharge au niveau des services à tester. (length == 0;)
     *
     * @param responseBody
     * @return true si la réponse n'est pas vide, false sinon
     */
    public boolean checkDimensionOk(Activity activity , String responseBody) {
        // responseBody must be non-null; doRequest guarantees this because checkErrorInWS returns
        // true for null. Subclasses override this to test their own expected shape.
        if (responseBody.length() == 0) {
            return false;
        }
        return true;
    }



    /**
     * Gestion des requetes méthode GET
     */
    public String addParamUrl(String pUrl, String pKey, String pValue,
                                   boolean pIsFirst) throws UnsupportedEncodingException {
        // Key "noencode" is appended even for an empty value, while other keys with a null or
        // empty value leave the URL unchanged. The key itself is never encoded and the value is
        // URL-encoded, so addParamUrl("u", "a", "b c", true) gives "u?a=b+c".
        if (pKey != null && pKey.equals("noencode")) {
            pUrl += (pIsFirst) ? "?" : "&";
            pUrl += pKey + "=" + URLEncoder.encode(pValue, "utf-8");
        } else {
            if (pValue == null || pValue.equals("")) {
                return pUrl;
            }

            pUrl += (pIsFirst) ? "?" : "&";
            pUrl += pKey + "=" + URLEncoder.encode(pValue, "utf-8");
        }

        return pUrl;
    }


    /**
     * Always joins with '&' and copies the value raw, so the URL must already contain a query
     * string and the value must already be URL-safe. Null or empty values are skipped.
     */
    protected String addParamUrlNotEncoded(String pUrl, String pKey, String pValue) {

        if (pValue == null || pValue.equals("")) {
            return pUrl;
        }

        pUrl += "&";
        pUrl += pKey + "=" + pValue;

        return pUrl;
    }


    /**
     * Adds the stored user token as a GET parameter only when one is saved; with an empty token
     * the request goes out without it.
     */
    public void formatUrlGet(APWSRequest pObjectUrl) {

        if (!ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_TOKEN, "").equals("")) {

            pObjectUrl.addGetParam("token", ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_TOKEN, "") );

        }
    }



    /**
     * LinkedHashMap keeps insertion order, so the token, when present, stays the first POST field
     * and callers append after it.
     */
    protected LinkedHashMap<String, String> formatUrlPost(){


        LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();


        if (!ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_TOKEN, "").equals("")) {
            requestParams.put("token", ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_TOKEN, ""));

        }

        return requestParams;
    }

    /**
     * Replaces each value with its Base64 form in place and returns the same map. Putting an
     * existing key during iteration changes no structure, so the loop does not fail with
     * ConcurrentModificationException.
     */
    protected LinkedHashMap<String, String> formatMapBase64(LinkedHashMap<String, String> pParamUrl) {

        for (Map.Entry<String, String> entry : pParamUrl.entrySet()) {
            pParamUrl.put(entry.getKey(), APBase64.encodeStrtoStr(entry.getValue()));
        }
        return pParamUrl;
    }



    public void showChargement(final Activity activity){



        // A dialog already on screen is kept, so repeated calls do not stack dialogs.
        if (dialogChargement == null || !dialogChargement.isShowing()) {
            dialogChargement = new AppCompatDialog(activity, R.style.Dialog_Chargement);
            dialogChargement.setContentView(R.layout.base_dialog_progress);


            // The listener returns true for every key, consuming them all; Back dismisses the
            // dialog and other keys do nothing.
            dialogChargement.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialogChargement.dismiss();

                    }
                    return true;
                }
            });

            dialogChargement.setCancelable(true);
            dialogChargement.setCanceledOnTouchOutside(true);
            // The dialog is built even for a finishing activity but is shown only for a live one.
            if (activity != null && !activity.isFinishing()) {
                dialogChargement.show();
            }

        }

    }
    /**
     * Shows a dialog the user cannot cancel and hides it after 7 seconds; when a dialog is already
     * showing, only the 7-second countdown is restarted from now.
     */
    public void showChargementTimeOut(final Activity activity){

        // si pas de réponse alors le dialog se cache

        if (dialogChargement == null || !dialogChargement.isShowing()) {
            dialogChargement = new AppCompatDialog(activity, R.style.Dialog_Chargement);
            dialogChargement.setContentView(R.layout.base_dialog_progress);


            dialogChargement.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    return false;
                }
            });

            dialogChargement.setCancelable(false);
            dialogChargement.setCanceledOnTouchOutside(false);

            if (activity != null && !activity.isFinishing()) {
                dialogChargement.show();

                // The interval equals the duration, so onTick does no useful work and onFinish
                // fires once, 7000 ms after start.
                timer = new CountDownTimer(7000, 7000) {
                    @Override
                    public void onFinish() {

                        if(timer != null){
                            hideChargement();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    }.start();
            }

        }else{
            // The previous countdown is cancelled first, so only one timer can hide the dialog.
            if(timer != null){
                timer.cancel();
                timer = null;
            }

            timer = new CountDownTimer(7000, 7000) {
                @Override
                public void onFinish() {

                    if(timer != null){
                        hideChargement();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }

            }.start();
        }

    }


    /**
     * Works like showChargementTimeOut without the timer, so the dialog stays until hideChargement
     * is called. Errors while building or showing it are swallowed.
     */
    public void showChargementNotCancelable(final Activity activity){

        if (dialogChargement == null || !dialogChargement.isShowing()) {
            try {
                dialogChargement = new AppCompatDialog(activity, R.style.Dialog_Chargement);
                dialogChargement.setContentView(R.layout.base_dialog_progress);


                dialogChargement.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        return false;
                    }
                });

                dialogChargement.setCancelable(false);
                dialogChargement.setCanceledOnTouchOutside(false);
                if (activity != null && !activity.isFinishing()) {
                    dialogChargement.show();
                }
            }catch (Exception e){

            }

        }

    }

    /**
     * Dismisses only a showing dialog and swallows any exception, so it can be called from the
     * timer or after the activity has gone.
     */
    public void hideChargement(){
        try {
            if (dialogChargement != null) {
                if(dialogChargement.isShowing()){
                    dialogChargement.dismiss();
                }

            }
        }catch (Exception e){

        }
    }


    /**
     * Returns the headers APWSManager supplies for the SDK, without changes.
     */
    public HashMap<String,String> getHeadersLocaly(){
        return APWSManager.getSdkHeaders();
    }


}
