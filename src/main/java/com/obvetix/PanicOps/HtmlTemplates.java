/*
 * Builds complete HTML pages as strings: a pairing-success page that stores the issued token in
 * browser localStorage and then redirects, a revoked-session page, a page presenting a pairing
 * code with its QR image and link, and the main page filled in from a bundled index.html template.
 * Each builder picks the translation map for the requested language from WEB_I18N, falling back to
 * the DEFAULT_LANG map, and reads strings through tr with a built-in fallback text. Translated
 * text and most caller values go through escHtml for markup or escJs for script strings. The index
 * template is read from the classpath on first use and kept in a static field.
 */
package com.obvetix.PanicOps;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.obvetix.PanicOps.WebUtils.DEFAULT_LANG;
import static com.obvetix.PanicOps.WebUtils.WEB_I18N;
import static com.obvetix.PanicOps.WebUtils.escHtml;
import static com.obvetix.PanicOps.WebUtils.escJs;
import static com.obvetix.PanicOps.WebUtils.tr;

class HtmlTemplates {
    /**
     * Null until the first read attempt; after a read that throws it holds the error message,
     * which is then returned on every later call.
     */
    private static String indexTemplate = null;

    /**
     * Returns the cached template text, reading the whole resource as UTF-8 on the first call.
     */
    private static String loadIndexTemplate() {
        if (indexTemplate != null) {
            return indexTemplate;
        }

        // try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream inputStream = HtmlTemplates.class.getResourceAsStream("/index.html")) {
            // A missing resource returns an error string without caching it, so the next call
            // looks on the classpath again.
            if (inputStream == null) {
                return "Error: index.html not found in classpath";
            }

            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as a single token.
            Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
            // An empty resource has no token, so the cached template becomes the empty string
            // rather than staying null.
            indexTemplate = scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            e.printStackTrace();
            // This message becomes the index page body; the placeholder replacements in
            // buildIndexHtml find nothing to change in it.
            indexTemplate = "Error loading index.html: " + e.getMessage();
        }

