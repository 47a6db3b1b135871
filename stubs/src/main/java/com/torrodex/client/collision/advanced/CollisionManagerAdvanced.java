// Stand-in for the game client's CollisionManagerAdvanced: only what the mod uses.
package com.torrodex.client.collision.advanced;

import com.torrodex.client.collision.CollisionManager;

public class CollisionManagerAdvanced extends CollisionManager {
	private final CollisionView collisionView = new CollisionView();
}
