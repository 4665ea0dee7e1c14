/*
 * The start command: what a launcher does on a device, done in Robolectric. It asks the package
 * manager for the manifest's launcher activity, starts it and prints the URL its WebView loaded.
 * Run it with: mvn -q test -Dtest=ShellStart
 */
package io.github.velnodex.zenneko.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellStart {
    @Test
    public void start() throws Exception {
        System.out.println("WebView loaded " + shadowOf(webView(launch().get())).getLastLoadedUrl());
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static WebView webView(Activity activity) {
        return child((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), WebView.class);
    }

    static <T extends View> T child(ViewGroup parent, Class<T> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) return type.cast(parent.getChildAt(i));
        }
        return null;
    }
}
