/*
 * Holds a server's widget settings and builds an absolute default track image URL from the API
 * base's scheme, host and port plus the stored path.
 */
package com.mirefen;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class WidgetSettings {

	@SerializedName("track_image_default")
	private String mTrackPlaceholder;

	public String getTrackPlaceholder(String apiBase) {
		// Returns null when the server sent no placeholder path or an empty one.
		if (TextUtils.isEmpty(mTrackPlaceholder)) {
			return null;
		}
		Uri uri = Uri.parse(apiBase);
		int port = uri.getPort();
		String portString = port != -1 ? String.format(Locale.ROOT, ":%d", port) : "";
		return String.format(Locale.getDefault(), "%s://%s%s%s",
				uri.getScheme(), uri.getHost(), portString, mTrackPlaceholder
		);
	}
}
