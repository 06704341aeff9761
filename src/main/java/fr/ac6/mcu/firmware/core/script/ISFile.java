package fr.ac6.mcu.firmware.core.script;

/**
 * A path of the firmware package that a script entry copies into the project.
 */
public interface ISFile {

	/**
	 * Returns the path in the firmware package, with backslashes as separators.
	 */
	String getSrcPath();
}
