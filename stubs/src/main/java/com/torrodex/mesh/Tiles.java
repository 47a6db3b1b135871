// Stand-in for the game client's Tiles: only what the mod uses.
package com.torrodex.mesh;

public class Tiles {
	// Kinds of tile; a tile has one kind and any of the ground flags below.
	static final int PLAIN = 0;
	static final int TREE = 1;
	static final int BUSH = 2;
	static final int ROAD = 3;
	static final int CAVE_SOLID = 4;
	static final int CAVE_OPEN = 5;
	static final int MINE_DOOR = 6;

	static final int NORMAL = 8;
	static final int MYCELIUM = 16;
	static final int ENCHANTED = 32;
	static final int TUNDRA = 64;

	public static enum Tile {
		TILE_HOLE(0, "img.texture.terrain.hole", PLAIN, null),
		TILE_GRASS(1, "img.texture.terrain.grass", PLAIN | NORMAL, null),
		TILE_DIRT(2, "img.texture.terrain.dirt", PLAIN, null),
		TILE_DIRT_PACKED(3, "img.texture.terrain.dirtpacked", PLAIN, null),
		TILE_STEPPE(4, "img.texture.terrain.steppe", PLAIN, null),
		TILE_MOSS(5, "img.texture.terrain.moss", PLAIN, null),
		TILE_TUNDRA(6, "img.texture.terrain.tundra", PLAIN | TUNDRA, null),
		TILE_SAND(7, "img.texture.terrain.sand", PLAIN, null),
		TILE_FIELD(8, "img.texture.terrain.field", PLAIN, null),
		TILE_FIELD2(9, "img.texture.terrain.field", PLAIN, null),
		TILE_LAWN(10, "img.texture.terrain.lawn", PLAIN, null),
		TILE_PEAT(11, "img.texture.terrain.peat", PLAIN, null),
		TILE_CLAY(12, "img.texture.terrain.clay", PLAIN, null),
		TILE_MARSH(13, "img.texture.terrain.marsh", PLAIN, null),
		TILE_MYCELIUM(14, "img.texture.terrain.mycelium", PLAIN | MYCELIUM, null),
		TILE_MYCELIUM_LAWN(15, "img.texture.terrain.mycelium.lawn", PLAIN | MYCELIUM, null),
		TILE_ENCHANTED_GRASS(16, "img.texture.terrain.grass.enchanted", PLAIN | ENCHANTED, null),
		TILE_SNOW(17, "img.texture.terrain.snow", PLAIN, null),
		TILE_ROCK(18, "img.texture.terrain.rock", PLAIN, null),
		TILE_CLIFF(19, "img.texture.terrain.cliff", PLAIN, null),
		TILE_COBBLESTONE(20, "img.texture.terrain.cobblestone", ROAD, null),
		TILE_COBBLESTONE_ROUND(21, "img.texture.terrain.cobblestone.round", ROAD, null),
		TILE_COBBLESTONE_ROUGH(22, "img.texture.terrain.cobblestone.rough", ROAD, null),
		TILE_STONE_SLABS(23, "img.texture.terrain.slabs.stone", ROAD, null),
		TILE_MARBLE_SLABS(24, "img.texture.terrain.slabs.marble", ROAD, null),
		TILE_MARBLE_BRICKS(25, "img.texture.terrain.bricks.marble", ROAD, null),
		TILE_SLATE_SLABS(26, "img.texture.terrain.slabs.slate", ROAD, null),
		TILE_SLATE_BRICKS(27, "img.texture.terrain.bricks.slate", ROAD, null),
		TILE_SANDSTONE_SLABS(28, "img.texture.terrain.slabs.sandstone", ROAD, null),
		TILE_SANDSTONE_BRICKS(29, "img.texture.terrain.bricks.sandstone", ROAD, null),
		TILE_POTTERY_BRICKS(30, "img.texture.terrain.bricks.pottery", ROAD, null),
		TILE_PLANKS(31, "img.texture.terrain.planks", ROAD, null),
		TILE_PLANKS_TARRED(32, "img.texture.terrain.planks.tarred", ROAD, null),
		TILE_GRAVEL(33, "img.texture.terrain.gravel", ROAD, null),
		TILE_LAVA(34, "img.texture.terrain.lava", PLAIN, null),
		TILE_REED(35, "img.texture.terrain.reed", PLAIN, null),
		TILE_KELP(36, "img.texture.terrain.kelp", PLAIN, null),
		TILE_TREE(37, "img.texture.terrain.grass", TREE | NORMAL, TreeData.TreeType.OAK),
		TILE_BUSH(38, "img.texture.terrain.grass", BUSH | NORMAL, null),
		TILE_BUSH_LINGONBERRY(39, "img.texture.terrain.tundra", BUSH | TUNDRA, null),
		TILE_MYCELIUM_TREE(40, "img.texture.terrain.mycelium", TREE | MYCELIUM, TreeData.TreeType.OAK),
		TILE_MYCELIUM_BUSH(41, "img.texture.terrain.mycelium", BUSH | MYCELIUM, null),
		TILE_MINE_DOOR_WOOD(42, "img.texture.terrain.minedoor.wood", MINE_DOOR, null),
		TILE_CAVE(43, "img.texture.cave.floor", CAVE_OPEN, null),
		TILE_CAVE_EXIT(44, "img.texture.cave.exit", CAVE_OPEN, null),
		TILE_CAVE_FLOOR_REINFORCED(45, "img.texture.cave.floor.reinforced", CAVE_OPEN, null),
		TILE_CAVE_WALL(46, "img.texture.cave.wall", CAVE_SOLID, null),
		TILE_CAVE_WALL_REINFORCED(47, "img.texture.cave.wall.reinforced", CAVE_SOLID, null);

