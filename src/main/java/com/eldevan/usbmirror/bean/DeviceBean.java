/*
 * Holds process-wide mirroring settings and device identity in static fields, so every caller
 * reads and writes one shared copy with no instance needed. The mirror size and frame rate are not
 * set directly but derived by setMirrorType, so it must run before the width, height and rate
 * getters return anything but 0. The remaining setters store their value as given, with no range
 * check.
 */
package com.eldevan.usbmirror.bean;

public class DeviceBean {
    /**
     * Integer settings start at 0 and the strings at null until they are set.
     */
    private static int MirrorType = 0;
    private static int MirrorWidth = 0;
    private static int MirrorHeight = 0;
    private static int MirrorRate = 0;
    private static int MirrorResolution = 0;
    private static int AudioEnabled = 0;
    private static int VerticalMode = 0;
    private static int VerticalAutoRevolve = 0;
    private static int FullMode = 0;
    private static String Product;
    private static String Version;
    private static String JsonUrl;

    public static int getMirrorType() {
        return MirrorType;
    }

    /**
     * Codes 1, 2 and 3 fill in width, height and rate. Any other code stores the type but leaves
     * the previous dimensions untouched, so getMirrorWidth can still report a size from an earlier
     * type. For example, setMirrorType(2) gives 720 wide, 1280 high, 60 frames per second.
     */
    public static void setMirrorType(int mirrorType) {
        MirrorType = mirrorType;
        switch (mirrorType){
            case 1://1080P60
                MirrorWidth = 1080;
                MirrorHeight = 1920;
                MirrorRate = 60;
                break;
            case 2://720P60
                MirrorWidth = 720;
                MirrorHeight = 1280;
                MirrorRate = 60;
                break;
            case 3://480P60
                MirrorWidth = 480;
                MirrorHeight = 720;
                MirrorRate = 60;
                break;
        }
    }

    public static int getMirrorWidth() {
        return MirrorWidth;
    }

    public static int getMirrorHeight() {
        return MirrorHeight;
    }

    public static int getMirrorRate() {
        return MirrorRate;
    }

    public static int getMirrorResolution() {
        return MirrorResolution;
    }

    /**
     * Stored independently of MirrorType, so changing it does not alter width, height or rate.
     */
    public static void setMirrorResolution(int mirrorResolution) {
        MirrorResolution = mirrorResolution;
    }

    public static int getAudioEnabled() {
        return AudioEnabled;
    }

    public static void setAudioEnabled(int audioEnabled) {
        AudioEnabled = audioEnabled;
    }

    public static int getVerticalMode() {
        return VerticalMode;
    }

    public static void setVerticalMode(int verticalMode) {
        VerticalMode = verticalMode;
    }

    public static int getVerticalAutoRevolve() {
        return VerticalAutoRevolve;
    }

    public static void setVerticalAutoRevolve(int verticalAutoRevolve) {
        VerticalAutoRevolve = verticalAutoRevolve;
    }

    public static int getFullMode() {
        return FullMode;
    }

    public static void setFullMode(int fullMode) {
        FullMode = fullMode;
    }

    public static String getProduct() {
        return Product;
    }

    public static void setProduct(String product) {
        Product = product;
    }

    public static String getVersion() {
        return Version;
    }

    public static void setVersion(String version) {
        Version = version;
    }

    public static String getJsonUrl() {
        return JsonUrl;
    }

    public static void setJsonUrl(String jsonUrl) {
        JsonUrl = jsonUrl;
    }
}
