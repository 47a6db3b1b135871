// Stand-in for the game client's JobManager: only what the mod uses.
package com.torrodex.client.job;

public class JobManager {
}
