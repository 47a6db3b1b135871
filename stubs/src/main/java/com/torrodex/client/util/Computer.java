// Stand-in for the game client's Computer: only what the mod uses.
package com.torrodex.client.util;

public class Computer {
}
