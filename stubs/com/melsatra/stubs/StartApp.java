/*
 * The Android host of the app: Robolectric launches the app as Android would (the
 * application class and the launcher activity from the manifest), against the stand-ins.
 * It signs in as a user of the seed (nv.start.user, default alice), opens the main screen with its
 * first tab, writes a screenshot of it (nv.start.screenshot, default target/start-screen.png) and
 * prints the screen's texts. Run it with the README's start command.
 */
package com.melsatra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.melsatra.android.service.BackService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The partners and download pages are string resources on the web API's default port.
        if (System.getProperty("nv.webapi.port") == null) {
            System.setProperty("nv.webapi.port", "8080");
        }
        StandIns standIns = StandIns.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            bindBackService(app);
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = launch(launcher);
            String user = System.getProperty("nv.start.user", "alice");
            List<EditText> fields = views(splash.getWindow().getDecorView(), EditText.class);
            fields.get(0).setText(user);
            fields.get(1).setText(password(standIns, user));
            views(splash.getWindow().getDecorView(), Button.class).get(0).performClick();
            Intent next = waitForStarted(splash);
            Activity main = launch(next);
            Activity tab = hostCurrentTab(main);
            waitIdle(3000);
            View screen = main.getWindow().getDecorView();
            String path = System.getProperty("nv.start.screenshot", "target/start-screen.png");
            screenshot(screen, path);
            System.out.println("Screen " + main.getClass().getSimpleName() + " / "
                    + (tab != null ? tab.getClass().getSimpleName() : "-") + ", screenshot " + path);
            for (TextView t : views(screen, TextView.class)) {
                if (t.isShown() && t.getText().length() > 0) {
                    System.out.println("  " + t.getText());
                }
            }
        } finally {
            standIns.stop();
        }
    }

    /** Android binds BackService by its action; here Robolectric hands over the service's binder. */
    private static void bindBackService(Application app) {
        BackService service = Robolectric.buildService(BackService.class).create().get();
        Intent intent = new Intent("com.melsatra.archos.android.service.BackService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BackService.class), service.onBind(intent));
    }

    private static String password(StandIns standIns, String user) throws Exception {
        JSONArray users = standIns.seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equals(user)) {
                return users.getJSONObject(i).getString("password");
            }
        }
        throw new IllegalArgumentException("no such user in the seed: " + user);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Robolectric's setup runs create, start, resume and the first layout at once, where
        // Android calls them in its own time; the short idle then runs what they posted.
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        waitIdle(200);
        return activity;
    }

    /** What TabActivity's LocalActivityManager does on a device: starts the tab's activity inside it. */
    private static Activity hostCurrentTab(Activity main) throws Exception {
        if (!(main instanceof android.app.TabActivity)) {
            return null;
        }
        TabHost tabHost = ((android.app.TabActivity) main).getTabHost();
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabHost).getCurrentTabSpec());
        Activity tab = launch(spec.getContentAsIntent());
        ViewGroup tabContent = (ViewGroup) tab.findViewById(android.R.id.content);
        View content = tabContent.getChildAt(0);
        tabContent.removeView(content);
        ((FrameLayout) main.findViewById(android.R.id.tabcontent)).addView(content,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(tab);
        return tab;
    }

    private static Intent waitForStarted(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            waitIdle(100);
        }
        throw new IllegalStateException("sign-in opened no screen");
    }

    private static void waitIdle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Robolectric's main looper runs posted tasks only when it is idled, so this loop does
            // the work of the device's own message loop.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void screenshot(View view, String path) throws Exception {
        // A view that has no size yet is drawn at 480 by 800.
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
