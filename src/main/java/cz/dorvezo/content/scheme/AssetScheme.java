/*
 * Opens Android assets for asset: URLs, preferring a folder chosen by screen width and falling
 * back to the bare path and then to a defaults/ tree. The other conversions come from
 * IStreamScheme.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the asset: scheme for Android
 */

public class AssetScheme extends IStreamScheme {
	/** Returns the screen width asset path for current device.
	 * Returns null if there is no context yet */
	public static String getPath() {
		if (AndroidUtil.getContext() == null) return null;

		// Widths are checked from the widest threshold down: a 540-wide screen fails 640, passes
		// 480 and gets sw480/.
		final int width = Util.getScreenWidth();
		if (width >= 640)
			return "sw640/";
		if (width >= 480)
			return "sw480/";
		if (width >= 320)
			return "sw320/";
		return "default/";
	}

	protected InputStream doOpen(String path) throws IOException {
		// AssetManager paths are relative, so repeated slashes are collapsed and a leading slash
		// is removed; sw320///img.png becomes sw320/img.png.
		path = path.replaceAll("//+", "/");
		if (path.startsWith("/")) path = path.substring(1);
		return AndroidUtil.getContext().getAssets().open(path);
	}

	/**
	 * Tries the width folder plus path, then the bare path, then defaults/ with the width folder,
	 * then defaults/ alone. Null means no candidate opened.
	 */
	public InputStream open(URL url) {
		final String widthPath = getPath();
		if (widthPath != null) try {
			return doOpen(widthPath + url.path);
		} catch (IOException e) {}

		try {
			return doOpen(url.path);
		} catch (IOException e) {
			if (widthPath != null) try {
				return doOpen("defaults/" + widthPath + url.path);
			} catch (IOException e2) {}

			try {
				return doOpen("defaults/" + url.path);
			} catch (IOException e2) {}
		}

		return null;
	}
}
