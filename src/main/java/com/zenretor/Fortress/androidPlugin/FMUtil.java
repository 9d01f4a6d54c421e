/*
 * Static helpers for an Android plugin run under Unity: media-store image lookup, file copying and
 * text loading, device country, IP and MAC lookup, a foreground check and ringer volume. The two
 * image-file methods reach the content resolver and FileProvider through
 * UnityPlayer.currentActivity, so they need a running Unity activity. No state is shared between
 * calls; public methods build on smaller helpers, such as CopyFile on copyToFile, GetCountry on
 * IsSim, and GetIp on IsWifi, GetWifiIp and getIPAddress. Several lookups report failure as null,
 * false or an empty string rather than throwing.
 */
package com.zenretor.Fortress.androidPlugin;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class FMUtil {

    public static File GetImageFile(Uri curImage) {
        String[] proj = new String[]{MediaStore.Images.Media.DATA};
        if (null == curImage) {
            curImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        // Sorting by modification date, newest first, makes the first row the most recently
        // modified image; a null uri searches all external images.
        Cursor imageCursor = UnityPlayer.currentActivity.getContentResolver().query(curImage, proj, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        if (imageCursor != null && imageCursor.getCount() >= 1) {

            int column_index = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            imageCursor.moveToFirst();
            String imagePath = imageCursor.getString(column_index);
            if (imageCursor != null)
                imageCursor.close();
            return new File(imagePath);
        }
        if (imageCursor != null)
            imageCursor.close();

        return null;
    }

    public static Uri CreateSaveCropFile() {
        // The name carries the current time in milliseconds, such as tmp_12345.png; only a content
        // URI through the given FileProvider authority is built, and no file is created here.
        String fileName = "tmp_" + System.currentTimeMillis() + ".png";
        return FileProvider.getUriForFile(UnityPlayer.currentActivity,"kr.co.ccr.www.fmlib",new File(Environment.getExternalStorageDirectory(), fileName));
    }

    public static boolean CopyFile(File src, File dst) {
        boolean result = false;
        try {
            // Opening the source can throw too; that IOException is caught below and also gives
            // false, and the finally closes the input once copyToFile returns.
            InputStream in = new FileInputStream(src);
            try {
                result = copyToFile(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 only at end of stream, so 4096-byte chunks are copied until
                // then; the output is closed even when a write fails, and any IOException becomes
                // false.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns "" for a null uri and null when the query yields no cursor or no row. The finally
     * block closes the cursor on every path.
     */
    public static String GetRealPathFromURI(Context context, Uri contentUri) {
        if(null == contentUri)
            return "";

        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if(null != cursor) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (!cursor.moveToFirst())
                    return null;
                return cursor.getString(column_index);
            }
            return null;
        }
        finally {
            if(null != cursor)
                cursor.close();
        }
    }

    static boolean IsSim(TelephonyManager telephonyManager) {
        return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    static boolean IsWifi(Context context) {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    public static String GetCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM country is used only when a SIM is present and its code is non-empty; otherwise
        // the locale country is used, from the first entry of the locale list on API 24 and later
        // and from the legacy single locale before that.
        if(IsSim(telephonyManager)) {
            String countryCode = telephonyManager.getSimCountryIso();
            if(null != countryCode && !countryCode.isEmpty())
                return countryCode;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }

        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String GetIp(Context context) {
        // The choice rests on Wi-Fi being switched on, not on an active connection; if off, the
        // first non-loopback IPv4 address on any interface is used.
        if(IsWifi(context))
            return GetWifiIp(context);
        else
            return getIPAddress(true);
    }

    static String GetWifiIp(Context context) {
        WifiManager wifiMan = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        // the address is stored with its first octet in the lowest byte
        int ipAddress = wifiInfo.getIpAddress();
        return String.format( "%d.%d.%d.%d",(ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns a negative byte into 0..255 and values below 16 get a leading zero, so
            // every byte yields two uppercase digits, e.g. {10, -1} becomes 0AFF.
            int val = bytes[i] & 0xff;
            if (val < 16)
                sb.append("0");

            sb.append(Integer.toHexString(val).toUpperCase());
        }
        return sb.toString();
    }

    public static byte[] getUTF8Bytes(final String input) {
        byte[] bytes = null;
        try {
            // Any exception, including a null input, leaves bytes null, so callers get null rather
            // than an error.
            bytes = input.getBytes("UTF-8");
        } catch (Exception e) {

        }

        return bytes;
    }

    public static String loadFileAsString(String filePath) throws java.io.IOException {
        final int BUFLEN = 1024;
        java.io.BufferedInputStream is = new java.io.BufferedInputStream(new java.io.FileInputStream(filePath), BUFLEN);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            byte[] bytes = new byte[BUFLEN];
            boolean isUTF8=false;
            for(int read=0, cnt=0; (read=is.read(bytes))!=-1;cnt+=read){
                // The BOM check looks only at the first chunk read, while cnt is 0; with the
                // marker the text is decoded as UTF-8, otherwise with the platform default
                // charset.
                if(cnt==0 && bytes[0]== (byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF){
                    isUTF8=true;
                    baos.write(bytes, 3, read-3); // drop UTF8 bom marker
                }else
                    baos.write(bytes, 0, read);
            }
            return isUTF8?new String(baos.toByteArray(),"UTF-8"):new String(baos.toByteArray());
        } finally {
            try{ is.close(); } catch(Exception ex){}
        }
    }

    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name selects the first interface listed; otherwise names are compared
                // ignoring case, and the first match settles the result, empty if it has no
                // hardware address.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, then the trailing colon
                // is dropped, e.g. {2, 0, -1} becomes 02:00:FF.
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ignored) { }
        return "";
    }

    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Text without a colon counts as IPv4; the first non-loopback address of
                        // the requested family is returned, in enumeration order.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Example: fe80::1%wlan0 becomes FE80::1.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    public static boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            // True only when a running process has foreground importance and its name matches this
            // app's package name.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.matches(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }


    public static float GetVolume(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // Ringer-stream volume as a fraction of its maximum, e.g. level 5 of 7 gives about 0.714.
        return (float)currentVolume / (float)maxVolume;
    }

}
