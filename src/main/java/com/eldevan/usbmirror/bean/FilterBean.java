/*
 * Keeps static allow-lists of USB devices, keyed by vendor and product id pairs, and of
 * accessories, keyed by model string. Callers fill them with the add methods and then query them
 * with the check methods.
 */
package com.eldevan.usbmirror.bean;

import java.util.ArrayList;

public class FilterBean {
    private static ArrayList<int[]> DeviceFilterList = new ArrayList<>();
    private static ArrayList<String> AccessoryFilterList = new ArrayList<>();

    /**
     * Duplicates are allowed, and a pair added twice is simply matched by its first copy.
     */
    public static void addDeviceFilter(int vendorId, int productId){
        int[] item = {vendorId, productId};
        DeviceFilterList.add(item);
    }

    public static void addAccessoryFilter(String model){
        AccessoryFilterList.add(model);
    }

    public static boolean checkDeviceFilter(int vendorId, int productId){
        for (int[] item : DeviceFilterList){
            if (item.length >= 2 && item[0] == vendorId && item[1] == productId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive. A null model returns false.
     */
    public static boolean checkAccessoryFilter(String model){
        for (String item : AccessoryFilterList){
            if (item.equals(model)){
                return true;
            }
        }
        return false;
    }
}
