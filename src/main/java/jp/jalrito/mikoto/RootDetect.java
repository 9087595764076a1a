/*
 * Reports whether the device shows any of four root signs: a test-keys build tag, a Superuser APK
 * in /system/app, one of six known root-manager packages, or a launchable su command. isGlowingRed
 * joins the checks with short-circuit OR, so later checks run only while earlier ones are false.
 * The package check goes through UnityPlayer's current activity, which must be set by then.
 */
package jp.jalrito.mikoto;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class RootDetect {
    public static boolean isGlowingRed()
    {
        return (checkMethodOne() || checkMethodTwo() || checkMethodThree() || checkMethodFour());
    }

    // A - ro.build.tags
    private static boolean checkMethodOne() {
        String buildTags = android.os.Build.TAGS;
        // A null tag counts as not found.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    // B - files check
    private static boolean checkMethodTwo() {

        boolean checkResult = false;
        try {
            File f = new File("/system/app/Superuser.apk");
            // Any exception while checking leaves the result false.
            checkResult = f.exists();
        } catch (Exception e) {

        }

        return checkResult;
    }

    // C - check package names
    private static boolean checkMethodThree() {
        String[] pacakgeNames = { "com.noshufou.android.su","com.thirdparty.superuser","eu.chainfire.supersu",
            "com.koushikdutta.superuser","com.zachspong.temprootremovejb","com.ramdroid.appquarantine" };
        for (String pacakgeName : pacakgeNames)
        {
           if (isPackageExist(pacakgeName)) return true;
        }
        return false;
    }
    private static boolean isPackageExist(String targetPackage){
        boolean isExist = false;

        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        try{
            // Flags 0 ask for no extra data; only whether the lookup throws NameNotFoundException
            // matters.
            pm.getApplicationInfo(targetPackage,0);
            isExist = true;
        }catch(PackageManager.NameNotFoundException e){

        }

        return isExist;
    }

    // D - check shell call
    private static boolean checkMethodFour() {
        for (String command : new String[]{ "su" })
        {
           if (canExecCommand(command)) return true;
        }
        return false;
    }
    private static boolean canExecCommand(String command){
        boolean isExist = false;
        try {
            // exec throws IOException when su cannot be started, for example when it is not on the
            // PATH. A started process is destroyed at once, because only the launch is used as the
            // signal.
            Process process = Runtime.getRuntime().exec(command);
            process.destroy();
            isExist = true;
        } catch (IOException e) {
        }
        return isExist;
    }
}
