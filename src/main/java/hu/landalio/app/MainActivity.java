package hu.landalio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's start. Every page is built in code into one scrolling column. The "page" extra names
 * the page to open, and nothing but the first-launch notice opens until it is accepted.
 */
public class MainActivity extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private TextView status;
    private String theme, page = "home";
    private int background, text, surface;
    /**
     * Rebuilds the open page when "stateVersion" or "fileWorkVersion" changes; null on pages that
     * show no stored state.
     */
    private Runnable refresh;
    private final SharedPreferences.OnSharedPreferenceChangeListener changes = (prefs, key) -> {
        if (refresh != null && ("stateVersion".equals(key) || "fileWorkVersion".equals(key)))
            main.post(() -> { if (refresh != null) refresh.run(); });
    };

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private String t(String key) {
        return Texts.t(this, key);
    }

    @Override
    protected void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate so the window and views pick it up.
        theme = DownloadStore.prefs(this).getString("theme", "current");
        setTheme(theme.equals("light")
            ? R.style.AppTheme_Light
            : theme.equals("black") ? R.style.AppTheme_Black : R.style.AppTheme);
        super.onCreate(state);
        AppVersion.track(this);
        background = theme.equals("light")
            ? Color.WHITE
            : theme.equals("black") ? Color.BLACK : Color.rgb(11, 17, 16);
        text = theme.equals("light") ? Color.rgb(21, 34, 27) : Color.WHITE;
        surface = theme.equals("light") ? Color.rgb(214, 234, 222) : Color.rgb(24, 70, 52);
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        scroll.setBackgroundColor(background);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(10), dp(12), dp(10));
        scroll.addView(content);
        setContentView(scroll);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        DownloadStore.prefs(this).registerOnSharedPreferenceChangeListener(changes);
        // A recreated activity (theme or language change) stays on the page it showed.
        open(state != null ? state.getString("page") : getIntent().getStringExtra("page"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent.getStringExtra("page"));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("page", page);
    }

    @Override
    protected void onDestroy() {
        DownloadStore.prefs(this).unregisterOnSharedPreferenceChangeListener(changes);
        refresh = null;
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Opens the named page, the main menu for null or an unknown name. Until the notice is
     * accepted only the welcome page opens, whatever is asked.
     */
    void open(String name) {
        refresh = null;
        content.removeAllViews();
        page = name == null ? "home" : name;
        if (!AppContent.welcomed(this)) {
            showWelcome();
            return;
        }
        switch (page) {
            case "link": showLink(); break;
            case "queue": showQueue(); break;
            case "bank": showBank(); break;
            case "settings": showSettings(); break;
            case "info": showInfo(); break;
            case "appUpdate": showAppUpdate(); break;
            default: page = "home"; showHome();
        }
    }

    /**
     * Adds a text line that a user reads; tag names it for a run under Robolectric.
     */
    private TextView label(String value, int size, String tag) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(text);
        view.setPadding(0, dp(4), 0, dp(4));
        if (tag != null) view.setTag(tag);
        content.addView(view);
        return view;
    }

    /**
     * Adds a button of the given ButtonEffects tier.
     */
    private Button button(String value, String tag, float depth, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(value);
        view.setTag(tag);
        view.setAllCaps(false);
        view.setTextColor(text);
        ButtonEffects.apply(view, surface, text, depth, 10, true);
        view.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(4), 0, dp(4));
        content.addView(view, params);
        return view;
    }

    /**
     * Starts a page: its title, the way back to the main menu and the status line that say()
     * writes to.
     */
    private void header(String titleKey) {
        label(t(titleKey), 22, "page-title");
        if (!page.equals("home")) button(t("home"), "home", ButtonEffects.MENU, view -> open("home"));
        status = label("", 14, "status");
    }

    /**
     * Shows a message on the open page's status line.
     */
    private void say(String message) {
        if (status != null) status.setText(message);
    }

    /**
     * Runs work off the main thread; its result is posted back with main.post.
     */
    private void background(Runnable work) {
        new Thread(work, "main-work").start();
    }

    // ---- First-launch notice (job 1) ----

    private void showWelcome() {
        header("welcome");
    }

    // ---- Main menu ----

    private void showHome() {
        header("home");
        button(t("link"), "menu-link", ButtonEffects.MAIN, view -> open("link"));
        button(t("queue"), "menu-queue", ButtonEffects.MAIN, view -> open("queue"));
        button(t("bank"), "menu-bank", ButtonEffects.MAIN, view -> open("bank"));
        button(t("settings"), "menu-settings", ButtonEffects.MAIN, view -> open("settings"));
        button(t("info"), "menu-info", ButtonEffects.MAIN, view -> open("info"));
        button(t("apkTest"), "menu-appUpdate", ButtonEffects.MAIN, view -> open("appUpdate"));
        button(t("exit"), "menu-exit", ButtonEffects.MENU, view -> finishAndRemoveTask());
    }

    // ---- Link page (job 2) ----

    private void showLink() {
        header("link");
    }

    // ---- Queue page (jobs 7, 9, 10) ----

    private void showQueue() {
        header("queue");
    }

    // ---- Media library (jobs 11, 12) ----

    private void showBank() {
        header("bank");
    }

    // ---- Settings (job 13) ----

    private void showSettings() {
        header("settings");
    }

    // ---- Information and engine group (job 14) ----

    private void showInfo() {
        header("info");
    }

    // ---- App update page (job 15) ----

    private void showAppUpdate() {
        header("apkTest");
    }
}
