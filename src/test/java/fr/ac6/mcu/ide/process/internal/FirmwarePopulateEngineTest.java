/*
 * Reads populate scripts for catalogue boards. One F4 HAL script is checked down to a directory
 * path and a subscript path. The other cases give no script: a package with no script resource, a
 * null package, an unknown library type and a null board.
 */
package fr.ac6.mcu.ide.process.internal;

import static org.junit.Assert.*;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.firmware.core.script.Component;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;

import org.junit.Test;

public class FirmwarePopulateEngineTest {

	/**
	 * The boards come from the shared catalogue singleton, so these tests depend on its boards.txt
	 * lines.
	 */
	private final Board f4 = MCUIdeResources.getInstance().getBoard("NUCLEO-F401RE");
	private final Board f7 = MCUIdeResources.getInstance().getBoard("NUCLEO-F746ZG");

	@Test
	public void scriptIsReadWithItsDirectoriesAndSubScripts() {
		FirmwareScript script = FirmwarePopulateEngine.getFirmwareScript(f4, "hal");
		assertEquals(4, script.getListComponents().size());
		// Indexes 1 and 3 rely on components being kept in document order.
		Component usb = script.getListComponents().get(1);
		assertEquals("user", usb.getMode());
		assertEquals("Middlewares\\ST\\STM32_USB_Device_Library\\Class", usb.getListSDirectories().get(1).getSrcPath());
		Component fatFs = script.getListComponents().get(3);
		assertEquals("FatFs", fatFs.getName());
		assertEquals("Middlewares\\Third_Party\\FatFs\\script.xml", fatFs.getListSSubScripts().get(0).getSrcPath());
	}

	@Test
	public void noScriptWithoutBoardPackageOrScriptResource() {
		assertTrue(FirmwarePopulateEngine.firmwareScriptExists(f4, "stdperiph"));
		// F746ZG has a HAL package but no script resource under scripts, and its StdPeriph package
		// is null; both lead to null.
		assertFalse(FirmwarePopulateEngine.firmwareScriptExists(f7, "hal"));
		assertNull(FirmwarePopulateEngine.getFirmwareScript(f7, "hal"));
		assertNull(FirmwarePopulateEngine.getFirmwareScript(f7, "stdperiph"));
		// Board returns null for any library type other than stdperiph and hal.
		assertNull(FirmwarePopulateEngine.getFirmwareScript(f4, "no_firm"));
		assertNull(FirmwarePopulateEngine.getFirmwareScript(null, "hal"));
	}
}
