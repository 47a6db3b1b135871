// Stand-in for the game client's Executor: only what the mod uses.
package com.torrodex.client.job;

import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

// One job thread's loop: takes the next job, runs it, then calls its callback.
public class Executor implements Runnable {
	private static final Logger logger = Logger.getLogger(Executor.class.getName());

	static final class Entry {
		final int id;
		final Job job;
		final Object arg;
		final JobCompletionCallback callback;

		Entry(int id, Job job, Object arg, JobCompletionCallback callback) {
			this.id = id;
			this.job = job;
			this.arg = arg;
			this.callback = callback;
		}
	}

	private final BlockingQueue<Entry> pending;

	Executor(BlockingQueue<Entry> pending) {
		this.pending = pending;
	}

	@Override
	public void run() {
		while (true) {
			Entry entry;
			try {
				entry = pending.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				Job job = entry.job;
				job.execute(entry.arg);
				JobCompletionCallback callback = entry.callback;
				if (callback != null) {
					callback.onJobComplete(entry.id);
				}
			} catch (RuntimeException e) {
				// An uncaught exception would end this thread.
				logger.log(Level.SEVERE, "Job " + entry.id + " failed", e);
			}
		}
	}
}
