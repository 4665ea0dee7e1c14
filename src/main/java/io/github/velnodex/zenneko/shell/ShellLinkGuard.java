/*
 * Decides how the shell treats each navigation URL: the page loads it as is (PASS), loads a
 * rewritten http(s) URL instead (LOAD), hands it to another app (EXTERNAL), or drops it (BLOCK).
 * resolve is the entry point and caches each decision. decide first runs the prefix rewrite rules
 * from config, then branches on the scheme; in anti-jump mode it converts intent, market and other
 * non-web links to http(s). Each LOAD target is cached as PASS so the follow-up navigation to it
 * is not rewritten again, and a repeated identical LOAD within a short window becomes BLOCK to
 * stop redirect loops.
 */
package io.github.velnodex.zenneko.shell;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ShellLinkGuard {
    static final int KIND_PASS = 0;
    static final int KIND_LOAD = 1;
    static final int KIND_EXTERNAL = 2;
    static final int KIND_BLOCK = 3;

    private static final int MAX_RULE_HOPS = 4;
    private static final long LOAD_LOOP_WINDOW_MS = 2_500L;
    private static final int CACHE_SIZE = 64;

    private static final Set<String> FALLBACK_PARAMS = new HashSet<>(Arrays.asList(
            "url", "uri", "u", "target", "target_url", "targeturl",
            "redirect", "redirect_url", "redirecturl", "redirect_uri",
            "link", "jump", "jumpurl", "goto", "go", "openurl", "open_url",
            "fallback", "fallback_url", "fallbackurl", "browser_fallback_url",
            "callback", "callbackurl", "return_url", "returnurl", "tourl", "to"));

    private static final Set<String> CONTACT_SCHEMES = new HashSet<>(Arrays.asList(
            "tel", "mailto", "sms", "smsto", "mms", "geo", "maps"));

    private static final Pattern HTTP_URL = Pattern.compile("https?://[^\\s\"'<>\\\\]+", Pattern.CASE_INSENSITIVE);

    /**
     * Immutable decision; url is set only for LOAD and EXTERNAL and is null for PASS and BLOCK.
     */
    static final class Result {
        final int kind;
        final String url;

        private Result(int kind, String url) {
            this.kind = kind;
            this.url = url;
        }

        static Result pass() {
            return new Result(KIND_PASS, null);
        }

        static Result load(String url) {
            return new Result(KIND_LOAD, url);
        }

        static Result external(String url) {
            return new Result(KIND_EXTERNAL, url);
        }

        static Result block() {
            return new Result(KIND_BLOCK, null);
        }
    }

    private static final class Rule {
        final String from;
        final String to;

        Rule(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    private final boolean antiJump;
    private final boolean allowExternal;
    private final String sameSiteHost;
    private final List<Rule> rules;

    /**
     * Access-ordered LinkedHashMap with removeEldestEntry, so it works as an LRU cache of at most
     * 64 decisions; get also refreshes an entry's recency.
     */
    private final LinkedHashMap<String, Result> cache = new LinkedHashMap<String, Result>(CACHE_SIZE, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Result> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * Loop-detection state: the raw URL, the rewritten target and the millisecond time of the last
     * LOAD that resolve returned.
     */
    private String lastLoadRaw;
    private String lastLoadTarget;
    private long lastLoadAt;

    ShellLinkGuard(ShellConfig config) {
        this.antiJump = config.antiJump;
        this.allowExternal = config.allowExternal;
        // Host of the configured start URL; when it is null, isSameSite treats every URL as same
        // site.
        this.sameSiteHost = hostOf(config.url);
        this.rules = parseRules(config.linkRules);
    }

    /**
     * fromUse is part of the cache key because, under anti-jump, it changes the outcome for
     * contact schemes such as tel or mailto.
     */
    Result resolve(String rawUrl, boolean fromUse) {
        if (rawUrl == null) return Result.block();
        String raw = rawUrl.trim();
        if (raw.isEmpty()) return Result.block();

        String cacheKey = raw + '\n' + (fromUse ? '1' : '0');
        Result decision = cache.get(cacheKey);
        if (decision == null) {
            try {
                decision = decide(raw, fromUse);
            } catch (Throwable t) {
                decision = antiJump ? Result.block() : Result.external(raw);
            }
            cache.put(cacheKey, decision);
            // Target vua load duoc danh dau PASS de khong xu ly lai.
            if (decision.kind == KIND_LOAD && decision.url != null) {
                // Both fromUse variants are covered, so the target passes however it is reported.
                cache.put(decision.url + '\n' + '1', Result.pass());
                cache.put(decision.url + '\n' + '0', Result.pass());
            }
        }

        // Chan vong load: target y het lan vua load, dinh thoi gian -> kha nang tu redirect.
        if (decision.kind == KIND_LOAD && decision.url != null) {
            // A monotonic clock in milliseconds, so wall-clock changes do not affect the window
            // check.
            long now = System.nanoTime() / 1_000_000L;
            // This check also runs on cached decisions: resolving the same raw URL to the same
            // target twice within 2500 ms gives BLOCK the second time, and a block does not
            // refresh the timestamp.
            if (raw.equals(lastLoadRaw)
                    && decision.url.equals(lastLoadTarget)
                    && (now - lastLoadAt) < LOAD_LOOP_WINDOW_MS) {
                return Result.block();
            }
            lastLoadRaw = raw;
            lastLoadTarget = decision.url;
            lastLoadAt = now;
        }
        return decision;
    }

    /**
     * Applies the rewrite rules to the configured start URL but keeps the result only if it is
     * still http(s); null or blank input comes back unchanged.
     */
    String prepareInitialUrl(String url) {
        if (url == null || url.trim().isEmpty()) return url;
        String next = applyRules(url);
        return isHttpUrl(next) ? next : url;
    }

    private Result decide(String raw, boolean fromUse) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return Result.block();
        String url = applyRules(trimmed);

        String scheme = schemeOf(url);
        if (isHttpScheme(scheme)) return decideHttp(trimmed, url);
        // A URL with no scheme, such as a relative path, is blocked under anti-jump and otherwise
        // left to the page.
        if (scheme.isEmpty()) return antiJump ? Result.block() : Result.pass();
        if (CONTACT_SCHEMES.contains(scheme)) {
            if (antiJump && !fromUse) return Result.block();
            return Result.external(url);
        }
        // Without anti-jump, every other scheme goes to an outside app untouched; the conversion
        // below runs only in anti-jump mode.
        if (!antiJump) return Result.external(url);

        String resolved = convertScheme(url, scheme);
        if (resolved != null) {
            // Rules run again on the converted URL, and anything that does not end up as http(s)
            // is blocked.
            String rewritten = applyRules(resolved);
            if (isHttpUrl(rewritten)) return Result.load(rewritten);
        }
        return Result.block();
    }

    /**
     * PASS when no rule changed the URL, LOAD with the rewritten URL otherwise. Under anti-jump
     * the same-site check is skipped, so http(s) links always stay in the shell.
     */
    private Result decideHttp(String originalRaw, String url) {
        if (antiJump) {
            if (url.equals(originalRaw)) return Result.pass();
            return Result.load(url);
        }
        if (allowExternal && !isSameSite(url)) {
            return Result.external(url);
        }
        if (url.equals(originalRaw)) return Result.pass();
        return Result.load(url);
    }

    /**
     * intent URLs try their own fallback fields first and then the generic embedded-URL search;
     * market URLs only map to store web pages; any other scheme uses the generic search.
     */
    private String convertScheme(String url, String scheme) {
        if ("intent".equals(scheme)) {
            String fromIntent = fromIntent(url);
            if (fromIntent != null) return fromIntent;
            return findEmbeddedHttpUrl(url);
        }
        if ("market".equals(scheme)) {
            return marketToWeb(url);
        }
        return findEmbeddedHttpUrl(url);
    }

    /**
     * Reads the ';'-separated key=value pairs after '#' and decodes each value. An http(s)
     * browser_fallback_url, with or without the "S." prefix, wins; otherwise an http or https
     * scheme entry rebuilds the URL from the intent's own host, port, path and query. Returns null
     * if neither applies.
     */
    private static String fromIntent(String url) {
        Uri uri = Uri.parse(url);
        String fragment = uri.getEncodedFragment();
        if (fragment == null || fragment.isEmpty()) return null;
        String[] parts = fragment.split(";");
        String browserFallback = null;
        String forcedScheme = null;
        for (String part : parts) {
            int eq = part.indexOf('=');
            // eq <= 0 skips parts with no '=' and parts with an empty key, such as the leading
            // "Intent" marker.
            if (eq <= 0) continue;
            String key = part.substring(0, eq).trim();
            String value = safeDecode(part.substring(eq + 1).trim());
            if ("S.browser_fallback_url".equalsIgnoreCase(key)
                    || "browser_fallback_url".equalsIgnoreCase(key)) {
                browserFallback = value;
            } else if ("scheme".equalsIgnoreCase(key)) {
                forcedScheme = value.trim().toLowerCase(Locale.US);
            }
        }
        if (isHttpUrl(browserFallback)) return browserFallback.trim();
        if (isHttpScheme(forcedScheme) && uri.getHost() != null) {
            StringBuilder http = new StringBuilder();
            http.append(forcedScheme.toLowerCase(Locale.US)).append("://").append(uri.getHost());
            int port = uri.getPort();
            // getPort returns -1 when no port is given, so only an explicit port is copied.
            if (port > 0) http.append(':').append(port);
            String path = uri.getEncodedPath();
            if (path != null && !path.isEmpty()) http.append(path);
            String query = uri.getEncodedQuery();
            if (query != null && !query.isEmpty()) {
                http.append('?').append(query);
            }
            return http.toString();
        }
        return null;
    }

    private static String marketToWeb(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return null;
        try {
            if ("details".equalsIgnoreCase(host)) {
                String id = uri.getQueryParameter("id");
                if (id != null && !id.trim().isEmpty()) {
                    return "https://play.google.com/store/apps/details?id=" + Uri.encode(id.trim());
                }
            } else if ("search".equalsIgnoreCase(host)) {
                String q = uri.getQueryParameter("q");
                if (q != null && !q.trim().isEmpty()) {
                    return "https://play.google.com/store/search?q=" + Uri.encode(q.trim()) + "&c=apps";
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String findEmbeddedHttpUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String fragment = uri.getFragment();
            if (isHttpUrl(fragment)) return fragment.trim();
            for (String name : uri.getQueryParameterNames()) {
                if (name == null) continue;
                if (!FALLBACK_PARAMS.contains(name.toLowerCase(Locale.US))) continue;
                String value = uri.getQueryParameter(name);
                if (isHttpUrl(value)) return value.trim();
            }
        } catch (Throwable ignored) {}
        try {
            String decoded = Uri.decode(url);
            Matcher m = HTTP_URL.matcher(decoded);
            if (m.find()) {
                // The regex stops at whitespace, quotes, angle brackets and backslashes; trimUrl
                // then drops trailing punctuation the match may have picked up.
                String candidate = trimUrl(m.group());
                if (isHttpUrl(candidate)) return candidate;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private String applyRules(String url) {
        String current = url;
        Rule lastApplied = null;
        for (int i = 0; i < MAX_RULE_HOPS; i++) {
            RuleHit hit = applyRuleOnce(current, lastApplied);
            if (hit == null || hit.url.equals(current)) break;
            current = hit.url;
            lastApplied = hit.rule;
        }
        return current;
    }

    /**
     * Rules are tried in list order, longest prefix first, and matched case-insensitively at the
     * start; the first hit replaces that prefix with rule.to and keeps the rest of the URL.
     */
    private RuleHit applyRuleOnce(String url, Rule skip) {
        for (Rule rule : rules) {
            if (rule == skip) continue;
            if (url.regionMatches(true, 0, rule.from, 0, rule.from.length())) {
                return new RuleHit(rule, rule.to + url.substring(rule.from.length()));
            }
        }
        return null;
    }

    private static final class RuleHit {
        final Rule rule;
        final String url;

        RuleHit(Rule rule, String url) {
            this.rule = rule;
            this.url = url;
        }
    }

    /**
     * Each line holds one rule, "from -> to" or "from => to"; blank lines, lines starting with #
     * or //, and lines with an empty side are skipped. "->" is searched first, so "=>" counts only
     * on lines without "->".
     */
    private static List<Rule> parseRules(String text) {
        if (text == null || text.trim().isEmpty()) return Collections.emptyList();
        List<Rule> out = new ArrayList<>();
        for (String rawLine : text.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;
            int idx = line.indexOf("->");
            if (idx < 0) idx = line.indexOf("=>");
            if (idx <= 0) continue;
            String from = line.substring(0, idx).trim();
            String to = line.substring(idx + 2).trim();
            if (from.isEmpty() || to.isEmpty()) continue;
            out.add(new Rule(from, to));
        }
        // Longest from first, so a more specific prefix wins over a shorter one.
        Collections.sort(out, new Comparator<Rule>() {
            @Override
            public int compare(Rule a, Rule b) {
                return b.from.length() - a.from.length();
            }
        });
        return Collections.unmodifiableList(out);
    }

    private boolean isSameSite(String url) {
        String host = hostOf(url);
        if (sameSiteHost == null || host == null) return true;
        return stripWww(sameSiteHost).equalsIgnoreCase(stripWww(host))
                || stripWww(sameSiteHost).endsWith("." + stripWww(host))
                || stripWww(host).endsWith("." + stripWww(sameSiteHost));
    }

    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            return Uri.parse(url).getHost();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String stripWww(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    private static String schemeOf(String url) {
        try {
            String scheme = Uri.parse(url).getScheme();
            return scheme == null ? "" : scheme.toLowerCase(Locale.US);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isHttpScheme(String scheme) {
        return "http".equals(scheme) || "https".equals(scheme);
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) return false;
        String value = url.trim();
        return value.length() > 7
                && (value.regionMatches(true, 0, "http://", 0, 7)
                || value.regionMatches(true, 0, "https://", 0, 8));
    }

    private static String safeDecode(String value) {
        try {
            return Uri.decode(value);
        } catch (Throwable ignored) {
            return value;
        }
    }

    private static String trimUrl(String url) {
        int end = url.length();
        while (end > 0) {
            char c = url.charAt(end - 1);
            if (c == '.' || c == ',' || c == ';' || c == ')' || c == ']' || c == '}' || c == '\'' || c == '"') {
                end--;
            } else {
                break;
            }
        }
        return url.substring(0, end);
    }
}
