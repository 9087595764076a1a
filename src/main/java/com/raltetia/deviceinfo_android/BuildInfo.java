/*
 * Reads fields of android.os.Build by a case-insensitive key name. GetBuildInfo handles one key
 * and GetBuildInfos maps an array, and both pass each key to ColumnNameParser. Its switch returns
 * the Build constant whose name matches the key, and any other key returns null.
 */
package com.raltetia.deviceinfo_android;

import android.os.Build;

import java.util.Locale;

public class BuildInfo
{
    /// <summary>
    /// 文字列を受け取り、該当するvalueを返す
    /// </summary>
    /// <param name="query">調べるVALUEのKEYのstring（大文字小文字は区別しない）</param>
    /// <returns>vluae 該当なしの場合はNULL</returns>
    public static String GetBuildInfo(String query)
    {
        return ColumnNameParser(query);
    }


    /// <summary>
    /// 文字列を受け取り、該当するvalueの配列を返す
    /// </summary>
    /// <param name="queries">調べるVALUEのKEYのstringの配列（大文字小文字は区別しない）</param>
    /// <returns>vluaeの配列 該当なしの要素はNULL</returns>
    public static String[] GetBuildInfos(String[] queries)
    {
        // The output array has the same length and order as queries: element i is the result for
        // queries[i], and it is null for an unknown key.
        String[] values = new String[queries.length];
        for(int i = 0; i < queries.length; i++)
            values[i] = ColumnNameParser(queries[i]);
        return values;
    }

    /// <summary>
    /// 文字列を受け取り対応するBuildのデータを返す
    /// </summary>
    /// <param name="ColumnName">取得したい情報のKEY（大文字小文字は区別しない）</param>
    /// <returns>Build内の対応したデータ 該当なし=null</returns>
    private static String ColumnNameParser(String ColumnName)
    {
        // Upper-casing with Locale.ROOT keeps matching independent of the device language. Under a
        // Turkish default locale, "id" would otherwise become "İD" and miss the ID case. A null
        // key throws NullPointerException here rather than returning null.
        switch (ColumnName.toUpperCase(Locale.ROOT))
        {
            case "BOARD":
                return Build.BOARD;
            case "BOOTLOADER":
                return Build.BOOTLOADER;
            case "BRAND":
                return Build.BRAND;
            case "DEVICE":
                return Build.DEVICE;
            case "DISPLAY":
                return Build.DISPLAY;
            case "FINGERPRINT":
                return Build.FINGERPRINT;
            case "HARDWARE":
                return Build.HARDWARE;
            case "HOST":
                return Build.HOST;
            case "ID":
                return Build.ID;
            case "MANUFACTURER":
                return Build.MANUFACTURER;
            case "MODEL":
                return Build.MODEL;
            case "PRODUCT":
                return Build.PRODUCT;
            case "TAGS":
                return Build.TAGS;
            case "TYPE":
                return Build.TYPE;
            case "USER":
                return Build.USER;
            default:
                return null;
        }
    }
}
