package com.raltetia.deviceinfo_android;

import java.util.Locale;

/**
 * 地域設定によって変わる情報を取得する
 */
public class LocaleInfo
{
    /// <summary>
    /// 文字列を受け取り、該当するvalueを返す
    /// </summary>
    /// <param name="query">調べるVALUEのKEYのstring（大文字小文字は区別しない）</param>
    /// <returns>vluae 該当なしの場合はNULL</returns>
    public static String GetLocaleInfo(String query)
    {
        return MethodNameParser(query);
    }

    /// <summary>
    /// 文字列を受け取り、該当するvalueの配列を返す
    /// </summary>
    /// <param name="queries">調べるVALUEのKEYのstringの配列（大文字小文字は区別しない）</param>
    /// <returns>vluaeの配列 該当なしの要素はNULL</returns>
    public static String[] GetLocaleInfos(String[] queries)
    {
        // Results keep input order, and unknown keys give null entries. A null key throws
        // NullPointerException.
        String[] values = new String[queries.length];
        for (int i = 0; i < queries.length; i++)
            values[i] = MethodNameParser(queries[i]);
        return values;
    }

    /// <summary>
    /// 地域設定について情報を入手する
    /// </summary>
    /// <param name="methodName">呼び出したい情報のメソッド名（大文字応じくは区別しない）</param>
    /// <returns>入手した情報　呼び出し失敗の場合はNULL</returns>
    /// <remarks>
    /// 呼び出し可能なメソッド
    /// COUNTRY : ISO 3166による2文字のコード
    /// DISPLAYCOUNTRY : デバイス上で使用される言語による国の名前（COUNTRYと言語は統一すべき）
    /// DISPLAYLANGUAGE : デバイスで利用される国における言語の名前
    /// LANGUAGE : 言語コード
    /// </remarks>
    private static String MethodNameParser(String methodName)
    {
        // The default locale is read on every call. For en_US: COUNTRY "US", LANGUAGE "en",
        // DISPLAYCOUNTRY "United States", DISPLAYLANGUAGE "English".
        Locale locale = Locale.getDefault();
        switch (methodName.toUpperCase(Locale.ROOT))
        {
            case "COUNTRY":
                // For a locale with no country this is an empty string, not null.
                return locale.getCountry();
            case "DISPLAYCOUNTRY":
                return locale.getDisplayCountry();
            case "DISPLAYLANGUAGE":
                return locale.getDisplayLanguage();
            case "LANGUAGE":
                return locale.getLanguage();
            default:
                return null;
        }
    }
}
