package hu.landalio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yausername.youtubedl_android.YoutubeDL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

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
        closeBank();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Shows the error guidance once per recorded error. Before the notice is accepted it only says
     * that the notice comes first, and the error stays pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!ErrorRecovery.pending(this)) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(t("errorTitle"))
            .setPositiveButton(t("ok"), null);
        if (!AppContent.welcomed(this)) {
            dialog.setMessage(t("recoveryWelcome")).show();
            return;
        }
        String message = DownloadStore.prefs(this).getString("errorRecoveryMessage", "");
        ErrorRecovery.Target target = ErrorRecovery.target(message);
        // The engine group lives on the information page; source and live failures are retried
        // from the queue.
        String place = target == ErrorRecovery.Target.STORAGE ? "settings"
            : target == ErrorRecovery.Target.ENGINE ? "info" : "queue";
        dialog.setMessage(message + "\n\n" + ErrorRecovery.guide(this, message))
            .setNeutralButton(t(place.equals("settings") ? "openStorage"
                : place.equals("info") ? "openEngineUpdate" : "queue"), (view, which) -> open(place))
            .show();
        ErrorRecovery.shown(this);
    }

    /**
     * The top-right menu that the error guidance names: the settings and the engine group.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 1, Menu.NONE, t("settings"));
        menu.add(Menu.NONE, 2, Menu.NONE, t("engineGroup"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) open("settings");
        else if (item.getItemId() == 2) open("info");
        else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Opens the named page, the main menu for null or an unknown name. Until the notice is
     * accepted only the welcome page opens, whatever is asked.
     */
    void open(String name) {
        closeBank();
        refresh = null;
        content.removeAllViews();
        page = name == null ? "home" : name;
        if (!AppContent.welcomed(this)) {
            showWelcome();
            return;
        }
        afterAcceptance();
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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

    // ---- First-launch notice ----

    /**
     * The welcome page has no way back to the main menu, because nothing else opens before
     * acceptance. Continue opens the page that was asked for.
     */
    private void showWelcome() {
        label(t("welcome"), 22, "page-title");
        label(t("welcomeIntro"), 15, null);
        if (AppVersion.isUpdate(this)) {
            label(t("previousVersion") + AppVersion.previous(this), 14, "welcome-previous");
            label(t("newVersion") + BuildConfig.VERSION_NAME, 14, "welcome-new");
        }
        label(t("language"), 17, null);
        for (String code : new String[]{"hu", "en"}) {
            button(languageName(code), "welcome-language-" + code, ButtonEffects.SUBMENU, view -> {
                DownloadStore.prefs(this).edit().putString("language", code).commit();
                recreate();
            });
        }
        label(t("privacy"), 17, null);
        label(t("privacySummary"), 14, "welcome-privacy-summary");
        button(t("privacyFull"), "welcome-privacy", ButtonEffects.FUNCTION, view -> notice("privacy"));
        label(t("terms"), 17, null);
        label(t("termsSummary"), 14, "welcome-terms-summary");
        button(t("termsFull"), "welcome-terms", ButtonEffects.FUNCTION, view -> notice("terms"));
        CheckBox accept = new CheckBox(this);
        accept.setText(t("acceptTerms"));
        accept.setTextColor(text);
        accept.setTag("welcome-accept");
        content.addView(accept);
        button(t("continue"), "welcome-continue", ButtonEffects.MAIN, view -> {
            if (!accept.isChecked()) return;
            AppContent.accept(this);
            open(page);
        });
    }

    /**
     * Each language is named in itself, as the platform spells it; Texts has no names for them.
     */
    private static String languageName(String code) {
        Locale locale = Locale.forLanguageTag(code);
        return locale.getDisplayLanguage(locale);
    }

    /**
     * Shows the full privacy notice or terms, read from the assets in the chosen language.
     */
    private void notice(String base) {
        new AlertDialog.Builder(this)
            .setTitle(t(base))
            .setMessage(AppContent.load(this, base))
            .setPositiveButton(t("return"), null)
            .show();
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

    // ---- Link page ----

    private void showLink() {
        header("link");
        label(t("linksHelp"), 14, null);
        EditText links = new EditText(this);
        links.setHint(t("linkHint"));
        links.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_URI);
        links.setMinLines(3);
        links.setTextColor(text);
        links.setTag("link-input");
        content.addView(links);
        button(t("paste"), "link-paste", ButtonEffects.FUNCTION, view -> {
            ClipData clip = getSystemService(ClipboardManager.class).getPrimaryClip();
            CharSequence value = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(this);
            if (value == null || value.toString().trim().isEmpty()) {
                say(t("emptyClipboard"));
                return;
            }
            // A pasted link goes on a line of its own after what is already there.
            if (links.length() > 0) links.append("\n");
            links.append(value);
        });
        button(t("enqueue"), "link-add-mp3", ButtonEffects.MAIN, view -> add(links.getText().toString(), "mp3"));
        button(t("enqueueVideo"), "link-add-mp4", ButtonEffects.MAIN, view -> add(links.getText().toString(), "mp4"));
    }

    /**
     * Reads the links; a .pls playlist among them is fetched and expanded off the main thread.
     */
    private void add(String text, String format) {
        List<String> inputs;
        try {
            inputs = SourceResolver.inputs(text);
        } catch (IllegalArgumentException error) {
            say(t("Too many sources".equals(error.getMessage()) ? "playlistLimit" : "invalidLink"));
            return;
        }
        if (inputs.stream().noneMatch(SourceResolver::pls)) {
            enqueue(inputs, format);
            return;
        }
        say(t("readingPlaylist"));
        background(() -> {
            try {
                List<String> resolved = SourceResolver.resolve(inputs, SourceResolver::fetch);
                main.post(() -> enqueue(resolved, format));
            } catch (SourceResolver.Failure error) {
                main.post(() -> say(t(error.key)));
            } catch (Exception error) {
                main.post(() -> say(t("playlistNetwork")));
            }
        });
    }

    /**
     * Queues the links with the current settings, starts the service and shows the queue.
     */
    private void enqueue(List<String> links, String format) {
        SharedPreferences prefs = DownloadStore.prefs(this);
        try {
            DownloadStore.enqueue(this, links, prefs.getString("quality", "320K"), tree(format),
                prefs.getString("folder", ""), format, prefs.getBoolean("audioOptimize", true));
        } catch (IllegalArgumentException error) {
            say(t("folderError"));
            return;
        } catch (Exception error) {
            say(t("saveError"));
            return;
        }
        open("queue");
        service(null, null);
    }

    /**
     * The usable destination tree kept for the format.
     */
    private String tree(String format) {
        return usableTree(format.equals("mp4") ? "videoTree" : "tree");
    }

    /**
     * Starts the download service, with an extra that names a task when one is given.
     */
    private void service(String extra, String id) {
        Intent intent = new Intent(this, DownloadService.class);
        if (extra != null) intent.putExtra(extra, id);
        try {
            startForegroundService(intent);
        } catch (RuntimeException error) {
            say(t("serviceStartError"));
        }
    }

    // ---- Queue page ----

    /**
     * Ids of finished tasks ticked for deletion; kept while the page is rebuilt.
     */
    private final Set<String> selected = new HashSet<>();

    private void showQueue() {
        header("queue");
        // A rebuild keeps the message on the status line.
        refresh = () -> {
            String said = status.getText().toString();
            open("queue");
            say(said);
        };
        JSONArray queue = DownloadStore.queue(this);
        if (queue.length() == 0) label(t("noQueue"), 14, "queue-empty");
        boolean waiting = false, finished = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject task = queue.optJSONObject(i);
            if (task == null) continue;
            String state = task.optString("state");
            waiting |= state.equals("queued");
            finished |= TaskState.finished(state);
            task(task, state);
        }
        if (waiting && !DownloadStore.prefs(this).getBoolean("running", false))
            button(t("resume"), "queue-resume", ButtonEffects.SUBMENU, view -> service(null, null));
        engineLog();
        if (!finished) return;
        label(t("historyDeleteNote"), 14, null);
        button(t("deleteSelectedEvents"), "queue-delete-selected", ButtonEffects.SUBMENU, view -> {
            if (!selected.isEmpty()) removeEvents(new HashSet<>(selected));
        });
        button(t("deleteAllEvents"), "queue-delete-all", ButtonEffects.SUBMENU, view -> removeEvents(null));
    }

    /**
     * Adds one task: its source, state, phase, progress and detail, and the actions its state
     * allows.
     */
    private void task(JSONObject task, String state) {
        String id = task.optString("id");
        boolean live = task.optBoolean("live");
        label(task.optString("source"), 15, "task-" + id);
        String line = t(state);
        // A finished task's last phase no longer describes it; its detail does.
        if (state.equals("running") && !task.optString("phase").isEmpty()) line += " · " + t(task.optString("phase"));
        if (task.optInt("progress", -1) >= 0) line += " · " + task.optInt("progress") + "%";
        label(line, 14, "task-state-" + id);
        if (!task.optString("detail").isEmpty()) label(task.optString("detail"), 13, "task-detail-" + id);
        if (live && state.equals("running")) label(DownloadMetrics.live(this, task.optLong("liveBytes"),
                task.optLong("liveSeconds")), 13, "task-live-" + id);
        if (TaskState.pending(state))
            button(t("cancelTask"), "task-cancel-" + id, ButtonEffects.FUNCTION, view -> service(DownloadService.CANCEL, id));
        if (live && state.equals("running"))
            button(t("stopLive"), "task-stop-" + id, ButtonEffects.FUNCTION, view -> service(DownloadService.STOP_LIVE, id));
        if (TaskState.retryable(state))
            button(t("retry"), "task-retry-" + id, ButtonEffects.FUNCTION, view -> {
                try {
                    DownloadStore.retry(this, id);
                } catch (Exception error) {
                    say(t("saveError"));
                    return;
                }
                service(null, null);
            });
        if (live && state.equals("failed") && LiveRecovery.retained(new File(getNoBackupFilesDir(), "job-" + id)))
            button(t("liveRecover"), "task-recover-" + id, ButtonEffects.FUNCTION, view -> {
                // The retained recording is saved to the destination set now, not the one it had.
                String format = task.optString("format");
                try {
                    DownloadStore.retryLocal(this, id, tree(format), DownloadStore.prefs(this).getString("folder", ""));
                } catch (IllegalArgumentException error) {
                    say(t("folderError"));
                    return;
                } catch (Exception error) {
                    say(t("saveError"));
                    return;
                }
                service(null, null);
            });
        if (SourceSession.failedTask(this, id) != null)
            button(t("openSourceBrowser"), "task-source-" + id, ButtonEffects.FUNCTION,
                view -> startActivity(new Intent(this, SourceBrowserActivity.class).putExtra("id", id)));
        if (TaskState.finished(state)) {
            CheckBox select = new CheckBox(this);
            select.setText(t("selectEvent"));
            select.setTextColor(text);
            select.setTag("task-select-" + id);
            select.setChecked(selected.contains(id));
            select.setOnCheckedChangeListener((view, checked) -> {
                if (checked) selected.add(id); else selected.remove(id);
            });
            content.addView(select);
        }
    }

    /**
     * Deletes the given finished tasks, or all of them for null, once the user confirms.
     */
    private void removeEvents(Set<String> ids) {
        new AlertDialog.Builder(this)
            .setMessage(t("historyDeleteConfirm"))
            .setPositiveButton(t("delete"), (dialog, which) -> {
                try {
                    DownloadStore.removeEvents(this, ids);
                    selected.clear();
                } catch (Exception error) {
                    say(t("saveError"));
                }
            })
            .setNegativeButton(t("cancel"), null)
            .show();
    }

    // ---- Media library ----

    private void showBank() {
        main.postDelayed(previewTick, PreviewSequence.INTERVAL_MS);
        fillBank();
    }

    /**
     * The folder the library shows, "" for the app's own folder.
     */
    private String bankFolder = "";
    /**
     * Uris of the files ticked for deletion; they stay ticked while the page is rebuilt.
     */
    private final Set<String> bankSelected = new HashSet<>();
    /**
     * Uris whose details were asked for once, so an unreadable file is not read again on every
     * rebuild, and the records read, shown where the stored ones are incomplete.
     */
    private final Set<String> detailsAsked = new HashSet<>();
    private final Map<String, JSONObject> detailsRead = new HashMap<>();
    private EditText folderName;
    private PreviewLoader previews;
    private final List<BankPreview> bankPreviews = new ArrayList<>();
    /**
     * The PreviewSequence slot each video shows, kept by uri across rebuilds.
     */
    private final Map<String, Integer> previewSlots = new HashMap<>();
    private final Random random = new Random();
    private final Runnable previewTick = this::tickPreviews;

    /**
     * A video preview in the grid: its image, the line saying it is loading or unavailable, and its
     * file.
     */
    private static final class BankPreview {
        final ImageView image;
        final TextView note;
        final Uri uri;

        BankPreview(ImageView image, TextView note, Uri uri) {
            this.image = image;
            this.note = note;
            this.uri = uri;
        }
    }

    /**
     * Ends what the library page runs while it is open: the preview timer and the loader with its
     * thread. Called whenever a page opens and when the activity goes.
     */
    private void closeBank() {
        main.removeCallbacks(previewTick);
        if (previews != null) previews.close();
        previews = null;
        bankPreviews.clear();
        bankSelected.clear();
    }

    /**
     * Rebuilds the library page in place; the status line keeps the message of the action that
     * caused the rebuild, and the folder name field what was typed into it.
     */
    private void rebuildBank() {
        CharSequence message = status.getText(), typed = folderName.getText();
        content.removeAllViews();
        fillBank();
        status.setText(message);
        folderName.setText(typed);
    }

    private void fillBank() {
        header("bank");
        refresh = this::rebuildBank;
        bankPreviews.clear();
        SharedPreferences prefs = DownloadStore.prefs(this);
        boolean grid = prefs.getString("bankView", "list").equals("grid");
        label(t("viewMode"), 14, null);
        button(t("listView"), "bank-list", ButtonEffects.SUBMENU, view -> {
            prefs.edit().putString("bankView", "list").apply();
            rebuildBank();
        });
        button(t("gridView"), "bank-grid", ButtonEffects.SUBMENU, view -> {
            prefs.edit().putString("bankView", "grid").apply();
            rebuildBank();
        });
        CheckBox previewSwitch = new CheckBox(this);
        previewSwitch.setText(t("videoPreviews"));
        previewSwitch.setTextColor(text);
        previewSwitch.setTag("bank-previews");
        previewSwitch.setChecked(prefs.getBoolean("videoPreviews", true));
        previewSwitch.setOnCheckedChangeListener(
            (box, on) -> prefs.edit().putBoolean("videoPreviews", on).apply());
        content.addView(previewSwitch);
        button(t("recoverFiles"), "bank-recover", ButtonEffects.FUNCTION, view -> recoverFiles());
        if (!bankFolder.isEmpty()) {
            label(bankFolder, 16, "bank-path");
            button(t("upFolder"), "bank-up", ButtonEffects.SUBMENU, view -> {
                bankFolder = FolderPath.parent(bankFolder);
                rebuildBank();
            });
        }
        for (String folder : DownloadStore.bankFolders(this)) {
            if (!FolderPath.parent(folder).equals(bankFolder)) continue;
            String segment = folder.substring(folder.lastIndexOf('/') + 1);
            button(segment, "bank-folder", ButtonEffects.SUBMENU, view -> {
                bankFolder = folder;
                rebuildBank();
            });
        }
        folderName = new EditText(this);
        folderName.setHint(t("folderHelp"));
        folderName.setTextColor(text);
        folderName.setTag("bank-folder-name");
        content.addView(folderName);
        button(t("newFolder"), "bank-new-folder", ButtonEffects.FUNCTION, view -> newFolder());
        List<JSONObject> items = new ArrayList<>();
        JSONArray history = DownloadStore.history(this);
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item != null && item.optString("folder").equals(bankFolder)) items.add(item);
        }
        if (items.isEmpty()) {
            label(t("noFiles"), 14, "bank-empty");
            return;
        }
        button(t("bankDeleteSelected"), "bank-delete-selected", ButtonEffects.FUNCTION, view -> {
            List<JSONObject> chosen = new ArrayList<>();
            for (JSONObject item : items)
                if (bankSelected.contains(item.optString("uri"))) chosen.add(item);
            confirmDelete(chosen);
        });
        button(t("bankDeleteAll"), "bank-delete-all", ButtonEffects.FUNCTION,
            view -> confirmDelete(items));
        if (grid && previews == null) previews = new PreviewLoader(this);
        List<JSONObject> unread = new ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            LinearLayout card = bankItem(items.get(i), grid, unread);
            if (!grid) {
                content.addView(card);
                continue;
            }
            // The grid puts two items side by side.
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setWeightSum(2);
                content.addView(row);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(card, params);
        }
        if (!unread.isEmpty()) readDetails(unread);
    }

    /**
     * Builds one item with the page helpers into a column of its own. Items whose stored details
     * are incomplete and not yet asked for are added to unread.
     */
    private LinearLayout bankItem(JSONObject item, boolean grid, List<JSONObject> unread) {
        String key = item.optString("uri");
        Uri uri = Uri.parse(key);
        MediaKind kind = MediaKind.of(item);
        LinearLayout card = new LinearLayout(this), outer = content;
        card.setOrientation(LinearLayout.VERTICAL);
        content = card;
        if (grid && kind == MediaKind.VIDEO) {
            ImageView image = new ImageView(this);
            image.setTag("bank-preview");
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90)));
            BankPreview preview = new BankPreview(image, label("", 12, "bank-preview-note"), uri);
            bankPreviews.add(preview);
            showPreview(preview);
        }
        label(item.optString("title"), 16, "bank-title");
        label(kind.extension.toUpperCase(Locale.ROOT), 12, "bank-kind");
        JSONObject details = item.optJSONObject("fileDetails");
        boolean complete = MediaDetails.complete(details, kind);
        if (!complete && detailsAsked.add(key)) unread.add(item);
        label(MediaDetails.display(this, kind, complete ? details : detailsRead.get(key)), 12,
            "bank-details");
        CheckBox select = new CheckBox(this);
        select.setText(t("bankSelectFile"));
        select.setTextColor(text);
        select.setTag("bank-select");
        select.setChecked(bankSelected.contains(key));
        select.setOnCheckedChangeListener((box, on) -> {
            if (on) bankSelected.add(key);
            else bankSelected.remove(key);
        });
        card.addView(select);
        button(t("play"), "bank-play", ButtonEffects.FUNCTION, view -> startMedia(
            MediaIntents.playback(uri, kind), t("externalPlayer"),
            kind == MediaKind.VIDEO ? "noVideoPlayer" : "noAudioPlayer"));
        button(t("share"), "bank-share", ButtonEffects.FUNCTION,
            view -> startMedia(MediaIntents.share(uri, kind), t("share"), "noShareApp"));
        button(t("move"), "bank-move", ButtonEffects.FUNCTION, view -> chooseMove(item));
        content = outer;
        return card;
    }

    /**
     * Opens the chooser only when some app takes the intent, since the system chooser itself
     * always opens.
     */
    private void startMedia(Intent intent, String title, String missing) {
        if (intent.resolveActivity(getPackageManager()) == null) say(t(missing));
        else startActivity(MediaIntents.chooser(intent, title));
    }

    /**
     * Reads the details of the given items off the main thread and stores them; the page then
     * shows what was read even when storing it failed or changed nothing.
     */
    private void readDetails(List<JSONObject> items) {
        background(() -> {
            Map<String, JSONObject> updates = new HashMap<>();
            for (JSONObject item : items) {
                String uri = item.optString("uri");
                updates.put(uri, MediaDetails.read(this, Uri.parse(uri), MediaKind.of(item)));
            }
            boolean stored;
            try {
                DownloadStore.details(this, updates);
                stored = true;
            } catch (Exception e) {
                stored = false;
            }
            boolean saved = stored;
            main.post(() -> {
                detailsRead.putAll(updates);
                if (!page.equals("bank")) return;
                rebuildBank();
                if (!saved) say(t("detailsSaveError"));
            });
        });
    }

    private void showPreview(BankPreview preview) {
        int slot = previewSlots.getOrDefault(preview.uri.toString(), -1);
        preview.note.setText(t("previewLoading"));
        previews.load(preview.uri + "#" + slot, preview.uri, slot, bitmap -> {
            if (bitmap != null) preview.image.setImageBitmap(bitmap);
            preview.note.setText(bitmap != null ? "" : t("previewUnavailable"));
        });
    }

    /**
     * Runs every PreviewSequence.INTERVAL_MS while the library is open; while previews are on,
     * each video preview on screen moves to another slot.
     */
    private void tickPreviews() {
        if (DownloadStore.prefs(this).getBoolean("videoPreviews", true)) {
            for (BankPreview preview : bankPreviews) {
                if (!preview.image.getGlobalVisibleRect(new Rect())) continue;
                String key = preview.uri.toString();
                int slot = PreviewSequence.next(previewSlots.getOrDefault(key, -1), random);
                previewSlots.put(key, slot);
                showPreview(preview);
            }
        }
        main.postDelayed(previewTick, PreviewSequence.INTERVAL_MS);
    }

    /**
     * Adds the typed subfolder to the open folder; an empty or invalid name is refused.
     */
    private void newFolder() {
        String folder;
        try {
            folder = FolderPath.normalize(folderName.getText().toString());
        } catch (IllegalArgumentException e) {
            folder = "";
        }
        if (folder.isEmpty()) {
            say(t("folderError"));
            return;
        }
        folderName.setText("");
        try {
            DownloadStore.addFolder(this, bankFolder + "/" + folder);
        } catch (Exception e) {
            say(e.getMessage());
        }
    }

    /**
     * Offers the app's folder and the library's folders in the destination that new files of the
     * item's kind go to.
     */
    private void chooseMove(JSONObject item) {
        MediaKind kind = MediaKind.of(item);
        String tree = tree(kind.extension);
        List<String> folders = new ArrayList<>(DownloadStore.bankFolders(this));
        folders.add(0, "");
        String[] names = folders.toArray(new String[0]);
        names[0] = StorageRepository.label(this, tree, kind);
        new AlertDialog.Builder(this)
            .setTitle(t("move"))
            .setItems(names, (dialog, which) -> moveItem(item, tree, folders.get(which)))
            .setNegativeButton(t("cancel"), null)
            .show();
    }

    private void moveItem(JSONObject item, String tree, String folder) {
        say(t("moving"));
        background(() -> {
            String result;
            try {
                result = StorageRepository.move(this, item, tree, folder, () -> {})
                    ? "moved" : "duplicate";
            } catch (Exception e) {
                result = "fileError";
            }
            String message = t(result);
            main.post(() -> say(message));
        });
    }

    private void confirmDelete(List<JSONObject> chosen) {
        if (chosen.isEmpty()) return;
        new AlertDialog.Builder(this)
            .setMessage(String.format(t("bankDeleteConfirm"), chosen.size()))
            .setPositiveButton(t("delete"), (dialog, which) -> deleteItems(chosen))
            .setNegativeButton(t("cancel"), null)
            .show();
    }

    /**
     * Deletes the files off the main thread; only the entries of files really removed leave the
     * library.
     */
    private void deleteItems(List<JSONObject> chosen) {
        background(() -> {
            Set<String> removed = new HashSet<>();
            for (JSONObject item : chosen) {
                String uri = item.optString("uri");
                if (StorageRepository.remove(this, Uri.parse(uri))) removed.add(uri);
            }
            String message = removed.size() < chosen.size() ? t("bankDeleteFailed") : null;
            try {
                DownloadStore.removeHistory(this, removed);
            } catch (IOException e) {
                message = e.getMessage();
            }
            String shown = message;
            main.post(() -> {
                bankSelected.removeAll(removed);
                if (shown != null) say(shown);
            });
        });
    }

    /**
     * Check existing files: adds the app's MP3 and MP4 files that no library item holds, from the
     * MediaStore folders and the chosen destination trees. The folders found replace the observed
     * ones only when every place could be read, so a partial check drops no folder.
     */
    private void recoverFiles() {
        // Files the app did not create itself, such as those of an earlier installation, show
        // only with the media read permission, so the check asks for it first.
        String[] media = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        if (List.of(media).stream().anyMatch(
                permission -> checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(media, ASK_MEDIA);
            return;
        }
        scanFiles();
    }

    private static final int ASK_MEDIA = 4;

    /**
     * Set while a check runs, so a second tap does not add the same files again.
     */
    private boolean scanning;

    /**
     * The check goes on with whatever access the user granted.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == ASK_MEDIA && page.equals("bank")) scanFiles();
    }

    private void scanFiles() {
        if (scanning) return;
        scanning = true;
        say(t("recoverScanning"));
        SharedPreferences prefs = DownloadStore.prefs(this);
        Set<String> trees = new LinkedHashSet<>(
            List.of(prefs.getString("tree", ""), prefs.getString("videoTree", "")));
        trees.remove("");
        background(() -> {
            Set<String> known = new HashSet<>(), folders = new TreeSet<>();
            JSONArray history = DownloadStore.history(this);
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item != null) known.add(item.optString("uri"));
            }
            int added = 0, read = 0, places = 2 + trees.size();
            for (MediaKind kind : new MediaKind[] {MediaKind.AUDIO, MediaKind.VIDEO}) {
                try {
                    added += scanMedia(kind, known, folders);
                    read++;
                } catch (Exception ignored) {}
            }
            for (String tree : trees) {
                try {
                    if (!StorageRepository.treeAccess(this, tree)) continue;
                    Uri root = Uri.parse(tree);
                    String top = DocumentsContract.getTreeDocumentId(root);
                    added += scanTree(root, top, "", known, folders);
                    read++;
                } catch (Exception ignored) {}
            }
            boolean complete = read == places;
            try {
                if (complete) {
                    DownloadStore.observedFolders(this, folders);
                    DownloadStore.reconcileFolders(this, folders);
                }
            } catch (IOException e) {
                complete = false;
            }
            String message = complete ? t("recoveredFile") + ": " + added
                : read == 0 ? t("recoverUnavailable") : t("recoverIncomplete");
            main.post(() -> {
                scanning = false;
                say(message);
            });
        });
    }

    /**
     * Scans the kind's MediaStore collection below kind.directory/YT-Downloader, subfolders
     * included; entries still pending are not finished files. A stored path may lack its closing
     * slash, so the app's folder itself is matched as well. A file in a folder whose name the app
     * refuses is skipped.
     */
    private int scanMedia(MediaKind kind, Set<String> known, Set<String> folders) throws Exception {
        Uri collection = kind == MediaKind.VIDEO
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String base = kind.directory + "/YT-Downloader";
        int added = 0;
        try (Cursor cursor = getContentResolver().query(collection,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH},
                "(" + MediaStore.MediaColumns.RELATIVE_PATH + " = ? OR "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?) AND "
                    + MediaStore.MediaColumns.IS_PENDING + " = 0",
                new String[] {base, base + "/%"}, null)) {
            if (cursor == null) throw new IOException(t("storageError"));
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (!name.toLowerCase(Locale.ROOT).endsWith("." + kind.extension)) continue;
                String folder;
                try {
                    folder = FolderPath.normalize(cursor.getString(2).substring(base.length()));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                folders.add(folder);
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                added += recoverFile(uri.toString(), name, "", folder, kind, known);
            }
        }
        return added;
    }

    /**
     * Walks a destination tree from the given document; every directory below the root is a
     * folder found, except one whose name the app refuses, which is skipped with what it holds.
     */
    private int scanTree(Uri root, String document, String folder, Set<String> known,
                         Set<String> folders) throws Exception {
        int added = 0;
        try (Cursor cursor = getContentResolver().query(
                DocumentsContract.buildChildDocumentsUriUsingTree(root, document),
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE},
                null, null, null)) {
            if (cursor == null) throw new IOException(t("storageError"));
            while (cursor.moveToNext()) {
                String id = cursor.getString(0), name = cursor.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    String child;
                    try {
                        child = FolderPath.normalize(folder + "/" + name);
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    folders.add(child);
                    added += scanTree(root, id, child, known, folders);
                    continue;
                }
                // Reserved placeholders are hidden files; only finished MP3 and MP4 files count.
                String extension =
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                if (name.startsWith(".") || !extension.equals(MediaKind.AUDIO.extension)
                        && !extension.equals(MediaKind.VIDEO.extension)) continue;
                Uri uri = DocumentsContract.buildDocumentUriUsingTree(root, id);
                added += recoverFile(uri.toString(), name, root.toString(), folder,
                    MediaKind.from(extension), known);
            }
        }
        return added;
    }

    /**
     * Adds a found file to the library unless an item already holds its uri; returns how many were
     * added.
     */
    private int recoverFile(String uri, String name, String tree, String folder, MediaKind kind,
                            Set<String> known) throws Exception {
        if (!known.add(uri)) return 0;
        String title = name.substring(0, name.lastIndexOf('.'));
        DownloadStore.add(this, title, uri, "", t("recoveredFile"), tree, folder, kind.extension);
        return 1;
    }

    // ---- Settings ----

    private static final int PICK_TREE = 1, PICK_VIDEO_TREE = 2;

    private void showSettings() {
        header("settings");
        SharedPreferences prefs = DownloadStore.prefs(this);
        label(t("storage"), 18, null);
        destination("tree", MediaKind.AUDIO, "formatMp3", "resetStorage", PICK_TREE);
        destination("videoTree", MediaKind.VIDEO, "formatMp4", "resetVideoStorage", PICK_VIDEO_TREE);
        label(t("destination"), 16, null);
        String folder = prefs.getString("folder", "");
        option("folder", "", folder, t("root"), "folder-root", false);
        label(t("chooseFolder"), 14, null);
        for (String known : DownloadStore.folders(this))
            option("folder", known, folder, known, "folder:" + known, false);
        EditText name = new EditText(this);
        name.setTag("folder-name");
        name.setHint(t("folderHelp"));
        name.setTextColor(text);
        content.addView(name);
        button(t("newFolder"), "folder-new", ButtonEffects.FUNCTION,
            view -> newFolder(name.getText().toString()));
        label(t("free") + DownloadMetrics.formatBytes(this, getNoBackupFilesDir().getUsableSpace()),
            14, "storage-free");
        label(t("storageNote"), 13, null);
        label(t("capacityNote"), 13, null);
        label(t("storageAccessNote"), 13, null);
        label(t("qualityGroup"), 18, null);
        label(t("quality"), 16, null);
        String quality = prefs.getString("quality", "320K");
        for (String value : new String[]{"0", "192K", "256K", "320K"})
            option("quality", value, quality, value.equals("0") ? t("vbr") : value,
                "quality:" + value, false);
        label(t("qualityNote"), 13, null);
        CheckBox optimize = new CheckBox(this);
        optimize.setTag("audio-optimize");
        optimize.setText(t("audioOptimize"));
        optimize.setTextColor(text);
        optimize.setChecked(prefs.getBoolean("audioOptimize", true));
        optimize.setOnCheckedChangeListener((view, checked) ->
            prefs.edit().putBoolean("audioOptimize", checked).apply());
        content.addView(optimize);
        label(t("audioOptimizeNote"), 13, null);
        label(t("formatMp4"), 16, null);
        label(t("maxResolution"), 14, "video-quality");
        label(t("videoQualityNote"), 13, null);
        label(t("appearance"), 18, null);
        for (String value : new String[]{"current", "light", "black"})
            option("theme", value, theme, t(value), "theme:" + value, true);
        label(t("language"), 18, null);
        for (String value : new String[]{"hu", "en"})
            option("language", value, prefs.getString("language", "hu"), languageName(value),
                "language:" + value, true);
    }

    /**
     * The kept tree of the preference key, or "" (the default folder) when none is kept or its
     * grant is gone, since a revoked tree cannot take new files.
     */
    private String usableTree(String key) {
        String tree = DownloadStore.prefs(this).getString(key, "");
        return tree.isEmpty() || StorageRepository.treeAccess(this, tree) ? tree : "";
    }

    private void destination(String key, MediaKind kind, String formatKey, String resetKey, int request) {
        String tag = kind == MediaKind.VIDEO ? "video-storage" : "storage";
        String tree = usableTree(key);
        label(t(formatKey), 16, null);
        label(StorageRepository.label(this, tree, kind), 14, tag + "-label");
        if (!tree.equals(DownloadStore.prefs(this).getString(key, "")))
            label(t("recoverFolderHint"), 13, tag + "-recover");
        button(t("chooseStorage"), tag + "-choose", ButtonEffects.FUNCTION, view -> {
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), request);
            } catch (ActivityNotFoundException e) {
                say(t("fileError"));
            }
        });
        button(t(resetKey), tag + "-reset", ButtonEffects.FUNCTION, view -> {
            DownloadStore.prefs(this).edit().putString(key, "").apply();
            open(page);
        });
    }

    /**
     * One choice of a string preference, checked when it is the current value. Theme and language
     * rebuild the activity, so the change shows at once on the same page.
     */
    private void option(String key, String value, String current, String shown, String tag,
                        boolean recreate) {
        RadioButton view = new RadioButton(this);
        view.setTag(tag);
        view.setText(shown);
        view.setTextColor(text);
        view.setChecked(value.equals(current));
        view.setOnClickListener(clicked -> {
            DownloadStore.prefs(this).edit().putString(key, value).apply();
            if (recreate) recreate();
            else open(page);
        });
        content.addView(view);
    }

    /**
     * A new subfolder is created at once in each usable custom tree (MediaStore creates its folders
     * with the first file), then becomes the folder for new downloads; an empty or invalid name is
     * refused.
     */
    private void newFolder(String name) {
        String folder;
        try {
            folder = FolderPath.normalize(name);
        } catch (IllegalArgumentException e) {
            folder = "";
        }
        if (folder.isEmpty()) {
            say(t("folderError"));
            return;
        }
        try {
            StorageRepository.ensureFolder(this, usableTree("tree"), folder);
            StorageRepository.ensureFolder(this, usableTree("videoTree"), folder);
            DownloadStore.addFolder(this, folder);
        } catch (Exception e) {
            say(t("storageError"));
            return;
        }
        DownloadStore.prefs(this).edit().putString("folder", folder).apply();
        open(page);
    }

    // ---- Information and engine group ----

    private void showInfo() {
        header("info");
        label(t("infoIntro"), 14, "info-intro");
        label(t("credits"), 18, null);
        label(t("componentsText"), 14, "info-components");
        Button contact = button(t("developer"), "info-contact", ButtonEffects.FUNCTION, view -> {
            try {
                startActivity(ContactLinks.facebook());
            } catch (ActivityNotFoundException e) {
                say(t("externalUnavailable"));
            }
        });
        contact.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_facebook, 0, 0, 0);
        label(t("documents"), 18, null);
        notice("privacy", "privacyFull");
        notice("terms", "termsFull");
        label(t("engineMenuLocation") + " → " + t("engineGroup"), 18, "engine-group");
        label(t("updateHint"), 13, null);
        button(t("update"), "engine-update", ButtonEffects.FUNCTION, view -> updateEngine());
        engineLog();
    }

    /**
     * The last engine message the service kept, and clearing it; on the queue and info pages.
     */
    private void engineLog() {
        TextView log = label("", 13, "engine-log-text");
        button(t("showEngineLog"), "engine-log", ButtonEffects.FUNCTION, view -> {
            String last = DownloadStore.prefs(this).getString(DownloadService.ENGINE_LOG, "");
            log.setText(last.isEmpty() ? t("noEngineLog") : last);
        });
        label(t("logNote"), 13, null);
        button(t("clearLog"), "engine-clear-log", ButtonEffects.FUNCTION, view -> {
            DownloadStore.prefs(this).edit().remove(DownloadService.ENGINE_LOG).apply();
            log.setText("");
            say(t("logCleared"));
        });
    }

    /**
     * A button that shows or hides the full text of a notice asset below it.
     */
    private void notice(String base, String titleKey) {
        Button show = button(t(titleKey), "info-" + base, ButtonEffects.FUNCTION, null);
        TextView full = label("", 13, "info-" + base + "-text");
        full.setVisibility(View.GONE);
        show.setOnClickListener(view -> {
            full.setText(AppContent.load(this, base));
            full.setVisibility(full.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * The library updates only an initialized instance, so it is initialized first; a failure is
     * recorded so the error guidance shows it.
     */
    private void updateEngine() {
        say(t("updating"));
        Context app = getApplicationContext();
        background(() -> {
            String result;
            try {
                YoutubeDL.getInstance().init(app);
                YoutubeDL.getInstance().updateYoutubeDL(app, YoutubeDL.UpdateChannel._STABLE);
                result = t("updated");
            } catch (Exception e) {
                result = DownloadService.failure(app, DownloadRecovery.key(e, false),
                        DownloadRecovery.diagnostic(e));
                ErrorRecovery.record(app, result);
            }
            String shown = result;
            main.post(() -> say(shown));
        });
    }

    // ---- App update page ----

    private static final int ASK_NOTIFICATIONS = 3;
    private boolean accepted;

    /**
     * Runs once per activity after the notice is accepted, since AppUpdate checks nothing before
     * it: the periodic job, a throttled check now and, on Android 13 and later, the notification
     * permission the update notice needs. A queued task, or one left running by a process the
     * system ended, starts the service, which recovers the queue first.
     */
    private void afterAcceptance() {
        if (accepted) return;
        accepted = true;
        JSONArray queue = DownloadStore.queue(this);
        for (int i = 0; i < queue.length(); i++) {
            if (!TaskState.pending(queue.optJSONObject(i).optString("state"))) continue;
            service(null, null);
            break;
        }
        AppUpdate.schedule(this);
        AppUpdate.checkSoon(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFICATIONS);
    }

    private void showAppUpdate() {
        header("apkTest");
        label(t("apkTestNote"), 13, null);
        label(BuildConfig.VERSION_NAME, 16, "apk-installed");
        String pending = AppUpdate.pending(this);
        if (!pending.isEmpty()) label(t("installVersion") + pending, 16, "apk-install-version");
        button(t("apkRefresh"), "apk-refresh", ButtonEffects.FUNCTION, view -> open(page));
        TextView heading = label(t("apkFiles"), 18, null);
        say(t("apkListLoading"));
        background(() -> {
            List<String> files;
            try {
                files = AppUpdate.fetchListing();
            } catch (IOException e) {
                files = null;
            }
            List<String> found = files;
            main.post(() -> {
                // A list that arrives after the page was left or rebuilt is dropped.
                if (heading.getParent() == null) return;
                if (found == null) {
                    say(t("apkTestUnavailable"));
                    return;
                }
                say(found.isEmpty() ? t("apkListEmpty") : "");
                AppUpdate.newestFirst(found);
                for (String file : found) apkFile(file);
            });
        });
    }

    /**
     * The file's name with Expand, which shows or hides its Download button.
     */
    private void apkFile(String file) {
        label(file, 15, "apk-file:" + file);
        Button expand = button(t("expand"), "apk-expand:" + file, ButtonEffects.SUBMENU, null);
        Button download = button(t("apkDownload"), "apk-download:" + file, ButtonEffects.FUNCTION,
            view -> downloadApk(file));
        download.setVisibility(View.GONE);
        expand.setOnClickListener(view -> {
            boolean open = download.getVisibility() != View.VISIBLE;
            download.setVisibility(open ? View.VISIBLE : View.GONE);
            expand.setText(t(open ? "collapse" : "expand"));
        });
    }

    /**
     * The system DownloadManager fetches the APK into the public Downloads folder; its own
     * notification offers the installation when it is done.
     */
    private void downloadApk(String file) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(AppUpdate.apkUri(file))
                .setTitle(file)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            getSystemService(DownloadManager.class).enqueue(request);
            say(t("apkDownloadStarted"));
        } catch (RuntimeException e) {
            say(t("apkDownloadFailed"));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if ((request != PICK_TREE && request != PICK_VIDEO_TREE) || result != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        try {
            getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            say(t("storageError"));
            return;
        }
        DownloadStore.prefs(this).edit()
            .putString(request == PICK_TREE ? "tree" : "videoTree", tree.toString()).apply();
        open(page);
    }
}
