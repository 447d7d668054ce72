package com.obvetix.PanicOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers shared by the router and the page templates. The web texts are read from the mod's own
 * lang files, so chat and pages translate from one source.
 */
class WebUtils {
    static final String DEFAULT_LANG = "en_us";
    static final Map<String, Map<String, String>> WEB_I18N = new HashMap<>();
    private static final String DEFAULT_DEVICE_NAME = "Web Device";
    private static final int MAX_DEVICE_NAME_LENGTH = 32;

    static {
        WEB_I18N.put("en_us", loadLang("en_us"));
        WEB_I18N.put("zh_cn", loadLang("zh_cn"));
    }

    /** Reads assets/panicops/lang/LANG.lang: one key=value a line, # starts a comment. */
    private static Map<String, String> loadLang(String lang) {
        Map<String, String> texts = new HashMap<>();
        try (InputStream in = WebUtils.class.getResourceAsStream("/assets/panicops/lang/" + lang + ".lang")) {
            if (in == null) {
                return texts;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    texts.put(line.substring(0, eq).trim(), line.substring(eq + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return texts;
    }

    static String tr(Map<String, String> i18n, String key, String fallback) {
        String text = i18n == null ? null : i18n.get(key);
        return text == null ? fallback : text;
    }

    static String escHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** For a value inside a quoted JavaScript string literal within a page. */
    static String escJs(String text) {
        if (text == null) return "";
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
    }

    /**
     * Maps a lang value (en_us, zh_cn) or a language tag (zh-CN, zh, en-US, zh-CN;q=0.9) to one of
     * the supported langs; anything else is DEFAULT_LANG.
     */
    static String normalizeLang(String raw) {
        if (raw == null) return DEFAULT_LANG;
        String tag = raw.split(";")[0].trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return tag.equals("zh") || tag.startsWith("zh_") ? "zh_cn" : DEFAULT_LANG;
    }

    static String sanitizeDeviceName(String raw) {
        String name = raw == null ? "" : raw.replaceAll("\\p{Cntrl}", "").trim();
        if (name.isEmpty()) return DEFAULT_DEVICE_NAME;
        return name.length() > MAX_DEVICE_NAME_LENGTH ? name.substring(0, MAX_DEVICE_NAME_LENGTH).trim() : name;
    }

    static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This machine's first site-local IPv4 address, else 127.0.0.1. */
    static String detectLanIp() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to read: fall back to loopback.
        }
        return "127.0.0.1";
    }
}
