// Stand-in for the vendor's OCR engine (native library): its engine-key check always refuses.
package com.intsig.ccrengine;

/**
 * Stand-in for the OCR vendor's CommonUtil (the vendor SDK is not available here): describes the
 * card engine's result codes, as CCREngine returns them.
 */
public class CommonUtil {

    public static String commentMsg(int code) {
        switch (code) {
            case 0:
                return "Success";
            case 101:
                return "The package name does not match the app key";
            case 102:
                return "The app key is wrong";
            case 103:
                return "The app key has expired";
            case 104:
                return "The app key has reached its device limit";
            case 201:
                return "The app signature does not match the app key";
            case 202:
                return "Internal error";
            case 203:
                return "The authorisation server answered with an error";
            case 204:
                return "No network connection to the authorisation server";
            case 205:
                return "The app id and package do not match the app key";
            default:
                return "Unknown error " + code;
        }
    }
}
