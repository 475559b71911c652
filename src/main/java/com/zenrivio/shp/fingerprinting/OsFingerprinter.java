/*
 * Estimates a host's OS family by running the system ping binary once and reading the TTL from its
 * text output. pingHost returns the combined output, or an empty string on an I/O error. detectOs
 * takes the first "ttl=N" in that text and maps N through OsType's lookup table, and falls back to
 * ERROR when no TTL appears.
 */
package com.zenrivio.shp.fingerprinting;

import com.zenrivio.shp.internal.LocaleUtils;
import com.zenrivio.shp.internal.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OsFingerprinter {

    // Guesses the OS family from the TTL of a single ping reply
    public static Enum detectOs(String hostname) {
        String ping = pingHost(hostname);

        Pattern pattern = Pattern.compile("ttl=(\\d+)");
        Matcher matcher = pattern.matcher(ping);
        if (matcher.find()) {
            // Only exact TTLs in the table map: "ttl=64" gives LINUX, while "ttl=57" gives null,
            // not UNKNOWN.
            return OsType.fromTtl(Integer.parseInt(matcher.group(1)));
        }
        return OsType.valueOf("ERROR");
    }

    private static String pingHost(String host) {
        Process process = null;
        try {
            String command = "/system/bin/ping";
            // Error output is merged into standard output so that a single read sees both. The
            // finally block destroys the process even when reading fails.
            process = new ProcessBuilder().command(command, "-c 1", "-w 100", host).redirectErrorStream(true).start();
            return LocaleUtils.readStream(process.getInputStream());

        } catch (IOException e) {
            Logger.logInfoException(e);
            return "";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public enum OsType {

        WINDOWS(128),
        LINUX(64),
        UNKNOWN(255),
        ERROR(-1);

        /**
         * Filled once in the static block, after all constants exist. Each constant's TTL is
         * distinct, so no entry overwrites another.
         */
        private static final Map<Integer, OsType> byTtl = new HashMap<Integer, OsType>();

        static {
            for (OsType type : OsType.values()) {
                byTtl.put(type.ttl, type);
            }
        }

        private final int ttl;

        OsType(int ttl) {
            this.ttl = ttl;
        }

        public static OsType fromTtl(int ttl) {
            return byTtl.get(ttl);
        }
    }
}
