package fr.ac6.mcu.firmware.core;

import fr.ac6.mcu.firmware.core.script.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * A firmware populate script: the components that a firmware package offers to a project.
 */
public class FirmwareScript {

	private final List<Component> listComponents = new ArrayList<Component>();

	public List<Component> getListComponents() {
		return listComponents;
	}
}
