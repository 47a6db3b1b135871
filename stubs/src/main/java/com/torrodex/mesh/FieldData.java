// Stand-in for the game client's FieldData: only what the mod uses.
package com.torrodex.mesh;

public class FieldData {
}
