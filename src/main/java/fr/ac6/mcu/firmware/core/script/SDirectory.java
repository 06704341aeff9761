package fr.ac6.mcu.firmware.core.script;

/**
 * A directory entry of a component.
 */
public class SDirectory implements ISFile {

	private final String srcPath;

	public SDirectory(String srcPath) {
		this.srcPath = srcPath;
	}

	@Override
	public String getSrcPath() {
		return srcPath;
	}
}
