/*
 * The shell's settings, read from the shipped resources in res/values/settings.xml: the start URL,
 * anti-jump, whether other sites may open in another app, and the newline-separated link rules.
 */
package io.github.velnodex.zenneko.shell;

import android.content.res.Resources;

final class ShellConfig {
    String url;
    boolean antiJump;
    boolean allowExternal;
    String linkRules;

    static ShellConfig load(Resources res) {
        ShellConfig config = new ShellConfig();
        config.url = res.getString(R.string.shell_url);
        config.antiJump = res.getBoolean(R.bool.shell_anti_jump);
        config.allowExternal = res.getBoolean(R.bool.shell_allow_external);
        config.linkRules = res.getString(R.string.shell_link_rules);
        return config;
    }
}
