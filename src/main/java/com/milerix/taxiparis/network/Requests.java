/*
 * Builds and sends the app's web-service calls, one method per endpoint, each creating an
 * APWSStringRequest for a path from C, attaching parameters and a listener, and passing it to
 * sendIfOnline. Each listener checks the body with getObject or getArray from the base class, then
 * either forwards a result to the caller's SimpleResponseInterface or calls showError with
 * ERROR_FORMAT. What is forwarded differs by method: the raw response String, the parsed
 * JSONObject or the parsed JSONArray, so callers must cast response[0] to match. Where doBefore
 * shows a loader, doAfter hides it with hideChargement, and overridden onError handlers report
 * ERROR_UNKNOWN.
 */
package com.milerix.taxiparis.network;

import android.app.Activity;

import com.milerix.manager.ws.APWSManager;
import com.milerix.manager.ws.OnAPWSCallListener;
import com.milerix.manager.ws.wsrequest.APWSRequest;
import com.milerix.manager.ws.wsrequest.APWSStringRequest;
import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.activities.CommandeActivity;
import com.milerix.taxiparis.activities.MentionsLegalesActivity;
import com.milerix.taxiparis.objects.Commande;
import com.milerix.taxiparis.utils.C;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; each call builds a new request and listener, so the methods do not
 * depend on one another except through the preferences read by taxi and changerStatus.
 */
public class Requests extends BaseRequests {

    /**
     * Every call made in this class passes exactly one value: a String from connexion, station,
     * countries, taxi and filtres, a JSONObject from the hail, rating and review calls, and a
     * JSONArray from historique.
     */
    public interface SimpleResponseInterface {
        public void onResponse(Object... response);
    }

