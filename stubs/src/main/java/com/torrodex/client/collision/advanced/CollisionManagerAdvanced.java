// Stand-in for the game client's CollisionManagerAdvanced: only what the mod uses.
package com.torrodex.client.collision.advanced;

public class CollisionManagerAdvanced {
}
