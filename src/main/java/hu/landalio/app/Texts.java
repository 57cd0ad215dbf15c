/*
 * Supplies the user-visible strings of the app in Hungarian and English from one static table
 * keyed by short identifiers. The static initializer fills the table once, when the class is first
 * used. put stores each pair with Hungarian at index 0 and English at index 1. t then picks one of
 * the two using the saved language preference, which english reads on every call. begins tests
 * whether a text starts with either language's wording of an entry, so a message can be recognised
 * whatever language is selected now; if a key is registered more than once, only its last pair is
 * kept.
 */
package hu.landalio.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and is never instantiated here; callers use the static t, begins and
 * english methods directly.
 */
final class Texts {
    /**
     * Maps each key to a two-element array, with Hungarian at index 0 and English at index 1; t
     * and begins both rely on that order. It is filled inside the static block during class
     * initialization, and the lookup methods below only read it with get.
     */
    private static final Map<String, String[]> ALL = new HashMap<>();
    static {
        // Each line registers one key, with the Hungarian argument before the English one. Line
        // order only matters for keys registered twice, because HashMap.put replaces the earlier
        // array and the last line for a key decides what t and begins see.
        put("textView", "Szöveges", "Text");
        // The hint's English and Hungarian sentences describe the same tap and long-press actions,
        // so any edit to one should be mirrored in the other to keep both languages consistent.
        put("textViewHint", "Szöveges fájllista: a hosszabb fájlnév alatt a fájl paraméterei láthatók. Koppintás: lejátszás; hosszú érintés: fájlműveletek.", "Text file list: a longer file name appears above its details. Tap to play; long press for file actions.");
        put("recoveredFile", "Meglévő fájl", "Existing file");
        // recoverPermission and recoverPartial quote this entry's visible label ("Check existing
        // files" / its Hungarian wording) inside their sentences, so relabelling this button calls
        // for matching edits in those two entries.
        put("recoverFiles", "Meglévő fájlok ellenőrzése", "Check existing files");
        put("recoverFolder", "Egyéni mappa újrakiválasztása", "Reselect custom folder");
        put("recoverHint", "A kész fájlok megmaradnak frissítés és újratelepítés után. Az ellenőrzés újra felveszi a hozzáférhető MP3/MP4 fájlokat; nem indít letöltést.", "Completed files remain after updates and reinstalls. Checking adds accessible MP3/MP4 files again; it does not start downloads.");
        put("recoverPermission", "Korábbi telepítés fájljaihoz engedély szükséges. Meglévő fájlok ellenőrzése: adj hozzáférést a zenékhez és videókhoz. Egyéni mappát válassz ki újra.", "Files from an earlier installation need permission. Select Check existing files to grant audio/video access. Reselect a custom folder.");
        put("recoverPartial", "Csak a kiválasztott videók érhetők el. A Meglévő fájlok ellenőrzése gombbal bővítheted a hozzáférést; zenékhez külön engedély kell.", "Only selected videos are accessible. Use Check existing files to expand access; audio needs separate permission.");
        put("recoverFolderHint", "A korábbi mentési mappa engedélye megszűnt. Válaszd ki újra; addig az alapértelmezett mappába mentünk.", "The previous destination grant is no longer valid. Reselect it; until then the default folder is used.");
        put("recoverScanning", "Meglévő fájlok ellenőrzése…", "Checking existing files…");
        // The partial-check and unavailable-file messages both say that completed files or entries
        // were kept; only the wording lives here, not the behaviour.
        put("recoverIncomplete", "Az ellenőrzés részben sikerült. Egyes fájlokhoz vagy töredékekhez nincs hozzáférés. A kész fájlokat nem töröltük.", "Checking was partial. Some files or fragments could not be accessed. Completed files were not deleted.");
        put("recoverUnavailable", "A fájl nem érhető el vagy hiányzik. Ellenőrizd az engedélyt, vagy válaszd ki újra a mappát. A bejegyzés megmaradt.", "The file is inaccessible or missing. Check permission or reselect the folder. Its entry has been retained.");
        // The notification field labels carry no trailing colon or space, unlike "free" and the
        // version prefixes further down, so they are not built for direct concatenation with a
        // value.
        put("notificationFileName", "Fájlnév", "File name");
        put("notificationFileSize", "Fájlméret", "File size");
        put("notificationTransferSize", "Letöltési méret", "Download size");
        put("notificationEta", "Várható hátralévő letöltési idő", "Estimated download time remaining");
        // notificationCalculating, notificationUnknown and notificationNameUnknown are three
        // distinct placeholder texts; keeping them distinct lets begins tell them apart, since
        // none of them is a prefix of another in either language.
        put("notificationCalculating", "Számítás folyamatban…", "Calculating…");
        put("notificationUnknown", "Még nem ismert", "Not yet known");
        put("notificationNameUnknown", "Fájlnév lekérése…", "Fetching file name…");
        put("notificationFinished", "Befejezve", "Finished");
        // Its two texts are identical to those of detailsUnknown, and the English one is identical
        // to previousVersionUnknown as well, so begins cannot distinguish these keys from one
        // another on such a text.
        put("notificationUnavailable", "Nem elérhető", "Unavailable");
        put("notificationProcessing", "Feldolgozás / mentés folyamatban…", "Processing / saving…");
        put("appDetails", "Alkalmazás adatai", "App details");
        put("documents", "Tájékoztatók", "Notices");
        put("maintenance", "Karbantartás", "Maintenance");
        put("faq", "F.A.Q.", "F.A.Q.");
        put("home", "Főmenü", "Main menu");
        put("link", "Link", "Link");
        // storageHelpMessage and storageReservationUnsupported name this menu entry by its label
        // inside their sentences, so changing this wording needs the same change there.
        put("settings", "Minőség és tárhely beállítások", "Quality and storage");
        put("queue", "Aktuális letöltési lista, állapot", "Download list and status");
        put("bank", "Adatbank", "Media library");
        put("info", "Információk, F.A.Q.", "Information, F.A.Q.");
        put("linkHint", "Forrás URL megadása vagy beillesztése", "Enter or paste a source URL");
        put("settingsHint", "MP3/MP4 minőség és mentési könyvtár", "MP3/MP4 quality and destination folder");
        put("settingsMenuHint", "A minőséget és a mentési helyet a jobb felső menüben állíthatod be.", "Set quality and destination in the top-right menu.");
        // The APK update entries run from here to apkUpdateAvailable; apkTestNote refers to
        // expanding a file with +, which pairs with the expand and collapse labels below.
        put("apkTest", "Applikáció frissítés", "Application update");
        put("apkTestNote", "Az alkalmazás az APK-kat induláskor és időszakosan ellenőrzi. Az alábbi fájlok közül a + jellel választhatsz; internetkapcsolat szükséges. A letöltött APK-t a telefon Letöltések értesítéséből telepítheted.", "The app checks for APK updates at launch and periodically. Expand a file below with +; an internet connection is required. Install the downloaded APK from the phone's Downloads notification.");
        put("apkTestUnavailable", "Az APK-lista most nem tölthető be. Próbáld újra.", "The APK list could not be loaded. Try again.");
        put("apkFiles", "APK-fájlok", "APK files");
        put("apkRefresh", "Frissítés", "Refresh");
        // Loading, empty and failure each have their own text, so a list screen can show one of
        // three distinct states instead of a blank list.
        put("apkListLoading", "APK-fájlok betöltése…", "Loading APK files…");
        put("apkListEmpty", "Jelenleg nincs APK-fájl.", "There are no APK files yet.");
        // Its Hungarian text is the same word as the Hungarian text of "downloading", so begins
        // with either key matches the same Hungarian messages.
        put("apkDownload", "Letöltés", "Download");
        put("apkDownloadStarted", "Az APK letöltése elindult. A telefon Letöltések értesítésében követheted.", "APK download started. Follow it in the phone's Downloads notification.");
        put("apkDownloadFailed", "Az APK letöltése nem indítható. Próbáld újra.", "Could not start the APK download. Try again.");
        put("expand", "Kibontás", "Expand");
        put("collapse", "Bezárás", "Collapse");
        put("apkUpdateChannel", "Alkalmazásfrissítések", "Application updates");
        put("apkUpdateAvailable", "Új alkalmazásverzió érhető el", "A new application version is available");
        put("bankSelectAll", "Összes látható fájl kijelölése", "Select all visible files");
        put("bankSelectFile", "Fájl kijelölése", "Select file");
        put("bankDeleteSelected", "Kijelölt fájlok törlése", "Delete selected files");
        put("bankDeleteAll", "Összes látható fájl törlése", "Delete all visible files");
        put("bankDeleteNote", "A törlés a kiválasztott médiafájlokat és Adatbank-bejegyzéseiket érinti. Más mappák fájljai megmaradnak.", "Deletion removes the chosen media files and their library entries. Files in other folders remain.");
        // t returns this string with the %d placeholder still in it; a count must be substituted
        // with a formatter, for example String.format with 3 gives "Permanently delete the 3
        // selected files?".
        put("bankDeleteConfirm", "Végleg törlöd a kiválasztott %d fájlt?", "Permanently delete the %d selected files?");
        put("bankDeleteFailed", "Néhány fájl nem törölhető. A hozzájuk tartozó bejegyzések megmaradtak.", "Some files could not be deleted. Their library entries were kept.");
        put("storageHelpTitle", "Fontos beállítás első használat előtt", "Important setup before your first download");
        // The arrow in the path is part of both strings; the menu name inside it repeats the
        // settings label, so both need changing together.
        put("storageHelpMessage", "A jobb felső menü → Minőség és tárhely beállítások pontban ellenőrizd a formátumot, a minőséget és az írható mentési mappát. Ezek határozzák meg az új letöltések helyét és minőségét.", "Open the top-right menu → Quality and storage to check the format, quality and writable destination folder. These settings determine where new downloads are saved and at what quality.");
        put("later", "Később", "Later");
        put("queueHint", "Aktuális, várakozó és lezárt feladatok", "Active, waiting and finished tasks");
        put("bankHint", "Elkészült MP3-ak és MP4-ek, mappák és rendezés", "Completed MP3s and MP4s, folders and sorting");
        put("infoHint", "Adatvédelem, feltételek és motorfrissítés", "Privacy, terms and engine updates");
        put("menu", "Menü", "Menu");
        put("appearance", "Megjelenés", "Appearance");
        // The key "current" carries the green appearance label, so t(context, "current") yields
        // "Zöld" or "Green"; the key name gives no hint of that text.
        put("current", "Zöld", "Green");
        put("light", "Világos", "Light");
        put("black", "Fekete", "Black");
        put("language", "Nyelv", "Language");
        put("exit", "Teljes kilépés", "Exit application");
        put("paste", "Link beillesztése", "Paste link");
        put("emptyClipboard", "A vágólap üres.", "The clipboard is empty.");
        put("linksHelp", "Több linket is megadhatsz, soronként egyet. A feladatok egymás után futnak.", "Enter multiple links, one per line. Tasks run one after another.");
        put("enqueue", "Hozzáadás és MP3-letöltés", "Add and download MP3");
        put("enqueueVideo", "Hozzáadás és MP4-letöltés", "Add and download MP4");
        put("format", "Mentési formátum", "Save format");
        put("formatMp3", "MP3 · Hang", "MP3 · Audio");
        // Both format labels use a middle dot as separator inside the string itself, in the same
        // style as maxResolution and vbr.
        put("formatMp4", "MP4 · Videó · Max. felbontás", "MP4 · Video · Max resolution");
        put("maxResolution", "Automatikus maximum · 4K / HD", "Automatic maximum · 4K / HD");
        put("videoQualityNote", "Automatikusan a legnagyobb elérhető felbontás: 4K, Full HD, HD vagy a forrás maximuma. MP4 mentés felskálázás nélkül; lejátszás külön külső alkalmazásban.", "Automatically selects the highest available resolution: 4K, Full HD, HD or the source maximum. Saves MP4 without upscaling; playback opens in a separate external app.");
        put("defaultVideoStorage", "Filmek / YT-Downloader", "Movies / YT-Downloader");
        put("resetVideoStorage", "Alapértelmezett Filmek mappa", "Use default Movies folder");
        put("merging", "Videó és hang egyesítése…", "Merging video and audio…");
        put("savingVideo", "MP4 mentése…", "Saving MP4…");
        // "noMp4", "processingError" and the MP3 counterpart of "noMp4" say that the engine
        // message is shown below. They supply only the leading sentence, and begins() matches on
        // this prefix even when detail follows it.
        put("noMp4", "A letöltőmotor nem készített végleges MP4-fájlt. A motor üzenete alább látható, ha rendelkezésre áll.", "The download engine did not create a final MP4 file. Its message is shown below when available.");
        // emptyMp4 and emptyMp3 are single complete sentences with no engine detail appended,
        // unlike noMp4 and processingError.
        put("emptyMp4", "Az MP4-fájl üres; a letöltés vagy az egyesítés nem fejeződött be.", "The MP4 file is empty; downloading or merging did not complete.");
        put("processingError", "A média feldolgozása nem sikerült. A motor részletes üzenete alább látható, ha rendelkezésre áll.", "Media processing failed. The detailed engine message is shown below when available.");
        put("videoPreviews", "Videók előnézeti képe", "Video preview images");
        // The four-second interval appears only as wording here; nothing in this class sets or
        // checks any timing.
        put("videoPreviewHint", "Ki/be kapcsolható előnézet. A látható filmképek 4 másodpercenként véletlen képkockára váltanak.", "Toggle previews. Visible video images change to a random frame every 4 seconds.");
        put("videoPreview", "Videó-előnézet", "Video preview");
        put("previewLoading", "Előnézet betöltése…", "Loading preview…");
        put("previewUnavailable", "Előnézet nem elérhető", "Preview unavailable");
        // detailSize has the same texts as notificationFileSize, so a begins check against either
        // key accepts the other's label.
        put("detailSize", "Fájlméret", "File size");
        put("detailDuration", "Lejátszási idő", "Duration");
        put("detailDimensions", "Képméret", "Dimensions");
        put("detailResolution", "Felbontás", "Resolution");
        put("detailAspect", "Méretek aránya", "Dimension ratio");
        put("customResolution", "Egyedi", "Custom");
        put("detailsLoading", "Kiolvasás…", "Reading…");
        // "Unavailable" recurs as the English text of several keys, so English text matching on
        // this word alone is ambiguous between them.
        put("detailsUnknown", "Nem elérhető", "Unavailable");
        put("detailsSaveError", "A fájl adatai nem menthetők. A médiafájl megmaradt.", "File details could not be stored. The media file is preserved.");
        put("checkingStorage", "Tárhely ellenőrzése…", "Checking storage…");
        put("reservingStorage", "Tárhely lefoglalása…", "Reserving storage…");
        // The storage messages from here to storageRecoveryAdvice each state an outcome, such as
        // not started, stopped or temporary files removed; these are texts only and do not perform
        // those steps.
        put("storageSizeUnknown", "A szükséges tárhely nem becsülhető meg. A letöltés nem indult el.", "The required storage cannot be estimated. The download did not start.");
        put("storageReservationUnsupported", "Ezen a tárhelyen nem foglalható le biztosan a hely. Válassz helyi, írható tárhelyet a Minőség és tárhely beállítások menüben.", "This storage does not support reliable space reservation. Select local writable storage in Quality and storage settings.");
        put("storageEstimateExceeded", "A fájlok mérete meghaladta a lefoglalt munkaterületet. A letöltés leállt; az ideiglenes fájlok törlődnek.", "The files exceeded the reserved working space. The download stopped; temporary files are removed.");
        put("reservationCleanupError", "Egy korábbi ideiglenes helyfoglalás nem törölhető. Ellenőrizd a mentési könyvtár elérhetőségét.", "A previous temporary reservation could not be removed. Check access to the destination folder.");
        put("storageFull", "Nincs elég szabad tárhely a feldolgozáshoz vagy a mentéshez.", "There is not enough free storage for processing or saving.");
        // storageFull covers lack of free space, while this entry covers a file size the
        // filesystem cannot hold; the two need separate keys because the advice differs (free
        // space versus another destination).
        put("storageFileTooLarge", "A kiválasztott tárhely fájlrendszere nem tud ekkora fájlt tárolni. Válassz másik mentési helyet.", "The selected filesystem cannot store a file this large. Choose another destination.");
        put("openStorage", "Tárhelybeállítások megnyitása", "Open storage settings");
        put("storageRecoveryAdvice", "Ellenőrizd a szabad helyet és a kiválasztott mappa írási hozzáférését. A motorfrissítés nem módosítja a tárhelyengedélyeket.", "Check free space and write access to the selected folder. An engine update does not change storage permissions.");
        // Refers to the "Download list" label and to the engine update, so relabelling either
        // calls for a matching edit in this sentence.
        put("sourceServerAdvice", "A hiba a forrás kiszolgálójának válasza, nem tárhelyhiba. A Letöltési listában később próbáld újra. A tárhelyengedély vagy a motor frissítése nem állítja helyre a forrás szerverét.", "This is the source server's response, not a storage error. Retry later from the Download list. Storage permissions or an engine update cannot restore the source server.");
        put("sourceAccessAdvice", "A forrásoldalon ellenőrizd, hogy a tartalom elérhető-e. A tárhelyengedély nem oldja fel a forrásoldali hozzáférési korlátozást.", "Check whether the content is available on the source website. Storage permission does not remove source access restrictions.");
        put("storageAccessNote", "Új fájlok az alapmappába médiaolvasási engedély nélkül is menthetők. Egyéni mappához a rendszer könyvtárválasztójában kell írási hozzáférést adni; a zenék és videók olvasási engedélye ezt nem helyettesíti.", "New files can be saved to the default folder without media-read permission. Grant write access to a custom folder using the system folder picker; audio and video read permission does not replace it.");
        // The missing-player messages are split by media type so MP4 and MP3 failures can each
        // name the kind of player to install.
        put("externalPlayer", "Megnyitás külső lejátszóban", "Open in external player");
        put("noVideoPlayer", "Nem található MP4-videót megnyitó külső alkalmazás. Telepíts videólejátszót, majd próbáld újra.", "No external application can open MP4 video. Install a video player and try again.");
        put("noAudioPlayer", "Nem található MP3-at megnyitó külső alkalmazás. Telepíts hanglejátszót, majd próbáld újra.", "No external application can open MP3 audio. Install an audio player and try again.");
        put("noShareApp", "Nem található alkalmazás a fájl megosztásához.", "No application is available to share this file.");
        put("compatibleVideoUnavailable", "Ehhez a videóhoz nem érhető el letölthető videó- és hangforrás. Próbáld meg MP3-ként, vagy frissítsd a letöltőmotort.", "No downloadable video and audio source is available for this video. Try MP3 or update the download engine.");
        put("invalidLink", "Érvényes YouTube-linket adj meg, soronként egyet.", "Enter valid YouTube links, one per line.");
        put("quality", "Hangminőség", "Audio quality");
        put("vbr", "VBR · legjobb minőség", "VBR · best quality");
        // The bitrate appears only in this sentence and in no logic here; changing the encoding
        // elsewhere needs a matching text edit.
        put("qualityNote", "A 320 kb/s MP3 a legjobb elérhető hangsávból készül. Az eredeti felvételnél jobb minőséget nem hoz létre.", "The 320 kb/s MP3 uses the best available audio stream. It cannot improve the original recording.");
        put("storage", "Tárhely és mentési hely", "Storage and destination");
        put("defaultStorage", "Zene / YT-Downloader", "Music / YT-Downloader");
        put("customStorage", "Kiválasztott könyvtár", "Selected folder");
        put("chooseStorage", "Mentési könyvtár választása", "Choose destination folder");
        put("resetStorage", "Alapértelmezett Zene mappa", "Use default Music folder");
        put("storageNote", "A beállítás az új feladatokra vonatkozik. A meglévő fájlokat az Adatbank Áthelyezés gombjával mozgathatod.", "This setting applies to new tasks. Move existing files using the library's Move button.");
        // Both texts end with a colon and a space, so the returned string is a prefix meant to
        // have the free-space value appended directly, for example "Free internal storage: "
        // followed by a size.
        put("free", "Szabad belső tárhely: ", "Free internal storage: ");
        put("capacityNote", "A mentési helyen és a belső munkaterületen is szükség van szabad helyre. SD-kártyán a helyfoglalás lassabb lehet. A felhőtárhely és a csak olvasható mappa nem támogatott.", "Free space is needed on both the destination and internal working storage. Reserving space on an SD card can take longer. Cloud storage and read-only folders are not supported.");
        put("destination", "Új letöltések almappája", "Subfolder for new downloads");
        put("root", "Főkönyvtár", "Root folder");
        put("chooseFolder", "Almappa választása", "Choose subfolder");
        put("newFolder", "Új mappa", "New folder");
        // The 60-character limit and the forbidden names in folderError are wording only; nothing
        // in this class checks folder names.
        put("folderHelp", "Példa: Rock/Album. Egy mappanév legfeljebb 60 karakter.", "Example: Rock/Album. Each folder name can contain up to 60 characters.");
        put("folderError", "Érvénytelen mappanév. A . és .. elemek, illetve speciális fájljelek nem használhatók.", "Invalid folder name. Dot paths and special filename characters are not allowed.");
        put("save", "Mentés", "Save");
        put("cancel", "Mégse", "Cancel");
        put("ok", "Rendben", "OK");
        put("cancelTask", "Megszakítás", "Cancel task");
        put("retry", "Újrapróbálás", "Retry");
        // The state labels queued, running, completed, failed, cancelled and interrupted form the
        // status vocabulary; each is short so it can sit beside a task entry.
        put("resume", "Várakozó feladatok indítása", "Start waiting tasks");
        put("noQueue", "Nincs letöltési feladat. A Link menüből indíthatsz letöltést.", "No download tasks. Start a download from the Link menu.");
        put("queued", "Várakozik", "Waiting");
        put("running", "Folyamatban", "In progress");
        put("completed", "Elkészült", "Completed");
        put("failed", "Sikertelen", "Failed");
        put("cancelled", "Megszakítva", "Cancelled");
        put("interrupted", "Az előző futás megszakadt", "Previous run interrupted");
        // The progress texts from preparing to saving end with an ellipsis character inside the
        // string, not three separate dots, so a begins check must use the same character.
        put("preparing", "Előkészítés…", "Preparing…");
        put("connecting", "Kapcsolódás a forráshoz…", "Connecting to the source…");
        // Its Hungarian text is a prefix of notificationTransferSize's Hungarian text, so begins
        // on "Letöltési méret" with key "downloading" returns true because that label starts with
        // the shorter word.
        put("downloading", "Letöltés", "Downloading");
        put("converting", "MP3-átalakítás…", "Converting to MP3…");
        put("saving", "MP3 mentése…", "Saving MP3…");
        put("updating", "Letöltőmotor frissítése…", "Updating download engine…");
        put("updated", "A letöltőmotor naprakész.", "The download engine is up to date.");
        put("retryingConnection", "Átmeneti kapcsolati hiba. Újrapróbálás…", "Temporary connection failure. Retrying…");
        // showEngineLog, noEngineLog, clearLog, logCleared and logNote all use the same wording
        // for the last engine message, so a rename there should keep them matching.
        put("showEngineLog", "Utolsó motorüzenet", "Last engine message");
        put("noEngineLog", "Még nincs motorüzenet.", "No engine message has been recorded yet.");
        put("openSourceBrowser", "Forrásoldal megnyitása", "Open source page");
        put("sourceBrowser", "Forrásoldal és újrapróbálás", "Source page and retry");
        // The source-browser entries up to sourceBrowserNotReady describe a page view whose data
        // and cookies are reused on retry; they are texts only.
        put("sourceBrowserAdvice", "Nyisd meg a forrásoldalt, és várd meg, amíg a videó elérhető. Ha az oldal bejelentkezést vagy ellenőrzést kér, végezd el ott. Ezután az oldal adataival újrapróbálhatod ezt a letöltést.", "Open the source page and wait until the video is accessible. Complete any sign-in or verification required by the site there. Then retry this download using the page data.");
        put("sourceBrowserNote", "Az itt megnyitott oldal saját adatait és sütijeit használjuk az újrapróbáláshoz. Szükség esetén jelentkezz be az oldalon. A forrás hozzáférési feltételei továbbra is érvényesek.", "The page data and cookies from this view will be used for your retry. Sign in on the site if needed. The source's access requirements still apply.");
        put("sourceBrowserRetry", "Letöltés újrapróbálása", "Retry download");
        put("sourceBrowserClear", "Munkamenet törlése", "Clear session");
        put("sourceBrowserPreparing", "Az oldal előkészítése…", "Preparing the page…");
        put("sourceBrowserUnavailable", "A forrásoldal hibát jelzett vagy megtagadta a hozzáférést. Várj, majd nyisd meg újra az oldalt.", "The source page failed or denied access. Wait, then reopen the page.");
        put("sourceBrowserMissing", "A forrásoldal megnyitásához működő Android System WebView szükséges.", "Opening the source page requires a working Android System WebView.");
        put("sourceBrowserNotReady", "A videó adatai még nem elérhetők. Várd meg az oldal betöltését és a szükséges ellenőrzést, majd próbáld újra.", "Video data is not accessible yet. Wait for the page to load and complete any required verification, then retry.");
        // The source error messages each describe one kind of refusal or failure (forbidden, not
        // found, too many requests, server error, certificate), so callers can pick one per case
        // rather than a single generic error.
        put("sourceForbidden", "A forrás megtagadta a hozzáférést. Bejelentkezés, régiós korlátozás vagy szerveroldali tiltás lehet az oka.", "The source denied access. It may require sign-in or have regional or server restrictions.");
        put("sourceNotFound", "A forrás nem található, vagy már eltávolították.", "The source could not be found or has been removed.");
        put("sourceBusy", "A forrás túl sok kérést kapott. Próbáld újra később.", "The source received too many requests. Try again later.");
        put("sourceServerError", "A forrás szervere hibát jelzett. Próbáld újra később.", "The source server returned an error. Try again later.");
        put("certificateError", "A forrás biztonsági tanúsítványa nem ellenőrizhető. Ellenőrizd a telefon dátumát és a hálózatot.", "The source certificate could not be verified. Check the phone date and network.");
        put("errorTitle", "Hiba", "Error");
        // Names the "Engine update" menu entry by label, matching engineGroup, so both should
        // change together.
        put("recoveryWelcome", "A Motorfrissítés menü megnyitásához előbb fogadd el az első indítási tájékoztatót.", "Accept the first-launch notice before opening the Engine update menu.");
        put("recoveryAdvice", "A letöltőmotor frissítése a motorhoz kapcsolódó hibák javításában segíthet.", "Updating the download engine may help resolve engine-related errors.");
        put("recoveryLocation", "A frissítés itt található:", "Find the update here:");
        put("openEngineUpdate", "Motorfrissítés megnyitása", "Open engine update");
        put("engineGroup", "Motorfrissítés", "Engine update");
        put("engineMenuLocation", "Jobb felső menü", "Top-right menu");
        put("exitGroup", "Kilépés", "Exit");
        put("logNote", "Az utolsó motorüzenet törlése nem érinti a letöltéseket és a fájlokat.", "Clearing the last engine message keeps downloads and files.");
        put("update", "Motor frissítése", "Update engine");
        // A short notice for when another task already runs; its text is a complete sentence with
        // no placeholder.
        put("busy", "Egy feladat már fut.", "A task is already running.");
        put("serviceStartError", "A letöltési szolgáltatás nem indítható. Nyisd meg az alkalmazást, és próbáld újra.", "The download service could not start. Open the app and try again.");
        put("saveError", "A beállítás vagy lista nem menthető.", "Could not save settings or list.");
        put("noMp3", "A letöltőmotor nem készített MP3-fájlt. A motor üzenete alább látható, ha rendelkezésre áll.", "The download engine did not create an MP3 file. Its message is shown below when available.");
        // The live-stream entries cover an ongoing, upcoming, failed or too-short capture, plus
        // the stop, save and retained-segment states.
        put("liveUnsupported", "Ez a felvétel jelenleg élő adás. Próbáld újra az adás befejezése után.", "This recording is currently a live stream. Try again after the stream has ended.");
        put("liveRecording", "Élő adás rögzítése…", "Recording live stream…");
        put("stopLive", "Felvétel leállítása és mentése", "Stop and save recording");
        put("liveSaving", "Élő felvétel mentése…", "Saving live recording…");
        put("liveRecover", "Megőrzött részlet mentése", "Save retained recording");
        // liveRetained and liveCaptureFailed both tell the user that Retry saves the local
        // segment, so these two should stay consistent with each other and with the retry label.
        put("liveRetained", "A használható felvétel a telefonon megmaradt. Az újrapróbálás a helyi részt menti, nem tölti le ismét az adást. Szükség esetén válassz másik mappát.", "The usable recording was retained on this device. Retry saves the local segment without downloading the stream again. Select another destination if needed.");
        put("liveUpcoming", "Az élő adás még nem kezdődött el.", "The live broadcast has not started yet.");
        put("liveSourceUnavailable", "A forrás nem adott használható élő médiafolyamot. Ellenőrizd, hogy az adás lejátszható-e.", "The source did not provide a usable live media stream. Check whether it can be played.");
        put("liveCaptureFailed", "Az élő rögzítés megszakadt. Ha elkészült használható részlet, azt az Újrapróbálás gombbal helyben mentheted.", "Live capture stopped unexpectedly. If a usable segment was recorded, Retry saves it locally.");
        put("liveTooShort", "Még nem készült lejátszható részlet. Indítsd újra az adás rögzítését.", "No playable segment was recorded yet. Start the live capture again.");
        // A complete sentence about a reported size limit; its wording carries no placeholder to
        // fill.
        put("sourceTooLarge", "A motor méretkorlátot jelzett. Az új kiadásban nincs 500 MiB alkalmazáskorlát; ellenőrizd, hogy a legújabb alkalmazásverziót használod.", "The engine reported a size limit. This release has no 500 MiB app limit; check that you are running the latest app version.");
        put("emptyMp3", "Az MP3-fájl üres; a letöltés vagy az átalakítás nem fejeződött be.", "The MP3 file is empty; downloading or conversion did not complete.");
        put("conversionError", "Az MP3-átalakítás nem sikerült. A motor részletes üzenete alább látható, ha rendelkezésre áll.", "MP3 conversion failed. The engine's detailed message is shown below when available.");
        put("signIn", "A forrás bejelentkezést vagy ellenőrzést kér ehhez a videóhoz.", "The source requires sign-in or verification for this video.");
        put("private", "A videó privát.", "The video is private.");
        put("unavailable", "A videó nem elérhető.", "The video is unavailable.");
        // networkError says the engine message is shown below, like noMp3 and conversionError, so
        // begins against it also matches texts with detail appended after this sentence.
        put("networkError", "Nem sikerült kapcsolódni a forráshoz. Ellenőrizd az internetkapcsolatot. A motor részletes üzenete alább látható.", "Could not connect to the source. Check your internet connection. The detailed engine message is shown below.");
        put("fileError", "A fájl vagy könyvtár nem elérhető, vagy hiányzik a megfelelő alkalmazás.", "The file or folder is unavailable, or a suitable app is missing.");
        put("storageError", "A mentési hely nem írható. Válaszd ki újra a könyvtárat a beállításokban.", "The destination is not writable. Select the folder again in settings.");
        put("historyError", "A fájl elkészült, de az Adatbank bejegyzése nem menthető.", "The file was saved but its library entry could not be stored.");
        put("play", "Lejátszás", "Play");
        put("share", "Megosztás", "Share");
        put("move", "Áthelyezés", "Move");
        put("moving", "Fájl áthelyezése…", "Moving file…");
        put("moved", "A fájl áthelyezve.", "File moved.");
        // Covers a move that created the new copy but could not remove the old one, separate from
        // "moved", which reports full success.
        put("duplicate", "Az új példány elkészült, de a régi példányt nem lehetett eltávolítani.", "The new copy is ready, but the old copy could not be removed.");
        put("noFiles", "Ebben a mappában nincs elérhető MP3- vagy MP4-fájl. Ellenőrizd a hozzáférést, vagy frissítsd a listát.", "No accessible MP3 or MP4 files in this folder. Check access or refresh the list.");
        put("sort", "Rendezés", "Sort");
        put("sortNew", "Legújabb elöl", "Newest first");
        put("sortOld", "Legrégebbi elöl", "Oldest first");
        put("sortName", "Név szerint", "By name");
        put("upFolder", "Szülőmappa", "Parent folder");
        put("search", "Keresés a teljes Adatbankban", "Search the entire library");
        put("searchHint", "Cím vagy mappanév…", "Title or folder name…");
        // Several sentences in one entry; the text explains library listing rules but enforces
        // none of them.
        put("bankNote", "A mappák almappákat is tartalmazhatnak. Az Adatbank csak az elérhető fájlokat és az ellenőrzéskor megtalált mappákat listázza. Az alapértelmezett mentésben az üres könyvtár az első fájl mentésekor jön létre.", "Folders can contain subfolders. The library lists accessible files and folders found during the check. In default storage, an empty folder is created when its first file is saved.");
        // This later put replaces the pair registered earlier for "queue", so t and begins use
        // this shorter "Download list" wording, which is also what sourceServerAdvice refers to.
        put("queue", "Letöltési lista", "Download list");
        // Replaces the earlier "info" pair the same way; the later, shorter label is the one
        // returned.
        put("info", "Információk", "Information");
        // Registers the same pair already stored for "infoHint", so the lookup result does not
        // change.
        put("infoHint", "Adatvédelem, feltételek és motorfrissítés", "Privacy, terms and engine updates");
        put("welcome", "Hello!", "Hello!");
        // These version texts end with a colon and a space so a version string can be appended
        // directly; previousVersionUnknown supplies the value when no earlier version is known.
        put("installVersion", "Telepítendő verzió: ", "Version to install: ");
        put("previousVersion", "Korábbi verzió: ", "Previous version: ");
        put("newVersion", "Új verzió: ", "New version: ");
        put("previousVersionUnknown", "Nem áll rendelkezésre", "Unavailable");
        put("welcomeIntro", "Válassz nyelvet, és ismerd meg az alkalmazás használatának feltételeit.", "Choose a language and review the app notices.");
        put("privacy", "Adatvédelmi tájékoztató", "Privacy notice");
        // A summary whose full text is reached through privacyFull; termsSummary and termsFull
        // follow the same pattern for the terms.
        put("privacySummary", "A feldolgozás a telefonodon történik. Az előzmények és beállítások helyben maradnak; nincs analitika. Az alkalmazás időszakosan lekéri a frissítési APK-listát, ennek szervere láthatja az IP-címedet. Letöltéskor a tartalomszolgáltató is láthatja az IP-címedet és a kért URL-t.", "Processing runs on your phone. History and settings stay local; there is no analytics. The app periodically requests the APK update list, whose server can see your IP address. Content providers can also see your IP address and requested URL during downloads.");
        put("privacyFull", "Teljes adatvédelmi tájékoztató", "Read full privacy notice");
        put("terms", "Felhasználási feltételek", "Terms of use");
        put("termsSummary", "Csak olyan tartalmat ments, amelyhez megfelelő jogosultságod van. Tartsd be a forrásszolgáltató feltételeit. Ez kísérleti kiadás; a működés a forrástól, hálózattól és tárhelytől is függ.", "Save only content you are entitled to download and follow the provider’s terms. This is an experimental release; operation depends on the source, network and storage.");
        put("termsFull", "Teljes felhasználási feltételek", "Read full terms of use");
        // A single acceptance sentence covering both the privacy notice and the terms, shown
        // before continue.
        put("acceptTerms", "Megismertem az adatvédelmi tájékoztatót, és elfogadom a felhasználási feltételeket.", "I have read the privacy notice and accept the terms of use.");
        put("continue", "Tovább az alkalmazáshoz", "Continue to app");
        put("noticeUnavailable", "A tájékoztató nem nyitható meg.", "The notice could not be opened.");
        put("return", "Vissza", "Back");
        // The credit entries down to adhdLink include link labels that end with an arrow character
        // inside the string itself.
        put("credits", "Névjegy", "About");
        put("developer", "Fejlesztő: Jane Doe", "Developer: Jane Doe");
        put("resources", "A fejlesztéshez használt erőforrások", "Resources used in development");
        put("chatgptInfo", "ChatGPT: az OpenAI mesterséges intelligencián alapuló asszisztense. A fejlesztés során ötletek, magyarázatok, szövegek és programkód készítésében segített.", "ChatGPT is OpenAI’s AI assistant. It helped with ideas, explanations, text and code during development.");
        put("chatgptLink", "Információk a ChatGPT-ről ↗", "ChatGPT information ↗");
        put("adhdCredit", "„egy ADHD-s…”", "“someone with ADHD…”");
        put("adhdInfo", "Az ADHD figyelemhiányos hiperaktivitás-zavar: idegrendszeri fejlődési állapot, amely a figyelem szabályozását, a szervezettséget és az impulzusok kezelését is érintheti. Hiperaktivitás vagy nyugtalanság is társulhat hozzá; megjelenése egyénenként eltérő.", "ADHD is attention-deficit/hyperactivity disorder, a neurodevelopmental condition that can affect attention, organization and impulse control. Hyperactivity or restlessness may also occur; presentation varies between people.");
        put("adhdLink", "ADHD – bővebben (NIMH) ↗", "ADHD – learn more (NIMH) ↗");
        // Both languages share the same component lines, and only the closing sentence is
        // translated. The version name has its hyphen replaced by a space, so "0.4.51-beta" is
        // shown as "0.4.51 beta". The embedded \n breaks lay the text out as separate lines.
        put("componentsText", "YT-Downloader " + BuildConfig.VERSION_NAME.replace("-", " ") + "\nAndroid 10+ · ARM32 / ARM64\nyt-dlp 2026.08.19 · FFmpeg\nAndroid wrapper 0.18.1 · GPL-3.0\nAz összetevők licencei és forrásai a forráscsomagban találhatók.", "YT-Downloader " + BuildConfig.VERSION_NAME.replace("-", " ") + "\nAndroid 10+ · ARM32 / ARM64\nyt-dlp 2026.08.19 · FFmpeg\nAndroid wrapper 0.18.1 · GPL-3.0\nComponent licenses and sources are included in the source package.");
        put("infoIntro", "Ments zenét MP3-ban és filmet MP4-ben, rendezd a fájlokat az Adatbankban, és nyisd meg őket a telefonod lejátszójával. Az alábbi válaszok segítenek a használatban.", "Save music as MP3 and videos as MP4, organize files in the media library and open them with a player on your phone. The answers below explain how to use the app.");
        put("updateHint", "Elérési hiba esetén segíthet a letöltőmotor frissítése. Ehhez internetkapcsolat szükséges.", "Updating the engine may help with access errors. Internet access is required.");
        put("clearLog", "Napló törlése", "Clear log");
        put("logCleared", "Az utolsó motorüzenet törölve.", "Last engine message cleared.");
        put("externalUnavailable", "Nem található alkalmazás a link megnyitásához.", "No app can open this link.");
        // The playlist entries name a format, size and item limit only as wording; no limit is
        // checked in this class.
        put("readingPlaylist", "Playlist feldolgozása…", "Reading playlist…");
        put("playlistInvalid", "Érvénytelen .pls lista. HTTP/HTTPS médiaforrások szükségesek; helyi fájl és beágyazott .pls nem használható.", "Invalid .pls playlist. HTTP/HTTPS media sources are required; local files and nested .pls are unsupported.");
        put("playlistLimit", "A lista túl nagy. Legfeljebb 1 MiB és 500 tétel támogatott.", "The playlist is too large. Limits: 1 MiB and 500 items.");
        put("playlistNetwork", "A playlist nem érhető el. Ellenőrizd a linket és az internetkapcsolatot.", "The playlist is unavailable. Check the URL and connection.");
        // This replaces the earlier "linksHelp" pair, which only asked for links one per
        // line. Because the last put for a key wins, this wording, which covers direct media URLs
        // and .pls playlists, is what users see.
        put("linksHelp", "YouTube-linket, közvetlen média-URL-t vagy .pls playlist URL-t adhatsz meg. Több linknél soronként egyet írj. A playlist tételei külön letöltések lesznek.", "Enter YouTube links, direct media URLs or a .pls playlist URL, one per line. Playlist entries become separate downloads.");
        // This later put replaces the earlier "invalidLink" pair, so only this wording, which
        // accepts direct media URLs and .pls playlists, is returned.
        put("invalidLink", "YouTube-linket, HTTP/HTTPS média-URL-t vagy .pls playlist URL-t adj meg.", "Enter a YouTube link, HTTP/HTTPS media URL or .pls playlist URL.");
        put("qualityGroup", "Minőség", "Quality");
        // The audio optimize entries run from the toggle label and its note through the two
        // progress texts to the failure message, which refers to the "Quality" group label
        // registered just above.
        put("audioOptimize", "Hang optimalizálása", "Optimize audio");
        put("audioOptimizeNote", "Egységesebb hangerő, hangcsúcs-védelem és a túlvezérlés javításának kísérlete. A forrásból elveszett részletek teljes helyreállítása nem garantált. A videó képe változatlan.", "More consistent loudness, peak protection and an attempt to repair clipping. Lost source details cannot be fully restored. Video picture is unchanged.");
        put("audioAnalyzing", "Hangerő mérése…", "Measuring loudness…");
        put("audioOptimizing", "Hang optimalizálása…", "Optimizing audio…");
        put("audioOptimizeError", "A hangoptimalizálás nem sikerült. Próbáld újra, vagy kapcsold ki a Minőség almenüben.", "Audio optimization failed. Retry or disable it in Quality.");
        put("modification", "Módosítás", "Modify");
        put("selectAllEvents", "Összes előzmény", "All history");
        put("selectEvent", "Előzmény kijelölése", "Select history event");
        put("deleteSelectedEvents", "Kijelölt előzmények törlése", "Delete selected history");
        put("deleteAllEvents", "Összes előzmény törlése", "Delete all history");
        // historyDeleteNote and historyDeleteConfirm both state that files and library entries
        // remain, keeping these history entries separate from the bank delete texts.
        put("historyDeleteNote", "Csak a lezárt URL-előzmények törölhetők. A fájlok és az Adatbank megmaradnak.", "Only finished URL history can be removed. Files and the media library remain.");
        put("historyDeleteConfirm", "Törlöd a lezárt előzményeket? A fájlok és az Adatbank megmaradnak; az aktív és várakozó feladatok nem törlődnek.", "Remove finished history? Files and library entries remain; active and waiting tasks are retained.");
        put("delete", "Törlés", "Delete");
        // viewMode, listView and gridView label the library layout choice; they are plain labels
        // with no placeholders.
        put("viewMode", "Adatbank nézete", "Library view");
        put("listView", "Lista", "List");
        put("gridView", "Ikonnézet", "Icons");
        put("playlist", "Lejátszási lista", "Playlist");
    }

