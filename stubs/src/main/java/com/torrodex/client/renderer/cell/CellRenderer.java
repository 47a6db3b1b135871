// Stand-in for the game client's CellRenderer: only what the mod uses.
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.math.WMath;

/** The 16x16 grid of surface and cave cells around the player, recentred as the player moves. */
public class CellRenderer {
	public static final int GRID = 16;

	/** Queues the vegetation (trees, bushes) of the cells in view. */
	public class VegetationRenderer {
		public void execute(Queue queue) {
			queue.setSecondaryLightManager(null);
			for (SurfaceCell cell : surfaceCells) {
				if (cell.shouldRenderTrees()) {
					cell.renderTrees(queue, com.torrodex.client.renderer.ModelRenderMode.RENDER_NORMAL);
				}
			}
		}
	}

	/** Queues the tile decorations of the tiles around the player whose cells are loaded. */
	public class TileDecorationRenderer {
		public void execute(Queue queue) {
			if (world != null) {
				int xTile = world.getPlayerCurrentTileX();
				int yTile = world.getPlayerCurrentTileY();
				for (int x = -2; x <= 2; x++) {
					for (int y = -2; y <= 2; y++) {
						com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator decorator =
								com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator.getTileDecorators(world, xTile + x, yTile + y);
						if (decorator != null && findCellFromTile(xTile + x, yTile + y, 0) != null) {
							decorator.render(queue);
						}
					}
				}
			}
			queue.setSecondaryLightManager(null);
		}
	}

	protected World world;
	protected int xPos = Integer.MIN_VALUE;
	protected int yPos = Integer.MIN_VALUE;
	protected boolean everythingIsClose;
	protected final SurfaceCell[] surfaceCells = new SurfaceCell[GRID * GRID];
	protected final Cell[] caveCells = new Cell[GRID * GRID];
	public final VegetationRenderer rendererVegetation = new VegetationRenderer();
	public final TileDecorationRenderer rendererDecorations = new TileDecorationRenderer();

	/** A renderer whose world is set later (see CellRenderer(World)). */
	public CellRenderer() {
		this(null);
	}

	public CellRenderer(World world) {
		this.world = world;
		for (int i = 0; i < GRID * GRID; i++) {
			surfaceCells[i] = new SurfaceCell(world);
			caveCells[i] = new Cell(world, -1);
		}
	}

	public void tick() {
		if (world != null) {
			updatePos();
		}
		for (SurfaceCell cell : surfaceCells) {
			cell.tickTrees();
		}
	}

	/** Recentres the grid on the player's cell and gives every cell its distance from it. */
	protected void updatePos() {
		int newXPos = WMath.floor(world.getPlayerPosX() / 64.0f);
		int newYPos = WMath.floor(world.getPlayerPosY() / 64.0f);
		if (newXPos != xPos || newYPos != yPos) {
			setPos(newXPos, newYPos);
		}
		for (int x = 0; x < GRID; ++x) {
			for (int y = 0; y < GRID; ++y) {
				int xd = x - GRID / 2;
				int yd = y - GRID / 2;
				boolean isClose = everythingIsClose || (Math.abs(xd) <= 1 && Math.abs(yd) <= 1);
				int distance = Math.max(Math.abs(xd), Math.abs(yd));
				getSurfaceCell(xPos + xd, yPos + yd).setDistance(distance, isClose);
				getCaveCell(xPos + xd, yPos + yd).setDistance(distance, isClose);
			}
		}
	}

	protected void setPos(int xPos, int yPos) {
		this.xPos = xPos;
		this.yPos = yPos;
		for (int x = 0; x < GRID; ++x) {
			for (int y = 0; y < GRID; ++y) {
				getSurfaceCell(xPos + x - GRID / 2, yPos + y - GRID / 2).setPos(xPos + x - GRID / 2, yPos + y - GRID / 2);
				getCaveCell(xPos + x - GRID / 2, yPos + y - GRID / 2).setPos(xPos + x - GRID / 2, yPos + y - GRID / 2);
			}
		}
	}

	protected SurfaceCell getSurfaceCell(int xCell, int yCell) {
		return surfaceCells[(xCell & (GRID - 1)) + (yCell & (GRID - 1)) * GRID];
	}

	protected Cell getCaveCell(int xCell, int yCell) {
		return caveCells[(xCell & (GRID - 1)) + (yCell & (GRID - 1)) * GRID];
	}

	/** The loaded cell holding world position (x, y), in world units (4 per tile), or null. */
	public Cell findCell(int x, int y, int layer) {
		return findCellFromTile(x >> 2, y >> 2, layer);
	}

	/** The loaded cell holding the tile, or null when it is outside the grid. */
	public Cell findCellFromTile(int xTile, int yTile, int layer) {
		int xCell = Math.floorDiv(xTile, Cell.TILES);
		int yCell = Math.floorDiv(yTile, Cell.TILES);
		if (xPos == Integer.MIN_VALUE || Math.abs(xCell - xPos) > GRID / 2 || Math.abs(yCell - yPos) > GRID / 2) {
			return null;
		}
		Cell cell = layer >= 0 ? getSurfaceCell(xCell, yCell) : getCaveCell(xCell, yCell);
		return cell.getXPos() == xCell && cell.getYPos() == yCell ? cell : null;
	}

	/** True where a house floor covers the surface tile. */
	public boolean isHouseFloorAtSurfaceAt(int xTile, int yTile) {
		Cell cell = findCellFromTile(xTile, yTile, 0);
		if (cell == null) {
			return false;
		}
		for (com.torrodex.client.renderer.structures.StructureData s : cell.staticStructures) {
			if (s instanceof com.torrodex.client.renderer.structures.FloorData && s.getTileX() == xTile && s.getTileY() == yTile && s.getLayer() >= 0) {
				return true;
			}
		}
		return false;
	}

	public void removeRenderable(CellRenderable renderable, boolean mobile) {
		for (SurfaceCell cell : surfaceCells) {
			(mobile ? cell.mobileRenderables : cell.staticRenderables).remove(renderable);
		}
	}

	public void renderSoftShadows(Queue queue, boolean staticCasters, boolean dynamicCasters) {
		for (SurfaceCell cell : surfaceCells) {
			cell.renderSoftShadows(queue, staticCasters, dynamicCasters);
		}
	}
}
