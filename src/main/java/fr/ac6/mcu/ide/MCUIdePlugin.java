package fr.ac6.mcu.ide;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The plug-in's shared services: its images, and whether an additional firmware source is set.
 */
public class MCUIdePlugin {

	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(MCUIdePlugin.class.getResource("/" + path)); //$NON-NLS-1$
	}

	/**
	 * Returns whether the additional firmware source (setting mcu.additional.url) is set.
	 */
	public static boolean hasAdditional() {
		String url = System.getProperty("mcu.additional.url"); //$NON-NLS-1$
		return url != null && !url.isEmpty();
	}
}
