package cz.dorvezo.standin.host;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in: AsyncQueryHandler's worker thread. Robolectric's own shadow answers a query inside
 * startQuery; on a device the answer comes later as a message (what = token) to the handler, after
 * the caller's current work (e.g. a list's layout pass) is done. This one queries at once and sends
 * that message; cancelOperation drops answers not yet delivered.
 */
@Implements(AsyncQueryHandler.class)
public class ShadowAsyncQueryHandler {
	@RealObject
	private AsyncQueryHandler mHandler;
	private ContentResolver mResolver;

	@Implementation
	protected void __constructor__(ContentResolver cr) {
		mResolver = cr;
	}

	@Implementation
	protected void startQuery(final int token, final Object cookie, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		final Cursor cursor = mResolver.query(uri, projection, selection, selectionArgs, orderBy);
		Message answer = Message.obtain(mHandler, new Runnable() {
			public void run() {
				ReflectionHelpers.callInstanceMethod(mHandler, "onQueryComplete", ClassParameter.from(int.class, token),
						ClassParameter.from(Object.class, cookie), ClassParameter.from(Cursor.class, cursor));
			}
		});
		answer.what = token;
		mHandler.sendMessage(answer);
	}

	@Implementation
	protected final void cancelOperation(int token) {
		mHandler.removeMessages(token);
	}
}
