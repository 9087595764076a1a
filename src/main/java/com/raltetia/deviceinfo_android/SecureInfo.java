/*
 * Returns the device's Settings.Secure ANDROID_ID value by a case-insensitive key. GetSecureInfo
 * and GetSecureInfos pass each key to ColumnNameParser, which resolves it through the content
 * resolver of UnityPlayer.currentActivity. Only ANDROID_ID is recognised; every other key yields
 * null.
 */
package com.raltetia.deviceinfo_android;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * 個人のデバイスについて記憶された情報を取得する
 * また、これらに頼る場合はapp経由でなく自身のサーバーに保存しておくべき。
 * APIバージョンで変化する場合が多い。
 */
public class SecureInfo
{
    /// <summary>
    /// 文字列を受け取り、該当するvalueを返す
    /// </summary>
    /// <param name="query">調べるVALUEのKEYのstring（大文字小文字は区別しない）</param>
    /// <returns>vluae NULLの可能性あり</returns>
    public static String GetSecureInfo(String query)
    {
        return ColumnNameParser(query);
    }

    /// <summary>
    /// 文字列を受け取り、該当するvalueの配列を返す
    /// </summary>
    /// <param name="queries">調べるVALUEのKEYのstringの配列（大文字小文字は区別しない）</param>
    /// <returns>vluaeの配列 該当なしの要素はNULL</returns>
    public static String[] GetSecureInfos(String[] queries)
    {
        // Each slot is filled by a separate ColumnNameParser call, so the current activity is
        // fetched again for every key.
        String[] values = new String[queries.length];
        for (int i = 0; i < queries.length; i++)
            values[i] = ColumnNameParser(queries[i]);
        return values;
    }

    /// <summary>
    /// 場合分けをする内部メソッド
    /// </summary>
    /// <param name="ColumnName">呼び出したい情報のKEY（大文字小文字は区別しない）</param>
    /// <returns>呼び出し失敗の場合NULL</returns>
    /// <remarks>
    /// 共有デバイス向け
    /// 個人デバイスで動かすなら使用しない方が無難
    /// 呼び出せる情報
    /// ANDROID_ID : デバイスの初期化をはじめとして現在変わらないはず
    /// </remarks>
    private static String ColumnNameParser(String ColumnName)
    {
        // The activity is read before the switch, even for an unrecognised key. It is only
        // dereferenced in the ANDROID_ID case.
        android.app.Activity act = UnityPlayer.currentActivity;
        switch (ColumnName.toUpperCase(Locale.ROOT))
        {
            case "ANDROID_ID":
                return android.provider.Settings.Secure.getString(act.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            default:
                return null;
        }
    }
}
