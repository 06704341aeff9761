package fr.ac6.mcu.firmware.core.script;

/**
 * A sub-script of a component: a script kept in the firmware package at its source path.
 */
public class SSubScript {

	private final String srcPath;

	public SSubScript(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getSrcPath() {
		return srcPath;
	}
}
