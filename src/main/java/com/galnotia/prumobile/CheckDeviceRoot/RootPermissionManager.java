package com.galnotia.prumobile.CheckDeviceRoot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galnotia.prumobile.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * RootPermissionManager needs to be initialised by passing on Application/Activity context
 * Initialize this class using init(Context appContext)
 */


public class RootPermissionManager {         // this class must be started on Application startup
    /**
     * init must run before isRootPermissionGranted. Otherwise checkRootMethod5 calls
     * getPackageManager on null, and the NullPointerException goes back through checkIsRooted's
     * error callback.
     */
    private static Context ctx = null;
    private final static String TAG = "RootPermissionManager";


    public static void init(Context appContext){
        ctx = appContext;
    }


    /**
     * Determine if Root permission is granted
     */
    public static boolean isRootPermissionGranted(){
        // The checks short-circuit, so the first one that finds root ends the run. Later checks,
        // including the process spawned in #4, then don't run or log.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3()
                || checkRootMethod4() || checkRootMethod5();
    }



    /*
     * Determine if Build.TAGS includes "test-keys"
     */
    private static boolean checkRootMethod1(){
        boolean rootGranted=false;
        String buildTags=Build.TAGS;
        if(buildTags != null && buildTags.contains("test-keys")){
            rootGranted=true;
        }
        // FAIL means this check found a root indicator.
        Log.d(TAG,"#1:"+(rootGranted?"FAIL": "PASS"));
        return (rootGranted);
    }

    /**
     * Determine if some of known apk files (superuser, supersu, su) exist in /system/app dir
     * Determine if over-the-air certificate is missing from /etc/security/otacerts zip
     */
    private static boolean checkRootMethod2(){
        boolean superuserApkExists,supersuApkExists,suApkExists,otacertsExists,rootGranted;
        superuserApkExists=new File("/system/app/Superuser.apk").exists();
        supersuApkExists=new File("/system/app/supersu.apk").exists();
        suApkExists=new File("/system/app/su.apk").exists();
        otacertsExists=new File("/etc/security/otacerts.zip").exists();
        // A missing otacerts.zip counts as rooted on its own, even when no su apk is present.
        rootGranted=superuserApkExists||supersuApkExists||suApkExists||!otacertsExists;
        Log.d(TAG,"#2:"+(rootGranted?"FAIL": "PASS"));
        return (rootGranted);
    }

    /**
     * determine if an su binary exists in any of the directories where su could be installed
     */
    private static boolean checkRootMethod3(){
        boolean rootGranted=false;
        // Every entry must end with a separator because "su" is appended directly. For example
        // "/system/xbin/" becomes "/system/xbin/su" and "/system/bin/.ext/." becomes
        // "/system/bin/.ext/.su".
        String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/", "/system/bin/.ext/.", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/"};
        for (String path : paths) {
            if ((new File(path + "su")).exists()) {
                rootGranted=true;
                break;
            }
        }
        Log.d(TAG,"#3:"+(rootGranted?"FAIL": "PASS"));
        return (rootGranted);
    }


    /**
     * Determine if which su exist or not
     */
    private static boolean checkRootMethod4() {
        boolean rootGranted=false;
        Process process = null;
        try {
            // Any output line from which counts as found. If the which binary is absent, exec
            // throws, and the catch leaves the result false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null)
                rootGranted=true;
        } catch (Throwable t) {
            // can be an exception everything possible
        } finally {
            // The child process is destroyed even when reading its output throws.
            if (process != null) process.destroy();
        }
        Log.d(TAG,"#4:"+(rootGranted?"FAIL": "PASS"));
        return (rootGranted);
    }


    /**
     * Determine if some of known packages installed on device
     */
    private static boolean checkRootMethod5() {
        boolean rootGranted;
        rootGranted=isPackageInstalled("com.noshufou.android.su")
                || isPackageInstalled("com.thirdparty.superuser")
                || isPackageInstalled("eu.chainfire.supersu")
                || isPackageInstalled("com.koushikdutta.superuser");
        Log.d(TAG,"#5:"+(rootGranted?"FAIL": "PASS"));
        return (rootGranted);
    }


    /**
     * Check is package installed
     * @param packageName env.package name which will be checked
     */
    private static boolean isPackageInstalled(String packageName) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed;
        try {
            // Any exception, including NameNotFoundException, is treated as not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            // Exception thrown, package is not installed into the system
            installed = false;
        }
        return installed;
    }
}
