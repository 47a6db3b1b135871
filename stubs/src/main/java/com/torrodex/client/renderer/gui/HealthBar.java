// Stand-in for the game client's HealthBar: only what the mod uses.
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class HealthBar extends FlexComponent {
	public final HealthBar.Bar damage = new HealthBar.Bar();
	public final HealthBar.Bar stamina = new HealthBar.Bar();
	public final HealthBar.Bar water = new HealthBar.Bar();
	public final HealthBar.Bar food = new HealthBar.Bar();
	public final HealthBar.Bar nutrition = new HealthBar.Bar();
	public final HealthBar.Bar calories = new HealthBar.Bar();
	public final HealthBar.Bar carbs = new HealthBar.Bar();
	public final HealthBar.Bar fats = new HealthBar.Bar();
	public final HealthBar.Bar proteins = new HealthBar.Bar();
	public final HealthBar.Player player = new HealthBar.Player();
	public String normalTitle = "";
	public boolean showName = true;
	public boolean showSB = true;
	public boolean showFps;
	public boolean showSpeed;
	public boolean isPriest;
	public float favorValue;
	public float faithValue;
	protected HealthBarRenderer renderer;

	public HealthBar() {
		super("health bar");
		setLocation(0, 0, 249, 60);
		stamina.set(1.0f);
		water.set(1.0f);
		food.set(1.0f);
		createRenderer();
	}

	protected void createRenderer() {
		renderer = new HealthBarRenderer(this);
		renderer.init();
		renderer.updatePosition();
	}

	public boolean showCCFP() {
		return false;
	}

	@Override
	public void gameTick() {
		damage.tick();
		stamina.tick();
		water.tick();
		food.tick();
		nutrition.tick();
		calories.tick();
		carbs.tick();
		fats.tick();
		proteins.tick();
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		renderer.renderComponent(queue, alpha);
	}

	// One bar value, kept for the last two ticks so frames can blend between them.
	public static class Bar {
		private float previous;
		private float current;

		public void set(float value) {
			current = value;
		}

		void tick() {
			previous = current;
		}

		public float getValue(float interpolation) {
			return previous + (current - previous) * interpolation;
		}
	}

	// The bar's view of the player: name and sleep bonus.
	public static class Player {
		private String playerName = "";
		private int sleepBonusSecondsLeft;
		private boolean sleepBonusActive;

		public String getPlayerName() {
			return playerName;
		}

		public void setPlayerName(String playerName) {
			this.playerName = playerName;
		}

		public int getSleepBonusSecondsLeft() {
			return sleepBonusSecondsLeft;
		}

		public boolean isSleepBonusActive() {
			return sleepBonusActive;
		}
	}
}
