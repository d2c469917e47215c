/*
 * Static helpers and global state shared across the SDK; logging and debug toasts act only when
 * MobileAdSDK.isDebug is set. File helpers work under one app-specific external directory, SVideo,
 * which getVideoRootPath looks up through appContext and caches after the first success. Video
 * streams, APK lookups and BitmapLoader all build their paths on it. Other helpers convert units,
 * query network, package and screen state, start intents, and call methods by reflection.
 * appContext must be set before the calls that use it, while the screen checks treat a missing
 * context as screen on.
 */
package com.ads.sdk.tool;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.ads.sdk.api.MobileAdSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

@SuppressWarnings("ALL")
public class Tool
{
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String videoPath = "";
    public static String cacheRoot;
    public static String lastUrl = "";
    /**
     * resetPlayCount puts this back to 1.
     */
    public static int playCount = 1;

    public static final String downloadScheme = "download://";
    public static Context appContext = null;

    public static void logInfo(String msg)
    {
        // Both log levels use the tag videoSdk.
        if (MobileAdSDK.isDebug)
        {
            Log.i("videoSdk", msg);
        }
    }

    public static void logError(String msg)
    {
        if (MobileAdSDK.isDebug)
        {
            Log.e("videoSdk", msg);
        }
    }

    public static void resetPlayCount()
    {
        playCount = 1;
    }

