// Stand-in for the game client's Job: only what the mod uses.
package com.torrodex.client.job;

// Work for the job threads; arg is what schedule() was given with it.
public abstract class Job {
	public abstract void execute(Object arg);
}
