// Stand-in for the game client's GLHelper: only what the mod uses.
package com.torrodex.client.util;

public class GLHelper {
}
