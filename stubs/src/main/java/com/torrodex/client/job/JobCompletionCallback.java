// Stand-in for the game client's JobCompletionCallback: only what the mod uses.
package com.torrodex.client.job;

public class JobCompletionCallback {
}
