/*
 * Stateless static helpers: one darkens an ARGB color by a scale factor, and two map six currency
 * codes to ids 1 to 6 and back, with USD and 1 as the fallback in both directions.
 */
package com.renribex.droid.statistics.helper;

import android.graphics.Color;

public class Misc {

    /**
     * Each of red, green and blue is multiplied by factor and truncated, while alpha is kept. For
     * example, factor 0.8 turns red 200 into 160. Only negative results are clamped, to 0.
     */
    public static int colorDarker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Matching is case-sensitive: any code not listed, such as "CHF" or "usd", returns 1. A null
     * currency throws NullPointerException from the string switch.
     */
    public static Integer Currency2ID(String currency){
        Integer cID = 1;
        switch(currency){
            case "USD":
                cID = 1;
                break;
            case "CAD":
                cID = 2;
                break;
            case "EUR":
                cID = 3;
                break;
            case "GBP":
                cID = 4;
                break;
            case "JPY":
                cID = 5;
                break;
            case "AUD":
                cID = 6;
                break;
        }
        return cID;
    }

    /**
     * This is the inverse of Currency2ID, and any id outside 1 to 6 returns "USD".
     */
    public static String ID2Currency(int cID){
        String currency = "USD";
        switch(cID){
            case 1:
                currency = "USD";
                break;
            case 2:
                currency = "CAD";
                break;
            case 3:
                currency = "EUR";
                break;
            case 4:
                currency = "GBP";
                break;
            case 5:
                currency = "JPY";
                break;
            case 6:
                currency = "AUD";
                break;
        }
        return currency;
    }
}
