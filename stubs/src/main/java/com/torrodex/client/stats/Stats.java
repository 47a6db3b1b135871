// Stand-in for the game client's Stats: only what the mod uses.
package com.torrodex.client.stats;

public class Stats {
}
