/*
 * Checks under Robolectric that runWithThrobber and runAsMainThread run their tasks at once on the
 * main thread, while runAsMainThread called from another thread queues its task on the main
 * looper.
 */
package cz.dorvezo.ali;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
	@Test
	public void tasksRunAtOnceOnTheMainThreadAndArePostedFromOthers() throws InterruptedException {
		final List<String> done = new ArrayList<String>();
		AndroidUtil.runWithThrobber(null, () -> done.add("throbber"));
		AndroidUtil.runAsMainThread(() -> done.add("main"));
		Thread worker = new Thread(() -> AndroidUtil.runAsMainThread(() -> done.add("posted")));
		worker.start();
		worker.join();
		// After join, the worker's task is still queued, and only idling the main looper runs it.
		assertEquals(Arrays.asList("throbber", "main"), done);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("throbber", "main", "posted"), done);
	}
}
