// Stand-in for the game client's BufferUtil: only what the mod uses.
package com.torrodex.client.util;

public class BufferUtil {
}
