/*
 * Turns numeric strings into display text. One method inserts thousands separators, two split a
 * signed integer into a sign prefix, digits and a hex color, and one shortens large values with a
 * unit suffix. Every method is static. The only shared state is the suffixes map, which is filled
 * once in the static block and only read afterwards.
 */
package com.renribex.droid.statistics.helper;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class NumberFormat {
    //generating short forms of numbers
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1000L, "k");
        suffixes.put(1000000L, "M");
        suffixes.put(1000000000L, "G");
        suffixes.put(1000000000000L, "T");
        suffixes.put(1000000000000000L, "P");
        suffixes.put(1000000000000000000L, "E");
    }


    /**
     * Existing commas are removed first, so formatted input comes out unchanged. Digits are
     * grouped from the right by reversing: "1234567" reverses to "7654321", becomes "765,432,1"
     * and reverses back to "1,234,567".
     */
    public static String comma(String number){
        number = number.replace(",", "");
        StringBuilder sb = new StringBuilder(number);
        String newvar = sb.reverse().toString();
        StringBuilder newsb = new StringBuilder();

        for(int i = 1; i<=newvar.length(); i++){
            newsb.append(newvar.charAt(i-1));
            if(i%3 == 0 && i!=newvar.length() && i>0){
                newsb.append(",");
            }
        }
        newvar = newsb.reverse().toString();
        return newvar;
    }




    /**
     * The digits keep their own minus sign and the prefix is "+" only for positive values. For
     * example, "-5" gives {"", "-5", "#e53b00"}. Text that is not an int, including text with
     * commas, throws NumberFormatException to the caller.
     */
    public static String[] growthInstagram(String number){
        number.replace("-","");
        Integer num = Integer.valueOf(number);
        String prefix = "+";
        if (num>0){
            prefix = "+";
        }
        else{
            prefix = "";
        }
        if(num==0){
            prefix = "";
        }
        String color= "";
        if (num>0){
            color = "#41a200";
        }
        if(num==0){
            color = "#cccccc";
        }
        if(num<0){
            color = "#e53b00";
        }
        String[] newnum = {prefix,String.valueOf(num),color};
        return newnum;
    }
    /**
     * Unlike growthInstagram, the sign is moved into the prefix and the digits are returned as the
     * input text with every dash removed. For example, "-5" gives {"-", "5", "#e53b00"}, "7" gives
     * {"+", "7", "#41a200"} and "0" gives {"", "0", "#cccccc"}.
     */
    public static String[] growth(String number){
        String unsigned = number.replace("-","");
        Integer num = Integer.valueOf(number);
        String prefix = "+";
        if (num>0){
            prefix = "+";
        }
        else{
            prefix = "";
        }
        if(num==0){
            prefix = "";
        }
        if(num<0){
            prefix  = "-";
        }
        String color= "";
        if (num>0){
            color = "#41a200";
        }
        if(num==0){
            color = "#cccccc";
        }
        if(num<0){
            color = "#e53b00";
        }
        String[] newnum = {prefix,unsigned,color};
        return newnum;
    }

    /**
     * value is parsed only when num is null. Any exception, such as unparseable text, makes the
     * method return "0".
     */
    public static String shorthand(String value, Long num){
        try{
            if(num==null){
                num = Long.valueOf(value);
            }
            // Negating Long.MIN_VALUE overflows back to itself, so the value is moved up by one
            // before the sign is split off.
            if (num == Long.MIN_VALUE) return shorthand(null, Long.MIN_VALUE + 1);

            if (num < 0) return "-" + shorthand(null,-num);

            // Zero is shown as "--", and values from 1 to 999 are shown as they are.
            if (num < 1000) {
                if(num == 0){
                    return "--";
                }
                else{
                    return Long.toString(num);
                }//deal with easy case
            }
            Map.Entry<Long, String> e = suffixes.floorEntry(num);
            Long divideBy = e.getKey();
            String suffix = e.getValue();

            // For 1,234,567, divideBy is 1,000,000 and truncated is 1234567 / 100000 = 12. Since
            // 12 < 100 and 1.2 != 1, the result is "1.2M". For 150,000, truncated is 1500, which
            // gives "150k".
            long truncated = num / (divideBy / 10); //the number part of the output times 10
            // A decimal is kept only below 10 of the unit and only when it is non-zero. For
            // example, 1,000,000 gives truncated 10 and prints "1M", not "1.0M".
            boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
            if(hasDecimal){
                return (truncated / 10d) + suffix;
            }
            else{
                return (truncated / 10) + suffix;
            }

        }
        catch (Exception ex){
            return "0";
        }
    }
}
