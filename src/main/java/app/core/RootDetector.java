/*
 * Guesses whether the device is rooted using independent heuristics. It runs whoami and id, checks
 * whether several system paths are writable by this process, searches for su or sudo on PATH and
 * in fixed directories, and asks PackageManager for listed packages. isDeviceRooted combines them
 * with short-circuit OR in that order, so it stops at the first positive check. All members are
 * static and keep no state between calls.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class RootDetector {

    private static final String[] suBinaryNames = {
            "su",
            "sudo",
    };

    private static final String[] suDirectories = {
            "/system/",
            "/system/xbin/",
            "/system/bin/",
            "/sbin/",
            "/su/bin/",
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbni/",
            "/system/sd/xbin/",
    };

    private static final String[] writablePaths = {
            "/",
            "/data/",
            "/system/",
            "/etc/",
    };

    private static final String[] rootPackages = {
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.zachspong.temprootremovejb",
            "com.ramdroid.appquarantine",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer",
            "com.saurik.substrate",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.formyhm.hiderootPremium",
            "com.formyhm.hideroot"
    };

    private static boolean hasRootPackages(Context context) {
        PackageManager pm = context.getPackageManager();

        if (pm == null) return false;

        for (String rootPackage : rootPackages) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means one was found.
                pm.getPackageInfo(rootPackage, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return false;
    }

    private static boolean hasSuBinary() {
        for (String suBinary : suBinaryNames) {
            File f = new File(suBinary);

            // PATH is split on ':' and each entry is tried before the fixed directories.
            String paths = System.getenv().get("PATH");

            if (paths != null && !paths.isEmpty()) {

                StringTokenizer ut = new StringTokenizer(paths, ":");
                while (ut.hasMoreTokens()) {
                    String t = ut.nextToken();

                    // An entry such as "/system/bin" becomes "/system/bin/su".
                    if (!t.endsWith("/")) t += "/";
                    f = new File(t + suBinary);

                    if (f.exists()) {
                        return true;
                    }
                }
            }

            for (String searchPath : suDirectories) {
                if (!searchPath.endsWith("/")) searchPath += "/";

                f = new File(searchPath + suBinary);

                if (f.exists()) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean hasRootUid() {
        String id = runCommand("id");

        if (id == null || id.isEmpty()) return false;

        // This is a plain substring test: any output containing "root", or a zero uid or gid as in
        // "uid=0(root)", counts as root.
        return id.contains("root") || id.contains("uid=0(") || id.contains("gid=0(");
    }

    private static boolean hasWritablePath() {
        for (String path : writablePaths) {
            File f = new File(path);

            // canWrite reflects the access of this app's own process.
            if (f.exists() && f.canWrite()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDeviceRooted(Context context) {
        return isRootUser() ||
                hasRootUid() ||
                hasWritablePath() ||
                hasSuBinary() ||
                hasRootPackages(context);
    }

    private static boolean isRootUser() {
        String cmd = runCommand("whoami");
        // A command that could not run yields null and counts as not root.
        return cmd != null && cmd.contains("root");
    }

    private static String runCommand(String... str) {
        StringBuilder response = new StringBuilder();
        ProcessBuilder builder = new ProcessBuilder(str);
        // Merging stderr into stdout means a single reader drains all output, so the child cannot
        // block on an unread error pipe.
        builder.redirectErrorStream(true);

        Process p = null;
        try {
            p = builder.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String line;
            while((line = reader.readLine()) != null) {
                response.append(line);
                response.append("\n");
            }

            // Output is read fully before waiting, because waiting first could stall once the pipe
            // buffer fills.
            p.waitFor();
            return response.toString();
        } catch (IOException ex) {
            return null;
        } catch (InterruptedException ex) {
            return null;
        } finally {
            // destroy runs on every path, including after a failed read.
            if (p != null)
                p.destroy();
        }
    }
}
