/*
 * Checks the board catalogue read from boards.txt: the order of the boards, "-" fields read as
 * null packages, the tested flag, and null for unknown or null names.
 */
package fr.ac6.mcu.ide;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class MCUIdeResourcesTest {

	@Test
	public void catalogueReadsEachBoardLine() {
		MCUIdeResources resources = MCUIdeResources.getInstance();
		// Copying the key set into a list makes the comparison check order too.
		assertEquals(Arrays.asList("NUCLEO-F401RE", "NUCLEO-F746ZG", "CUSTOM-F401"),
				new ArrayList<>(resources.getBoardNames()));
		assertNull(resources.getBoard("NUCLEO-F746ZG").getFirmwarePackage("stdperiph"));
		assertEquals("STM32Cube_FW_F7_V1.8.0.exe", resources.getBoard("NUCLEO-F746ZG").getFirmwarePackage("hal"));
		assertTrue(resources.getBoard("NUCLEO-F746ZG").isTested());
		assertFalse(resources.getBoard("CUSTOM-F401").isTested());
		assertNull(resources.getBoard("NUCLEO-UNKNOWN"));
		assertNull(resources.getBoard(null));
	}
}
