/*
 * The taxi app's Application. onCreate stores the instance for getInstance and builds the
 * preference manager and the request helper. It then gives the MileRix SDK a local configuration
 * with the app name, key, version, push project and icon, and the stored user token. The image
 * loader is set up separately, once, through initImageLoader, and uses one memory cache for the
 * whole process.
 */
package com.milerix.taxiparis;

import android.content.Context;

import com.milerix.MileRixApplication;
import com.milerix.MileRixManager;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.taxiparis.network.Requests;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.PrefsManager;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: the shared preferences, web requests and image loader of every screen,
 * and the start of the MileRix SDK with the app's local configuration.
 */
public class ApplicationProject extends MileRixApplication {

    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    private static ApplicationProject instance;
    /** The image loader's memory cache; one per process, like the loader. */
    private static final MemoryCache CACHE = new LruMemoryCache(4 * 1024 * 1024);

    private PrefsManager prefManager;
    private Requests requests;
    private boolean askPermission = true;

    public static ApplicationProject getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefManager = new PrefsManager();
        // init has to run before the readString below, which takes the stored token from these
        // preferences.
        prefManager.init(this);
        requests = new Requests();

        APLocalConfiguration configuration = new APLocalConfiguration();
        configuration.setAppName(C.APP_NAME);
        configuration.setAppKey(C.APP_KEY);
        configuration.setAppVersion(String.valueOf(C.APP_VERSION));
        configuration.setGoogleProjectID(C.PROJECT_ID_GOOGLE);
        configuration.setPushIcon(R.drawable.icon_taxi);
        String token = prefManager.readString(C.PREFS_KEY_USER_TOKEN, "");
        // An empty stored token is passed as null, so the SDK gets no token rather than an empty
        // one.
        configuration.setUserToken(token.isEmpty() ? null : token);
        MileRixManager.getInstance().initApplication(this, configuration);
    }

    public PrefsManager getPrefManager() {
        return prefManager;
    }

    public Requests getRequests() {
        return requests;
    }

    public void initImageLoader(Context context) {
        // ImageLoader is a singleton initialised once; later calls from other screens keep the
        // first configuration.
        if (!ImageLoader.getInstance().isInited()) {
            // The same placeholder is shown while loading, for an empty URI and on failure.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.placeholder)
                    .showImageForEmptyUri(R.drawable.placeholder)
                    .showImageOnFail(R.drawable.placeholder)
                    .cacheInMemory(true)
                    .build();
            // The application context is used so the loader keeps no Activity alive.
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .memoryCache(CACHE)
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public MemoryCache getCache() {
        return CACHE;
    }

    /** True until the user has been asked once to turn location on. */
    public boolean isAskPermission() {
        return askPermission;
    }

    public void setAskPermission(boolean askPermission) {
        this.askPermission = askPermission;
    }
}
