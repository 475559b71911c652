// The device for the start (README): Robolectric is the host. It starts the cloud stand-in, boots the app
// from the manifest, launches the launcher activity as a phone would, then plays a steps file, one step a
// line, and prints the screen after each step. It holds no app logic: it creates and brings forward started
// activities, delivers their results, closes finished ones, answers permission requests as the system's
// dialog would, taps views with touch events, opens links, and hands push messages to the messaging service.
// The app's tests drive screens through it as well (boot, step, top, dialog).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.transition.TransitionManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.arris.securehomeplatform.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;
import cloud.ShpHomeRoutes;
import cloud.ShpRoutes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app boots in boot(), once the cloud is there
@Config(shadows = Device.PhoneActivityManager.class)
public class Device {
    private static final int LOOPBACK = 0x0100007f; // 127.0.0.1 as Android's little-endian int
    /** Time between screen frames; coarser than a phone's 16 ms, so that animations cost the host little. */
    private static final int FRAME_MS = 100;
    /** The app's databases folder at this host's first boot (see boot). */
    private static Path databases;

    private final List<Task> stack = new ArrayList<>();
    private Application app;
    private CloudServer cloud;
    private int denials;
    private ShadowActivity.IntentForResult permissionRequest;
    /** The intents the app sent outside itself (a browser, the system's settings), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /** A phone's memory class; Robolectric's (16) is below any phone's, and the cloud client sizes its caches by it. */
    @Implements(ActivityManager.class)
    public static class PhoneActivityManager extends ShadowActivityManager {
        @Implementation
        @Override
        protected int getMemoryClass() {
            return 64;
        }
    }

    /** One activity the device runs, and the request code its caller waits on (-1: none). */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;
        boolean resumed;

