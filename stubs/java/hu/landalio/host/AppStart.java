/*
 * Stands in for the device's launcher and screen (a phone's, 411 × 914 dp): it starts the app as
 * Android does (the launcher activity, with the "page" extra when -Dpage names one), grants what a
 * user grants, starts the services the app asks for and prints what the screen shows, the texts of
 * its views in order with each view's tag in brackets. -Dsteps runs a user's steps, separated by
 * ";", printing the screen after each:
 * tap:TAG or tap:TEXT (a view of the activity or of the dialog on top, e.g. a dialog's button; a
 * row of a list is tapped as the list does), check:TAG (the same, for a check box), type:TAG=TEXT
 * ("\n" types a new line), menu:TEXT (an entry of the top-right menu, printed under the screen as
 * "-- top-right menu"), wait:MILLIS (the app runs meanwhile, services included, and the clock
 * moves, so delayed work runs). App data lasts only for one run.
 */
package hu.landalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp") // a phone's screen
public class AppStart {
    private int toasts;
    private final Set<String> notified = new HashSet<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.prepare(app);
        PackageManager packages = app.getPackageManager();
        shadowOf(app).grantPermissions(packages.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent launch = packages.getLaunchIntentForPackage(app.getPackageName());
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) launch.putExtra("page", page);
        @SuppressWarnings("unchecked")
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        run(app, 0);
        print("start", controller.get());
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] parts = step.trim().split(":", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap":
                case "check":
                    tap(find(controller.get(), argument));
                    run(app, 0);
                    break;
                case "type":
                    String[] field = argument.split("=", 2);
                    ((EditText) find(controller.get(), field[0])).setText(field[1].replace("\\n", "\n"));
                    run(app, 0);
                    break;
                case "menu":
                    Menu menu = menu(controller.get());
                    for (int i = 0; i < menu.size(); i++) {
                        if (argument.equals(menu.getItem(i).getTitle().toString()))
                            controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                    }
                    run(app, 0);
                    break;
                case "wait":
                    run(app, Long.parseLong(argument));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step);
            }
            print(step, controller.get());
        }
    }

    /**
     * Lets the app run for the given time, starting the services it asks for meanwhile; the main
     * looper's clock moves with it, so what the app posts with a delay runs as on a phone.
     */
    private static void run(Application app, long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long moved = 0;
        do {
            AndroidHost.runServices(app, Math.max(0, start + millis - System.currentTimeMillis()));
            long now = Math.min(millis, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - moved));
            moved = now;
        } while (moved < millis);
    }

    /** Taps the view; a row of a list, or a view in one, is tapped as the list taps its rows. */
    private static void tap(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** The entries of the activity's top-right (options) menu. */
    private static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static View find(Activity activity, String key) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), key) : null;
        if (found == null) found = find(activity.getWindow().getDecorView(), key);
        if (found == null) throw new IllegalArgumentException("Nothing on screen is " + key);
        return found;
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (key.equals(view.getTag()) || view instanceof TextView
                && key.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) return found;
        }
        return null;
    }

    private void print(String step, Activity activity) {
        StringBuilder screen = new StringBuilder("== " + step + "\n");
        if (activity.isFinishing()) screen.append("(the app closed)\n");
        else describe(activity.getWindow().getDecorView(), screen);
        Menu menu = activity.isFinishing() ? null : menu(activity);
        for (int i = 0; menu != null && i < menu.size(); i++) {
            screen.append(i == 0 ? "-- top-right menu: " : " · ").append(menu.getItem(i).getTitle());
            if (i == menu.size() - 1) screen.append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), screen);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            screen.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (notified.add(shown)) screen.append("-- notification: ").append(shown).append('\n');
        }
        Intent opened;
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null) {
            screen.append("-- opens: ").append(opened.toUri(0)).append('\n');
        }
        System.out.print(screen);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        String tag = view.getTag() == null ? "" : "[" + view.getTag() + "] ";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String box = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") : "";
            String shown = text.getText().length() == 0 && text.getHint() != null
                    ? "(" + text.getHint() + ")" : text.getText().toString();
            if (!shown.isEmpty() || !tag.isEmpty()) screen.append(tag).append(box).append(shown).append('\n');
        } else if (!tag.isEmpty()) {
            screen.append(tag.trim()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
