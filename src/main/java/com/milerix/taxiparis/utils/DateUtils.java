package com.milerix.taxiparis.utils;

import android.app.Activity;
import android.util.Log;

import com.milerix.taxiparis.objects.Commande;

import java.sql.Date;

/**
 * Formats millisecond timestamps for display; a stamp of 0 always gives an empty string.
 */
public class DateUtils {

	/**
	 * Formate une date avec jour de la semaine, date et année, première lettre en majuscule
	 * 
	 * @param stamp
	 *            : la date à formater
	 * @return la date formatée String
	 */
	public static String getDateStringFromStamp(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_SHOW_DATE
							| android.text.format.DateUtils.FORMAT_SHOW_YEAR
							| android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
			// Upper-cases the first letter, since locales such as French give lowercase weekday
			// names.
			date = date.substring(0, 1).toUpperCase() + date.substring(1);

		}
		return date;
	}

	public static String getDateStringWithYearFromStamp(Activity activity,
			long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_NUMERIC_DATE
							| android.text.format.DateUtils.FORMAT_SHOW_YEAR);

			// Padding only happens when the locale separates date parts with slashes, e.g.
			// "3/7/2015" becomes "03/07/2015".
			String datetable[] = date.split("/");
			date = "";

			// pad each part to two digits
			for (int i = 0; i < datetable.length; i++) {
				if (datetable[i].length() < 2)
					date += "0"
							+ datetable[i]
							+ ((i == (datetable.length - 1)) ? ("") : ("/"));
				else
					date += datetable[i]
							+ ((i == (datetable.length - 1)) ? ("") : ("/"));
			}
		}
		return date;
	}

	public static String getDateStringComplete(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_SHOW_DATE
							| android.text.format.DateUtils.FORMAT_SHOW_YEAR
							| android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY);
			date = date.substring(0, 1).toUpperCase() + date.substring(1);
		}
		return date;
	}

	/**
	 * Weekday and date, without the year.
	 */
	public static String getDateDNM(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp,
					android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY
							| android.text.format.DateUtils.FORMAT_SHOW_DATE);
			date = date.substring(0, 1).toUpperCase() + date.substring(1);
		}
		return date;

	}

	/**
	 * Formate une date sans jour de la semaine, première lettre en majuscule
	 * 
	 * @param stamp
	 *            : la date à formater
	 * @return la date formatée String
	 */
	public static String getDateNM(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_SHOW_DATE);
			date = date.substring(0, 1).toUpperCase() + date.substring(1);
		}
		return date;
	}

	/**
	 * Unlike the other formatters, this one keeps the first letter as the locale gives it.
	 */
	public static String getDateStringLeComplete(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_SHOW_DATE
							| android.text.format.DateUtils.FORMAT_SHOW_YEAR);

		}
		return date;
	}

	/**
	 * Formate une date au format : "{trajet du} dd/MM/yyyy {à} hh{h}mm"
	 * 
	 * @param stamp
	 * @return
	 */
	public static String getDateStringTrajet(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			// The colon in the time is replaced by the "date_h" text, e.g. "14:05" becomes "14h05"
			// when that text is "h".
			date = APDevTextManager.stringForKey("trajet_trajetdu")
					+ " "
					+ getDateJourMoisAnnee(stamp)
					+ " "
					+ APDevTextManager.stringForKey("date_at")
					+ " "
					+ android.text.format.DateUtils.formatDateTime(activity,
							stamp,
							android.text.format.DateUtils.FORMAT_SHOW_TIME)
							.replace(":",
									APDevTextManager.stringForKey("date_h"));
		}
		return date;
	}

	public static String getDateTime(Activity activity, long stamp) {
		String date = "";
		if (stamp != 0) {
			date = android.text.format.DateUtils.formatDateTime(activity,
					stamp, android.text.format.DateUtils.FORMAT_SHOW_TIME);
			date = date.substring(0, 1).toUpperCase() + date.substring(1);
		}
		return date;

	}

	/**
	 * Formate une date au format dd/MM/yyyy
	 * 
	 * @param stamp
	 * @return
	 */
	public static String getDateJourMoisAnnee(long stamp) {
		String date = "";
		if (stamp != 0) {
			// java.sql.Date is used only as a java.util.Date subclass for formatting.
			date = C.dateFormat.format(new Date(stamp));
		}
		return date;
	}

	/**
	 * Prend une commande et génère l'affichage complet de sa date :
	 * {course du} dd/MM/yyyy {à} {Time}
	 * 
	 */
	public static String getDateMesCourses(Activity activity, Commande commande) {
		// A null commande gives an empty string.
		if (commande == null) {
			return "";
		}else{
			Log.d("DEV", "TIME "+commande.getDateLong());
			return APDevTextManager.stringForKey("mescourses_course_du")
					+ " "
					+ C.dateFormat.format(new java.util.Date(commande.getDateLong() * 1000L)) + " "
					+ APDevTextManager.stringForKey("mescourses_at") + " "
					 + getDateTime(activity,
							commande.getDateLong() * 1000L);
		}

	}

}
