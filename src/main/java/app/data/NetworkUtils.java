/*
 * Identifies the device and finds a neighbour's IPv4 address from its MAC address. getDeviceId
 * derives a twelve-character uppercase id from the Android ID. getIpFromMac scans the kernel
 * neighbour table for the line holding the MAC and pulls the first IPv4 address from it; it reads
 * the table through the ip command from Android 10 on and from /proc/net/arp before that. After
 * each scan, close releases the reader and the command. Both public methods catch their own
 * exceptions and return fixed fallback values instead of empty results.
 */
package app.data;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    /**
     * Matches dotted quads whose octets are each 0 to 255, with no anchors, so find() returns the
     * first such address anywhere in a table line.
     */
    private static final Pattern ipPattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
    private static final Pattern macPattern = Pattern.compile("([0-9a-fA-F]{2}[:]){5}([0-9a-fA-F]{2})");

    public static String getDeviceId(Context context) {
        String deviceId = "";

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (androidId != null && !androidId.isEmpty()) {
                // Keeps only the first twelve characters before upper-casing, e.g.
                // "abcdef0123456789" becomes "ABCDEF012345"; shorter ids are kept whole.
                if (androidId.length() > 12)
                    androidId = androidId.substring(0, 12);

                deviceId = androidId.toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing, empty or unreadable Android ID falls back to a fixed twelve-character string,
        // so the result is never empty.
        if (deviceId.isEmpty())
            deviceId = "000000000000";

        return deviceId;
    }

    public static String getIpFromMac(String macAddress) {
        String ipAddress = "";

        try {
            // Each table line has its colons removed and is upper-cased before the contains check,
            // while macAddress is used as given; so "AABBCCDDEEFF" matches a line holding
            // "aa:bb:cc:dd:ee:ff", but the colon form "AA:BB:CC:DD:EE:FF" never matches.
            if(macAddress != null && !macAddress.isEmpty()) {
                String line;
                BufferedReader bufferedReader = null;
                Process process = null;
                try{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Starting from Android 10
                        process = Runtime.getRuntime().exec("ip neigh show");//Similar to the command "arp" used on older version
                        bufferedReader = new BufferedReader((new InputStreamReader(process.getInputStream(), "UTF-8")));
                    } else //Before to Android 10
                        bufferedReader = new BufferedReader(new FileReader(new File("/proc/net/arp")));

                    // The first matching line that contains an IPv4 address ends the scan; a
                    // matching line without one is skipped and reading continues.
                    while ((line = bufferedReader.readLine()) != null) {
                        // Is in right line
                        if (line.replace(":", "").toUpperCase().contains(macAddress)) {
                            // Extract IP address
                            Matcher matcher = ipPattern.matcher(line);
                            if (matcher.find()) {
                                ipAddress = matcher.group();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    close(bufferedReader, process);
                }

                // Probe in the second way if the first way failed
                if(ipAddress.isEmpty())
                {
                    // Reads the table again through the same branch as the first attempt; this
                    // runs only when the first scan gave no address.
                    try{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Starting from Android 10
                            process = Runtime.getRuntime().exec("ip neigh show");//Similar to the command "arp" used on older version
                            bufferedReader = new BufferedReader((new InputStreamReader(process.getInputStream(), "UTF-8")));
                        } else //Before to Android 10
                            bufferedReader = new BufferedReader(new FileReader(new File("/proc/net/arp")));

                        while ((line = bufferedReader.readLine()) != null) {
                            // Is in right line
                            if (line.replace(":", "").toUpperCase().contains(macAddress)) {
                                // Extract IP address
                                Matcher matcher = ipPattern.matcher(line);
                                if (matcher.find()) {
                                    ipAddress = matcher.group();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        close(bufferedReader, process);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null or empty MAC, a failed read and an address that was not found all end here, so
        // the caller always gets a non-empty address.
        if(ipAddress.isEmpty())
            ipAddress = "127.0.0.1"; // Set IP Address to Localhost

        return ipAddress;
    }

    /**
     * Closes the table's reader and ends the command, which is waited for only once its output has
     * been read, so a table larger than the pipe cannot block it.
     */
    private static void close(BufferedReader reader, Process process) {
        try {
            if (reader != null)
                reader.close();

            if (process != null) {
                // Destroying first means waitFor only waits for the termination just requested,
                // not for the command to finish on its own.
                process.destroy();
                process.waitFor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
