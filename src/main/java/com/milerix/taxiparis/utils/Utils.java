package com.milerix.taxiparis.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerix.manager.stats.APStatsManager;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.activities.MainActivity;
import com.milerix.taxiparis.objects.Filters;
import com.milerix.taxiparis.objects.Taxi;
import com.milerix.util.APNetworkUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shared helpers of the app's screens.
 */
public class Utils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Records a usage event in the SDK stats (sent with the session's stats). */
    public static void kpi(String eventName) {
        APStatsManager.registerEventInMileRix(eventName);
    }

    /** Parses JSON text into the given type; text that does not parse throws IllegalArgumentException. */
    public static <T> T fromJSON(TypeReference<T> type, String json) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + type.getType() + " from " + json, e);
        }
    }

    /** The UTF-8 text of a Base64 string; input that is not Base64 throws IOException. */
    public static String Decode64Utf8(String base64) throws IOException {
        try {
            return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64: " + base64, e);
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isOnline(Context context) {
        return APNetworkUtils.isConnected(context);
    }

    /** Shows the taxi's rating as five stars (rounded), or hides the stars when it has none. */
    public static void setNoteVisible(LinearLayout layoutStar, ImageView star1, ImageView star2, ImageView star3, ImageView star4,
            ImageView star5, Taxi taxi) {
        if (taxi == null || taxi.getRating() == null) {
            layoutStar.setVisibility(View.GONE);
            return;
        }
        layoutStar.setVisibility(View.VISIBLE);
        long stars = Math.round(taxi.getRating());
        ImageView[] images = {star1, star2, star3, star4, star5};
        for (int i = 0; i < images.length; i++) {
            images[i].setImageResource(i < stars ? R.drawable.star_full : R.drawable.star_empty);
        }
    }

    /**
     * Shows a bubble for each option of the taxi among the options the app puts forward
     * (MainActivity.arrayFiltresBulle): small in map popups (mode 0), larger in lists (mode 1).
     * The layout is hidden when the taxi has none of them.
     */
    public static void setOptionsVisible(Activity activity, LinearLayout layoutOptions, Taxi taxi, int mode) {
        layoutOptions.removeAllViews();
        JSONObject options = taxi.getFilters().getJSONObject();
        int size = activity.getResources().getDimensionPixelSize(mode == 0 ? R.dimen.size_10 : R.dimen.size_40) * (mode == 0 ? 2 : 1);
        for (Filters.FiltreType type : MainActivity.arrayFiltresBulle) {
            String name = Filters.hashFiltres.get(type);
            int id = activity.getResources().getIdentifier(name + "_hd", "drawable", activity.getPackageName());
            if (options.optBoolean(name) && id != 0) {
                ImageView bubble = new ImageView(activity);
                bubble.setImageResource(id);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.setMarginEnd(size / 4);
                layoutOptions.addView(bubble, params);
            }
        }
        layoutOptions.setVisibility(layoutOptions.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Writes text1 then text2 in the view, each with its own text appearance and typeface. */
    public static void setTextTwoStyle(TextView textView, Activity activity, String text1, String text2, int styleRes1,
            int styleRes2, Typeface tf1, Typeface tf2) {
        SpannableString text = new SpannableString(text1 + text2);
        text.setSpan(new CustomTypefaceStyleSpan(activity, styleRes1, tf1), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new CustomTypefaceStyleSpan(activity, styleRes2, tf2), text1.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
    }
}
