// Stand-in for the game client's Executor: only what the mod uses.
package com.torrodex.client.job;

public class Executor {
}
