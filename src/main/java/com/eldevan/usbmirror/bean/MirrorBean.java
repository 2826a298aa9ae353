/*
 * Describes one mirroring session per instance, pairing the requested size and frame rate with the
 * actual ones plus a rotation value. Unlike DeviceBean, each object carries its own state.
 */
package com.eldevan.usbmirror.bean;

public class MirrorBean {
    private int Width;//分辨率宽
    private int Height;//分辨率高
    private int Rate;//帧率
    private int RealWidth;//实际分辨率宽
    private int RealHeight;//实际分辨率高
    private int RealRate;//实际帧率
    private int Orientation;//旋转

    public int getWidth() {
        return Width;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public int getRate() {
        return Rate;
    }

    public void setRate(int rate) {
        Rate = rate;
    }

    public int getRealWidth() {
        return RealWidth;
    }

    public void setRealWidth(int realWidth) {
        RealWidth = realWidth;
    }

    public int getRealHeight() {
        return RealHeight;
    }

    public void setRealHeight(int realHeight) {
        RealHeight = realHeight;
    }

    public int getRealRate() {
        return RealRate;
    }

    public void setRealRate(int realRate) {
        RealRate = realRate;
    }

    public int getOrientation() {
        return Orientation;
    }

    public void setOrientation(int orientation) {
        Orientation = orientation;
    }

    /**
     * Swaps width with height in both the requested and the actual pairs, so 1080 by 1920 becomes
     * 1920 by 1080. Rate and Orientation stay unchanged, and calling it twice restores the
     * original values.
     */
    public void exchangeWidthHeight(){
        int temp = getWidth();
        setWidth(getHeight());
        setHeight(temp);
        temp = getRealWidth();
        setRealWidth(getRealHeight());
        setRealHeight(temp);
    }
}
