// Stand-in for the game client's LwjglClient: only what the mod uses.
package com.torrodex.client;

public class LwjglClient {
}
