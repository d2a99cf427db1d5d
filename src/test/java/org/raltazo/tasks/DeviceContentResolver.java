package org.raltazo.tasks;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Robolectric tells a content observer only of changes to its own URI and below it. A device also
 * tells it of changes to the URI's ancestors, as when a worker notifies all memos and a memo's page
 * watches its own URI. So each observer is also registered on each ancestor of its URI.
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

	@Implementation
	@Override
	protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
		super.registerContentObserver(uri, notifyForDescendants, observer);
		List<String> segments = uri.getPathSegments();
		Uri.Builder ancestor = uri.buildUpon().path(null);
		for (int i = 0; i < segments.size() - 1; i++) {
			ancestor.appendPath(segments.get(i));
			super.registerContentObserver(ancestor.build(), false, observer);
		}
	}
}
