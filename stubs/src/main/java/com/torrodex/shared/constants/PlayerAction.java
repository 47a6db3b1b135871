// Stand-in for the game client's PlayerAction: only what the mod uses.
package com.torrodex.shared.constants;

public class PlayerAction {
}
