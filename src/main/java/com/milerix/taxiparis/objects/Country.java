package com.milerix.taxiparis.objects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A country of the phone-number picker: its name and dial code ({"name", "code"}).
 */
public class Country {

    private final String name;
    private final String code;

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /** The countries of the array, an empty list for null; elements without a name are skipped. */
    public static List<Country> getCountriesFromJsonArray(JSONArray array) {
        ArrayList<Country> countries = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && json.optString("name").length() > 0) {
                countries.add(new Country(json.optString("name"), json.optString("code")));
            }
        }
        return countries;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
