package com.milerix;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.milerix.manager.ad.APAdManager;
import com.milerix.manager.conf.APConfManager;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.conf.bean.APOnlineConfiguration;
import com.milerix.manager.crash.APCrashReportManager;
import com.milerix.manager.device.APDeviceManager;
import com.milerix.manager.dialog.APDialogManager;
import com.milerix.manager.location.APLocationManager;
import com.milerix.manager.log.APLog;
import com.milerix.manager.log.APLogManager;
import com.milerix.manager.note.APNoteManager;
import com.milerix.manager.push.APPushManager;
import com.milerix.manager.sondage.APPollManager;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.manager.version.APVersionManager;
import com.milerix.manager.ws.APBaseUrl;
import com.milerix.util.APNetworkUtils;
import com.milerix.util.APPermissionUtils;
import com.milerix.util.APPrefUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MileRixManager {


    /**
     * True once initApplication has run with a non-null application.
     */
    public boolean isInitialized() {
        return application != null;
    }

    public void startMileRixManager() {

        // The state is set before the worker starts, so activities started in the meantime only
        // get added to the list.
        mState = STATE_STARTED;

        APLog.printAPLog(TAG, "LAUNCHING SDK APPS PANEL");
        APLog.printAPLog(TAG, "SDK VERSION : 4.5.7");

        // Start stats are recorded on the calling thread before the worker thread runs.
        APStatsManager.processStartStats();

        // Lauch of the sdk in a separate thread
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Gives this worker thread a Looper, so code run from it that needs one, such as
                // creating a Handler, does not throw.
                Looper.prepare();
                // Define number of launches (including this one)
                // cpt_lancement
                int countNb = APPrefUtils.readInteger("cpt_lancement", 0);
                // The counter includes this launch: with nothing stored the default 0 becomes 1,
                // and the third start gives 3.
                countNb++;
                APPrefUtils.writeInteger("cpt_lancement", countNb);
                APLog.printAPLog(TAG, "Count of launches :" + countNb);

                // Vérification si si une sollicitation server a été post lors de la dernière fermeture de l'application, si oui on appel l'ecran à l'ouverture
                APPushManager.showDialogOnStart();

                APConfManager.start(new APConfManager.OnConfigurationLoaded() {
                    @Override
                    public void onConfigurationLoaded() {

                        // The configuration is reloaded after the fetch, replacing the copy that
                        // initApplication loaded.
                        mConfiguration = APOnlineConfiguration.load();

                        APLog.printAPLog(TAG, "Configuration load");

                        // Launch each modules after fetch of the config file
                        if (APNetworkUtils.isConnected(application)) {

                            APLog.printAPLog(TAG, "Network ok. Init modules");

                            if (mConfiguration.getComponents().getCrash().getActive()) {
                                // LAUNCH CRASH
                                APCrashReportManager.start();
                            }

                            if (mConfiguration.getComponents().getDevice().getActive()) {
                                // LAUNCH DEVICE
                                APDeviceManager.sendDeviceInformations(application);
                            }

                            if (mConfiguration.getComponents().getVersion().getActive()) {
                                // LAUNCH VERSION
                                APVersionManager.start(mConfiguration.getComponents().getVersion().getDelay());
                            }

                            if (mConfiguration.getComponents().getLocation().getActive()) {
                                // LAUNCH LOCATION
                                APLog.printAPLog(APLocationManager.class, "Lauching localization module");
                                APLocationManager.start(mConfiguration.getComponents().getLocation().getDelay());
                            }

                            if (mConfiguration.getComponents().getDialog().getActive()) {
                                // LAUNCH SOLLICITATION
                                APLog.printAPLog(APDialogManager.class, "Launching dialog module");
                                APDialogManager.start(mConfiguration.getComponents().getDialog().getDelay());
                            }

                            if (mConfiguration.getComponents().getAd().getActive()) {
                                // LAUNCH AD
                                APLog.printAPLog(APAdManager.class, "Launching ad module");
                                APAdManager.start(mConfiguration.getComponents().getAd().getDelay());
                            }

                            if (mConfiguration.getComponents().getPoll().getActive()) {
                                // LAUNCH POLL
                                APLog.printAPLog(APPollManager.class, "Lauching poll module");
                                APPollManager.start(mConfiguration.getComponents().getPoll().getDelay());
                            }

                            if (mConfiguration.getComponents().getLog().isActive()) {
                                // LAUNCH LOG
                                APLogManager.start(Log.VERBOSE);
                            }

                            //schedule notification
                            if (!APPrefUtils.readBoolean("aVoter", false)) {
                                if (mConfiguration.getComponents().getNote().getActive()) {
                                    APNoteManager.start(mConfiguration.getComponents().getNote().getDelay());
                                }
                            }

                            // getGaid may return null, and the null check keeps the unboxing from
                            // throwing.
                            if (mConfiguration.getComponents().getDevice().getGaid() != null && mConfiguration.getComponents().getDevice().getGaid()) {
                                APDeviceManager.sendGaidInformations(application);
                            }
                        }
                    }

                    @Override
                    public void onConfigurationFailed() {
                        // On failure no module is started for this session.
                        APLog.printAPLog(APLog.Level.ERROR, TAG, "MileRixConfiguration init failed");
                    }
                });
            }
        });

        workThread.start();
    }

    public void stopMileRixManager() {

        synchronized (mState) {

            mState = STATE_STOP;

            // Ending stats are processed and sent on a separate thread, so the lifecycle callback
            // that triggers this does not block on them.
            Thread workThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    APLog.printAPLog(TAG, "Ending MileRixManager");
                    APStatsManager.processEndStats();
                    APStatsManager.sendStats();
                }
            });
            workThread.start();
        }
    }

    /**
     * List of running activites
     */
    protected List<Activity> mActivities = new ArrayList<>();

    public void onActivityStarted(Activity activity) {

        synchronized (mState) {

            APLog.printAPLog(TAG, "onActivityStarted");

            // The first activity started while stopped begins a new session, so the list is
            // rebuilt to drop entries from the previous one. If permissions must be requested,
            // startMileRixManager is deferred to onActivityResumed.
            if (mState == STATE_STOP) {
                mActivities = new ArrayList<>();
                mActivities.add(activity);
                if (!mNeedToAskPermissions) {
                    mNeedToAskPermissions = APPermissionUtils.requestSdkPermissions(activity);
                    if (!mNeedToAskPermissions) {
                        // Launch MileRixManager
                        MileRixManager.getInstance().startMileRixManager();
                    } else {
                        mIsAskingPermissions = true;
                    }
                }
            } else {
                mActivities.add(activity);
            }
        }
    }

    public void onActivityResumed(Activity activity) {

        APLog.printAPLog(TAG, "onActivityResumed");

        // The first resume after a permission request only clears the flag. The next resume starts
        // the SDK, and clearing mNeedToAskPermissions makes it start only once.
        if (mIsAskingPermissions) {
            // Only consider this case when resuming from a permission ask
            mIsAskingPermissions = false;
        } else {
            // Then launch MileRixManager
            if (mNeedToAskPermissions) {
                mNeedToAskPermissions = false;
                MileRixManager.getInstance().startMileRixManager();
            }
        }
    }

    public void onActivityStopped(Activity activity) {

        APLog.printAPLog(TAG, "onActivityStoped");

        // When the last started activity stops, the app is treated as backgrounded and the SDK
        // stops, sending its end stats.
        mActivities.remove(activity);
        if (mActivities.size() == 0) {
            if (mActivities == null || mActivities.size() == 0) {
                MileRixManager.getInstance().stopMileRixManager();
            }
        }
    }

    /**
     * Instances are obtained through getInstance.
     */
    protected MileRixManager() {
    }

    private static final int STATE_STARTED = 1;
    private static final int STATE_STOP = 0;
    /**
     * The state is static and begins as STATE_STOP, so the first started activity triggers the
     * start path.
     */
    private static Integer mState = STATE_STOP;
    private static final String TAG = "APPS PANEL MANAGER";
    private boolean mIsAskingPermissions;
    private boolean mNeedToAskPermissions;
    private static MileRixManager instance = null;
    private Application application;
    private APLocalConfiguration mLocalConfiguration;
    private APOnlineConfiguration mConfiguration;

    /**
     * The field is read into a local once, and it is checked again under the class lock so only
     * one instance is created.
     */
    public static MileRixManager getInstance() {

        MileRixManager result = instance;
        if (result == null) {
            synchronized (MileRixManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MileRixManager();
                }
            }
        }
        return result;
    }

    private Boolean isDebugBuild;
    private boolean isLifeCycleInitialized = false;

    /**
     * Public method to reinitialise only if necessary the sdk
     *
     */
    public void reinitIfNeeded(Application application) {

        // mLocalConfiguration is null only if initApplication has not set it. In that case the
        // copy saved in preferences is used.
        if (mLocalConfiguration == null) {
            APLog.printAPLog(APLog.Level.INFO, TAG, "Reinit");
            APPrefUtils.init(application);
            initApplication(application, getSavedLocalConfiguration());
        }
    }

    /**
     * Initialing the sdk
     *
     * @param application The application currently running
     */
    public void initApplication(Application application, APLocalConfiguration configuration) {

        this.application = application;

        // Init pref
        APPrefUtils.init(application);
        // First get the local conf from the MileRixSDK
        if (MileRixSDK.getConfiguration() != null) {
            this.mLocalConfiguration = MileRixSDK.getConfiguration();
        } else {

            // No local conf
            // Local configuration given as parameter
            if (configuration != null) {
                this.mLocalConfiguration = configuration;
            }
        }

        // Saving the configuration
        try {
            // Serialization errors are ignored. The stored string is what
            // getSavedLocalConfiguration and reinitIfNeeded restore.
            APPrefUtils.writeString("PREFS_LOCAL_CONF", new ObjectMapper().writeValueAsString(mLocalConfiguration));
        } catch (Exception e) {
        }

        mConfiguration = APOnlineConfiguration.load();

        // Loaded configuration is null, then load default configuration
        if (mConfiguration == null) {
            // With nothing loaded, a default configuration is created and saved, so
            // getOnlineConfiguration does not throw after initialization.
            mConfiguration = new APOnlineConfiguration();
            mConfiguration.save();
        }

        // On ICE_CREAM_SANDWICH+, generate an event as soon as an activity is launched
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The flag stops the callbacks from being registered again when initApplication runs a
            // second time through reinitIfNeeded. Otherwise every lifecycle event would be handled
            // twice.
            if (!isLifeCycleInitialized) {
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                    // ///////////////////////////////////////////////
                    // /
                    // / Activity callbacks
                    // /
                    // ///////////////////////////////////////////////
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                        MileRixManager.this.onActivityCreated(activity, savedInstanceState);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {

                        APLog.printAPLog(TAG, "start");

                        MileRixManager.this.onActivityStarted(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                        APLog.printAPLog(TAG, "resume");

                        MileRixManager.this.onActivityResumed(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                        MileRixManager.this.onActivityPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {

                        MileRixManager.this.onActivityStopped(activity);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                        MileRixManager.this.onActivitySaveInstanceState(activity, outState);
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                        MileRixManager.this.onActivityDestroyed(activity);
                    }
                });

                isLifeCycleInitialized = true;
            }
        }
    }

    /**
     * Useful method enabling us to know which activity is currently running
     *
     * @return the running activity
     */
    public Activity getCurrentActivity() {
        // The most recently started activity still in the list counts as current. Returns null
        // when none is started.
        if (mActivities != null && mActivities.size() != 0) {
            return mActivities.get(mActivities.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Retrieving the main application
     *
     * @return the application object
     */
    public Application getApplication() {
        if (application == null) {
            throw new RuntimeException("MileRix SDK must be initialized.");
        }
        return application;
    }

    /**
     * Retrieving the online configuration
     *
     * @return the online configuration object
     */
    public APOnlineConfiguration getOnlineConfiguration() {

        if (mConfiguration == null) {
            throw new RuntimeException("MileRix SDK must be initialized.");
        }
        return mConfiguration;
    }

    /**
     * Retrieving the local configuration
     *
     * @return the local configuration object
     */
    public APLocalConfiguration getLocalConfiguration() {

        // Falls back to the saved copy lazily, and the result may still be null.
        if (mLocalConfiguration == null) {
            mLocalConfiguration = getSavedLocalConfiguration();
        }
        return mLocalConfiguration;
    }

    /**
     * Get the saved local configuration stored in the sharedPref if available
     *
     * @return the local configuration, or null
     */
    private APLocalConfiguration getSavedLocalConfiguration() {

        APLog.printAPLog(TAG, "Get saved local configuration");

        APLocalConfiguration l_res;

        try {

            String l_local_conf_str = APPrefUtils.readString("PREFS_LOCAL_CONF", null);

            if (l_local_conf_str == null) {
                // A missing preference is handled the same way as a parse failure and gives null.
                throw new Exception();
            }

            l_res = new ObjectMapper().readValue(l_local_conf_str, APLocalConfiguration.class);
        } catch (Exception e) {
            l_res = null;
        }
        return l_res;
    }

    /**
     * If the ad is present we can directly show the ad
     */
    public void showAd() {

        // A delay of 0 asks the ad module to show immediately.
        APAdManager.start(0);
    }

    /**
     * Static method enabling the choice of a base url for the webservices. Either predefined values can be chosen, or a customized solution can be chosen
     *
     * @param token       token to be used in each web services call
     * @param params      Parameters that will be passed on to each web services call
     * @param customValue Custom base url.
     * @return actual base url
     */
    public static String getBaseUrl(String token, Map<String, String> params, String customValue) {

        return APBaseUrl.getBaseUrl(token, params, customValue);
    }

    /**
     * Generic method to execute functions on the main thread
     *
     * @param r the task to run
     */
    public void runOnUiThread(Runnable r) {

        Activity l_activity = getCurrentActivity();

        // With no current activity, the task is dropped without running.
        if (l_activity != null) {
            try {
                l_activity.runOnUiThread(r);
            } catch (Exception e) {
                APLog.printError("RUN ON UI THREAD", e);
            }
        }
    }

    /**
     * If the application is in debug mode, returns true
     *
     * @return If the app is in debug mode
     */
    public boolean isDebuggable() {

        // The result is computed once and cached. A stored PREF_DEBUGGABLE overrides the manifest
        // flag, and any failure, such as application being null, yields false.
        if (isDebugBuild == null) {
            try {

                // If we have a valid value for debuggable, then we use it
                if (APPrefUtils.getPreferences().contains("PREF_DEBUGGABLE")) {
                    isDebugBuild = APPrefUtils.readBoolean("PREF_DEBUGGABLE", true);
                } else {

                    isDebugBuild = (0 != (application.getPackageManager().getPackageInfo(application.getPackageName(), 0).applicationInfo.flags &
                            ApplicationInfo.FLAG_DEBUGGABLE));
                }
            } catch (Exception e) {
                isDebugBuild = false;
            }
        }

        return isDebugBuild;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
