// Stand-in for the game client's Profile: only what the mod uses.
package com.torrodex.client.settings;

public class Profile {
}