    /**
     * 打印toast
     */
    public static void showDebugToast(Context ctx, String msg)
    {
        if(MobileAdSDK.isDebug){
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    // 判断是否是平板
    public static boolean isTablet(Context context)
    {
        // Masks the size bits of screenLayout; LARGE (3) and XLARGE (4) count as tablets, SMALL
        // and NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 判断外部存储是否可用
     *
     * @return 是否可用
     */
    public static boolean isExternalStorageMounted()
    {
        String extState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        if (extState.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;

    }

    /**
     * 删除文件
     *
     * @param fPath 文件路径
     */
    public static void deleteFilePath(String fPath)
    {
        logInfo("删除文件 " + fPath);
        deleteRecursively(new File(fPath));
    }

    /**
     * 递归法删除文件
     */
    public static void deleteRecursively(File file)
    {
        try
        {
            // Children go first because File.delete does not remove a non-empty directory.
            if (file.isDirectory())
            {
                for (File child : file.listFiles())
                {
                    deleteRecursively(child);
                }
                file.delete();
            }
            else
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a null listing, ends the walk at that point and is only
            // logged, leaving the rest in place.
            logInfo("deleteFile " + e.toString());
        }
    }

    /**
     * 文件重命名
     *
     * @param path
     * @param oldname
     * @param newname
     */
    public static void renameFile(String path, String oldname, String newname)
    {
        // Names are appended to path as is, so path needs a trailing separator: "/a/" + "x" gives
        // /a/x, while "/a" + "x" gives /ax.
        File f = new File(path + oldname);
        f.renameTo(new File(path + newname));
    }


    private static String videoRootPath = null;

    /**
     * 获取视频文件保存路径
     */
    public static String getVideoRootPath()
    {
        String root = "";
        // A cached non-empty path is returned without touching the file system again.
        if(videoRootPath != null && !TextUtils.isEmpty(videoRootPath)){
            return videoRootPath;
        }
        try{
            File extFile = appContext.getExternalFilesDir("SVideo");
            if (extFile != null && !extFile.exists())
            {
                extFile.mkdirs();
            }
            // If getExternalFilesDir returned null, or appContext is null, the exception lands in
            // the catch; "" is returned and nothing is cached, so the next call tries again.
            root = extFile.toString();
            videoRootPath = root;
        }catch (Exception e){
            e.printStackTrace();
            logInfo("getVideoRootPath error : ExternalFilesDir can't write");
        }
        return root;
    }

    public static OutputStream openVideoOutputStream(String savePath) throws FileNotFoundException
    {
        File file = new File(getVideoRootPath());

        if (!file.exists())
        {
            file.mkdirs();
        }
        // The stream truncates any existing file of that name, and the caller must close it, for
        // example with closeOutputStream.
        File vFile = new File(getVideoRootPath(), savePath);
        return new FileOutputStream(vFile);
    }

    /**
     * Accepts null and swallows IOException, so it can be called unconditionally from finally
     * blocks.
     */
    public static void closeInputStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void closeOutputStream(OutputStream outputStream)
    {
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 安装应用
     *
     * @param context
     * @param filePath
     */
    public static void installApk(Context context, String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        { // 适配android 7.0
            logInfo("Android 7.0 installApk need FileProvider");
            File file = new File(filePath);
            if (file == null || context == null)
            {
                logInfo("installApk file is null: " + filePath);
                return;
            }
            // Lets the installer read the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Class<?> zlass = null;
            try
            {
                zlass = Class.forName("android.support.v4.content.FileProvider");
            }
            catch (ClassNotFoundException e)
            {
                logError("ClassNotFoundException FileProvider");
            }
            if (zlass == null)
            {
                logError("can't find class android.support.v4.content.FileProvider");
                return;
            }

            // Uses the configured authority if one is set, else the package name plus
            // .download.fileProvider, for example com.example.app.download.fileProvider. It must
            // match a provider declared in the manifest, or getUriForFile fails and null comes
            // back.
            String authorities =  TextUtils.isEmpty(MobileAdSDK.fileProviderAuthorities) ? (context.getPackageName() + ".download.fileProvider") : MobileAdSDK.fileProviderAuthorities;
            Class<?>[] classArr = new Class<?>[]{Context.class, String.class, File.class};
            Object[] objArr = new Object[]{context, authorities, file};
            Uri contentUri = (Uri) invokeReflectMethod("android.support.v4.content.FileProvider", "getUriForFile", null, classArr, objArr);
            if (contentUri == null)
            {
                logInfo("file location is " + file.toString());
                logInfo("AUTHORITIES is " + context.getPackageName() + ".download.STVideoSdk.fileProvider");
                logError("install failed, contentUri is null, please check FileProvider setting.");
                return;
            }
            logInfo("contentUri is " + contentUri.toString());
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        }
        // NEW_TASK lets the intent start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static boolean fileExists(String filePath)
    {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * dp转px
     *
     * @param dpVal 要转化的dp值
     */
    public static int dpToPx(Context context, float dpVal)
    {
        // Adding 0.5 before the int cast rounds to nearest for positive values: at density 3.0,
        // 10.2 dp gives 30.6 + 0.5 = 31.1, so 31. For negatives the cast truncates toward zero, so
        // -10 dp gives -29.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * px转dp
     *
     * @param pxVal 要转化的px值
     */
    public static int pxToDp(Context context, float pxVal)
    {
        return (int) (pxVal / context.getResources().getDisplayMetrics().density + 0.5F);
    }

    public static int pxToSp(Context context, float pxVal)
    {
        // scaledDensity includes the user's font size setting, so sp results change with it,
        // unlike dp.
        return (int) (pxVal / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int spToPx(Context context, float spValue)
    {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    private static long computeDirSize(File dir) throws Exception
    {
        // A null listing, which a plain file or an unreadable directory gives, adds 0.
        File files[] = dir.listFiles();
        if (files == null)
        {
            return 0;
        }
        long size = 0;
        for (int i = 0; i < files.length; i++)
        {

            if (files[i].isDirectory())
            {
                size += computeDirSize(files[i]);
            }
            else
            {
                size += files[i].length();
            }
        }
        return size;
    }

    /**
     * @param dir 文件夹
     * @return 文件夹大小 MByte
     */
    public static long getDirSizeMb(File dir)
    {
        long size = 0;
        try
        {
            // Integer division truncates: 1,900,000 bytes is about 1.8 MB and yields 1, anything
            // under 1 MB yields 0, and errors also yield 0.
            size = computeDirSize(dir) / 1024 / 1024; // MByte
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * @param cacheDir
     * @return 可用空间大小，单位M
     */
    public static long getUsableSpaceMb(File cacheDir)
    {
        // Measures the free space this app can use on the volume holding cacheDir, truncated to
        // whole megabytes.
        return cacheDir.getUsableSpace() / 1024 / 1024;
    }


    /**
     * 判断指定目录下是否有文件时，返回第一个文件名.
     *
     * @param path
     * @return
     */
    public static String getFirstChildName(String path)
    {
        File temp = new File(path);
        String fileName = null;
        if (temp.exists() && (temp.isDirectory()))
        {
            // File.listFiles gives no ordering guarantee, so "first" is whichever entry the
            // listing returns first; an empty directory gives null.
            for (File child : temp.listFiles())
            {
                // 遍历子文件。
                if (child != null)
                {
                    fileName = child.getName();
                    break;
                }
            }
            return fileName;
        }
        return null;
    }

    /**
     * 判断应用是否已经安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        // A null or empty name returns false without asking the package manager.
        if (packageName == null || "".equals(packageName))
        {
            return false;
        }
        try
        {
            // GET_UNINSTALLED_PACKAGES also finds packages that were removed with their data kept.
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * 打开后台已经安装的应用
     *
     * @param context
     * @param packageName
     */
    public static void launchApp(Context context, String packageName)
    {
        // Null when the package is missing or has no launcher activity; then only a console line
        // and a debug toast result.
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (mainIntent == null)
        {
            System.out.println("APP not found!");
            showDebugToast(context, "打开应用失败");
        }
        else
        {
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getMacAddressFromInterfaces()
    {
        String macAddress = null;
        // One builder is reused and cleared for each interface.
        StringBuilder buf = new StringBuilder();
        NetworkInterface networkInterface = null;
        try
        {
            // Walks every interface and keeps overwriting macAddress, so the result is the last
            // interface with a hardware address, or null if none has one.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                networkInterface = en.nextElement();
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0)
                {
                    continue;
                }

                buf.setLength(0);
                for (byte b : address)
                {
                    // Formats each byte as two uppercase hex digits plus a colon; negative bytes
                    // print unsigned, so (byte) 0xAB gives AB. The trailing colon is then removed,
                    // giving for example 0A:1B:2C.
                    buf.append(String.format("%02X:", b));
                }

                if (buf.length() > 0)
                {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
            }
        }
        catch (SocketException e)
        {
            logError("> Android M getMacAddress Exception" + e.toString());
            macAddress = null;
        }

        return macAddress;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @TargetApi(Build.VERSION_CODES.N)
    public static String getWifiMacAddress()
    {
        String mac = null;
        WifiManager wifiMng = (WifiManager) Tool.appContext.getSystemService(Context.WIFI_SERVICE);
        // Needs appContext set; the value is whatever WifiInfo reports for the current connection.
        if (wifiMng.getConnectionInfo() != null)
        {
            mac = wifiMng.getConnectionInfo().getMacAddress();
        }
        return mac;
    }

    public static int getOrientation(Context context)
    {
        // Returns a Configuration.ORIENTATION_* constant, such as ORIENTATION_PORTRAIT.
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean openUrl(Context ctx, String url)
    {
        logInfo("openurl " + url);
        // Any scheme is passed to ACTION_VIEW; when nothing handles it, a toast is shown and false
        // is returned.
        Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); // 设置地址
        uriIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            ctx.startActivity(uriIntent);
            return true;
        }
        catch (ActivityNotFoundException anfe)
        {
            Toast.makeText(ctx, "Failed to launch custom protocol", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * @param context
     * @return 判断是否是wifi
     */
    public static boolean isWifiConnected(Context context)
    {
        if (context == null)
        {
            return false;
        }
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conn.getActiveNetworkInfo();
        // Only an active Wi-Fi network that is both connected and in state CONNECTED counts.
        if (net != null && net.getType() == ConnectivityManager.TYPE_WIFI && net.isConnected())
        {
            return net.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    public static void showToast(Context ctx, String msg)
    {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static String getApkPath(String packageName, String url)
    {
        // The name is the package name and the String.hashCode of the URL path, as ApkLoader saves
        // it. URLs that differ only in host or query share one file, and a negative hash gives a
        // name such as "com.app-123.apk".
        String urlHash = Uri.parse(url).getPath().hashCode() + "";
        // Returns the full path only if that file exists under the video root, else null.
        String fileName = packageName + urlHash + ".apk";

        String path = null;
        String filePath = getVideoRootPath() + File.separator + fileName;
        logInfo("apk path = " + filePath);

        if (fileExists(filePath))
        {
            path = filePath;
        }
        return path;
    }

    public static String getApkName(String url)
    {
        // Uses the same hash as getApkPath but without the package prefix, so for hash 123 this
        // gives 123.apk while getApkPath looks for com.app123.apk.
        String urlHash = Uri.parse(url).getPath().hashCode() + "";
        String fileName = urlHash + ".apk";
        logInfo("apk name = " + fileName);
        if (!TextUtils.isEmpty(fileName))
        {
            return fileName;
        }
        return null;
    }

    // 判断是否有网络连接(移动或WiFi)
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return netInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return false;
    }

    /**
     * 判断当前的安装包是否有效
     *
     * @param context
     * @param filePath 要检测的Apk文件路径
     * @return true 代表可以安装, false 代表安装包存在问题
     */
    public static boolean isValidApkArchive(Context context, String filePath)
    {
        boolean installValue = false;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            logInfo("APK filePath:" + filePath);
            // A non-null PackageInfo means the archive parsed as a package; a parse failure or
            // exception returns false.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null)
            {
                installValue = true;
            }
        }
        catch (Exception e)
        {
            logInfo("解析未安装的apk 出现异常: " + e.getMessage());
        }
        return installValue;
    }

    public static Object invokeReflectMethod(String className, String methodName, Object object, Class<?>[] parameterTypes,
                                             Object[] parameterValues)
    {
        Object returnValue = null;
        try
        {
            Class<?> ownerClass = Class.forName(className);

            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones, and parameterTypes must match exactly.
            Method method = ownerClass.getDeclaredMethod(methodName, parameterTypes);

            // Allows non-public methods to be called.
            method.setAccessible(true);

            // object is null for a static method such as FileProvider.getUriForFile.
            returnValue = method.invoke(object, parameterValues);
        }
        catch (Exception e)
        {
            // Any failure, from a missing class to an exception thrown by the method, is logged
            // and null is returned, so a null result can't tell a failure from a method that
            // returned null.
            logError("invokeReflectMethod: " + Log.getStackTraceString(e));
        }
        return returnValue;
    }

    /**
     * 判断屏幕是否亮屏且已解锁
     */
    public static boolean isScreenOnAndUnlocked()
    {
        if (appContext == null)
        {
            logError("isScreenOnAndUnlock context is null");
            // A missing context is treated as screen on and unlocked.
            return true;
        }
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        logInfo("isScreenOn() " + isScreenOn());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        { //android 5.1以上采用新的api
            // From Android 5.1 isDeviceLocked is used; earlier versions fall back to
            // inKeyguardRestrictedInputMode.
            return !keyguardManager.isDeviceLocked() && isScreenOn();
        }
        else
        {
            return !keyguardManager.inKeyguardRestrictedInputMode() && isScreenOn();
        }
    }

    /**
     * 亮屏判断，判断每块屏幕的状态，状态未知时视为亮屏
     */
    public static boolean isScreenOn()
    {
        if (appContext == null)
        {
            logError("isScreenOn context is null");
            return true;
        }

        boolean interactive = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        { // 4.4W
            DisplayManager dm = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
            interactive = false;
            // True as soon as any display is ON or UNKNOWN; if every display is off, or the list
            // is empty, the result is false.
            for (Display display : dm.getDisplays())
            {
                if (display.getState() == Display.STATE_ON || display.getState() == Display.STATE_UNKNOWN)
                {
                    interactive = true;
                    break;
                }
                else
                {
                    interactive = false;
                }
            }
        }
        else
        {
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            // Before 4.4W, PowerManager.isScreenOn decides alone.
            if (pm.isScreenOn())
            {
                interactive = true;
            }
            else
            {
                interactive = false;
            }
        }
        return interactive;
    }
}
