// Stand-in for the game client's Transform: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class Transform {
}
