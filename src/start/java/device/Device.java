// The device for the start (README): Robolectric is the host. It starts the cloud stand-in, boots the app
// from the manifest, launches the launcher activity as a phone would, then plays a steps file, one step a
// line, and prints the screen after each step. It holds no app logic: it creates and brings forward started
// activities, delivers their results, closes finished ones, and hands push messages to the messaging service.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    private static final int LOOPBACK = 0x0100007f; // 127.0.0.1 as Android's little-endian int

    private final List<Task> stack = new ArrayList<>();
    private Application app;
    private CloudServer cloud;

    /** One activity the device runs, and the request code its caller waits on (-1: none). */
    private static final class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;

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
        cloud = CloudServer.start();
        app = RuntimeEnvironment.getApplication();
        connectWifiOnLoopback();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(new ShadowActivity.IntentForResult(launch, -1));
        settle(0);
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
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "wait":
                settle(Long.parseLong(w[1]));
                return;
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "click":
                find(line.substring(line.indexOf(' ') + 1).trim()).performClick();
                break;
            case "check": {
                CompoundButton box = (CompoundButton) find(w[1]);
                if (box.isChecked() != "on".equals(w[2])) {
                    box.performClick();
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
                    top().activity().onBackPressed();
                }
                break;
            }
            case "push":
                push();
                break;
            case "shot":
                shot(w[1]);
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle(0);
    }

    /** Lets the main looper run for ms (real time passes too), starting and closing activities as it goes. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (!startAndFinish()) {
                    break;
                }
            }
            Thread.sleep(ms == 0 ? 0 : 50);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        startAndFinish();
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
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : found.isEmpty() ? null : found.get(0).activityInfo.name;
        if (name == null || !name.startsWith("com.intel.shg")) {
            System.out.println("[device] outside the app: " + intent);
            return;
        }
        Task caller = stack.isEmpty() ? null : top();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(0));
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
            caller = stack.isEmpty() ? null : top();
        }
        if (caller != null) {
            caller.controller.pause().stop();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(new Task(controller, caller, started.requestCode));
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Task task) {
        boolean wasTop = top() == task;
        stack.remove(task);
        Activity activity = task.activity();
        task.controller.pause().stop().destroy();
        if (task.caller != null && task.requestCode >= 0 && stack.contains(task.caller)) {
            ShadowActivity done = shadowOf(activity);
            shadowOf(task.caller.activity()).receiveResult(new Intent(activity.getIntent()),
                    done.getResultCode(), done.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            top().controller.restart().resume();
        }
    }

    private Task top() {
        return stack.get(stack.size() - 1);
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by id name or by its visible text: the showing dialog first, then the screen. */
    private View find(String key) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(top().activity().getWindow().getDecorView());
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : roots) {
            View byId = id == 0 ? null : root.findViewById(id);
            if (byId != null && byId.isShown()) {
                return byId;
            }
            View byText = findText(root, key);
            if (byText != null) {
                return byText;
            }
        }
        throw new IllegalArgumentException("no view shown with id or text: " + key);
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void item(View list, int position) {
        if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            recycler.scrollToPosition(position);
            recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
            recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
            recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            AdapterView<?> adapterView = (AdapterView<?>) list;
            View row = adapterView.getChildAt(position - adapterView.getFirstVisiblePosition());
            adapterView.performItemClick(row, position, adapterView.getItemIdAtPosition(position));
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
        View screen = top().activity().getWindow().getDecorView();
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

    /** The foreground activity, the showing dialog, and each visible view's id and text. */
    private void print(String step) {
        StringBuilder out = new StringBuilder("\n== ").append(step).append('\n');
        out.append("activity: ").append(stack.isEmpty() ? "(none)" : top().activity().getClass().getSimpleName()).append('\n');
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            views(dialog.getWindow().getDecorView(), out);
            out.append("screen:\n");
        }
        if (!stack.isEmpty()) {
            views(top().activity().getWindow().getDecorView(), out);
        }
        System.out.print(out);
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
        String text = view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ').trim() : "";
        if (view instanceof CompoundButton) {
            text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
        }
        if (id != null && !id.startsWith("action_bar") && !id.equals("content") || !text.isEmpty()) {
            out.append("  ").append(id == null ? "-" : id).append(" (").append(view.getClass().getSimpleName())
                    .append(")").append(text.isEmpty() ? "" : ": " + text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), out);
            }
        }
    }
}
