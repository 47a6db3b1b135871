// Stand-in for the game client's FramePostProcessing: only what the mod uses.
package com.torrodex.client.renderer;

public class FramePostProcessing {
}
