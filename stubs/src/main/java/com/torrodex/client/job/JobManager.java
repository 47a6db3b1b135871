// Stand-in for the game client's JobManager: only what the mod uses.
package com.torrodex.client.job;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

// Runs jobs on a few daemon Executor threads.
public class JobManager {
	private static JobManager instance;

	private final BlockingQueue<Executor.Entry> pending = new LinkedBlockingQueue<>();
	private final AtomicInteger lastId = new AtomicInteger();

	private JobManager(int threads) {
		for (int i = 0; i < threads; i++) {
			Thread t = new Thread(new Executor(pending), "JobExecutor-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	public static synchronized JobManager getInstance() {
		if (instance == null) {
			instance = new JobManager(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
		}
		return instance;
	}

	// Returns the job's id, which the callback receives.
	public int schedule(Job job, Object arg, JobCompletionCallback callback) {
		int id = lastId.incrementAndGet();
		pending.add(new Executor.Entry(id, job, arg, callback));
		return id;
	}

	// Lets the job threads get on while the caller waits for them.
	public void yield() {
		Thread.yield();
	}
}
