// Stand-in for the game client's CollisionManager: only what the mod uses.
package com.torrodex.client.collision;

public class CollisionManager {
}
