/*
 * Static helpers for splitting and formatting times, formatting and parsing locale-dependent
 * numbers, checking file names, copying streams and reading platform details such as SDK level,
 * locale, colors and screen density. RecordingUtils pairs formatFloat and parseFloat under the
 * device locale to store and read the gain setting. getColorCompat reads AppGlobals.appContext,
 * which must already be set.
 */
package app.files;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.core.AppGlobals;
import app.recorder.ErrorReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static long getHours(long ms) {
        return ms / 1000 / 60 / 60;
    }

    public static long getMinutesPart(long ms) {
        // Subtracts the whole hours, then converts the rest to minutes: 5,400,000 ms is 1 hour
        // with 1,800,000 ms left, which gives 30.
        return (ms - (getHours(ms) * 60 * 60 * 1000)) / 1000 / 60;
    }

    public static boolean isValidFileName(String name) {
        // Any one of these characters anywhere in the name rejects it; an empty name passes.
        char[] forbiddenChars = { '|', '\\', '?', '*', '<', '\"', ':', '>', '+', '[', ']', '/', '\'' };

        for (int i = 0; i < forbiddenChars.length; i++) {
            if (name.contains(String.valueOf(forbiddenChars[i]))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isProPackage(String pkg) {
        return pkg.startsWith("pro");
    }

    public static String formatDate(Date date, String format) {
        return DateFormat.format(format, date).toString();
    }


    public static String formatFloat(Float number, int precision, Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(precision);
        numberFormat.setMinimumFractionDigits(precision);

        // Zero with the requested number of decimals, returned if formatting fails
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(precision > 0 ? "0." : "0");
        for (int i = 0; i < precision; i++) {
            stringBuilder.append("0");
        }
        String pattern = stringBuilder.toString();

        try {
            // format(Object) throws IllegalArgumentException for a null number, which falls back
            // to the zero pattern, for example "0.00" for precision 2.
            return numberFormat.format(number);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return pattern;
        }
    }

    public static void copyStream(InputStream source, OutputStream target) throws IOException {
        byte[] buffer = new byte[5 * 1024];

        int read;
        // Copies in 5 KB chunks until read returns zero or less; neither stream is closed or
        // flushed here.
        while ((read = source.read(buffer)) > 0) {
            target.write(buffer, 0, read);
        }
    }

    public static void logEvent(String eventId){

    }

    public static int getProFlag(String packageName) {
        return isProPackage(packageName) ? 1 : 0;
    }

    public static void report(ErrorReport errorReport) {

    }


    public static boolean isSdkAtLeast(int sdkInt){
        return Build.VERSION.SDK_INT >= sdkInt;
    }

    public static boolean isWithinMaxLength(String name) {
        // Accepts up to 126 characters.
        return name.length() < 127;
    }

    public static Float parseFloat(String numberStr, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        float number;
        try {
            // Parses the leading number of the string in the given locale, so "1,5" under a German
            // locale is 1.5. Unparsable text gives 0 instead of an exception.
            number = format.parse(numberStr).floatValue();
        } catch (ParseException e) {
            number = 0;
            e.printStackTrace();
        }
        return number;
    }

    public static String formatElapsedTime(long millis) {
        return formatClock(millis,  "HH:mm:ss");
    }

    public static String formatClock(long millis, String format) {
        long seconds = millis / 1000L;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        // Removes whole hours, then splits the remainder into minutes and seconds, and prints
        // hours only when nonzero. For example, 3,725,000 ms gives 01:02:05 and 65,000 ms gives
        // 01:05.
        millis = millis - hours * 60 * 60 * 1000;
        seconds = millis / 1000L;
        minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    public static int getColorCompat(int colorResId) {
        if (isSdkAtLeast(Build.VERSION_CODES.M)){
            return AppGlobals.appContext.getColor(colorResId);
        }
        return AppGlobals.appContext.getResources().getColor(colorResId);
    }

    public static float dpToPx(float dp, Context context) {
        // Scales by density relative to the 160 dpi baseline, so 10 dp on a 480 dpi screen is 30
        // px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int indexOfString(String[] array, String valueToFind) {
        for (int i = 0; i < array.length; i++) {
            // TextUtils.equals treats two nulls as equal, so a null value matches the first null
            // entry. The method returns -1 when nothing matches.
            if (TextUtils.equals(array[i], valueToFind)) {
                return i;
            }
        }
        return -1;
    }

    public static Locale getCurrentLocale(Context context) {
        // From API 24 this uses the first locale in the configuration's locale list.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            return context.getResources().getConfiguration().locale;
        }
    }
}
