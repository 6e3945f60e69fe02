package com.milerix.manager.log;

/**
 * The log module: from which level (android.util.Log numbering, 2 = verbose) the SDK logs.
 */
public class APLogManager {

    public static void start(int level) {
        APLog.setLevel(level);
    }
}
