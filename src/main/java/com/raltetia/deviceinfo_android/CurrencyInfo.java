/*
 * Returns the ISO 4217 code for the default locale's country through java.util.Currency;
 * getInstance throws if that country has no supported currency.
 */
package com.raltetia.deviceinfo_android;

import java.util.Currency;
import java.util.Locale;

public class CurrencyInfo
{
    /// <summary>
    /// デバイスから現在の地域設定の通貨コードを取得する
    /// </summary>
    /// <returns>  3文字の通貨コード </returns>
    public static String GetCurrencyCode()
    {
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }
}