		public final byte id;
		public final String textureResource;
		private final int kind;
		private final int ground;
		private final TreeData.TreeType treeType;

		private Tile(int id, String textureResource, int flags, TreeData.TreeType treeType) {
			this.id = (byte) id;
			this.textureResource = textureResource;
			this.kind = flags & 7;
			this.ground = flags & ~7;
			this.treeType = treeType;
		}

		public int getId() {
			return id;
		}

		public int getIntId() {
			return id & 0xFF;
		}

		public String getTextureResource() {
			return textureResource;
		}

		// Grid cell (0..3) of the tree or bush map holding this tile's picture.
		public float getTexturePosX(byte data) {
			return treeType == null ? 0.0f : treeType.ordinal() % 4;
		}

		public float getTexturePosY(byte data) {
			return treeType == null ? 0.0f : treeType.ordinal() / 4;
		}

		public float getTreeImageWidth(byte data) {
			return isBush() ? 3.0f : 6.0f;
		}

		public float getTreeImageHeight(byte data) {
			return isBush() ? 3.0f : 12.0f;
		}

		public TreeData.TreeType getTreeType(byte data) {
			return treeType;
		}

		public boolean isTree() {
			return kind == TREE;
		}

		public boolean isBush() {
			return kind == BUSH;
		}

		public boolean isNormalTree() {
			return isTree() && isNormal();
		}

		public boolean isRoad() {
			return kind == ROAD;
		}

		public boolean isCaveDoor() {
			return kind == MINE_DOOR;
		}

		public boolean isNormal() {
			return (ground & NORMAL) != 0;
		}

		public boolean isMycelium() {
			return (ground & MYCELIUM) != 0;
		}

		public boolean isEnchanted() {
			return (ground & ENCHANTED) != 0;
		}

		public boolean isTundra() {
			return (ground & TUNDRA) != 0;
		}

		public boolean isMaple(byte data) {
			return treeType == TreeData.TreeType.MAPLE;
		}

		public boolean isThorn(byte data) {
			return false;
		}

		// Tree and bush tiles keep age, fruit, centre and grass growth in their data byte.
		public boolean usesNewData() {
			return kind == TREE || kind == BUSH;
		}
	}

	private static final Tile[] BY_ID = new Tile[256];

	static {
		for (Tile t : Tile.values())
			BY_ID[t.id & 0xFF] = t;
	}

	public static Tile getTile(int id) {
		return BY_ID[id & 0xFF];
	}

	public static boolean isTree(byte id) {
		Tile t = getTile(id);
		return t != null && t.isTree();
	}

	public static boolean isBush(byte id) {
		Tile t = getTile(id);
		return t != null && t.isBush();
	}

	public static boolean isRoadType(byte id) {
		Tile t = getTile(id);
		return t != null && t.isRoad();
	}

	// Roads are laid on dirt.
	public static byte getSecondTypeforRoad(byte id) {
		return isRoadType(id) ? Tile.TILE_DIRT.id : id;
	}

	public static boolean isMineDoor(byte id) {
		return isMineDoor(getTile(id));
	}

	public static boolean isMineDoor(Tile tile) {
		return tile != null && tile.kind == MINE_DOOR;
	}

	public static boolean isVisibleMineDoor(Tile tile) {
		return isMineDoor(tile);
	}

	public static boolean isSolidCave(byte id) {
		return isSolidCave(getTile(id));
	}

	public static boolean isSolidCave(Tile tile) {
		return tile != null && tile.kind == CAVE_SOLID;
	}

	// A tile id: bits 0..7 say what it is (3 a surface tile, 17 a cave tile), x is in bits 24..39
	// and y in bits 8..23.
	public static long getTileId(int x, int y, int layer) {
		return ((long) (x & 0xFFFF) << 24) | ((long) (y & 0xFFFF) << 8) | (layer >= 0 ? 3L : 17L);
	}

	public static int decodeTileX(long id) {
		return (int) (id >> 24 & 0xFFFF);
	}

	public static int decodeTileY(long id) {
		return (int) (id >> 8 & 0xFFFF);
	}

	// A packed tile as the server sends it: type in bits 24..31, data in 16..23, height in 0..15.
	public static byte decodeType(int tile) {
		return (byte) (tile >>> 24);
	}

	public static byte decodeData(int tile) {
		return (byte) (tile >>> 16);
	}

	public static short decodeHeight(int tile) {
		return (short) tile;
	}
}
