// Stand-in for the game client's WeatherControls: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A developer's window with sliders for cloudiness, fog and rain; moving one overrides the server's weather. */
public class WeatherControls {
	private final Weather weather;
	// A window; without a display the same panes in a frame that is never shown.
	private RootPaneContainer frame;
	private JSlider clouds;
	private JSlider fog;
	private JSlider rain;

	public WeatherControls(Weather weather) {
		this.weather = weather;
	}

	/** Opens the window (a second call brings the open one to the front). */
	public void start() {
		if (frame != null) {
			if (frame instanceof JFrame) {
				((JFrame) frame).toFront();
			}
			return;
		}
		JPanel panel = new JPanel(new GridLayout(0, 1));
		ChangeListener apply = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				weather.setWeatherOverride(clouds.getValue() / 100.0f, fog.getValue() / 100.0f, rain.getValue() / 100.0f);
			}
		};
		clouds = addSlider(panel, "Cloudiness", weather.getCloudiness(), apply);
		fog = addSlider(panel, "Fog", weather.getFoginess(), apply);
		rain = addSlider(panel, "Rain", weather.rain, apply);
		frame = GraphicsEnvironment.isHeadless() ? new JInternalFrame("Weather") : new JFrame("Weather");
		frame.setContentPane(panel);
		if (frame instanceof JFrame) {
			JFrame window = (JFrame) frame;
			window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			window.pack();
			window.setVisible(true);
		}
	}

	private static JSlider addSlider(JPanel panel, String name, float value, ChangeListener listener) {
		JSlider slider = new JSlider(0, 100, Math.round(value * 100.0f));
		slider.addChangeListener(listener);
		panel.add(new JLabel(name));
		panel.add(slider);
		return slider;
	}
}
