/*
 * Static helpers for an Android app, grouped as byte and string conversion, file and zip I/O, date
 * arithmetic, lenient parsing with defaults, device queries (connectivity, memory, storage,
 * process name), intents for email, the store page and downloads, and hashing and random bytes.
 * Methods that need a Context or assets get it from sbNaviApplication.getAppContext(), so that
 * context must exist before they are called. Most failures are swallowed and reported as null,
 * false, -1 or a caller default rather than thrown. The File and asset variants of the unzip
 * methods open a stream and delegate to the InputStream overloads, which do the work and close the
 * stream.
 */
package net.evledex.ultinavi.classes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class SbUtils {
    // Result of isOnline; Offline is also what any failure during the check yields.
    public enum ConnectivityStatus { Offline, WiFi, Mobile }
    // The ordinal of each constant indexes the algorithm-name array in hash, so the order here and
    // the order there must stay the same.
    public enum HashAlgorithm { MD5, SHA1, SHA224, SHA256, SHA384, SHA512 }

    // From a given byte array, extract the portion that contains given length starting at given index location
    public static byte [] subArrayWithRange(byte [] given, int givenStart, int subLength) {
        // System.arraycopy throws IndexOutOfBoundsException when givenStart + subLength runs past
        // the end of given, and a negative subLength fails when the array is created.
        byte [] subArray = new byte[subLength];
        System.arraycopy(given, givenStart, subArray, 0, subLength);
        return subArray;
    }

    // Returns whether a specified String is not null and not empty
    public static boolean stringIsNotEmpty(String s) {
        // Trimming first means a string made only of spaces or tabs counts as empty, e.g. "   "
        // gives false.
        return ((s != null) && (s.trim().length() > 0));
    }

    // Returns whether two strings are equal
    public static boolean stringsAreEqual(String a, String b) {
        boolean result;
        // Two nulls count as equal; one null and one non-null string never do.
        if ((a == null) || (b == null)) {
            result = (a == null) && (b == null);
        } else {
            result = a.equals(b);
        }
        return result;
    }

    // Returns an UTF-8 encoded representation of the specified string
    public static byte [] stringToBytes(String data) {
        byte [] result = null;
        try {
            // A null data throws NullPointerException here, which the UnsupportedEncodingException
            // catch does not intercept.
            result = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return (result);
    }

    public static String bytesToString(byte [] data) {
        String result = null;
        try {
            // Returns null only if UTF-8 were unsupported; invalid byte sequences are decoded with
            // replacement characters rather than failing.
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return (result);
    }

    // Returns byte count as a human readable string
    public static String humanReadableBytes(long numBytes) {
        String result;
        // Thresholds are checked largest first, so each value gets the biggest unit it reaches;
        // e.g. 1536 gives "1.5kB" and 1023 gives "1023B". Locale.US keeps the decimal separator a
        // dot.
        if (numBytes >= 1024*1024*1024) {
            result = String.format(Locale.US, "%.1fGB", (double) numBytes / 1024 / 1024 / 1024);
        } else if (numBytes >= 1024*1024) {
            result = String.format(Locale.US, "%.1fMB", (double) numBytes / 1024 / 1024);
        } else if (numBytes >= 1024) {
            result = String.format(Locale.US, "%.1fkB", (double) numBytes / 1024);
        } else {
            result = String.format(Locale.US, "%dB", numBytes);
        }
        return (result);
    }

    public static String humanReadableBytes(int numBytes) {
        // Widens to long so both overloads share one formatting path.
        return(humanReadableBytes((long) numBytes));
    }

    /* FILE UTILS */

    // Deletes a directory
    public static void removeDirectory(String dir) {
        File file = new File(dir);
        if (file.isDirectory()) {
            // File.delete removes a directory only when it is empty; for a non-empty directory
            // nothing happens and the boolean result is ignored.
            file.delete();
        }
    }

    // Deletes all files on a given path and its subdirectories
    public static void deleteAllFilesInDirectory(String path) {
        // Only regular files are deleted; subdirectories are recursed into and emptied but remain
        // in place, as does the top directory.
        File file = new File(path);
        if (file.isDirectory()) {
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                File f = new File(file, files[i]);
                if (f.isDirectory()) {
                    deleteAllFilesInDirectory(f.getAbsolutePath());
                } else {
                    f.delete();
                }
            }
        }
    }

    // List all files contained in a zip file
    public static String[] listFilesInZip(File zipFile) {
        List<String> filesList = new ArrayList<String>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            // Entries are read in order and only their names are collected; closing the
            // ZipInputStream also closes fis, and the finally block closes fis in case the zip
            // stream was never built.
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                filesList.add(zipEntry.getName());
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            // On a read error the names gathered before the failure are still returned, so a
            // damaged zip can yield a partial list.
            Log.w("Unzip", e.getMessage());
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ignored) { }
        }
        String[] files = filesList.toArray(new String[0]);
        return (files);
    }

    // Unzip the given file to an output directory; false if it could not be extracted whole
    public static boolean unzipFileToDirectory(File inputFile, File outputDirectory) {
        try {
            FileInputStream fileStream = new FileInputStream(inputFile);
            // The inner overload closes fileStream through its ZipInputStream; any exception
            // opening the file gives false.
            return unzipFileToDirectory(fileStream, outputDirectory);
        } catch (Exception e) {
            return false;
        }
    }

    // Unzip the given asset file to an output directory
    public static void unzipAssetsFileToDirectory(String assetsFilename, File outputDirectory) {
        try {
            Context context = sbNaviApplication.getAppContext();
            InputStream inputStream = context.getAssets().open(assetsFilename);
            // The boolean result of the extraction is discarded, so callers cannot tell whether
            // the asset was unpacked.
            unzipFileToDirectory(inputStream, outputDirectory);
        } catch (Exception e) {
        }
    }

    // Unzip the given InputStream to an output directory; false if it could not be extracted whole
    public static boolean unzipFileToDirectory(InputStream inputStream, File outputDirectory) {
        ZipInputStream zipInputStream = null;
        try {
            // Canonical paths resolve "..", links and relative parts, so the prefix check below
            // compares real locations; e.g. with /data/out, entry "a/b.txt" becomes
            // /data/out/a/b.txt and passes, while "../x.txt" becomes /data/x.txt and is skipped.
            String outputDiskPath = outputDirectory.getCanonicalPath();
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry;
            // One 1 KB buffer is reused for every entry; each read loop stops at -1, which
            // ZipInputStream returns at the end of the current entry.
            byte[] buffer = new byte[1024];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filenameInsideZip = zipEntry.getName();
                // Missing parent folders of an entry are created before it is written. Any error
                // makes the catch below end the whole extraction and return false.
                if (zipEntry.isDirectory()) {
                    // Directory entries are skipped
                    continue;
                } else {
                    File outputFile = new File(outputDirectory, filenameInsideZip);
                    // Only continue if the canonical path of the zip file is inside the destination folder
                    // (Otherwise it could mean we are trying to write files outside of the specified folder)
                    if (outputFile.getCanonicalPath().startsWith(outputDiskPath + File.separator)) {
                        // Entries that fail the prefix check are silently passed over and the loop
                        // continues, so the method can still return true with some entries not
                        // written.
                        outputFile.getParentFile().mkdirs();
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        try {
                            int byteCount;
                            while ((byteCount = zipInputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, byteCount);
                            }
                        } finally {
                            // Closing in finally releases the output file even if a read or write
                            // fails, before the outer catch turns the failure into false.
                            fileOutputStream.close();
                        }
                    }
                }
                zipInputStream.closeEntry();
            }
            // Reached only after every entry has been visited without an exception.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (zipInputStream != null) try { zipInputStream.close(); } catch (IOException ignored) { }
        }
    }

    // Unzip a file to a String, only extracting the specified entry name (if it exists)
    public static String unzipFileToString(File inputFile, String entryName) {
        String result = null;
        try {
            FileInputStream fileStream = new FileInputStream(inputFile);
            // Returns null if the file cannot be opened or the entry is not found.
            result = unzipFileToString(fileStream, entryName);
        } catch (Exception e) {
        }
        return (result);
    }

    // Unzip the given asset file to a String, only extracting the specified entry name (if it exists)
    public static String unzipAssetsFileToString(String assetsFilename, String entryName) {
        String result = null;
        try {
            Context context = sbNaviApplication.getAppContext();
            // The asset stream is closed by the InputStream overload once reading ends.
            InputStream inputStream = context.getAssets().open(assetsFilename);
            result = unzipFileToString(inputStream, entryName);
        } catch (Exception e) {
        }
        return (result);
    }

    // Unzip a file to a String, only extracting the specified entry name (if it exists)
    public static String unzipFileToString(InputStream inputStream, String entryName) {
        String result = null;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry;
            byte[] buffer = new byte[1024];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filenameInsideZip = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Directory entries are skipped
                    continue;
                } else {
                    // The name must match the entry path exactly, including any folders and case,
                    // e.g. "data/info.txt" will not match an entry named "info.txt".
                    if (filenameInsideZip.equals(entryName)) {
                        // The entry is collected in memory and decoded as UTF-8 through
                        // bytesToString; the break stops at the first matching entry, and the
                        // finally block still closes the stream.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                        int byteCount;
                        while ((byteCount = zipInputStream.read(buffer)) != -1) {
                            dataOutputStream.write(buffer, 0, byteCount);
                        }
                        dataOutputStream.close();
                        result = bytesToString(byteArrayOutputStream.toByteArray());
                        break;
                    }
                }
                zipInputStream.closeEntry();
            }
        } catch (Exception e) {
        } finally {
            if (zipInputStream != null) try { zipInputStream.close(); } catch (IOException ignored) { }
        }
        // Null when no entry matched or when any exception occurred while reading.
        return (result);
    }

    // Returns all the contents of a file
    public static byte[] readFileToBytes(String filename) {
        byte[] result = null;
        try {
            File file = new File(filename);
            // Delegates to the File overload; null signals any failure.
            result = readFileToBytes(file);
        } catch (Exception e) {
        }
        return result;
    }

    // Returns all the contents of a file
    public static byte[] readFileToBytes(File file) {
        byte[] result = null;
        try {
            // The buffer is sized from file.length() cast to int, so it assumes the file fits in
            // one array; the single read call fills it.
            byte[] data = new byte[(int) file.length()];
            FileInputStream f = new FileInputStream(file);
            //noinspection ResultOfMethodCallIgnored
            f.read(data);
            f.close();
            result = data;
        } catch (Exception e) {
        }
        return result;
    }

    // Returns all the contents of a file
    public static String readFileToString(String filename) {
        String result = null;
        try {
            File file = new File(filename);
            // Same sized single read as readFileToBytes, then decoded as UTF-8; null on any error.
            byte [] data = new byte[(int) file.length()];
            FileInputStream f = new FileInputStream(file);
            //noinspection ResultOfMethodCallIgnored
            f.read(data);
            f.close();
            result = bytesToString(data);
        } catch (Exception e) {
        }
        return(result);
    }

    // Extracts the extension of a filename or path
    public static String getExtension(String path) {
        String result;
        try {
            // Returns the text after the last dot: "a.tar.gz" gives "gz", a name without any dot
            // gives "dir", and "file." gives "file" because split drops trailing empty strings.
            if (path.contains(".")) {
                String[] fp = path.split("\\.");
                result = fp[fp.length - 1];
            } else {
                result = "dir";
            }
        } catch (Exception e) {
            // Reached for a null path, or for a path made only of dots such as ".", where split
            // returns an empty array and the index -1 throws.
            result = "err";
        }
        return(result);
    }

    /* DATE/TIME UTILS */

    public static Date getDate(int year, int month, int day) {
        // Time fields are set to zero, giving midnight in the default time zone.
        return(getDate(year, month, day, 0, 0, 0));
    }

    public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        return(getDate(year, month, day, hour, minute, second, 0));
    }

    public static Date getDate(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        // Calendar.MONTH is zero-based, so month 0 is January; the instance uses the device
        // default time zone and every field down to milliseconds is set.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
        return(calendar.getTime());
    }

    public static Date doubleToDate(double dateDouble) {
        // The double counts days; 25567.5 days are subtracted to get to Unix time start
        double unixTimestamp = (dateDouble - 25567.5) * 86400; // Calculate number of seconds passed since Unix time start
        // Worked value: 25568.5 gives (1) * 86400 = 86400 seconds, i.e. new Date(86400000), one
        // day after the Unix start.
        Date result = new Date((long)(unixTimestamp * 1000)); // Get date object starting at Unix time start +  millisecs passed
        return result;
    }

    public static double DateToDouble(Date date) {
        // Inverse of doubleToDate: new Date(0) gives 0 / 86400000 + 25567.5 = 25567.5.
        double result = (date.getTime() / (double) (86400 * 1000)) + 25567.5;
        return result;
    }

    public static Date parseDate(String dateString, String format) {
        // Locale.US keeps month and day names in English regardless of device language; any parse
        // failure, including a null string or bad format, yields null.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        Date date;
        try {
            date = sdf.parse(dateString);
        } catch (Exception e) {
            date = null;
        }
        return (date);
    }

    public static String dateString(Date date, String format) {
        String dateString;
        // A null date gives an empty string instead of throwing.
        if (date == null) {
            dateString = "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            dateString = sdf.format(date);
        }
        return (dateString);
    }

    public static Date dateAddSeconds(Date date, double secondsDouble) {
        // The cast truncates toward zero, so 59.9 seconds adds 59.
        return dateAddSeconds(date, (int) secondsDouble);
    }

    public static Date dateAddSeconds(Date date, int seconds) {
        Calendar result = Calendar.getInstance(Locale.US);
        result.setTime(date);
        // Calendar.add carries into minutes, hours and days as needed; the input Date is not
        // modified.
        result.add(Calendar.SECOND, seconds);
        return result.getTime();
    }

    // Generate a time string (HH:mm:ss)
    public static String timeIntervalString(double intervalDouble) {
        // Fractions are dropped by the int cast before formatting.
        return timeIntervalString((int) intervalDouble);
    }

    // Generate a time string (HH:mm:ss)
    public static String timeIntervalString(int interval) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Adds the seconds to the epoch and formats in UTC so no time-zone offset appears; e.g.
        // 3725 gives "01:01:05". Only the hour of day is shown, so 90000 seconds wraps to
        // "01:00:00".
        return formatter.format(dateAddSeconds(new Date(0), interval));
    }

    // Check if the input string is a valid email
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before matching the platform email pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    // Write string data to file
    public static String writeToFile(String filename, String data) {
        return(writeToFile(new File(filename), data));
    }

    // Write string data to file
    public static String writeToFile(File file, String data) {
        String errorMessage;
        try {
            // FileOutputStream without an append flag replaces any existing content.
            FileOutputStream stream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(stream, sbNaviApplication.UTF8);
            out.write(data);
            out.close();
            // Null means success; on failure the exception message is returned and the exception
            // is logged, and that message may itself be null.
            errorMessage = null;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            sbNaviApplication.logException(e);
        }
        return (errorMessage);
    }

    // Read data from file
    public static String readFromFile(File file) {
        String result = null;
        try {
            FileInputStream stream = new FileInputStream(file);
            InputStreamReader input = new InputStreamReader(stream, sbNaviApplication.UTF8);
            // Reads in 4096-character chunks into a StringWriter until read returns -1, so files
            // of any size are assembled; null on any error.
            final int charsPerPage = 4*1024;
            final char[] buffer = new char[charsPerPage];
            final StringWriter output = new StringWriter();
            int read;
            do {
                read = input.read(buffer, 0, buffer.length);
                if (-1 != read) {
                    output.write(buffer, 0, read);
                }
            } while (-1 != read);
            input.close();
            result = output.toString();
        } catch (Exception e) {
        }
        return (result);
    }

    // Read data from asset file
    public static String readFromAssets(String assetFileName) {
        String result = null;
        AssetManager assetManager = sbNaviApplication.getAppContext().getAssets();
        try {
            // Same chunked UTF-8 read as readFromFile, but the stream comes from the app assets; a
            // missing asset yields null.
            InputStream stream = assetManager.open(assetFileName);
            InputStreamReader input = new InputStreamReader(stream, sbNaviApplication.UTF8);
            final int charsPerPage = 4 * 1024;
            final char[] buffer = new char[charsPerPage];
            final StringWriter output = new StringWriter();
            int read;
            do {
                read = input.read(buffer, 0, buffer.length);
                if (-1 != read) {
                    output.write(buffer, 0, read);
                }
            } while (-1 != read);
            input.close();
            result = output.toString();
        } catch (Exception e) {
        }
        return (result);
    }

    /* Application related utilities */

    // Allow users to contact Google Play from the app
    public static void visitMeInGooglePlay(Activity activity) {
        final String appPackageName = activity.getPackageName();
        try {
            // The market: scheme opens a store app if one is installed; without a handler
            // ActivityNotFoundException triggers the web fallback below.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // If no browser can handle this either, the exception from this call propagates to the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static ConnectivityStatus isOnline() {
        ConnectivityStatus status = ConnectivityStatus.Offline;
        ConnectivityManager cm = (ConnectivityManager) sbNaviApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try
        {
            cm.getActiveNetworkInfo();
            NetworkInfo infoWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // WiFi is checked first, so when both networks are connected the result is WiFi; a
            // network must be both available and fully CONNECTED to count.
            if (infoWiFi.isAvailable() && infoWiFi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                status = ConnectivityStatus.WiFi;
            } else if (infoMobile.isAvailable() && infoMobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                status = ConnectivityStatus.Mobile;
            }
        } catch (Exception ignored) {}
        return (status);
    }

    /* Parsing basic types from string */

    public static Integer parseInteger(String value, Integer defaultValue) {
        Integer result = defaultValue;
        // The value is not trimmed, so " 12" fails to parse and the default is returned.
        if ((value != null) && (value.length() > 0)) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception ignored) {
            }
        }
        return(result);
    }


    public static Long parseLong(String value, Long defaultValue) {
        Long result = defaultValue;
        if ((value != null) && (value.length() > 0)) {
            try {
                // Same rules as parseInteger, but for 64-bit values; overflow also falls back to
                // the default.
                result = Long.parseLong(value);
            } catch (Exception ignored) {
            }
        }
        return(result);
    }

    public static Boolean parseBooleanFromInteger(String value, Boolean defaultValue) {
        Boolean result;
        // -1 is used as a sentinel: "0" gives false, "5" gives true, while "-3", "abc" or an empty
        // string give defaultValue.
        Integer asInteger = parseInteger(value, -1);
        if (asInteger >= 0) {
            result = (asInteger == 0) ? false : true;
        } else {
            result = defaultValue;
        }
        return(result);
    }

    public static Boolean parseBooleanFromString(String value, String trueValue, Boolean defaultValue) {
        Boolean result;
        if ((value != null) && (value.length() > 0)) {
            // Comparison is exact and case-sensitive; any non-empty value other than trueValue
            // gives false, not the default.
            result = value.equals(trueValue);
        } else {
            result = defaultValue;
        }
        return(result);
    }

    public static Double parseDouble(String value, Double defaultValue) {
        Double result = defaultValue;
        if ((value != null) && (value.length() > 0)) {
            try {
                // Commas become dots so "3,5" parses as 3.5; a value with both, such as "1,000.5",
                // becomes "1.000.5", fails and gives the default.
                result = Double.parseDouble(value.replace(",", "."));
            } catch (Exception ignored) {
            }
        }
        return (result);
    }

    public static double[] decimalCoor2DegreesArray(double decimalCoor) {
        // Returns {sign, degrees, minutes, seconds} computed from the absolute value; e.g. -3.5125
        // gives sign -1, degrees 3, 0.5125*60 = 30.75 so minutes 30, then 0.75*60 = 45 seconds.
        double sign = decimalCoor < 0 ? -1 : 1;
        decimalCoor = Math.abs(decimalCoor);
        double intPart = Math.floor(decimalCoor);
        double rest = (decimalCoor - intPart) * 60;
        double minutes = Math.floor(rest);
        rest = (rest - minutes) * 60;
        double seconds = rest;
        double [] result = new double[] { sign, intPart, minutes, seconds };
        return result;
    }

    public static String decimalCoor2Degrees(double decimalCoor) {
        // With the sample -3.5125 this yields -3 30' 45.0" in a locale using a dot separator.
        double [] coors = SbUtils.decimalCoor2DegreesArray(decimalCoor);
        // A negative coordinate (south, west) gets a leading "-". The default locale decides the
        // decimal separator.
        return String.format("%s%.0f %02.0f' %02.1f\"", coors[0] < 0 ? "-" : "", coors[1], coors[2], coors[3]);
    }

    public static int getIntTag(Object tag, int defaultVal, int minVal, int maxVal) {
        int val = defaultVal;
        // Only an exact Integer tag is used; any other type or null keeps defaultVal.
        if ((tag != null) && (tag.getClass().equals(Integer.class))) {
            Integer integerTag = (Integer)tag;
            val = integerTag;
        }
        // Clamping happens only for a valid range; e.g. defaultVal 5 with range 0..3 gives 3,
        // while a range with maxVal below minVal leaves the value unclamped.
        if (maxVal >= minVal) {
            val = Math.max(val, minVal);
            val = Math.min(val, maxVal);
        }
        return (val);
    }

    public static boolean sendEmailWithMultipleAttachments(Context context, String [] addressTo, String [] addressCC, String [] addressBCC, String subject, String message, ArrayList<String> attachmentPaths) {
        boolean result = true;
        final Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type narrows the chooser toward email apps.
        mailIntent.setType("message/rfc822");

        if (addressTo != null) mailIntent.putExtra(Intent.EXTRA_EMAIL, addressTo);
        if (addressCC != null) mailIntent.putExtra(Intent.EXTRA_CC, addressCC);
        if (addressBCC != null) mailIntent.putExtra(Intent.EXTRA_BCC, addressBCC);
        if (subject != null) mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (message != null) mailIntent.putExtra(Intent.EXTRA_TEXT, message );

        if (attachmentPaths != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String attachmentPath : attachmentPaths) {
                File file = new File(attachmentPath);
                // Paths that do not exist or cannot be read are silently left out, and the
                // remaining files are passed as file: URIs.
                if (file.exists() && file.canRead()) {
                    uris.add(Uri.fromFile(file));
                }
            }
            mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        context.startActivity(Intent.createChooser(mailIntent, "Pick an Email provider"));
        // result is never changed, so true is returned whenever startActivity returns normally; a
        // failure there throws instead.
        return (result);
    }

    public static void sendEmail(Activity activity, String [] toEmails, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Unlike the multi-attachment variant, this uses ACTION_SEND with text/plain and attaches
        // no files.
        emailIntent.setType("text/plain");
        if (toEmails != null) emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
        if (subject != null) emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }

    public static void updateAlwaysOn(Activity activity) {
        // Reads a shared static flag, so each visible activity must call this again after the flag
        // changes for the screen-on state to follow.
        if (sbNaviApplication.shouldAlwaysBeOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Devuelve el valor en bytes de una entrada de /proc/meminfo (MemTotal, MemFree,...), o -1
    public static long getMemoryInfo(String memoryInfo) {
        long	result		= -1;

        RandomAccessFile reader = null;
        try {
            // /proc/meminfo lines look like "MemTotal:   3951104 kB"; after splitting and
            // uppercasing this gives MEMTOTAL:, 3951104 and KB, and the value becomes 3951104 *
            // 1024 bytes.
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String line;
            while ((line = reader.readLine()) != null) {
                String[] components = line.trim().replaceAll(" +", " ").split(" +");
                if (components.length > 1) {
                    for (int i=0; i<components.length; i++) components[i] = components[i].toUpperCase();
                    String name = components[0];
                    // A value column that is not a number becomes 0 rather than aborting the scan.
                    long value = SbUtils.parseLong(components[1], 0L);
                    if (components.length > 2) {
                        if (components[2].equalsIgnoreCase("kB"))
                            value *= 1024;
                        else if (components[2].equalsIgnoreCase("MB"))
                            value *= 1024 * 1024;
                    }
                    // Every line read before the match is logged, so a request for a late entry
                    // writes many log lines.
                    Log.i("getTotalRAMSize", String.format("%s: %d (%.2fMB)", name, value, (double) value / (1024*1024)));
                    // The caller passes the name without its colon; the match ignores case and
                    // stops at the first hit, leaving -1 when no line matches.
                    if (name.equalsIgnoreCase(memoryInfo + ":")) {
                        result = value;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            result = -1;
        } finally {
            if (reader != null) try { reader.close(); } catch (IOException ignored) { }
        }
        return result;
    }

    // Devuelve el tamaño total de memoria del sistema
    public static long getTotalRAMSize() {
        // Bytes rather than kilobytes, because getMemoryInfo converts the kB column.
        return getMemoryInfo("MemTotal");
    }

    // Devuelve el tamaño de la memoria libre del sistema, en bytes
    public static long getFreeRAMSize() {
        ActivityManager.MemoryInfo	mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) sbNaviApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // ActivityManager fills mi with the system figures, and the availMem field, already in
        // bytes, is returned.
        activityManager.getMemoryInfo(mi);
        long availableMB = mi.availMem / 1048576L;
        return(mi.availMem);
    }


    public static long getUsedRAMSize() {
        long	result = -1;
        try {
            // Runs the ps command and scans its output for the first line containing this process
            // name after the first character.
            Process process = Runtime.getRuntime().exec("ps");
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String procName = getProcessName();
            while ((line = reader.readLine()) != null) {
                // If getProcessName returns an empty string, indexOf gives 0 for every line,
                // nothing matches, and the result stays -1.
                if (line.indexOf(procName) > 0) break;
            }
            reader.close();
            // Waiting for ps ensures the command has finished before its output is used.
            process.waitFor();

            if (line != null) {
                line.toString();
                final String SEP = " +";
                // The fifth column of the ps output is read as a size in kB
                result = SbUtils.parseLong(line.split(SEP)[4], 0L) * 1024L;
            }

        } catch (IOException | InterruptedException ignored) {
        }
        return result;
    }

    public static String getProcessName() {
        String result = "";
        // Finds the name by matching this process id against the running app processes; an empty
        // string means no match.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) sbNaviApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        for (RunningAppProcessInfo appProc : list) {
            if (appProc.pid == pid) {
                result = appProc.processName;
                break;
            }
        }
        return(result);
    }

    public static void startDownloadFile(String url, String fileName) {
        Uri uri = Uri.parse(url);
        // Returns right after enqueueing: the download runs in the system DownloadManager and its
        // id is not kept, so callers cannot follow its progress here.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // set download folder
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // show download notification, also once it is completed
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Get the download manager service
        DownloadManager manager = (DownloadManager)sbNaviApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    public static long getBytesAvailable(File file) {
        // Uses the path as given, not a canonical form.
        return getBytesAvailable(file.getPath());
    }

    public static long getBytesAvailable(String path) {
        // Free space for this app is block size times available blocks, e.g. 4096 * 1000 = 4096000
        // bytes.
        StatFs statFs = new StatFs(path);
        final long blockSize = statFs.getBlockSizeLong();
        final long availableBlocks = statFs.getAvailableBlocksLong();
        return (blockSize * availableBlocks);
    }

    // Builds a new string of interleaveCount characters, taking every interleave-th character of the
    // given string (wrapping around) starting at startIndex
    public static String interleaveString(String original, int startIndex, int interleave, int interleaveCount) {
        // Example: "abcdef" with startIndex 1, interleave 2 and count 4 picks indices 1, 3, 5, 1
        // and gives "bdfb". startIndex must be inside the string, and an empty original with a
        // positive count throws at charAt.
        StringBuilder builder = new StringBuilder();
        int stringLength = original.length();
        for (int i = 0; i < interleaveCount; i++) {
            char c = original.charAt(startIndex);
            builder.append(c);
            startIndex = (startIndex + interleave) % stringLength;
        }
        return (builder.toString());
    }

    // Returns a string made only with ASCII human readable characters
    public static String humanReadableString(byte [] inBytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < inBytes.length; i++) {
            int c = inBytes[i];
            // Masking gives 0..255 and the modulo folds it into 0..58, one of 59 output
            // characters.
            c = (c & 0x0FF);
            c = c % 59;
            // The ranges map to '1'-'9', 'A'-'N', 'P'-'Z', 'a'-'n' and 'p'-'z', so '0', 'O' and
            // 'o' never appear; e.g. byte 200 gives 200 % 59 = 23, plus 57 is 80, 'P'.
            if (c < 9) {
                c = c + 49;
                builder.append((char)c);
            } else if (c < 23) {
                c = c + 56;
                builder.append((char)c);
            } else if (c < 34) {
                c = c + 57;
                builder.append((char)c);
            } else if (c < 48) {
                c = c + 63;
                builder.append((char)c);
            } else {
                c = c + 64;
                builder.append((char)c);
            }
        }
        return(builder.toString());
    }

    // Gets an array of count bytes from a secure PRNG
    public static byte [] randomDataOfLength(int count) {
        // A negative count throws NegativeArraySizeException before the try block.
        byte [] result = new byte[count];
        Arrays.fill(result, (byte)0);
        try {
            // Any exception while getting or using the SHA1PRNG instance is swallowed, and the
            // array is returned as it then stands.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.nextBytes(result);
        } catch (Exception e) {
        }
        return (result);
    }

    // Feeds the data in the byte array to the selected hash algorithm
    // If something goes wrong, null will be returned
    public static byte [] hash(byte [] inBytes, HashAlgorithm algorithm) {
        byte [] result = null;
        // Maps each enum constant to its MessageDigest name by position; a null algorithm throws
        // NullPointerException at ordinal, which is not caught.
        String [] algorithmString = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
        try {
            MessageDigest md = MessageDigest.getInstance(algorithmString [algorithm.ordinal()]);
            md.update(inBytes);
            // digest returns the full hash, e.g. 16 bytes for MD5 and 32 for SHA-256; null is
            // returned only when the platform lacks the algorithm.
            result = md.digest();
        } catch (NoSuchAlgorithmException ex) {
        }
        return (result);
    }
}
