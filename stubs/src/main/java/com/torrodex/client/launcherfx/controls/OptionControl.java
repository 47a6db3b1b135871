// Stand-in for the game client's OptionControl: only what the mod uses.
package com.torrodex.client.launcherfx.controls;

import com.torrodex.client.options.BooleanOption;
import com.torrodex.client.options.Option;
import com.torrodex.client.options.Options;
import com.torrodex.client.options.RangeOption;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

// One row of the settings window: a label and an editor for one option.
public class OptionControl {
	private final Option option;
	private final String labelText;
	private Label label;
	private Node control;

	// The label and the editor are JavaFX nodes, made when the row is first shown.
	public OptionControl(Option option, String labelText, boolean indented) {
		this.option = option;
		this.labelText = indented ? "    " + labelText : labelText;
	}

	public Label getLabel() {
		if (label == null) {
			label = new Label(labelText);
		}
		return label;
	}

	public Node getControl() {
		if (control == null) {
			if (option instanceof BooleanOption) {
				CheckBox box = new CheckBox();
				box.setSelected(((BooleanOption) option).value());
				control = box;
			} else if (option instanceof RangeOption) {
				RangeOption r = (RangeOption) option;
				control = new Slider(r.low, r.high, r.value());
			} else {
				control = new TextField(option != null ? option.valueString() : "");
			}
		}
		return control;
	}

	private String editedValue() {
		Node c = getControl();
		if (c instanceof CheckBox) {
			return Boolean.toString(((CheckBox) c).isSelected());
		} else if (c instanceof Slider) {
			return Integer.toString((int) Math.round(((Slider) c).getValue()));
		}
		return ((TextField) c).getText();
	}

	public void saveChanges() {
		if (option != null && isChanged()) {
			Options.setOptionValue(option, editedValue());
		}
	}

	public void setToDefault() {
		if (option != null) {
			option.setString(null);
			control = null;
		}
	}

	public boolean isChanged() {
		return option != null && !editedValue().equals(option.valueString());
	}

	public void setEnabled(boolean enabled) {
		getControl().setDisable(!enabled);
	}
}
