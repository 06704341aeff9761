/*
 * Stand-in for Eclipse CDT's MBSCustomPageManager, which no registry here serves. Written from the
 * callers in this project only: the properties that custom pages hand on to the project creation.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.HashMap;
import java.util.Map;

public final class MBSCustomPageManager {

	private static final Map<String, Map<String, String>> properties = new HashMap<>();

	private MBSCustomPageManager() {
	}

	public static void addPageProperty(String pageId, String key, String value) {
		properties.computeIfAbsent(pageId, id -> new HashMap<>()).put(key, value);
	}

	public static String getPageProperty(String pageId, String key) {
		Map<String, String> page = properties.get(pageId);
		return page == null ? null : page.get(key);
	}
}
