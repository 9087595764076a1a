/*
 * Looks up the running app's version code or version name by a case-insensitive key.
 * GetPackageInfo and GetPackageInfos send each key through InfoNameParser, which calls
 * GetVersionCode or GetVersionName. Both of those read the package info for the package of
 * UnityPlayer.currentActivity through that activity's PackageManager. An unknown key gives null,
 * while a failed lookup gives 0 or an empty string instead.
 */
package com.raltetia.deviceinfo_android;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class PackageInfo
{
    /// <summary>
    /// stringを受け取りそれに該当する情報を返す
    /// </summary>
    /// <param name="key">呼び出したい情報のキー（大文字応じくは区別しない）</param>
    /// <returns>入手した情報　呼び出し失敗の場合はNULL</returns>
    /// <remarks>
    /// VersionName(ApplicationのVersionName) : バージョン番号と予想されるStringで返す
    /// VersionCode(ApplicationのVersionCode) : 内部更新などに使用する番号を文字列変換して返す
    /// デバッグ目的あるいはUnityPlayerの寿命が短いとき以外は使用を避けるべき。
    /// UnityPlayer側でもっておくか、Activityを受け取って使用する。
    /// </remarks>
    public static String GetPackageInfo(String key)
    {
        return InfoNameParser(key);
    }

    /// <summary>
    /// string配列を受け取りそれに該当する情報を返す
    /// </summary>
    /// <param name="keys">呼び出したい情報のキーの配列（大文字応じくは区別しない）</param>
    /// <returns>入手した情報　呼び出し失敗の要素はNULL</returns>
    /// <remarks>
    /// VersionName(ApplicationのVersionName) : バージョン番号と予想されるStringで返す
    /// VersionCode(ApplicationのVersionCode) : 内部更新などに使用する番号を文字列変換して返す
    /// デバッグ目的あるいはUnityPlayerの寿命が短いとき以外は使用を避けるべき。
    /// UnityPlayer側でもっておくか、Activityを受け取って使用する。
    /// </remarks>
    public static String[] GetPackageInfos(String[] keys)
    {
        // Results line up with keys by index, and an unknown key leaves null in its slot. A null
        // element throws from toUpperCase and ends the whole call.
        String[] infos = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            infos[i] = InfoNameParser(keys[i]);
        }
        return infos;
    }

    /// <summary>
    /// String1つを受け取り実行関数を呼び出す
    /// </summary>
    /// <param name="methodName">方法名（大文字小文字は問わない）</param>
    /// <returns>ApplicationのVersionCodeまたはVersionName 呼び出し失敗の場合はNULL</returns>
    private static String InfoNameParser(String methodName)
    {
        switch (methodName.toUpperCase(Locale.ROOT))
        {
            case "VERSIONCODE":
                // A failed lookup makes GetVersionCode return 0, so this key then yields the
                // string "0" rather than null.
                return Integer.toString(GetVersionCode());
            case "VERSIONNAME":
                return GetVersionName();
            default:
                return null;
        }
    }

    /// <summary>
    /// ApplicationのVersionCodeの入手
    /// インストールしているApplicationのVersionCodeを入手する
    /// </summary>
    /// <returns>ApplicationのVersionCode</returns>
    public static int GetVersionCode()
    {
        // currentActivity is read on every call, so the result depends on whichever activity Unity
        // holds at that moment.
        android.app.Activity activity = UnityPlayer.currentActivity;
        android.content.pm.PackageManager pm = activity.getPackageManager();
        try
        {
            // Flags value 0 asks only for the basic PackageInfo, which already carries versionCode
            // and versionName.
            return pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /// <summary>
    /// ApplicationのVersionNameの入手
    /// インストールしているApplicationのVersionNameを入手する
    /// </summary>
    /// <returns>ApplicationのVersionName</returns>
    public static String GetVersionName()
    {
        android.app.Activity activity = UnityPlayer.currentActivity;
        android.content.pm.PackageManager pm = activity.getPackageManager();
        try
        {
            return pm.getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            // On failure the VERSIONNAME key yields an empty string here, not null, so callers
            // cannot tell it apart from an unknown key by a null check.
            return "";
        }
    }
}
