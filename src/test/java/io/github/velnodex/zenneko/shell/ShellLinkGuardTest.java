/*
 * Builds guards from the shipped settings with anti-jump and the link rules replaced, then checks
 * each result's kind and URL. One set of rules covers the parser's edge cases. The other tests
 * check how anti-jump rewrites or blocks other schemes, and what leaves the app when anti-jump is
 * off.
 */
package io.github.velnodex.zenneko.shell;

import static io.github.velnodex.zenneko.shell.ShellLinkGuard.KIND_BLOCK;
import static io.github.velnodex.zenneko.shell.ShellLinkGuard.KIND_EXTERNAL;
import static io.github.velnodex.zenneko.shell.ShellLinkGuard.KIND_LOAD;
import static io.github.velnodex.zenneko.shell.ShellLinkGuard.KIND_PASS;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guard's rules and conversions, on the shipped settings with the fields a case needs changed. */
@RunWith(RobolectricTestRunner.class)
public class ShellLinkGuardTest {
    /**
     * The rules cover comment lines, a blank line, an empty source, an empty target, "=>" as a
     * separator, a CRLF ending, a chain from a.test to b.test to c.test, and a longer prefix
     * nested under a shorter one.
     */
    private static final String RULES = "# a comment\n"
            + "#top -> https://z.test/top\n"
            + "//cdn.test/ -> https://z.test/\n"
            + "\n"
            + " -> https://everything.test/\n"
            + "http://empty.test/ ->\n"
            + "http://a.test/ => http://b.test/\r\n"
            + "http://b.test/ -> https://c.test/\n"
            + "http://a.test/deep/ -> https://deep.test/\n";

    @Test
    public void parsesRules() {
        ShellLinkGuard open = guard(false, RULES);
        check(open, "http://a.test/x", KIND_EXTERNAL, "https://c.test/x");
        check(open, "http://a.test/deep/x", KIND_EXTERNAL, "https://deep.test/x");
        // Rules whose sources are "#top" and "//cdn.test/", and the rule with an empty source, are
        // expected to leave these links untouched.
        check(open, "#top", KIND_PASS, null);
        check(open, "//cdn.test/a", KIND_PASS, null);
        check(open, "https://example.com/a", KIND_PASS, null);
        // A rule with an empty target rewrites nothing, even with anti-jump on.
        check(guard(true, RULES), "http://empty.test/x", KIND_PASS, null);
    }

    @Test
    public void antiJumpConvertsOtherSchemes() {
        ShellLinkGuard guard = guard(true, "");
        // An intent with an https scheme is rebuilt as an https URL from its host, path and query,
        // and the package is dropped.
        check(guard, "intent://host.test/p?q=1#Intent;scheme=https;package=x;end", KIND_LOAD, "https://host.test/p?q=1");
        check(guard, "intent://host.test/p#Intent;scheme=app;end", KIND_BLOCK, null);
        // market details and search links become store web pages, and a search also gets c=apps
        // appended.
        check(guard, "market://details?id=com.example.app", KIND_LOAD,
                "https://play.google.com/store/apps/details?id=com.example.app");
        check(guard, "market://search?q=cats", KIND_LOAD, "https://play.google.com/store/search?q=cats&c=apps");
        // A jump parameter on an app link is percent-decoded and loaded as the target URL.
        check(guard, "app://open?jump=https%3A%2F%2Fm.test%2Fa", KIND_LOAD, "https://m.test/a");
        check(guard, "https://other.test/", KIND_PASS, null);
        // With anti-jump on, a relative link is blocked; with it off, the same link passes (see
        // the last test).
        check(guard, "/relative", KIND_BLOCK, null);
    }

    @Test
    public void withoutAntiJumpOtherSitesAndAppsGoOut() {
        ShellLinkGuard guard = guard(false, "");
        check(guard, "https://other.test/", KIND_EXTERNAL, "https://other.test/");
        // A host that is a subdomain of the start site is expected to stay in the WebView, unlike
        // other.test.
        check(guard, "https://m.example.com/", KIND_PASS, null);
        check(guard, "mailto:a@example.com", KIND_EXTERNAL, "mailto:a@example.com");
        check(guard, "app://open", KIND_EXTERNAL, "app://open");
        check(guard, "/relative", KIND_PASS, null);
    }

    private static ShellLinkGuard guard(boolean antiJump, String rules) {
        // The URL and allowExternal stay as shipped; only anti-jump and the rules are changed.
        ShellConfig config = ShellConfig.load(RuntimeEnvironment.getApplication().getResources());
        config.antiJump = antiJump;
        config.linkRules = rules;
        return new ShellLinkGuard(config);
    }

    private static void check(ShellLinkGuard guard, String raw, int kind, String url) {
        // Every case resolves without a gesture.
        ShellLinkGuard.Result result = guard.resolve(raw, false);
        assertEquals(raw, kind, result.kind);
        assertEquals(raw, url, result.url);
    }
}
