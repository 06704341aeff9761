package fr.ac6.mcu.ide.core;

/**
 * A board of the catalogue, with its firmware package for each library type.
 */
public class Board implements ITargetObject {

	private final boolean tested;
	private final String stdPeriphPackage;
	private final String halPackage;

	public Board(boolean tested, String stdPeriphPackage, String halPackage) {
		this.tested = tested;
		this.stdPeriphPackage = stdPeriphPackage;
		this.halPackage = halPackage;
	}

	public boolean isTested() {
		return tested;
	}

	@Override
	public String getFirmwarePackage(String libType) {
		if ("stdperiph".equals(libType)) { //$NON-NLS-1$
			return stdPeriphPackage;
		} else if ("hal".equals(libType)) { //$NON-NLS-1$
			return halPackage;
		}
		return null;
	}
}
