/*
 * Builds the Intents that open or share a saved media URI with the kind's MIME type. Each Intent
 * carries the URI in its ClipData and a read grant, so the receiving app can open the content.
 */
package hu.landalio.app;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

final class MediaIntents {
    static Intent playback(Uri uri, MediaKind kind) {
        // NEW_TASK lets this be started from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, kind.mime);
        // FLAG_GRANT_READ_URI_PERMISSION covers URIs in ClipData as well as the data URI.
        intent.setClipData(ClipData.newRawUri(kind.extension, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    static Intent share(Uri uri, MediaKind kind) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(kind.mime);
        // ACTION_SEND carries the file in EXTRA_STREAM rather than in the data field. The ClipData
        // copy below makes the read grant apply to it.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setClipData(ClipData.newRawUri(kind.extension, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    static Intent chooser(Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // Only playback Intents need NEW_TASK, so the chooser wrapping them gets it too. Share
        // choosers are left as they are.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }
}
