/*
 * Builds a view intent that opens the app's contact page.
 */
package hu.landalio.app;

import android.content.Intent;
import android.net.Uri;

final class ContactLinks {
    static Intent facebook() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.example"));
    }
}