        return indexTemplate;
    }

    /**
     * Builds the page shown after a device pairs: it shows the device name, and an inline script
     * stores token and deviceName in localStorage under panicops_token and panicops_device_name,
     * then after 800 ms navigates to /?lang= with the same language.
     */
    static String buildPairSuccessHtml(String lang, String deviceName, String token) {
        // An unknown language code uses the DEFAULT_LANG map instead of failing.
        Map<String, String> i18n = WEB_I18N.containsKey(lang) ? WEB_I18N.get(lang) : WEB_I18N.get(DEFAULT_LANG);
        // Escaped once and reused for both the sentence and the name badge.
        String name = escHtml(deviceName);
        // The translated sentence is escaped before its %s is replaced by the already-escaped
        // name, so the name is not escaped twice: for deviceName A&B the sentence receives
        // A&amp;B. The script uses the raw deviceName through escJs instead, because there it sits
        // inside a single-quoted JavaScript string rather than markup. The page title and the
        // heading read the same key but carry different fallback texts.
        return "<!doctype html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + escHtml(tr(i18n, "panicops.web.pair_success_title", "Panic Ops Pair Success")) + "</title>"
                + "<style>"
                + "* { margin: 0; padding: 0; box-sizing: border-box; }"
                + "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', Arial, sans-serif; background: linear-gradient(135deg, #0f172a 0%, #1e293b 100%); min-height: 100vh; display: flex; flex-direction: column; align-items: center; justify-content: center; padding: 20px; color: #e2e8f0; }"
                + ".container { max-width: 500px; width: 100%; text-align: center; }"
                + ".logo { font-size: 2.5rem; font-weight: 700; margin-bottom: 2.5rem; background: linear-gradient(90deg, #3b82f6, #8b5cf6); -webkit-background-clip: text; -webkit-text-fill-color: transparent; letter-spacing: -0.5px; }"
                + ".success-card { background: rgba(30, 41, 59, 0.8); backdrop-filter: blur(10px); border: 1px solid rgba(100, 116, 139, 0.2); border-radius: 16px; padding: 2.5rem; margin-bottom: 2rem; box-shadow: 0 20px 40px rgba(0, 0, 0, 0.3); }"
                + ".success-icon { width: 80px; height: 80px; margin: 0 auto 1.5rem; background: linear-gradient(135deg, #10b981, #34d399); border-radius: 50%; display: flex; align-items: center; justify-content: center; font-size: 2.5rem; }"
                + ".success-title { font-size: 1.5rem; font-weight: 600; margin-bottom: 1rem; color: #f1f5f9; }"
                + ".success-text { color: #94a3b8; line-height: 1.6; margin-bottom: 1.5rem; font-size: 1.1rem; }"
                + ".device-name { display: inline-block; background: rgba(59, 130, 246, 0.1); border: 1px solid rgba(59, 130, 246, 0.3); padding: 0.5rem 1rem; border-radius: 8px; margin: 0.5rem 0; font-weight: 600; color: #60a5fa; }"
                + ".redirecting { color: #94a3b8; font-size: 0.95rem; margin-top: 1.5rem; display: flex; align-items: center; justify-content: center; gap: 0.5rem; }"
                + ".spinner { width: 16px; height: 16px; border: 2px solid rgba(100, 116, 139, 0.3); border-top-color: #3b82f6; border-radius: 50%; animation: spin 1s linear infinite; }"
                + "@keyframes spin { to { transform: rotate(360deg); } }"
                + ".footer { margin-top: 2rem; color: #64748b; font-size: 0.875rem; }"
                + "</style></head><body>"
                + "<div class='container'>"
                + "<div class='logo'>Panic Ops</div>"
                + "<div class='success-card'>"
                + "<div class='success-icon'>✓</div>"
                + "<h2 class='success-title'>" + escHtml(tr(i18n, "panicops.web.pair_success_title", "配对成功")) + "</h2>"
                + "<p class='success-text'>" + escHtml(tr(i18n, "panicops.web.pair_success_device", "设备配对成功: %s")).replace("%s", name) + "</p>"
                + "<div class='device-name'>" + name + "</div>"
                + "<div class='redirecting'><div class='spinner'></div> " + escHtml(tr(i18n, "panicops.web.redirecting", "正在跳转到控制面板...")) + "</div>"
                + "</div>"
                + "<p class='footer'>Panic Ops © 2026</p>"
                + "</div>"
                + "<script>"
                + "localStorage.setItem('panicops_token','" + escJs(token) + "');"
                + "localStorage.setItem('panicops_device_name','" + escJs(deviceName) + "');"
                + "setTimeout(function(){location.href='/?lang=" + escJs(lang) + "'},800);"
                + "</script></body></html>";
    }

    /**
     * Builds the fixed page shown when a session has been revoked; only the language varies. The
     * page title stays in English whatever the language, and the button links back to the root
     * path.
     */
    static String buildKickedHtml(String lang) {
        Map<String, String> i18n = WEB_I18N.containsKey(lang) ? WEB_I18N.get(lang) : WEB_I18N.get(DEFAULT_LANG);
        return "<!doctype html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>Panic Ops - Access Denied</title>"
                + "<style>"
                + "* { margin: 0; padding: 0; box-sizing: border-box; }"
                + "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: linear-gradient(135deg, #7f1d1d 0%, #991b1b 100%); min-height: 100vh; display: flex; align-items: center; justify-content: center; padding: 20px; }"
                + ".container { max-width: 500px; width: 100%; text-align: center; }"
                + ".card { background: rgba(127, 29, 29, 0.9); backdrop-filter: blur(10px); border: 1px solid rgba(254, 202, 202, 0.2); border-radius: 20px; padding: 3rem; box-shadow: 0 25px 50px rgba(0, 0, 0, 0.4); }"
                + ".icon { width: 100px; height: 100px; margin: 0 auto 1.5rem; background: linear-gradient(135deg, #dc2626, #ef4444); border-radius: 50%; display: flex; align-items: center; justify-content: center; font-size: 3.5rem; color: white; box-shadow: 0 10px 20px rgba(220, 38, 38, 0.3); }"
                + ".title { font-size: 2rem; font-weight: 700; color: white; margin-bottom: 1rem; letter-spacing: -0.5px; }"
                + ".message { color: #fecaca; line-height: 1.6; font-size: 1.125rem; margin-bottom: 2rem; }"
                + ".details { background: rgba(220, 38, 38, 0.2); border: 1px solid rgba(254, 202, 202, 0.1); border-radius: 10px; padding: 1rem; margin-top: 1.5rem; text-align: left; }"
                + ".details p { color: #fca5a5; font-size: 0.9rem; margin-bottom: 0.5rem; }"
                + ".return-btn { display: inline-block; background: white; color: #991b1b; text-decoration: none; padding: 0.75rem 1.5rem; border-radius: 8px; font-weight: 600; margin-top: 1.5rem; transition: all 0.2s; border: 2px solid transparent; }"
                + ".return-btn:hover { background: #fef2f2; transform: translateY(-2px); box-shadow: 0 5px 15px rgba(0, 0, 0, 0.2); }"
                + "@media (max-width: 640px) { .card { padding: 2rem; } .title { font-size: 1.75rem; } }"
                + "</style></head><body>"
                + "<div class='container'>"
                + "<div class='card'>"
                + "<div class='icon'>✕</div>"
                + "<h1 class='title'>" + escHtml(tr(i18n, "panicops.web.kicked.title", "Access Denied")) + "</h1>"
                + "<p class='message'>" + escHtml(tr(i18n, "panicops.web.kicked.message", "Your session was revoked by the server administrator.")) + "</p>"
                + "<div class='details'>"
                + "<p>• " + escHtml(tr(i18n, "panicops.web.kicked.detail1", "Your session has been terminated")) + "</p>"
                + "<p>• " + escHtml(tr(i18n, "panicops.web.kicked.detail2", "Re-authentication is required for access")) + "</p>"
                + "<p>• " + escHtml(tr(i18n, "panicops.web.kicked.detail3", "Contact the administrator if this is unexpected")) + "</p>"
                + "</div>"
                + "<a href='/' class='return-btn'>" + escHtml(tr(i18n, "panicops.web.kicked.back", "Back to login")) + "</a>"
                + "</div>"
                + "</div></body></html>";
    }

    /**
     * Builds the page presenting a pairing code for playerName, with its QR image, the code text,
     * a link, and a button that reloads the page. playerName and code are HTML-escaped, while
     * pairUrl and qrImageUrl are placed into the href and src attributes as given, so callers pass
     * them already in attribute-ready form.
     */
    static String buildLatestQrHtml(String lang, String playerName, String code, String pairUrl, String qrImageUrl) {
        Map<String, String> i18n = WEB_I18N.containsKey(lang) ? WEB_I18N.get(lang) : WEB_I18N.get(DEFAULT_LANG);
        // The latest_qr_title key fills both the page title and the subtitle, and pair_code_label
        // fills both the card heading and the code label; their differing fallbacks only show when
        // the key is absent from the map.
        return "<!doctype html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>" + escHtml(tr(i18n, "panicops.web.latest_qr_title", "Panic Ops - 最新配对二维码")) + "</title>"
                + "<style>"
                + "* { margin: 0; padding: 0; box-sizing: border-box; }"
                + "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; background: linear-gradient(135deg, #0f172a 0%, #1e293b 100%); min-height: 100vh; padding: 20px; color: #e2e8f0; }"
                + ".header { text-align: center; margin-bottom: 2.5rem; padding-top: 2rem; }"
                + ".logo { font-size: 2.5rem; font-weight: 700; background: linear-gradient(90deg, #3b82f6, #8b5cf6); -webkit-background-clip: text; -webkit-text-fill-color: transparent; letter-spacing: -0.5px; }"
                + ".subtitle { color: #94a3b8; font-size: 1rem; margin-top: 0.5rem; }"
                + ".container { max-width: 800px; margin: 0 auto; }"
                + ".qr-card { background: rgba(30, 41, 59, 0.8); backdrop-filter: blur(10px); border: 1px solid rgba(100, 116, 139, 0.2); border-radius: 20px; padding: 2.5rem; box-shadow: 0 20px 40px rgba(0, 0, 0, 0.3); margin-bottom: 2rem; }"
                + ".card-header { display: flex; align-items: center; justify-content: space-between; margin-bottom: 2rem; flex-wrap: wrap; gap: 1rem; }"
                + ".card-title { font-size: 1.5rem; font-weight: 600; color: #f1f5f9; }"
                + ".player-info { display: flex; align-items: center; gap: 1rem; margin-bottom: 1.5rem; padding: 1rem; background: rgba(15, 23, 42, 0.5); border-radius: 12px; }"
                + ".player-icon { width: 40px; height: 40px; background: linear-gradient(135deg, #3b82f6, #8b5cf6); border-radius: 50%; display: flex; align-items: center; justify-content: center; }"
                + ".player-name { font-weight: 600; font-size: 1.125rem; }"
                + ".code-section { display: flex; align-items: center; gap: 2rem; margin-bottom: 2rem; flex-wrap: wrap; }"
                + ".qr-container { flex-shrink: 0; }"
                + ".qr-code { width: 220px; height: 220px; border-radius: 12px; border: 2px solid rgba(100, 116, 139, 0.3); padding: 10px; background: white; box-shadow: 0 8px 20px rgba(0, 0, 0, 0.2); }"
                + ".code-info { flex: 1; min-width: 300px; }"
                + ".code-label { color: #94a3b8; font-size: 0.875rem; margin-bottom: 0.5rem; }"
                + ".code-value { font-size: 2.5rem; font-weight: 700; letter-spacing: 2px; color: #10b981; margin-bottom: 0.5rem; font-family: 'Courier New', monospace; }"
                + ".code-expiry { color: #f59e0b; font-size: 0.875rem; margin-bottom: 1.5rem; }"
                + ".code-expiry:before { content: '⏱ '; }"
                + ".buttons { display: flex; gap: 1rem; flex-wrap: wrap; }"
                + ".btn { display: inline-flex; align-items: center; justify-content: center; gap: 0.5rem; padding: 0.875rem 1.5rem; border-radius: 10px; font-weight: 600; text-decoration: none; transition: all 0.2s; border: none; font-size: 0.95rem; cursor: pointer; }"
                + ".btn-primary { background: linear-gradient(135deg, #3b82f6, #2563eb); color: white; }"
                + ".btn-primary:hover { transform: translateY(-2px); box-shadow: 0 5px 15px rgba(37, 99, 235, 0.3); }"
                + ".btn-secondary { background: rgba(100, 116, 139, 0.2); color: #cbd5e1; border: 1px solid rgba(100, 116, 139, 0.3); }"
                + ".btn-secondary:hover { background: rgba(100, 116, 139, 0.3); transform: translateY(-2px); }"
                + ".btn-icon { font-size: 1.125rem; }"
                + ".instructions { background: rgba(15, 23, 42, 0.5); border-radius: 12px; padding: 1.5rem; margin-top: 2rem; }"
                + ".instructions h3 { color: #f1f5f9; margin-bottom: 1rem; }"
                + ".instructions ol { padding-left: 1.5rem; color: #94a3b8; line-height: 1.6; }"
                + ".instructions li { margin-bottom: 0.5rem; }"
                + ".footer { text-align: center; color: #64748b; font-size: 0.875rem; margin-top: 3rem; padding-top: 2rem; border-top: 1px solid rgba(100, 116, 139, 0.2); }"
                + "@media (max-width: 768px) { .code-section { flex-direction: column; align-items: center; text-align: center; }.qr-code { width: 200px; height: 200px; }.code-value { font-size: 2rem; } }"
                + "</style></head><body>"
                + "<div class='container'>"
                + "<div class='header'>"
                + "<div class='logo'>Panic Ops</div>"
                + "<p class='subtitle'>" + escHtml(tr(i18n, "panicops.web.latest_qr_title", "设备配对系统")) + "</p>"
                + "</div>"
                + "<div class='qr-card'>"
                + "<div class='card-header'>"
                + "<h2 class='card-title'>" + escHtml(tr(i18n, "panicops.web.pair_code_label", "配对代码")) + "</h2>"
                + "</div>"
                + "<div class='player-info'>"
                + "<div class='player-icon'>👤</div>"
                + "<div>"
                + "<div class='code-label'>" + escHtml(tr(i18n, "panicops.web.player_label", "玩家")) + "</div>"
                + "<div class='player-name'>" + escHtml(playerName) + "</div>"
                + "</div>"
                + "</div>"
                + "<div class='code-section'>"
                + "<div class='qr-container'>"
                + "<img src='" + qrImageUrl + "' alt='QR Code' class='qr-code' />"
                + "</div>"
                + "<div class='code-info'>"
                + "<div class='code-label'>" + escHtml(tr(i18n, "panicops.web.pair_code_label", "配对代码 (5分钟有效)")) + "</div>"
                + "<div class='code-value'>" + escHtml(code) + "</div>"
                + "<div class='code-expiry'>" + escHtml(tr(i18n, "panicops.web.pair_code_expiry", "5分钟内有效")) + "</div>"
                + "<div class='buttons'>"
                + "<a href='" + pairUrl + "' class='btn btn-primary'><span class='btn-icon'>🔗</span> " + escHtml(tr(i18n, "panicops.web.open_pair_url", "打开配对链接")) + "</a>"
                + "<a href='javascript:location.reload()' class='btn btn-secondary'><span class='btn-icon'>🔄</span> " + escHtml(tr(i18n, "panicops.web.generate_new_code", "生成新代码")) + "</a>"
                + "</div>"
                + "</div>"
                + "</div>"
                + "<div class='instructions'>"
                + "<h3>" + escHtml(tr(i18n, "panicops.web.instructions", "使用说明")) + "</h3>"
                + "<ol>"
                + "<li>" + escHtml(tr(i18n, "panicops.web.instruction1", "使用手机扫描上方二维码")) + "</li>"
                + "<li>" + escHtml(tr(i18n, "panicops.web.instruction2", "或点击上方链接完成设备配对")) + "</li>"
                + "<li>" + escHtml(tr(i18n, "panicops.web.instruction3", "代码有效期为5分钟，超时需重新生成")) + "</li>"
                + "</ol>"
                + "</div>"
                + "</div>"
                + "<div class='footer'>Panic Ops © 2026 | " + escHtml(tr(i18n, "panicops.web.secure_connection", "安全加密连接")) + "</div>"
                + "</div>"
                + "</body></html>";
    }

    /**
     * Fills the index template for lang in two passes: fixed ${...} placeholders first, then every
     * ${i18n('key')} or ${i18n('key', 'fallback')} token.
     */
    static String buildIndexHtml(String lang) {
        // String.replace returns new strings, so the replacements below never alter the cached
        // template shared by later calls.
        String template = loadIndexTemplate();

        Map<String, String> i18n = WEB_I18N.containsKey(lang) ? WEB_I18N.get(lang) : WEB_I18N.get(DEFAULT_LANG);

        template = template.replace("${title}", escHtml(tr(i18n, "panicops.web.title", "Panic Ops")));
        // The cookie name constant is inserted as is, without escaping.
        template = template.replace("${WebControlBridge.DEVICE_COOKIE}", WebControlBridge.DEVICE_COOKIE);
        template = template.replace("${WebUtils.DEFAULT_LANG}", DEFAULT_LANG);
        // lang is JavaScript-escaped first and then HTML-escaped, so both escapes apply to the
        // inserted value.
        template = template.replace("${lang}", escHtml(escJs(lang)));
        // Both localStorage placeholders are filled with empty strings.
        template = template.replace("${localStorageToken}", "");
        template = template.replace("${localStorageDeviceName}", "");

        // The whole selected map goes into the page as JSON, giving its scripts every key, not
        // only those named in tokens; this runs before the token scan below, so that scan also
        // passes over the JSON text.
        template = template.replace("${jsonI18n}", new Gson().toJson(i18n));

        // Group 1 is the key, which cannot contain a single quote; group 2 is the optional
        // fallback, which may be empty, and whitespace is allowed only after the comma.
        Pattern pattern = Pattern.compile("\\$\\{i18n\\('([^']+)'(?:,\\s*'([^']*)')?\\)}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String key = matcher.group(1);
            String fallback = matcher.group(2);
            // Lookup order is the map value, then the fallback, then the key itself:
            // ${i18n('panicops.web.x', 'X')} with no map entry gives X, and
            // ${i18n('panicops.web.x')} gives panicops.web.x.
            String val = i18n.get(key);
            if (val == null) {
                // An empty fallback written as '' is matched as an empty group, not null, so it
                // yields an empty string rather than the key.
                val = fallback != null ? fallback : key;
            }
            // quoteReplacement keeps any $ or \ in translated text literal; without it
            // appendReplacement would read them as group references or escapes and could throw.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(escHtml(val)));
        }
        // Copies the text after the last token, or the whole template when no token matched.
        matcher.appendTail(sb);

        return sb.toString();
    }
}