    /**
     * Stores a fresh two-element array, Hungarian first; calling it again with a known key
     * replaces the old pair without warning. Because it is package-visible, it can also change
     * entries after class initialization.
     */
    static void put(String key, String hu, String en) { ALL.put(key, new String[]{hu, en}); }
    /**
     * Only an exact stored value "en" selects English; a missing preference falls back to "hu",
     * and any other value also yields Hungarian. The preference is read on each call, so a
     * language change takes effect on the next t call.
     */
    static boolean english(Context context) { return DownloadStore.prefs(context).getString("language", "hu").equals("en"); }

    /**
     * Returns true when text starts with the Hungarian or the English entry of key, checked in
     * that order, whatever language is selected now. A null text or an unknown key gives false.
     * Prefix matching means an edit to an entry's wording stops earlier-produced texts from
     * matching. A text starting with a short entry also matches, such as "Letöltési méret" for key
     * "downloading".
     */
    static boolean begins(String text, String key) {
        String[] texts = ALL.get(key);
        if (text == null || texts == null) return false;
        for (String candidate : texts) if (text.startsWith(candidate)) return true;
        return false;
    }
    /**
     * Looks up the pair and indexes it with english: 1 for English, 0 otherwise. An unregistered
     * key returns the key itself, so t(context, "missing") yields "missing" rather than null, and
     * a typo shows on screen as the raw key.
     */
    static String t(Context context, String key) { String[] pair = ALL.get(key); return pair != null ? pair[english(context) ? 1 : 0] : key; }
}
