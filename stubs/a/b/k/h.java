/*
 * Stand-in for androidx AppCompat's activity base class, which MainActivity names by its
 * obfuscated name a.b.k.h. androidx is not served here, so the platform's Activity does the
 * real work.
 */
package a.b.k;

import android.app.Activity;

public class h extends Activity {
}
