package com.cyvoria.eReader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvoria.eReader.activity.NavigationActivity;
import com.cyvoria.eReader.activity.WebLoginActivity;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.fragment.setting.LoginFragment;
import com.cyvoria.eReader.fragment.setting.SSOFragment;
import com.cyvoria.eReader.manager.KollectDialogFragment;
import com.cyvoria.eReader.manager.communication.ApiURL;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import stubs.server.StandInServer;

/**
 * Starts the app under Robolectric against the stand-in server (stubs/server): the manifest's
 * launcher activity (EntranceActivity), then each activity it starts in turn, as the system would
 * (pausing, resuming and handing back results), with a user who signs in with the first account of
 * stubs/server/data through the app's own login pages (WebLoginActivity, SSOFragment, LoginFragment's
 * LoginFinish page), allows the permissions the splash screen asks for and skips the first-run tour.
 * It stops on MainActivityV5's home screen once its modules list the stand-in's items, prints them and
 * the view tree and writes target/screenshots/launch.png. Surefire's default run skips it (its name ends
 * in neither Test nor Tests): run it with `mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    public static final File DATA = new File("stubs/server/data");

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start(DATA);
        System.setProperty(ApiURL.HOST_PROPERTY, server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Activity activity = new LaunchApp().run(intent, a -> !homeModules(a).isEmpty(), 90000);
            if (activity == null) throw new AssertionError("the app closed all its screens");
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
            System.out.println("Home modules with items: " + homeModules(activity));
            dump(root, "  ");
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/launch.png").getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out);
            if (homeModules(activity).isEmpty()) throw new AssertionError("no home screen with filled modules");
        } finally {
            System.clearProperty(ApiURL.HOST_PROPERTY);
            server.stop();
        }
    }

    /** The first account of the stand-in's data: the user who signs in. */
    public static JsonObject account() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, "store.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        return data.getAsJsonArray("accounts").get(0).getAsJsonObject();
    }

    /** The home modules on show with items: each module's label and how many items (rows of its data) its list holds. */
    public static Map<String, Integer> homeModules(Activity activity) {
        Map<String, Integer> modules = new LinkedHashMap<>();
        if (activity instanceof MainActivityV5) {
            collectModules(activity.getWindow().getDecorView(), modules);
        }
        return modules;
    }

    private static void collectModules(View v, Map<String, Integer> modules) {
        if (v.getVisibility() != View.VISIBLE) return;
        RecyclerView.Adapter<?> adapter = v.getId() == R.id.rvMain ? ((RecyclerView) v).getAdapter() : null;
        int items = adapter instanceof CursorRecyclerViewAdapter ? (((CursorRecyclerViewAdapter<?>) adapter).getCursor() == null ? 0
                : ((CursorRecyclerViewAdapter<?>) adapter).getCursor().getCount()) : adapter == null ? 0 : adapter.getItemCount();
        if (items > 0) {
            View module = v;
            while (module.getParent() instanceof View && module.findViewById(R.id.txLabel) == null) module = (View) module.getParent();
            TextView label = module.findViewById(R.id.txLabel);
            modules.put(label == null ? "module " + modules.size() : String.valueOf(label.getText()), items);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectModules(((ViewGroup) v).getChildAt(i), modules);
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** activity started for a result -> its caller and the request */
    private final Map<Activity, Object[]> callers = new HashMap<>();
    private final Set<Object> answered = new HashSet<>();
    private boolean signedIn;

    /**
     * Starts intent and steps the app until the activity on top satisfies done or timeoutMs pass;
     * returns the activity on top.
     */
    public Activity run(Intent intent, Predicate<Activity> done, long timeoutMs) throws Exception {
        // A device lists the app's own process among the running ones; Robolectric lists none.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null)));
        if (!stack.isEmpty()) stack.peek().pause().stop();
        push(intent, null, -1);
        long doneAt = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        while (!stack.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            ActivityController<? extends Activity> top = stack.peek();
            Activity activity = top.get();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null) {
                System.out.println("Not followed (no app activity): " + next.intent);
            } else if (next != null) {
                if (activity.isFinishing()) {
                    stack.pop();
                    top.pause().stop().destroy();
                } else {
                    top.pause().stop();
                }
                push(next.intent, activity, next.requestCode);
            } else if (activity.isFinishing()) {
                stack.pop();
                top.pause().stop().destroy();
                Object[] caller = callers.remove(activity);
                ActivityController<? extends Activity> below = stack.peek();
                if (below == null) break;
                if (caller != null && caller[0] == below.get()) {
                    shadowOf(below.get()).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
                }
                below.restart().resume();
            } else {
                actAsUser(activity);
                // once done, a little longer for the rest of the screen to settle
                if (!done.test(activity)) {
                    doneAt = 0;
                } else if (doneAt == 0) {
                    doneAt = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - doneAt > 2000) {
                    return activity;
                }
            }
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    private void push(Intent intent, Activity caller, int requestCode) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> living = null;
        for (ActivityController<? extends Activity> c : stack) if (c.get().getClass().getName().equals(name)) living = c;
        if (living != null && RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // As a device does for a singleTask activity on the stack: what stands above it finishes, it takes the intent.
            System.out.println("New intent for " + name);
            while (stack.peek() != living) {
                stack.peek().get().finish();
                stack.pop().destroy();
            }
            living.restart().newIntent(intent).resume();
            return;
        }
        System.out.println("Start " + name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        if (caller != null && requestCode >= 0) {
            callers.put(controller.get(), new Object[]{caller, intent});
        }
        stack.push(controller);
    }

    /** What the user does on the screen on top: answers dialogs and permission requests, signs in, skips the tour. */
    private void actAsUser(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && answered.add(request)) {
            int[] results = new int[request.requestedPermissions.length];
            shadowOf((Application) activity.getApplicationContext()).grantPermissions(request.requestedPermissions);
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return;
        }
        if (!(activity instanceof FragmentActivity)) return;
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (answerDialog(fm)) return;
        if (activity instanceof NavigationActivity) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (activity instanceof WebLoginActivity && !signedIn) {
            LoginFragment login = find(fm, LoginFragment.class);
            if (login != null && login.getView() != null) {
                signIn(login.getView().findViewById(R.id.act_web_login_activity_webview));
            } else if (find(fm, SSOFragment.class) != null) {
                activity.findViewById(R.id.btn_show_own_login).performClick();
            }
        }
    }

    /** Clicks the right button of a dialog on show (allow, OK), else its left one. */
    private static boolean answerDialog(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof KollectDialogFragment && ((KollectDialogFragment) f).getDialog() != null
                    && ((KollectDialogFragment) f).getDialog().isShowing() && f.getView() != null) {
                View right = f.getView().findViewById(R.id.kollect_dailog_btn_right);
                View button = right.getVisibility() == View.VISIBLE ? right : f.getView().findViewById(R.id.kollect_dailog_btn_left);
                System.out.println("Dialog: " + ((TextView) f.getView().findViewById(R.id.kollect_dailog_title)).getText()
                        + " -> " + ((TextView) button).getText());
                button.performClick();
                return true;
            }
            if (f.isAdded() && answerDialog(f.getChildFragmentManager())) return true;
        }
        return false;
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isResumed() && f.getView() != null && f.getView().isShown()) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    /**
     * The browser part of the login page, which Robolectric's WebView doesn't load: sends the page's
     * form with the account and tells the page's WebViewClient of the page the server sends back
     * (the LoginFinish page), as the WebView would.
     */
    private void signIn(WebView webView) throws Exception {
        String page = shadowOf(webView).getLastLoadedUrl();
        if (page == null || page.startsWith("about:")) return;
        JsonObject account = account();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("account=" + URLEncoder.encode(account.get("account").getAsString(), "UTF-8")
                    + "&password=" + URLEncoder.encode(account.get("password").getAsString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) throw new AssertionError("the login page took no login: " + page);
        String finish = new URL(new URL(page), location).toString();
        System.out.println("Sign in as " + account.get("account").getAsString() + ": " + finish);
        signedIn = true;
        shadowOf(webView).getWebViewClient().onPageStarted(webView, finish, null);
    }

    private static void dump(View v, String indent) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = " @id/" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = " #" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + "]"
                + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
