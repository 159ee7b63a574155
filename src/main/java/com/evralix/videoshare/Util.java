/*
 * Holds static helpers: turning a byte count into a readable size, and reading and writing typed
 * values in the app's "videoshare" preferences file.
 */
package com.evralix.videoshare;

import android.content.Context;

import java.math.BigDecimal;

public class Util {
    /**
     * Divides by 1024 until the value is below 1024 or reaches TB, then rounds half up to two
     * places. Example: 1536 gives 1.5 KB, printed as "1.50KB"; 5242880 gives 5120 KB, then 5.0 MB,
     * printed as "5.00MB". Inputs under 1024 are returned unrounded, for example "512.0Byte(s)".
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return size + "Byte(s)";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString keeps the BigDecimal at the double's short decimal
            // form before rounding.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }

    /**
     * Every getter and setter uses the same private "videoshare" file, so a key such as "privacy"
     * or "myCode" written here is read back by any of them; reading a key with a different type
     * than it was stored with throws ClassCastException.
     */
    public static boolean getConfig(Context context, String key, boolean def){
        return context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static String getConfig(Context context, String key, String def){
        return context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).getString(key, def);
    }

    public static int getConfig(Context context, String key, int def){
        return context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putConfig(Context context, String key, boolean val){
        // commit writes synchronously on the calling thread, so the value is on disk when the call
        // returns; its boolean result is ignored.
        context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).edit().putBoolean(key, val).commit();
    }

    public static void putConfig(Context context, String key, String val){
        context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).edit().putString(key, val).commit();
    }

    public static void putConfig(Context context, String key, int val){
        context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).edit().putInt(key, val).commit();
    }
    public static void putConfig(Context context, String key, long val){
        context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).edit().putLong(key, val).commit();
    }
    public static long getConfig(Context context, String key, long def){
        return context.getSharedPreferences("videoshare", Context.MODE_PRIVATE).getLong(key, def);
    }
}
