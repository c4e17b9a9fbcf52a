package a.a;

import android.app.Activity;

/**
 * Stand-in for an obfuscated outside library that PluginContainer.onCreate calls as c.a(this).
 * The library can't be had, so this does nothing.
 */
public class c {
	public static void a(Activity activity) {
	}
}
