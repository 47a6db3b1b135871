// Stand-in for the game client's ServerConnectionListenerClass: only what the mod uses.
package com.torrodex.client.comm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.gui.WurmComponent;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.MulticolorLineSegment;

// Receives what the server sends: creatures, ground items, structures, chat and action lists.
public class ServerConnectionListenerClass {
	private static final Logger logger = Logger.getLogger(ServerConnectionListenerClass.class.getName());

	private final Map<Long, CreatureCellRenderable> creatures = new ConcurrentHashMap<>();
	private final Map<Long, GroundItemCellRenderable> groundItems = new ConcurrentHashMap<>();
	private final Map<Long, StructureData> structures = new ConcurrentHashMap<>();
	// The last action list received for each request id.
	private final Map<Byte, List<PlayerAction>> availableActions = new HashMap<>();

	public Map<Long, CreatureCellRenderable> getCreatures() {
		return creatures;
	}

	public Map<Long, StructureData> getStructures() {
		return structures;
	}

	// The server put the player on a creature: the player rides it.
	public void embark(long vehicleId) {
		CreatureCellRenderable vehicle = creatures.get(vehicleId);
		if (vehicle != null && CellRenderable.world != null) {
			CellRenderable.world.getPlayer().setCarrierCreature(vehicle);
		}
	}

	public void deleteCreature(long id) {
		creatures.remove(id);
	}

	public void addAvailableActions(byte requestId, List<PlayerAction> actions) {
		availableActions.put(requestId, actions);
		if (WurmComponent.hud != null) {
			WurmComponent.hud.addAvailableActions(requestId, actions);
		}
	}

	public void textMessage(String title, float r, float g, float b, String message, byte onScreenType) {
		logger.info("[" + title + "] " + message);
		if (WurmComponent.hud != null) {
			WurmComponent.hud.textMessage(title, r, g, b, message);
		}
	}

	public void textMessage(String title, List<MulticolorLineSegment> segments, byte onScreenType) {
		StringBuilder sb = new StringBuilder();
		for (MulticolorLineSegment s : segments)
			sb.append(s.getText());
		logger.info("[" + title + "] " + sb);
	}
}
