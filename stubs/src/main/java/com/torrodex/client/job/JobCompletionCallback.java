// Stand-in for the game client's JobCompletionCallback: only what the mod uses.
package com.torrodex.client.job;

// Called on the job thread once a job has run, with the id schedule() returned.
public abstract class JobCompletionCallback {
	public abstract void onJobComplete(int jobId);
}
