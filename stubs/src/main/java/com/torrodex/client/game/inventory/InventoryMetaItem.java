// Stand-in for the game client's InventoryMetaItem: only what the mod uses.
package com.torrodex.client.game.inventory;

import java.util.ArrayList;
import java.util.List;

// One item in an inventory tree, with what the server told about it.
public class InventoryMetaItem {
	private final long id;
	private final short type;
	private final String baseName;
	private final List<InventoryMetaItem> children = new ArrayList<>();
	private float quality;
	private float damage;
	private byte rarity;
	private int temperature;
	private boolean unfinished;

	public InventoryMetaItem(long id, short type, String baseName, float quality) {
		this.id = id;
		this.type = type;
		this.baseName = baseName;
		this.quality = quality;
	}

	public long getId() {
		return id;
	}

	public short getType() {
		return type;
	}

	public String getBaseName() {
		return baseName;
	}

	public List<InventoryMetaItem> getChildren() {
		return children;
	}

	public float getQuality() {
		return quality;
	}

	public float getDamage() {
		return damage;
	}

	public byte getRarity() {
		return rarity;
	}

	public int getTemperature() {
		return temperature;
	}

	public boolean isUnfinished() {
		return unfinished;
	}
}
