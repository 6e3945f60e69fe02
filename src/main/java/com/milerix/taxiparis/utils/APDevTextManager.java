/*
 * Returns the text for a key, or the key itself when the lookup gives null.
 */
package com.milerix.taxiparis.utils;

import com.milerix.manager.text.APTextManager;

public class APDevTextManager {

    public static String stringForKey(String key)
    {
        return (APTextManager.stringForKey(key) != null) ? APTextManager.stringForKey(key) : key;
    }
}
