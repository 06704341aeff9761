package fr.ac6.mcu.firmware.core.script;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of a firmware script. Its mode tells how it goes into a project: "user" components
 * are the ones the user picks.
 */
public class Component {

	private final String name;
	private final String mode;
	private final List<ISFile> listSDirectories = new ArrayList<ISFile>();
	private final List<SSubScript> listSSubScripts = new ArrayList<SSubScript>();

	public Component(String name, String mode) {
		this.name = name;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public String getMode() {
		return mode;
	}

	public List<ISFile> getListSDirectories() {
		return listSDirectories;
	}

	public List<SSubScript> getListSSubScripts() {
		return listSSubScripts;
	}
}
