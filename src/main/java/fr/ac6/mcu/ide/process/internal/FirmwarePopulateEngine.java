/*
 * Turns a target's firmware package for a library type into a populate script resource and parses
 * that XML into a FirmwareScript. Both public methods share getScriptResource:
 * firmwareScriptExists only tests whether the resource is on the classpath, while
 * getFirmwareScript also opens and reads it. Parsing walks the root's direct children, and each
 * component element becomes a Component holding its directory and subscript entries in document
 * order. A missing package, a missing resource and a read or parse failure all give null.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.firmware.core.script.Component;
import fr.ac6.mcu.firmware.core.script.SDirectory;
import fr.ac6.mcu.firmware.core.script.SSubScript;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds and reads the populate script of a target's firmware: the resource
 * scripts/&lt;firmware folder&gt;.xml, whose component elements hold directory and subscript
 * elements.
 */
public class FirmwarePopulateEngine {

	/**
	 * The resource name is the package name less its last extension, so
	 * "STM32Cube_FW_F4_V1.16.0.zip" looks for "/scripts/STM32Cube_FW_F4_V1.16.0.xml".
	 */
	private static URL getScriptResource(ITargetObject target, String libType) {
		String firmwarePackage = target.getFirmwarePackage(libType);
		if (firmwarePackage == null) {
			return null;
		}
		return FirmwarePopulateEngine.class.getResource("/scripts/" //$NON-NLS-1$
				+ STM32LibUtils.getFirmwareName(firmwarePackage) + ".xml"); //$NON-NLS-1$
	}

	public static boolean firmwareScriptExists(ITargetObject target, String libType) {
		return getScriptResource(target, libType) != null;
	}

	public static FirmwareScript getFirmwareScript(Board board, String libType) {
		// A null board is caught here because getScriptResource calls getFirmwarePackage on its
		// target without a check.
		URL resource = board == null ? null : getScriptResource(board, libType);
		if (resource == null) {
			return null;
		}
		FirmwareScript script = new FirmwareScript();
		try (InputStream in = resource.openStream()) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			// Only the root's direct children are read, and the instanceof test skips text and
			// comment nodes between elements.
			for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c instanceof Element && c.getNodeName().equals("component")) { //$NON-NLS-1$
					Element element = (Element) c;
					// A DOM getAttribute call on an absent attribute gives an empty string, not
					// null, so name and mode are never null.
					Component component = new Component(element.getAttribute("name"), element.getAttribute("mode")); //$NON-NLS-1$ //$NON-NLS-2$
					for (Node e = c.getFirstChild(); e != null; e = e.getNextSibling()) {
						// Any other child name, including whitespace text nodes, is passed over; a
						// matched node is cast to Element before its src is read.
						if (e.getNodeName().equals("directory")) { //$NON-NLS-1$
							component.getListSDirectories().add(new SDirectory(((Element) e).getAttribute("src"))); //$NON-NLS-1$
						} else if (e.getNodeName().equals("subscript")) { //$NON-NLS-1$
							component.getListSSubScripts().add(new SSubScript(((Element) e).getAttribute("src"))); //$NON-NLS-1$
						}
					}
					// A component is kept even when it holds no directory or subscript.
					script.getListComponents().add(component);
				}
			}
		} catch (Exception e) {
			// Any exception, from opening the stream or from malformed XML, drops the partly built
			// script.
			e.printStackTrace();
			return null;
		}
		return script;
	}
}
