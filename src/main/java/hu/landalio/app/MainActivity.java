package hu.landalio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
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
        LinearLayout card = new LinearLayout(this), page = content;
        card.setOrientation(LinearLayout.VERTICAL);
        content = card;
        if (grid && kind == MediaKind.VIDEO) {
            ImageView image = new ImageView(this);
            image.setTag("bank-preview");
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(-1, dp(90)));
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
        content = page;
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
        String tree = DownloadStore.prefs(this)
            .getString(kind == MediaKind.VIDEO ? "videoTree" : "tree", "");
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
            main.post(() -> say(message));
        });
    }

    /**
     * Scans the kind's MediaStore collection below kind.directory/YT-Downloader, subfolders
     * included; entries still pending are not finished files. A stored path may lack its closing
     * slash, so the app's folder itself is matched as well.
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
                String folder = FolderPath.normalize(cursor.getString(2).substring(base.length()));
                folders.add(folder);
                Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                added += recoverFile(uri.toString(), name, "", folder, kind, known);
            }
        }
        return added;
    }

    /**
     * Walks a destination tree from the given document; every directory below the root is a
     * folder found.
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
                    String child = FolderPath.normalize(folder + "/" + name);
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
