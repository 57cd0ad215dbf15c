/*
 * Stands in for what an Android device gives the installed app and Robolectric does not: the
 * APK's native library folder, the documents provider of the primary storage, file system
 * statistics, and the system starting the services the app asks for.
 */
package hu.landalio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AndroidHost {
    private static final String[] NATIVE_FILES = {"libpython.so", "libffmpeg.so", "libc++_shared.so"};
    private static final String[] NATIVE_ZIPS = {"libpython.zip.so", "libffmpeg.zip.so"};

    /** The services the system runs now, by class name, and the last start id each was given. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<String, Integer> startIds = new HashMap<>();

    private AndroidHost() {
    }

    /** Lays out what the installed app finds on a device; call once per test before the app runs. */
    public static void prepare(Application app) throws IOException {
        running.clear();
        startIds.clear();
        File nativeDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("native-lib").toFile();
        // Maven drops the run bits of the sources, so each copy is made executable here.
        for (String name : NATIVE_FILES) {
            File target = new File(nativeDir, name);
            Files.copy(new File("stubs/native", name).toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            target.setExecutable(true);
        }
        // The library unpacks these archives into its packages folder; the host needs nothing from them.
        for (String name : NATIVE_ZIPS) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(nativeDir, name)))) {
                zip.putNextEntry(new ZipEntry("stand-in.txt"));
                zip.write(("Stand-in for the APK's " + name + ".\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getAbsolutePath();
        registerStats(app.getDataDir());
        registerStats(documentsRoot(app));
        ProviderInfo provider = new ProviderInfo();
        provider.authority = PrimaryStorageProvider.AUTHORITY;
        provider.packageName = "com.android.externalstorage";
        provider.name = PrimaryStorageProvider.class.getName();
        // A DocumentsProvider accepts only an exported provider guarded by MANAGE_DOCUMENTS.
        provider.exported = true;
        provider.grantUriPermissions = true;
        provider.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        provider.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(PrimaryStorageProvider.class).create(provider);
        // DocumentsContract.isDocumentUri asks the package manager which authorities are documents providers.
        ResolveInfo resolve = new ResolveInfo();
        resolve.providerInfo = provider;
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
    }

    /**
     * The tree Uri the system folder picker returns for a folder below documentsRoot ("" for the
     * root itself), creating the folder as a user would in the picker.
     */
    public static Uri treeUri(Context context, String relativePath) {
        new File(documentsRoot(context), relativePath).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(PrimaryStorageProvider.AUTHORITY, "primary:" + relativePath);
    }

    /** The folder on disk behind the primary storage that the documents provider serves to the app. */
    public static File documentsRoot(Context context) {
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("primary-storage").toFile();
    }

    /**
     * Starts each service the app asked to start with the intent it sent, as the system does, and
     * idles the main looper until every running service stopped itself or the timeout passed.
     * Intents sent meanwhile are delivered too; a running service gets them through
     * onStartCommand, and one that stopped itself is destroyed as the system does.
     */
    public static void runServices(Application app, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass(name), intent).create();
                    running.put(name, controller);
                }
                int startId = startIds.merge(name, 1, Integer::sum);
                controller.withIntent(intent).startCommand(0, startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            running.entrySet().removeIf(entry -> {
                ShadowService service = shadowOf(entry.getValue().get());
                int stopId = service.getStopSelfId();
                // stopSelf(startId) stops the service only when no later start has been delivered.
                if (!service.isStoppedBySelf()
                        || (stopId != 0 && stopId != startIds.get(entry.getKey()))) {
                    return false;
                }
                entry.getValue().destroy();
                startIds.remove(entry.getKey());
                return true;
            });
            if (running.isEmpty() && shadowOf(app).peekNextStartedService() == null) return;
            if (System.currentTimeMillis() > deadline) return;
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** StatFs answers 0 until told the real figures of a folder and everything below it. */
    private static void registerStats(File folder) {
        long block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / block),
                (int) (folder.getFreeSpace() / block), (int) (folder.getUsableSpace() / block));
    }
}
