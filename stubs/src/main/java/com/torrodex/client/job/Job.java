// Stand-in for the game client's Job: only what the mod uses.
package com.torrodex.client.job;

public class Job {
}
