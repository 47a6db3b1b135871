// Stand-in for the game client's Queue: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class Queue {
}
