// Stand-in for the game client's ResourceUrl: only what the mod uses.
package com.torrodex.client.resources;

public class ResourceUrl {
}
