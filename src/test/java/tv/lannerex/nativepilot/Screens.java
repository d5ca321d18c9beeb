package tv.lannerex.nativepilot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import panel.PanelServer;

/** Drives the app as a user would: launches it from the manifest, waits on the stand-in panel, reads and taps what a screen shows. */
final class Screens {
    private Screens() {}

    static void freshPanel() throws Exception {
        controllers.clear();
        PanelServer.start();
        PanelServer.reset();
    }

    /**
     * Ends a test only once the app's worker threads (its executors' "pool-" threads) have stayed
     * idle over three checks in a row: work still running after a test posts its result into the
     * next test's setup, which runs it before the application exists.
     */
    static void settle() {
        int[] idleChecks = {0};
        waitUntil("the app's workers to finish", () -> (idleChecks[0] = workersIdle() ? idleChecks[0] + 1 : 0) >= 3);
    }

    private static boolean workersIdle() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey().getName().startsWith("pool-") && Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask"))) return false;
        return true;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads talk to the panel. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    static void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" in " + texts(activity.getWindow().getDecorView()), () -> find(activity.getWindow().getDecorView(), text) != null);
    }

    /** The telemetry events of one kind that the panel received so far. */
    static List<JSONObject> events(String event) {
        synchronized (PanelServer.telemetry) { return PanelServer.telemetry.stream().filter(e -> event.equals(e.optString("event"))).toList(); }
    }

    /** How many panel requests so far start with this text, "METHOD path user". */
    static long requests(String start) {
        synchronized (PanelServer.requests) { return PanelServer.requests.stream().filter(r -> r.startsWith(start)).count(); }
    }

    /** The launcher activity that the manifest names, started with the MAIN/LAUNCHER intent. */
    static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no launcher activity", info);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        return start(type, intent);
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    static Activity start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The activity that stands in place of the given one, after it was recreated. */
    static Activity current(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.get(activity);
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the activity that the given one started last. */
    static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    static Activity waitForNext(Activity from) throws Exception {
        waitUntil("an activity started from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /**
     * Signs in through the launcher's form and returns the catalog it opens, once the panel's
     * always expired subscription has put up its blocking dialog; the screens behind it are still used.
     */
    static Activity signIn(String user, String password) throws Exception {
        Activity login = launch();
        waitForText(login, login.getString(R.string.login_message));
        List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(login, login.getString(R.string.sign_in));
        Activity catalog = waitForNext(login);
        waitForExpired(catalog, null);
        return catalog;
    }

    /** Waits for the blocking dialog that the catalog puts up on resume for the expired subscription, a newer one than the given dialog. */
    static void waitForExpired(Activity catalog, AlertDialog before) {
        String expired = catalog.getString(R.string.rttv_v163_subscription_expired_title);
        waitUntil("the expired dialog", () -> dialog() != null && dialog() != before && dialog().isShowing()
                && expired.equals(shadowOf(dialog()).getTitle().toString()));
    }

    /** Taps the first visible view with a click handler that shows this text. */
    static void click(Activity activity, String text) {
        View view = null;
        for (TextView candidate : views(activity.getWindow().getDecorView(), TextView.class))
            if (view == null && candidate.isShown() && candidate.hasOnClickListeners() && candidate.getText().toString().equals(text)) view = candidate;
        assertNotNull("no \"" + text + "\" in " + texts(activity.getWindow().getDecorView()), view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an entry of the latest dialog's list. */
    static void choose(int which) {
        AlertDialog dialog = dialog();
        shadowOf(dialog.getListView()).performItemClick(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible view that shows exactly this text, or starts with it. */
    static View find(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            String shown = view.getText().toString();
            if (view.isShown() && (shown.equals(text) || shown.startsWith(text))) return view;
        }
        return null;
    }

    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView view : views(root, TextView.class)) {
            CharSequence shown = view.length() > 0 ? view.getText() : view.getHint();
            if (view.isShown() && shown != null && shown.length() > 0) out.append(shown).append(" | ");
        }
        return out.toString();
    }

    /** The titles in each poster list on screen, the grid or the home shelves, in order. */
    static List<List<String>> posterLists(Activity activity) {
        List<List<String>> out = new ArrayList<>();
        for (RecyclerView list : views(activity.getWindow().getDecorView(), RecyclerView.class)) {
            if (!(list.getAdapter() instanceof PosterAdapter)) continue;
            PosterAdapter adapter = (PosterAdapter) list.getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < adapter.size(); i++) titles.add(adapter.get(i).title);
            out.add(titles);
        }
        return out;
    }

    static List<String> grid(Activity activity) {
        List<List<String>> lists = posterLists(activity);
        return lists.isEmpty() ? List.of() : lists.get(lists.size() - 1);
    }

    /** Taps a card of the n-th poster list on screen, laying the list out first. */
    static void tapCard(Activity activity, int list, int position) {
        List<RecyclerView> lists = new ArrayList<>();
        for (RecyclerView view : views(activity.getWindow().getDecorView(), RecyclerView.class)) if (view.getAdapter() instanceof PosterAdapter) lists.add(view);
        RecyclerView view = lists.get(list);
        layout(view);
        view.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
