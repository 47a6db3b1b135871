// Stand-in for the game client's KeyBinding: only what the mod uses.
package com.torrodex.client.console;

public class KeyBinding {
}
