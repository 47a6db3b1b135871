// Stand-in for the game client's CollisionManager: only what the mod uses.
package com.torrodex.client.collision;

// What the player and camera collide with besides the ground.
public class CollisionManager {
}
