package com.pelveren.xplayer.util;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Device helpers for XVideoView.init, which switches a device whose model is listed here from the
 * platform player back to the ijk player.
 */
public class Util {

    /** Models whose platform player fails; empty until the app adds its own before init. */
    private static final List<String> sModelList = new ArrayList<>();

    /**
     * This is the live list, not a copy. Additions and clear() made through it change what init
     * checks.
     */
    public static List<String> getModelList() {
        return sModelList;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
