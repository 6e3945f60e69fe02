/*
 * Gathers app-wide settings: build flags, the web service base address and endpoint paths, the
 * timeout, cache size, shared number and date formatters, preference keys, request codes, intent
 * extra keys, a default map position and file-size limits. Nothing here has behaviour, and the
 * values are read directly as static fields.
 */
package com.milerix.taxiparis.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class C 
{
	/**
	 * Static final booleans and Strings are compile-time constants inlined into the classes that
	 * read them, so changing one needs those classes recompiled.
	 */
	final public static boolean DEBUG = true;
	final public static boolean DEVELOPPER_MODE = false;
	
	final public static String BRANCHE = "prod";
	final public static String APP_NAME = "paristaxisc-prod";
	final public static int APP_VERSION = 1;
	final public static String APP_KEY = "YOUR_APP_KEY";

	final public static String URL_WS_BASE = "https://ws-prod.example";
	final public static String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	final public static String PROJECT_ID_GOOGLE = "YOUR_GOOGLE_PROJECT_ID";
	final public static String DOMAINE_BASE = "paristaxisc";

//Statics infos ids
	final public static String INFO_VISUEL = "VISUEL_ACCUEIL";

//WS ACTIONS

	public final static String ACTION_HAIL = "/v2/hails/";
	/**
	 * Every endpoint path has both a leading and a trailing slash.
	 */
	public final static String ACTION_REVIEW = "/v2/reviews/";
	public final static String ACTION_CONNEXION = "/v2/customers/";
	public final static String ACTION_STATIONS = "/v2/stations/";
	public final static String ACTION_TAXIS = "/v2/taxis/";
	public final static String ACTION_FILTRES = "/v2/filters/";
	public final static String ACTION_INFOS = "/v2/infos/";


	public final static String ACTION_COUNTRIES = "/v2/countries/";

//Timeout request
	public static final int MY_SOCKET_TIMEOUT_MS = 35000; // 35 sec

// Disk cache constants
	public final static int DISK_CACHE_SIZE = 1024 * 1024 * 8; // 8MB

// Formatters
	public final static DecimalFormat form3 = new DecimalFormat("0.000");
	/**
	 * Each pattern fixes the decimals: form2 formats 3.14159 as "3.14", and form0 formats 2.5 as
	 * "2" under DecimalFormat's default HALF_EVEN rounding. The separator follows the default
	 * locale, e.g. "3,14" in French.
	 */
	public final static DecimalFormat form2 = new DecimalFormat("0.00");
	public final static DecimalFormat form1 = new DecimalFormat("0.0");
	public final static DecimalFormat form0 = new DecimalFormat("0");
	/**
	 * SimpleDateFormat is not synchronized, so these shared instances must be used from one thread
	 * at a time; both use the default time zone.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * HH is the 24-hour clock, so 3 PM is written 15.
	 */
	public final static SimpleDateFormat dateFormatWS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	/**
	 * Each preference key's value equals its own name.
	 */
	public final static String PREFS_KEY_CODE_SMS = "PREFS_KEY_CODE_SMS";
	public final static String PREFS_KEY_USER_NUM = "PREFS_KEY_USER_NUM";
	public final static String PREFS_KEY_USER_ID = "PREFS_KEY_USER_ID";
	public final static String PREFS_KEY_TUTO = "PREFS_KEY_TUTO";
	public final static String PREFS_KEY_USER_TOKEN = "PREFS_KEY_USER_TOKEN";
	public final static String PREFS_KEY_USER_CONNECTED = "PREFS_KEY_USER_CONNECTED";
    public final static String PREFS_KEY_OBJ_HAIL = "PREFS_KEY_OBJ_HAIL";
	
	public final static String PREFS_CACHE_ACTIVATE = "PREFS_CACHE_ACTIVATE";


	/**
	 * Codes 1 to 6 are all distinct, so each can be matched on its own.
	 */
	public final static int CODE_INSCRIPTION_REUSSI = 1;
	public final static int CODE_CONNEXION_ACTIVITY = 2;
	public final static int CODE_CAMERA_PIC = 3;
	public final static int CODE_PICK_IMAGE = 4;
	public final static int CODE_FILTRES = 5;
	public final static int CODE_PERMISSION = 6;
	
	/**
	 * Extra keys carry the package name as prefix, keeping them apart from other apps' extras.
	 */
	public final static String EXTRA_position = "com.milerix.taxiparis.EXTRA_POSITION";
	public final static String EXTRA_redirect_to = "com.milerix.taxiparis.EXTRA_REDIRECT_TO";
	public final static String EXTRA_type = "com.milerix.taxiparis.EXTRA_TYPE";
	
	public final static String EXTRA_titre = "com.milerix.taxiparis.EXTRA_TITRE";
	public final static String EXTRA_url = "com.milerix.taxiparis.EXTRA_URL";
	
	public final static String EXTRA_id = "com.milerix.taxiparis.EXTRA_ID";
	public final static String EXTRA_id_bis = "com.milerix.taxiparis.EXTRA_ID_BIS";
	public final static String EXTRA_object = "com.milerix.taxiparis.EXTRA_OBJECT";
	public final static String EXTRA_list_object = "com.milerix.taxiparis.EXTRA_LISTE_OBJECT";
	
	// Default position in Paris
	public static double parisLat = 48.8570362;
	/**
	 * Both coordinates are non-final static fields, so any code may reassign them.
	 */
	public static double parisLng = 2.3453283;

	
	public final static String PREFS_KEY_ADDRESS_THOROUGHFARE= "PREFS_KEY_ADDRESS_THOROUGHFARE";
	public final static String PREFS_KEY_ADDRESS_LOCALITY= "PREFS_KEY_ADDRESS_LOCALITY";
	public final static String PREFS_KEY_ADDRESS_POSTALCODE= "PREFS_KEY_ADDRESS_POSTALCODE";
	public final static String PREFS_KEY_ADDRESS_SUBTHOROUGHFARE= "PREFS_KEY_ADDRESS_SUBTHOROUGHFARE";

	/**
	 * 1.5 Mo equals 1.5 × 1024 × 1024 = 1,572,864 bytes.
	 */
	public final static double maxFileSize = 1.5; // Mo
	
	/**
	 * It is a double, so division by it stays fractional, e.g. 1536 / 1024 = 1.5.
	 */
	public final static double sizeMo = 1024;

	public final static String PREFS_KEY_FILTRES = "PREFS_KEY_FILTRES";

}