    /**
     * Only onResponse is overridden in this listener, so no loader is shown and HTTP failures do
     * not reach showError from this method.
     */
    public void connexion(final Activity activity, String phone, final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, C.ACTION_CONNEXION);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                // The parsed object is used only as a format check; the unparsed string is
                // forwarded, so the caller must parse it again.
                if(getObject(activity, response) != null) {
                    simpleResponseInterface.onResponse(response);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }
        });
        request.addPostParam("phone", phone);
        // Always sends "1" for new_code; no caller can change it.
        request.addPostParam("new_code", "1");
        // The stored user token is attached even on this call, whereas countries and getInfo leave
        // it off.
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    /**
     * Same shape as connexion but expects a JSON array body and forwards the raw string once
     * getArray accepts it.
     */
    public void station(final Activity activity,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_STATIONS);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                if(getArray(activity, response) != null) {
                    simpleResponseInterface.onResponse(response);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }
        });
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }



    /**
     * Unlike station, it does not call setSendUserToken, so it can be used before a token is
     * stored.
     */
    public void countries(final Activity activity,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_COUNTRIES);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                if(getArray(activity, response) != null) {
                    simpleResponseInterface.onResponse(response);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }
        });
        sendIfOnline(activity, request);
    }

    /**
     * Precondition: a non-empty user token must be stored under C.PREFS_KEY_USER_TOKEN.
     */
    public void taxi(final Activity activity, HashMap<String,String> params, final boolean showLoader, final SimpleResponseInterface simpleResponseInterface) {
        String userToken = ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_USER_TOKEN, "");
        // With no token, the method returns without sending, without showing an error and without
        // calling the callback, so a caller waiting on the response gets nothing.
        if (!userToken.equals("")) {
            APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_TAXIS);
            request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
                @Override
                public void onResponse(APWSRequest apwsRequest, String response) {
                    if (getArray(activity, response) != null) {
                        simpleResponseInterface.onResponse(response);
                    } else {
                        showError(ErrorType.ERROR_FORMAT, activity);
                    }
                }

                @Override
                public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                    showError(ErrorType.ERROR_UNKNOWN, activity);
                }

                @Override
                public void doBefore(APWSRequest apwsRequest) {
                    // The same showLoader flag gates both hooks, so a loader is hidden only if
                    // this request showed it.
                    if (showLoader) {
                        showChargement(activity);
                    }
                }

                @Override
                public void doAfter(APWSRequest apwsRequest) {
                    if (showLoader) {
                        hideChargement();
                    }
                }
            });
            // An empty filter list is not sent
            for(Map.Entry<String, String> entry : params.entrySet())
            {
                // Example: params {filters="[]", lat="48.85"} sends only lat=48.85, while
                // filters="[1]" is sent as is; other keys always pass through as query parameters.
                if(!(entry.getKey().equals("filters") && entry.getValue().equals("[]")))
                    request.addGetParam(entry.getKey(), entry.getValue());
            }


            request.setSendUserToken(true);
            sendIfOnline(activity, request);
        }
    }

    /**
     * Uses the non-cancelable loader, so the user cannot dismiss it before doAfter hides it.
     */
    public void filtres(final Activity activity,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_FILTRES);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                if(getArray(activity, response) != null) {
                    simpleResponseInterface.onResponse(response);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargementNotCancelable(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    // Commande Taxi
    public void postHeler(final Activity activity,Commande commande, String idTaxi,final SimpleResponseInterface simpleResponseInterface) {
        // Posts a hail at the position and address held in the Commande; the parsed JSONObject,
        // not the raw string, goes to the callback.
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, C.ACTION_HAIL);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject object=getObject(activity, response);
                if(object != null) {
                    simpleResponseInterface.onResponse(object);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargement(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        request.addPostParam("lat", commande.getLat());
        request.addPostParam("lng", commande.getLng());
        request.addPostParam("address", commande.getAdresse());
        // When idTaxi is null the id_taxi field is left out of the body entirely rather than sent
        // empty.
        if(idTaxi != null)
            request.addPostParam("id_taxi", idTaxi);
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    public void getHeler(final Activity activity,String hailId,final SimpleResponseInterface simpleResponseInterface) {
        // The hail id is appended straight onto the C.ACTION_HAIL path; historique uses the bare
        // path without an id.
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_HAIL+hailId);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject object=getObject(activity, response);
                if(object != null) {
                    simpleResponseInterface.onResponse(object);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            // Both hooks are empty, so this fetch runs without any loader on screen, unlike the
            // other hail calls.
            @Override
            public void doBefore(APWSRequest apwsRequest) {
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
            }
        });
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    /**
     * PATCHes a hail's status; the failure branch below casts activity to CommandeActivity, so
     * passing any other activity type throws a ClassCastException there.
     */
    public void changerStatus(final Activity activity,String hailId,String status,final SimpleResponseInterface simpleResponseInterface ) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.PATCH, C.ACTION_HAIL+hailId);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject object=getObject(activity, response);
                if(object != null) {
                    simpleResponseInterface.onResponse(object);
                }
                else {
                    // After the error, the screen is reset from the hail JSON last saved under
                    // C.PREFS_KEY_OBJ_HAIL, or from an empty object "{}" when none is saved.
                    showError(ErrorType.ERROR_FORMAT, activity);
                    // Restore the last stored hail state
                    try {
                        ((CommandeActivity)activity).updateHailStatus(new JSONObject(ApplicationProject.getInstance().getPrefManager().readString(C.PREFS_KEY_OBJ_HAIL, "{}")),false);
                    } catch (JSONException e) {
                        // If the saved string is not valid JSON, the error is only logged and the
                        // screen is left as it was.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargementNotCancelable(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        // The id is sent both in the path and as a query parameter, and status travels as a query
        // parameter even though the method is PATCH.
        request.addGetParam("id",hailId);
        request.addGetParam("status",status);
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    /**
     * GETs the hail path without an id and forwards the parsed JSONArray, not the raw string.
     */
    public void historique(final Activity activity,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_HAIL);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONArray array=getArray(activity, response);
                if(array != null) {
                    // An empty array still counts as valid, since only a null from getArray
                    // triggers the error.
                    simpleResponseInterface.onResponse(array);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargementNotCancelable(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    /**
     * Rates a hail with a PATCH on the same per-hail path as changerStatus, but sends its fields
     * in the body instead of the query.
     */
    public void noter(final Activity activity,String hailId,HashMap<String,String> params,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.PATCH, C.ACTION_HAIL+hailId);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject object=getObject(activity, response);
                if(object != null) {
                    simpleResponseInterface.onResponse(object);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargementNotCancelable(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        request.setSendUserToken(true);
        // Every entry is copied unchanged as a body parameter; unlike taxi, nothing is filtered,
        // so an empty map sends a PATCH with no fields.
        for(Map.Entry<String, String> entry : params.entrySet())
        {
            request.addPostParam(entry.getKey(), entry.getValue());
        }
        sendIfOnline(activity, request);
    }

    /**
     * Posts user feedback; the four values are sent as given, with no check for null or empty
     * input here.
     */
    public void review(final Activity activity,String content,String email, String contactByEmail,String contactByPhone,final SimpleResponseInterface simpleResponseInterface) {
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.POST, C.ACTION_REVIEW);
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject  object=getObject(activity, response);
                if(object != null) {
                    simpleResponseInterface.onResponse(object);
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargement(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        request.addPostParam("content",content);
        request.addPostParam("email",email);
        // Both contact flags are plain strings chosen by the caller, so their accepted values are
        // set by the server, not by this code.
        request.addPostParam("contact_by_email",contactByEmail);
        request.addPostParam("contact_by_phone",contactByPhone);
        request.setSendUserToken(true);
        sendIfOnline(activity, request);
    }

    // Mentions legales,..etc
    public void getInfo(final MentionsLegalesActivity activity,String info,final SimpleResponseInterface simpleResponseInterface) {
        // The activity type is fixed to MentionsLegalesActivity because a successful response is
        // loaded straight into it with loadHtml, not passed to the callback.
        // simpleResponseInterface is never called here.
        APWSStringRequest request = new APWSStringRequest(APWSManager.HttpMethod.GET, C.ACTION_INFOS);
        // Only a successful body with a readable value field reaches the activity; every failure
        // path ends in showError.
        request.setOnAPWSCallListener(new OnAPWSCallListener<String>() {
            @Override
            public void onResponse(APWSRequest apwsRequest, String response) {
                JSONObject object=getObject(activity, response);
                if(object != null) {
                    try {
                        // A body that is a JSON object but lacks a string "value" key throws
                        // JSONException, which is logged and reported as ERROR_FORMAT.
                        activity.loadHtml(object.getString("value"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError(ErrorType.ERROR_FORMAT, activity);
                    }
                }
                else {
                    showError(ErrorType.ERROR_FORMAT, activity);
                }
            }

            @Override
            public void onError(APWSRequest apwsRequest, int httpErrorCode, String errorMessage) {
                showError(ErrorType.ERROR_UNKNOWN, activity);
            }

            @Override
            public void doBefore(APWSRequest apwsRequest) {
                showChargementNotCancelable(activity);
            }

            @Override
            public void doAfter(APWSRequest apwsRequest) {
                hideChargement();
            }
        });
        // The info argument selects which text the server returns; no user token is attached to
        // this request.
        request.addGetParam("info",info);
        sendIfOnline(activity, request);
    }

}
