/*
 * Checks through the shared GlobalRunnablePooler that queued runnables start in the order added,
 * here one at a time. The next one starts only when the running one removes itself. Each Work
 * records its name, blocks on its latch and then calls remove, and the test releases the latches
 * in turn.
 */
package com.aldadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldadex.app.dravotor.v3.common.GlobalRunnablePooler;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RunnablePoolerTest {

	/** Records its start, waits to be released, then takes itself out of the pool as the app's work does. */
	private static class Work implements Runnable {
		final String name;
		final List<String> started;
		final CountDownLatch release = new CountDownLatch(1);

		Work(String name, List<String> started) {
			this.name = name;
			this.started = started;
		}

		@Override
		public void run() {
			started.add(name);
			try {
				// The wait is bounded, so a work that is never released still ends after five
				// seconds and frees the pool.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Removing itself lets the pool start the next queued work.
			GlobalRunnablePooler.getInstance().remove(this);
		}
	}

	@Test
	public void queuedWorkRunsInOrderWithinTheLimitAndTheNextStartsOnRemove() throws Exception {
		List<String> started = new CopyOnWriteArrayList<String>();
		Work first = new Work("first", started);
		Work second = new Work("second", started);
		Work third = new Work("third", started);
		GlobalRunnablePooler.getInstance().add(first);
		GlobalRunnablePooler.getInstance().add(second);
		GlobalRunnablePooler.getInstance().add(third);

		// The pause gives a second work time to start wrongly; only first may be recorded.
		Thread.sleep(200);
		assertEquals(List.of("first"), started);
		first.release.countDown();
		waitFor(started, 2);
		Thread.sleep(200);
		assertEquals(List.of("first", "second"), started);
		second.release.countDown();
		waitFor(started, 3);
		assertEquals(List.of("first", "second", "third"), started);
		third.release.countDown();
	}

	private static void waitFor(List<String> started, int count) throws InterruptedException {
		// Polls every 10 ms for up to five seconds, failing on timeout.
		long end = System.currentTimeMillis() + 5000;
		while (started.size() < count) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
