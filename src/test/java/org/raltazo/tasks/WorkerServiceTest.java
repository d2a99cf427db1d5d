/*
 * Drives AnLibWorkerService under Robolectric with Gate workers that block on a latch until the
 * test counts it down, so the test fixes when each worker finishes. Each test starts two workers
 * under the id "save", releases the first, waits for it to end and checks that the second has then
 * taken the id. After onUnbind, the service must not stop itself while the second worker is still
 * blocked, and must stop itself once it is released.
 */
package org.raltazo.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.arellomobile.android.anlibsupport.async.AbsWorker;
import com.arellomobile.android.anlibsupport.async.AnLibWorkerService;
import com.arellomobile.android.anlibsupport.async.WorkerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/** What the worker service does with a second worker under a running id, and when it stops itself. */
@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {

	/** Works until let go. */
	static class Gate extends AbsWorker<Object> {
		/**
		 * A count of one, so a single countDown lets doInBackground return.
		 */
		final CountDownLatch mOpen = new CountDownLatch(1);

		@Override
		protected Object doInBackground() throws Exception {
			mOpen.await();
			return null;
		}

		/**
		 * Cancelled counts as ended too, since each first worker is cancelled before it is
		 * released.
		 */
		boolean ended() {
			return getInfo().getState() == WorkerInfo.State.CANCELLED || getInfo().getState() == WorkerInfo.State.COMPLETED;
		}
	}

	@Test
	public void secondWorkerOfRunningIdWaitsAndKeepsServiceUp() throws Exception {
		AnLibWorkerService service = AppTestSupport.hostWorkerService();
		Gate first = new Gate(), second = new Gate();
		service.startWorker("save", first);
		service.startWorker("save", second);
		// The second start leaves the running worker under the id and only marks it cancelled.
		assertSame(first, service.getWorker("save"));
		assertTrue(first.isCancelled());

		// Unbinding before either worker ends checks that the waiting second worker keeps the
		// service up.
		service.onUnbind(null);
		first.mOpen.countDown();
		AppTestSupport.waitFor(first::ended);
		assertSame(second, service.getWorker("save"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		second.mOpen.countDown();
		AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void cancelledWorkerGivesWayAndServiceStopsWhenIdle() throws Exception {
		AnLibWorkerService service = AppTestSupport.hostWorkerService();
		// Cancelling an id that has no worker must not fail or disturb the starts that follow.
		service.cancelWorker("none");
		Gate first = new Gate(), second = new Gate();
		service.startWorker("save", first);
		service.cancelWorker("save");
		service.startWorker("save", second);
		first.mOpen.countDown();
		AppTestSupport.waitFor(first::ended);
		assertSame(second, service.getWorker("save"));

		service.onUnbind(null);
		assertFalse(shadowOf(service).isStoppedBySelf());
		second.mOpen.countDown();
		AppTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
