/*
 * Static helpers and process-wide state for the app: screen-unit conversion, asset reading,
 * permission and connectivity checks, a one-button alert, three shared DbHelper instances, and
 * extraction of downloaded zip files. Each init*Db method builds its helper over a file in the
 * app's internal files directory and stores it in a static field, which stays null until that init
 * method runs. The unzip method reads an archive from the external files directory and writes its
 * entries below a subdirectory there, passing every entry through resolveEntry so nothing lands
 * outside that subdirectory. The remaining fields are endpoint strings, key strings and mutable
 * globals shared across the app.
 */
package com.norvotia.ieltslisteningtest.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.norvotia.ieltslisteningtest.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppUtils {
    /**
     * Each numbered key equals recordingNewsPrefix plus its number, so "eRecordingNews_" + 3
     * rebuilds recordingNews3.
     */
    public static String recordingNews1 ="eRecordingNews_1";
    public static String recordingNews2 ="eRecordingNews_2";
    public static String recordingNews3 ="eRecordingNews_3";
    public static String recordingNews4 ="eRecordingNews_4";
    public static String recordingNews5 ="eRecordingNews_5";
    public static String recordingNewsPrefix ="eRecordingNews_";
    public static String newsApiUrl ="http://content-host.example/eenspeaking/service/getnews_v2.php";
    public static String englishWordApiUrl ="http://content-host.example/americanenglish/getenword_v2.php";

    /**
     * applyDimension scales by the display density and the cast truncates toward zero, so 10.5 dp
     * at density 1.5 gives 15.75 and returns 15.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Unlike dpToPx this also applies the user's font scale, so 10 sp at density 2.0 with font
     * scale 1.3 gives 26.
     */
    public static int spToPx(float sp, Context context){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, decoding the bytes with
     * the platform default charset; any IOException yields "", so a failed read looks the same to
     * callers as an empty asset.
     */
    public static String readAssetFile(Context context, String assetTxtFile) {
        try {
            InputStream is = context.getAssets().open(assetTxtFile);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Precondition: s is non-null and has at least one character after trimming, since
     * substring(0, 1) needs one; " hello " becomes "Hello".
     */
    public static String capitalize(String s) {
        s = s.trim();
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Before Android 6.0 permissions are granted at install, so only newer releases are checked; a
     * null or empty list returns true, and the first permission not granted returns false at once.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a titleless dialog in the app's alert style whose single button, labelled with the
     * platform "yes" string, only dismisses it.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("")
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Null until initAppDb runs; callers must initialise before use.
     */
    public static DbHelper appDb = null;
    public static void initAppDb(Context ctx)
    {
        String dbPath = ctx.getFilesDir().getPath() + File.separator + "appdata.db";
        // The full path makes SQLiteOpenHelper open this exact file; the version argument is not
        // used by DbHelper.
        appDb = new DbHelper(ctx, dbPath, null, 1);
    }
    public static DbHelper words1Db = null;
    public static void initWordsDb(Context ctx)
    {
        String path = ctx.getFilesDir().getPath() + File.separator + "words1.db";
        words1Db = new DbHelper(ctx, path, null, 1);
    }
    public static DbHelper news3Db = null;
    public static void initNews3Db(Context ctx)
    {
        String path = ctx.getFilesDir().getPath() + File.separator + "news3.db";
        news3Db = new DbHelper(ctx, path, null, 1);
    }
    public static String listeningBaseUrl = "http://content-host.example/ielts/listening/";
    public static String listeningDir = "listening";
    public static String wordSetDirPrefix = "v_";
    /**
     * These mutable globals live only as long as the process and return to these initial values
     * when it restarts.
     */
    public static int currentIndex = -1;
    public static int lastSelectedTab = 0;
    public static boolean checkedFlag = false;
    /**
     * Returns true once every entry is written, or false on any IOException, including an entry
     * rejected by resolveEntry; files written before the failure stay on disk. A file entry needs
     * its parent directory to exist already, which comes from an earlier directory entry in the
     * archive.
     */
    public static boolean unzip(Context context, String zipFile, String dir) {
        try (FileInputStream fis = new FileInputStream(new File(context.getExternalFilesDir(null), zipFile));
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry entry;
            String entryName;
            while ((entry = zis.getNextEntry()) != null) {
                entryName = entry.getName();
                // Skip macOS metadata entries
                if(entryName.contains("__MACOSX/")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    // Directory entries, like file entries below, resolve against dir under the
                    // external files root.
                    File dr = resolveEntry(new File(context.getExternalFilesDir(null), dir), entryName);
                    dr.mkdirs();
                } else {
                    int size;
                    // Copies in 1 KB chunks until read returns -1 at the end of the current entry.
                    byte[] buffer = new byte[1024];
                    try (FileOutputStream fos = new FileOutputStream(resolveEntry(new File(context.getExternalFilesDir(null), dir), entryName))) {
                        while ((size = zis.read(buffer)) != -1)
                            fos.write(buffer, 0, size);
                    }
                    // getNextEntry also closes the current entry, so directory entries need no
                    // explicit close.
                    zis.closeEntry();
                }
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Canonical paths resolve ".." and symbolic links before comparing: with base /x/listening,
     * entry "../a.txt" resolves to /x/a.txt and throws. Appending the separator stops a sibling
     * such as /x/listening2 from passing the prefix test.
     */
    private static File resolveEntry(File base, String entryName) throws IOException {
        File target = new File(base, entryName);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }
    public static String getFileName(String s) {
        // Keeps the text after the last '/': "a/b/c.mp3" gives "c.mp3", a string without '/' comes
        // back whole because lastIndexOf returns -1, and a trailing '/' gives "".
        return s.substring(s.lastIndexOf('/')+1, s.length());
    }
    /**
     * Image URLs, base URLs and keys below come as five parallel sets numbered 1 to 5, matching
     * the numbering of the recording keys above.
     */
    public static String newsImageUrl1 ="http://content-host.example/eenspeaking/news_1_images/";
    public static String newsImageUrl2 ="http://content-host.example/eenspeaking/news_2_images/";
    public static String newsImageUrl3 ="http://content-host.example/eenspeaking/news_3_images/";
    public static String newsImageUrl4 ="http://content-host.example/eenspeaking/news_4_images/";
    public static String newsImageUrl5 ="http://content-host.example/eenspeaking/news_5_images/";
    public static String newsBaseUrl1 = "http://content-host.example/eenspeaking/news_1/";
    public static String newsBaseUrl2 = "http://content-host.example/eenspeaking/news_2/";
    public static String newsBaseUrl3 = "http://content-host.example/eenspeaking/news_3/";
    public static String newsBaseUrl4 = "http://content-host.example/eenspeaking/news_4/";
    public static String newsBaseUrl5 = "http://content-host.example/eenspeaking/news_5/";
    public static String newsKey1 ="eNews1";
    public static String newsKey2 ="eNews2";
    public static String newsKey3 ="eNews3";
    public static String newsKey4 ="eNews4";
    public static String newsKey5 ="eNews5";
}
