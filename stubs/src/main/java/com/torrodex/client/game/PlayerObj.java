// Stand-in for the game client's PlayerObj: only what the mod uses.
package com.torrodex.client.game;

import com.torrodex.client.renderer.cell.CreatureCellRenderable;

// The player the client controls. In the stand-in the player stands still on the ground.
public class PlayerObj {
	private final World worldused;
	private final String playerName;
	private final PlayerPosition pos;
	private final MovementChecker movementChecker = new MovementChecker();
	// The position of the last tick.
	private float xPosUsed;
	private float yPosUsed;
	private float hPosUsed;
	private int layer;
	private float damage;
	private boolean dead;
	private CreatureCellRenderable carrierCreature;
	private long targetId = -1L;
	private boolean usingBinoculars;
	private boolean flying;
	private boolean mayMove;
	private int sleepBonusSecondsLeft = 3600;
	private boolean sleepBonusActive;

	PlayerObj(World world, String playerName, float x, float y) {
		this.worldused = world;
		this.playerName = playerName;
		this.pos = new PlayerPosition(x, y, 0.0f);
	}

	// One game tick: the player keeps to the ground. Returns how far the player moved.
	public float gametick() {
		pos.setH(worldused.groundHeight(pos.getX(), pos.getY(), layer));
		if (pos.moveFast())
			worldused.signalTileChange(pos.getTileX(), pos.getTileY());
		float dx = pos.getX() - xPosUsed, dy = pos.getY() - yPosUsed, dh = pos.getH() - hPosUsed;
		xPosUsed = pos.getX();
		yPosUsed = pos.getY();
		hPosUsed = pos.getH();
		mayMove = true;
		return (float) Math.sqrt(dx * dx + dy * dy + dh * dh);
	}

	public void teleportTo(float x, float h, float y, float rotation, boolean local, int layer, boolean disembark,
			long bridgeId, boolean login) {
		this.layer = layer;
		if (disembark)
			carrierCreature = null;
		pos.setX(x);
		pos.setY(y);
		pos.setH(h);
		xPosUsed = x;
		yPosUsed = y;
		hPosUsed = h;
		pos.moveFast();
		worldused.setPlayerRotX(rotation);
		worldused.signalTileChange(pos.getTileX(), pos.getTileY());
	}

	int getLayer() {
		return layer;
	}

	public PlayerPosition getPos() {
		return pos;
	}

	public String getPlayerName() {
		return playerName;
	}

	// 0 unhurt, 1 dead.
	public float getDamage() {
		return damage;
	}

	public boolean isDead() {
		return dead;
	}

	public CreatureCellRenderable getCarrierCreature() {
		return carrierCreature;
	}

	public void setCarrierCreature(CreatureCellRenderable carrier) {
		carrierCreature = carrier;
	}

	public boolean hasTarget() {
		return targetId != -1L;
	}

	public boolean isUsingBinoculars() {
		return usingBinoculars;
	}

	public boolean isFlying() {
		return flying;
	}

	// False until the first tick after login.
	public boolean mayMove() {
		return mayMove;
	}

	public int getSleepBonusSecondsLeft() {
		return sleepBonusSecondsLeft;
	}

	public boolean isSleepBonusActive() {
		return sleepBonusActive;
	}
}