        Task(ActivityController<? extends Activity> controller, Task caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps", "");
        boot();
        launch();
        print("start");
        if (!steps.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(steps))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                step(line);
                print(line);
            }
        }
    }

    /** The cloud stand-in, then the app (its Application.onCreate) on a phone on Wi-Fi. */
    public void boot() throws Exception {
        cloud = CloudServer.start();
        // Frames come as the device's clock moves, not at once: an endless animation would otherwise never let the looper idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MS));
        // a boot starts a new process: the app's local broadcasts reach only the receivers of this run
        Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        localBroadcasts.setAccessible(true);
        localBroadcasts.set(null, null);
        // but the cloud client's singletons, and the threads they run, outlive a boot (a library's statics last as long
        // as this host) and keep the first boot's Application: every boot keeps its databases in that boot's folder, so
        // that the client reads and writes one set of files (a message stored in one and sought in the other was lost)
        Path folder = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir")
                .resolve("databases");
        if (databases == null) {
            databases = Files.createDirectories(folder);
        } else {
            Files.createSymbolicLink(folder, databases);
        }
        app = RuntimeEnvironment.getApplication();
        connectWifiOnLoopback();
        installBrowser();
    }

    /** A tap on the app's icon: the launcher activity starts. */
    public void launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(new ShadowActivity.IntentForResult(launch, -1));
        settle(0);
    }

    public CloudServer cloud() {
        return cloud;
    }

    private void connectWifiOnLoopback() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = LOOPBACK;
        dhcp.gateway = LOOPBACK;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A phone has a browser: web links resolve (the device then reports them as opened outside the app). */
    private void installBrowser() {
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    public void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        switch (w[0]) {
            case "wait":
                settle(Long.parseLong(w[1]));
                return;
            case "type": {
                View target = find(w[1]);
                if (target instanceof TimePicker) { // a time picker is dialled to HH:MM
                    String[] time = w[2].split(":");
                    ((TimePicker) target).setHour(Integer.parseInt(time[0]));
                    ((TimePicker) target).setMinute(Integer.parseInt(time[1]));
                    break;
                }
                TextView field = (TextView) target;
                tap(field);
                field.setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "click":
                click(rest);
                break;
            case "check": {
                CompoundButton box = (CompoundButton) find(w[1]);
                if (box.isChecked() != "on".equals(w[2])) {
                    tap(box);
                }
                break;
            }
            case "item":
                item(find(w[1]), Integer.parseInt(w[2]));
                break;
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            }
            case "allow":
            case "deny":
                answerPermissions("allow".equals(w[0]));
                break;
            case "open":
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "wifi": // the phone joins the home Wi-Fi of another router of the cloud stand-in
                ShpRoutes.lan(w[1]);
                return;
            case "launch":
                launch();
                return;
            case "push":
                push();
                break;
            case "join": // a device joins the LAN of a router of the stand-in (w[2]: its fields as JSON)
                ShpHomeRoutes.deviceJoins(w[1], new JSONObject(w[2]));
                break;
            case "notification":
                notificationAction(rest);
                break;
            case "swipe":
                swipe(find(rest.substring(0, rest.lastIndexOf(' '))), rest.substring(rest.lastIndexOf(' ') + 1));
                break;
            case "shot":
                shot(w[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(0);
    }

    /** Lets the main looper run for ms (at least a frame) while as much real time passes, starting and closing activities as it goes. */
    public void settle(long ms) throws InterruptedException {
        ms = Math.max(ms, FRAME_MS);
        long start = System.currentTimeMillis();
        long passed = 0;
        while (true) {
            long step = Math.min(System.currentTimeMillis() - start, ms) - passed;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            passed += step;
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (startAndFinish());
            scrollFrame();
            if (passed >= ms) {
                break;
            }
            Thread.sleep(10);
        }
        // A window shown since the last frame is laid out on the next one.
        for (int i = 0; i < 5 && laidOutLate(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            startAndFinish();
        }
    }

    /** A frame moves what scrolls by itself (a pager settling on its page), as a phone's drawing of it does. */
    private void scrollFrame() {
        if (!stack.isEmpty()) {
            Dialog dialog = dialog();
            computeScroll(top().getWindow().getDecorView());
            if (dialog != null) {
                computeScroll(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean laidOutLate() {
        for (View root : stack.isEmpty() ? new ArrayList<View>() : roots()) {
            if (root.isLayoutRequested() || root.getWidth() == 0) {
                return true;
            }
        }
        return false;
    }

    /** Creates the activities that were started and closes the finished ones; true if anything changed. */
    private boolean startAndFinish() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            start(started);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Task task = stack.get(i);
            if (task.activity().isFinishing() || task.activity().isDestroyed()) {
                close(task);
                changed = true;
            }
        }
        if (!stack.isEmpty() && !topTask().resumed) {
            topTask().controller.restart().resume();
            topTask().resumed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.isEmpty() ? null : found.get(0).activityInfo.name;
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            permissionRequest = started; // the system's permission dialog: the allow and deny steps answer it
            return;
        }
        if (name == null || !name.startsWith("com.intel.shg")) {
            System.out.println("[device] outside the app: " + intent);
            outside.add(intent);
            return;
        }
        Task caller = stack.isEmpty() ? null : topTask();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1));
            }
            caller = null;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).activity().getClass().getName().equals(name)) {
                    while (stack.size() > i) {
                        close(stack.get(stack.size() - 1));
                    }
                    break;
                }
            }
            caller = stack.isEmpty() ? null : topTask();
        }
        if (caller != null && caller.resumed) {
            caller.controller.pause().stop();
            caller.resumed = false;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            Task task = new Task(controller, caller, started.requestCode);
            stack.add(task);
            controller.setup();
            task.resumed = true;
            final Window window = controller.get().getWindow();
            if (started.options != null && window.getSharedElementEnterTransition() != null) {
                // started with a scene transition: once laid out, the window plays its shared-element enter transition
                window.getDecorView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        window.getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                        TransitionManager.beginDelayedTransition((ViewGroup) window.getDecorView(), window.getSharedElementEnterTransition());
                        window.getDecorView().invalidate();
                        return true;
                    }
                });
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Task task) {
        stack.remove(task);
        Activity activity = task.activity();
        if (task.resumed) {
            task.controller.pause().stop();
        }
        task.resumed = false;
        if (!activity.isDestroyed()) {
            task.controller.destroy();
        }
        if (task.caller != null && task.requestCode >= 0 && stack.contains(task.caller)) {
            ShadowActivity done = shadowOf(activity);
            shadowOf(task.caller.activity()).callOnActivityResult(task.requestCode, done.getResultCode(), done.getResultIntent());
        }
    }

    /** The system's permission dialog: grants or denies what the app asked for. A second denial counts as "don't ask again". */
    private void answerPermissions(boolean allow) {
        if (permissionRequest == null) {
            throw new IllegalStateException("no permission request showing");
        }
        String[] permissions = permissionRequest.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[permissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(permissions[i]);
            } else {
                shadowOf(app).denyPermissions(permissions[i]);
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], denials == 0);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (!allow) {
            denials++;
        }
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", permissionRequest.requestCode,
                Activity.RESULT_OK, answer);
        permissionRequest = null;
    }

    /** The activities running, bottom first, by simple name. */
    public List<String> screens() {
        List<String> names = new ArrayList<>();
        for (Task task : stack) {
            names.add(task.activity().getClass().getSimpleName());
        }
        return names;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).activity();
    }

    private Task topTask() {
        return stack.get(stack.size() - 1);
    }

    /** The showing dialog that came last, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * A view by id name or by its visible text, in the showing dialog or, with none, on the screen; one
     * inside the window first (a pager's other pages are shown but off the window), else one to scroll to.
     */
    public View find(String key) {
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(key, "id", "android"); // a view of the system's dialogs
        }
        for (boolean inWindow : new boolean[] {true, false}) {
            for (View root : roots()) {
                View byId = id == 0 ? null : findShown(root, id, inWindow);
                if (byId != null) {
                    return byId;
                }
                View byText = findText(root, key, inWindow);
                if (byText != null) {
                    return byText;
                }
            }
        }
        throw new IllegalArgumentException("no view shown with id or text: " + key);
    }

    /** Shown; in the window: its centre, where a tap lands, is in sight (not scrolled or paged out of its window). */
    private static boolean reachable(View view, boolean inWindow) {
        Rect seen = new Rect();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && (!inWindow || view.getGlobalVisibleRect(seen) && seen.contains(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2));
    }

    /** The window a finger reaches: the showing dialog's, else the screen's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView());
        return roots;
    }

    /** The first shown view with the id (several fragments may use one id). */
    private static View findShown(View view, int id, boolean inWindow) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id && reachable(view, inWindow)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id, inWindow);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text, boolean inWindow) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()) && reachable(view, inWindow)) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, inWindow);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view by id or text, else a link of that text inside a text. */
    private void click(String key) {
        View view;
        try {
            view = find(key);
        } catch (IllegalArgumentException e) {
            for (View root : roots()) {
                if (tapLink(root, key)) {
                    return;
                }
            }
            throw e;
        }
        tap(view);
    }

    /** Taps the middle of the link whose text is key, in the first shown text that has one. */
    private boolean tapLink(View view, String key) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && ((TextView) view).getLayout() != null) {
            TextView text = (TextView) view;
            Spanned spanned = (Spanned) text.getText();
            for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                int start = spanned.getSpanStart(link);
                int end = spanned.getSpanEnd(link);
                if (spanned.subSequence(start, end).toString().trim().equalsIgnoreCase(key)) {
                    Layout layout = text.getLayout();
                    int middle = (start + end) / 2;
                    int line = layout.getLineForOffset(middle);
                    tapAt(text, layout.getPrimaryHorizontal(middle) + text.getTotalPaddingLeft() - text.getScrollX(),
                            (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop() - text.getScrollY());
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapLink(((ViewGroup) view).getChildAt(i), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger's tap at the view's centre, through the window that shows it (so the screen's own touch handling runs). */
    public void tap(View view) {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private void tapAt(View view, float dx, float dy) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        if (view.getRootView().isLayoutRequested()) {
            // the screen moved to bring the view in (an app bar collapsed): the finger lands after the next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + dx;
        float y = at[1] + dy;
        Dialog dialog = dialog();
        boolean inDialog = dialog != null && view.getRootView() == dialog.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            if (inDialog) {
                dialog.dispatchTouchEvent(event);
            } else {
                top().dispatchTouchEvent(event);
            }
            event.recycle();
        }
    }

    private void item(View list, int position) {
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(position);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
            recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
            tap(recycler.findViewHolderForAdapterPosition(position).itemView); // a finger: the list's touch listeners see it too
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View row = adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
        }
    }

    /** Taps the action button of that title on the newest system notification that has one. */
    private void notificationAction(String title) throws Exception {
        Notification.Action newest = null;
        long when = Long.MIN_VALUE;
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                if (title.equalsIgnoreCase(action.title.toString()) && shown.when >= when) {
                    newest = action;
                    when = shown.when;
                }
            }
        }
        if (newest == null) {
            throw new IllegalArgumentException("no notification with the action " + title);
        }
        newest.actionIntent.send();
    }

    /** A finger's drag from the view's centre, 60% of the screen's width or height to the left, right, up or down. */
    private void swipe(View view, String direction) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View screen = top().getWindow().getDecorView();
        float dx = ("right".equals(direction) ? 0.6f : "left".equals(direction) ? -0.6f : 0) * screen.getWidth();
        float dy = ("down".equals(direction) ? 0.6f : "up".equals(direction) ? -0.6f : 0) * screen.getHeight();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 14; i++) { // the finger rests at the end before it lifts: a drag, not a fling
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 14 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 40L * i, action, x + dx * Math.min(i, 10) / 10, y + dy * Math.min(i, 10) / 10, 0);
            top().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Hands the stand-in's oldest queued push to the app's messaging service, as FCM would. */
    private void push() throws Exception {
        Map<String, String> data = cloud.takePush();
        if (data == null) {
            System.out.println("[device] no push waiting");
            return;
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        @SuppressWarnings("unchecked")
        Service service = Robolectric.setupService((Class<? extends Service>) Class.forName(name));
        service.getClass().getMethod("onMessageReceived", com.google.firebase.messaging.RemoteMessage.class)
                .invoke(service, new com.google.firebase.messaging.RemoteMessage(data));
    }

    private void shot(String name) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[device] saved target/screens/" + name + ".png");
    }

    private void print(String step) {
        System.out.print("\n== " + step + "\n" + screen());
    }

    /** The foreground activity, the showing dialog, and each visible view's id and text. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("activity: ").append(stack.isEmpty() ? "(none)" : top().getClass().getSimpleName()).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
            out.append("screen:\n");
        }
        if (!stack.isEmpty()) {
            views(top().getWindow().getDecorView(), out);
        }
        for (Notification shown : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            out.append("notification: ").append(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : shown.actions == null ? new Notification.Action[0] : shown.actions) {
                out.append(" [").append(action.title).append(']');
            }
            out.append('\n');
        }
        return out.toString();
    }

    private void views(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = null;
        if (view.getId() != View.NO_ID && view.getId() != 0) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = null;
            }
        }
        if ("action_bar_container".equals(id)) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ').trim() : "";
        if (view instanceof CompoundButton) {
            text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (id != null && !id.startsWith("action_bar") && !id.equals("content") && !id.equals("decor_content_parent") || !text.isEmpty()) {
            out.append("  ").append(id == null ? "-" : id).append(" (").append(view.getClass().getSimpleName())
                    .append(")").append(!view.isEnabled() ? " [disabled]" : "").append(text.isEmpty() ? "" : ": " + text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), out);
            }
        }
    }
}
