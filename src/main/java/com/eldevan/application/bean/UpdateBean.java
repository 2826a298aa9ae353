/*
 * Holds update metadata for two artifacts, an APK and a firmware image: for each, a version, a
 * download URL and a date, plus a test-mode value. Every field is a plain String with a getter and
 * setter, and nothing here parses, compares or validates them.
 */
package com.eldevan.application.bean;

public class UpdateBean {
    private String APK_VER;
    private String FW_VER;

    private String APK_URL;
    private String FW_URL;

    private String FW_DATE;
    private String APK_DATE;

    /**
     * Kept as a String rather than a boolean; no value of it is interpreted in this class.
     */
    private String TEST_MODE;

    public String getFW_VER() {
        return FW_VER;
    }

    public String getFW_DATE() {
        return FW_DATE;
    }

    public void setFW_DATE(String FW_DATE) {
        this.FW_DATE = FW_DATE;
    }

    public String getAPK_DATE() {
        return APK_DATE;
    }

    public void setAPK_DATE(String APK_DATE) {
        this.APK_DATE = APK_DATE;
    }

    public void setFW_VER(String FW_VER) {
        this.FW_VER = FW_VER;
    }

    public String getFW_URL() {
        return FW_URL;
    }

    public void setFW_URL(String FW_URL) {
        this.FW_URL = FW_URL;
    }

    public String getAPK_VER() {
        return APK_VER;
    }

    public void setAPK_VER(String APK_VER) {
        this.APK_VER = APK_VER;
    }

    public String getAPK_URL() {
        return APK_URL;
    }

    public void setAPK_URL(String APK_URL) {
        this.APK_URL = APK_URL;
    }

    public String getTEST_MODE() {
        return TEST_MODE;
    }

    public void setTEST_MODE(String TEST_MODE) {
        this.TEST_MODE = TEST_MODE;
    }
}
