/*
 * The quality presets: configure's qualityPreset (Low/Medium/High/Ultra) sets the preset-controlled
 * settings with cumulative cuts below Ultra and picks the column of the game* table; a key in the
 * file still wins over the preset, and an unknown preset counts as Ultra with a warning.
 */
package com.torlenor.mod.client.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.torlenor.mod.client.graphics.core.ManagedSettings;

/**
 * Each test fills a new Properties with key/value pairs and runs a fresh SkloGraphics configure
 * over it. It then reads SkloGraphics's static fields and ManagedSettings.forcedValue. Every
 * configure overwrites what the previous one set, so each test sets the preset it checks instead
 * of relying on the order the tests run in. For example, Ultra gives cave distance 96 and 16
 * dynamic lights, High 80 and 12, Medium 40, and Low 32 and 6.
 */
class QualityPresetTest {

	/** Leaves the settings at the shipped preset for the tests after these. */
	@AfterAll
	static void backToUltra() {
		configure("qualityPreset", "Ultra");
	}

	@Test
	void lowerPresetsCutStepByStep() {
		// High is the first cut below Ultra: volumetric clouds go off while volumetric light stays
		// on.
		configure("qualityPreset", "High");
		assertFalse(SkloGraphics.useVolumetricClouds);
		assertTrue(SkloGraphics.useVolumetricLight);
		assertEquals(80, SkloGraphics.caveViewDistance);
		assertEquals("12", ManagedSettings.forcedValue("max_dynamic_lights"));

		// Medium keeps High's cuts and adds the volumetric-light cut, while SSAO stays on until
		// Low.
		configure("qualityPreset", "Medium");
		assertFalse(SkloGraphics.useVolumetricLight);
		assertTrue(SkloGraphics.useSSAO);
		assertEquals(40, SkloGraphics.caveViewDistance);
		assertEquals(1024, SkloGraphics.waterReflectionSize);

		configure("qualityPreset", "Low");
		assertFalse(SkloGraphics.useSSAO);
		assertEquals(32, SkloGraphics.caveViewDistance);
		assertEquals(512, SkloGraphics.waterReflectionSize);
		assertEquals("6", ManagedSettings.forcedValue("max_dynamic_lights"));
	}

	@Test
	void keyInTheFileWinsOverThePreset() {
		// The explicit keys replace Low's 32 and 6 with 64 and 10, showing that
		// gameMaxDynamicLights feeds max_dynamic_lights, while Low's SSAO cut still applies.
		configure("qualityPreset", "Low", "caveViewDistance", "64", "gameMaxDynamicLights", "10");
		assertEquals(64, SkloGraphics.caveViewDistance);
		assertEquals("10", ManagedSettings.forcedValue("max_dynamic_lights"));
		assertFalse(SkloGraphics.useSSAO);
	}

	@Test
	void unknownPresetIsUltraWithAWarning() {
		// Starting from Low lets the checks below show that the unknown preset really restores
		// Ultra's values rather than keeping the earlier ones.
		configure("qualityPreset", "Low");
		List<String> warnings = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					warnings.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The handler is attached only around the one configure call, so nothing logged by the Low
		// configure above is collected.
		SkloGraphics.logger.addHandler(handler);
		try {
			configure("qualityPreset", "Extreme");
		} finally {
			SkloGraphics.logger.removeHandler(handler);
		}
		assertFalse(warnings.isEmpty());
		// Every collected warning must quote the rejected value.
		for (String warning : warnings) {
			assertTrue(warning.contains("'Extreme'"), warning);
		}
		assertTrue(SkloGraphics.useVolumetricClouds);
		assertEquals(96, SkloGraphics.caveViewDistance);
		assertEquals("16", ManagedSettings.forcedValue("max_dynamic_lights"));
	}

	/**
	 * Arguments alternate key and value; an odd count throws at keysAndValues[i + 1].
	 */
	private static void configure(String... keysAndValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The instance is discarded, since the results land in static fields.
		new SkloGraphics().configure(properties);
	}
}
