package fr.ac6.mcu.ide.core;

/**
 * A target that firmware is looked up for.
 */
public interface ITargetObject {

	/**
	 * Returns the firmware package file name on the firmware server for a library type, or null
	 * when the target has no firmware of that type.
	 */
	String getFirmwarePackage(String libType);
}
