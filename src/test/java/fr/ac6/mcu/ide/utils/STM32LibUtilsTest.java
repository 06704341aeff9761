/*
 * Tries to download a package that the firmware URL folder does not hold. It checks that null
 * comes back, that done stays empty, that no firmware folder is then found, and that a library
 * type with no package also gives null. It then removes the server URL so that building the
 * package URL fails.
 */
package fr.ac6.mcu.ide.utils;

import static org.junit.Assert.*;

import fr.ac6.mcu.ide.core.Board;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class STM32LibUtilsTest {

	@Rule
	public TemporaryFolder firmwareDir = new TemporaryFolder();

	@Test
	public void failedDownloadReportsNothingDone() throws MalformedURLException {
		System.setProperty("mcu.firmware.dir", firmwareDir.getRoot().getPath());
		System.setProperty("mcu.firmware.url", new File("stubs/firmware").toURI().toString());
		Board board = new Board(true, "STM32_missing.zip", null);
		StringBuilder done = new StringBuilder();
		// Reading the missing file throws an IOException, which downloadFirmware catches to return
		// null before anything is appended to done.
		assertNull(STM32LibUtils.getLocalFirmware(board, "stdperiph", new NullProgressMonitor(), done));
		assertEquals("", done.toString());
		// No "STM32_missing" folder was made, so the firmware is not found.
		assertNull(STM32LibUtils.checkFirmwareInRoaming(board, "stdperiph"));
		// The board's HAL package is null, so null comes back before any connection.
		assertNull(STM32LibUtils.getLocalFirmware(board, "hal", new NullProgressMonitor(), done));

		System.clearProperty("mcu.firmware.url");
		// With the property unset, the concatenation gives "nullSTM32_missing.zip", which has no
		// protocol, so new URL throws.
		assertThrows(MalformedURLException.class,
				() -> STM32LibUtils.getDownloadedFirmwareExtractedDirectory(board, "stdperiph"));
	}
}
