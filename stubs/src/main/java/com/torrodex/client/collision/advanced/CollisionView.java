// Stand-in for the game client's CollisionView: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class CollisionView {
}
