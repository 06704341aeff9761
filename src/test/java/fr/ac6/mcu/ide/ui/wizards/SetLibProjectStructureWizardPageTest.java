/*
 * Drives the host wizard in a live SWT display through its widgets, as a user would. Controls are
 * found by type and label, clicks are faked by setting the selection and firing Selection events,
 * and the page's results are read back as MBSCustomPageManager page properties. Each test gets a
 * fresh temporary firmware folder, and the firmware server URL points at the local folder
 * stubs/firmware as a file URI, so downloads read local files. Licence dialogs are answered by a
 * task queued before the click that opens them.
 */
package fr.ac6.mcu.ide.ui.wizards;

import static fr.ac6.mcu.ide.ui.wizards.SetLibProjectStructureWizardPage.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.NewProjectWizard;

/**
 * Drives the firmware page in the example host's wizard, as a user would.
 */
public class SetLibProjectStructureWizardPageTest {

	/**
	 * This is the HAL folder name that checkFirmware looks for under the firmware folder: the F4
	 * HAL package name less its extension.
	 */
	private static final String F4_HAL = "STM32Cube_FW_F4_V1.16.0";

	/**
	 * The rule gives each test a new empty folder and deletes it afterwards, so firmware found or
	 * downloaded in one test is not seen by another.
	 */
	@Rule
	public TemporaryFolder firmwareDir = new TemporaryFolder();

	private final Display display = Display.getDefault();
	private WizardDialog dialog;

	@Before
	public void openWizard() {
		// STM32LibUtils reads these properties on each call, so a test may still change them after
		// the wizard is open.
		System.setProperty("mcu.firmware.dir", firmwareDir.getRoot().getPath());
		System.setProperty("mcu.firmware.url", new File("stubs/firmware").toURI().toString());
		// System properties outlive a test, so the additional source is cleared and hasAdditional
		// stays false unless a test sets it.
		System.clearProperty("mcu.additional.url");
		dialog = new WizardDialog(new Shell(display), new NewProjectWizard());
		// With blocking off, open returns at once and the test drives the dialog from the same
		// thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	@After
	public void closeWizard() {
		dialog.close();
	}

	/**
	 * Collects depth-first in child order, and indexes such as get(0) in the helpers below depend
	 * on that order.
	 */
	private <T extends Control> List<T> find(Class<T> type, Composite parent, List<T> found) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				find(type, (Composite) child, found);
			}
		}
		return found;
	}

	/**
	 * Mnemonic ampersands are stripped and labels are matched by substring, so the first match
	 * wins; get fails the test when no button matches.
	 */
	private Button button(String text) {
		return find(Button.class, dialog.getShell(), new ArrayList<>()).stream()
				.filter(b -> b.getText().replace("&", "").contains(text)).findFirst().get();
	}

	/** Clicks a button: a radio takes the selection from its siblings, a check box toggles. */
	private void click(Button button) {
		// setSelection on a radio does not clear the other radios, so this clears every radio with
		// the same parent first.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(false);
				}
			}
		}
		// Push buttons and radios end up true and check boxes flip: a checked "Extract all" box
		// becomes unchecked.
		button.setSelection((button.getStyle() & (SWT.RADIO | SWT.CHECK)) == 0 || !button.getSelection());
		// setSelection fires no event, so the page's listeners are notified directly.
		button.notifyListeners(SWT.Selection, new Event());
	}

	private void next(String board) {
		Combo combo = find(Combo.class, dialog.getShell(), new ArrayList<>()).get(0);
		// Selecting programmatically fires no event either; the explicit event lets the board page
		// refresh the firmware page before Next.
		combo.select(combo.indexOf(board));
		combo.notifyListeners(SWT.Selection, new Event());
		click(button("Next"));
	}

	/**
	 * Takes the first label that mentions firmware, in find order.
	 */
	private String message() {
		return find(Label.class, dialog.getShell(), new ArrayList<>()).stream().map(Label::getText)
				.filter(t -> t.contains("firmware") || t.contains("Firmware")).findFirst().get().trim();
	}

	/**
	 * The index is the table's position in find order; the tests treat 0 as the driver rows and 1
	 * as the utility rows.
	 */
	private List<String> rows(int table) {
		List<String> rows = new ArrayList<>();
		for (TableItem item : find(Table.class, dialog.getShell(), new ArrayList<>()).get(table).getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}

	/**
	 * Reads the value that the firmware page stored under its PAGE_ID.
	 */
	private static String property(String key) {
		return MBSCustomPageManager.getPageProperty(PAGE_ID, key);
	}

	/** Answers the licence dialog that the next click opens. */
	private void answerLicense(String answer) {
		// The click that opens the dialog blocks this thread inside the dialog's own loop, and
		// that loop runs the queued task. The task then presses the button whose text exactly
		// matches the answer.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals("Firmware license agreement")) {
					find(Button.class, shell, new ArrayList<>()).stream().filter(b -> b.getText().equals(answer))
							.findFirst().get().notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/**
	 * Creating the folder before reaching the firmware page lets the HAL firmware be found on disk
	 * with no download.
	 */
	private void chooseHalOnDisk() {
		new File(firmwareDir.getRoot(), F4_HAL).mkdir();
		next("NUCLEO-F401RE");
		click(button("Hardware Abstraction"));
	}

	/**
	 * setChecked fires no event, so each table is notified to update the driver and utility lists.
	 */
	private void checkFirstRows() {
		for (Table table : find(Table.class, dialog.getShell(), new ArrayList<>())) {
			table.getItem(0).setChecked(true);
			table.notifyListeners(SWT.Selection, new Event());
		}
	}

	@Test
	public void opensWithDefaults() {
		// The defaults are no firmware, static library placement and stdperiph as library type,
		// with an empty project.
		next("NUCLEO-F401RE");
		assertTrue(button("No firmware").getSelection());
		assertTrue(button(LABEL_RADIO_DRIVER_AS_STATIC).getSelection());
		assertTrue(button("Standard Peripheral").getEnabled());
		assertTrue(button("Hardware Abstraction").getEnabled());
		assertFalse(button("Download").getEnabled());
		assertEquals("true", property(EMPTY_PROJECT));
		assertEquals("false", property(FIRMWARE_EXTRACT));
		assertEquals(STD_PERIPH_LIB, property(LIBRARY_TYPE));
		assertEquals("static_lib", property(DRIVER_LOC));
	}

	@Test
	public void firmwareOnDiskIsFoundWithItsComponents() {
		// The F4 HAL script yields one row in each table.
		chooseHalOnDisk();
		assertEquals("Firmware \"" + F4_HAL + "\" has been found.", message());
		assertFalse(button("Download").getEnabled());
		assertTrue(button("Extract all").getEnabled());
		assertTrue(button("Add low level").getEnabled() && button("Add low level").getSelection());
		// Only "user" components, each once, however many of its paths match.
		assertEquals(Arrays.asList("STM32_USB_Device_Library"), rows(0));
		assertEquals(Arrays.asList("FatFs"), rows(1));
		assertEquals(HAL_LIB, property(LIBRARY_TYPE));
		assertEquals("false", property(EMPTY_PROJECT));
	}

	@Test
	public void downloadStartsOnlyWhenTheLicenseIsAccepted() {
		// The temporary folder holds no F4 StdPeriph firmware, so it is not found and Download is
		// enabled.
		next("NUCLEO-F401RE");
		click(button("Standard Peripheral"));
		assertTrue(message().startsWith("Target firmware has not been found"));
		assertTrue(button("Download").getEnabled());

		answerLicense("Decline");
		click(button("Download"));
		// After Decline the folder is still empty, with not even a partial download.
		assertEquals(0, firmwareDir.getRoot().list().length);
		assertTrue(button("Download").getEnabled());

		answerLicense("Accept");
		click(button("Download"));
		// A file inside the folder named after the package shows it was downloaded and extracted
		// into the firmware folder.
		assertTrue(new File(firmwareDir.getRoot(), "STM32F4xx_DSP_StdPeriph_Lib_V1.8.0/Drivers/README.txt").isFile());
		assertEquals("Firmware \"STM32F4xx_DSP_StdPeriph_Lib_V1.8.0\" has been found.", message());
		assertFalse(button("Download").getEnabled());
		assertEquals("false", property(EMPTY_PROJECT));
	}

	@Test
	public void downloadedInstallerOfATestedBoardIsRun() {
		// F746ZG is tested and its HAL package is an .exe, so the download is an installer that is
		// run in the firmware folder, and the Drivers folder comes from running it.
		next("NUCLEO-F746ZG");
		click(button("Hardware Abstraction"));
		answerLicense("Accept");
		click(button("Download"));
		assertTrue(new File(firmwareDir.getRoot(), "STM32Cube_FW_F7_V1.8.0/Drivers").isDirectory());
		assertEquals("Firmware \"STM32Cube_FW_F7_V1.8.0\" has been found.", message());
		// No populate script for this firmware: no drivers to add.
		assertFalse(button("Add low level").getEnabled());
	}

	@Test
	public void untestedBoardTakesFirmwareFromTheAdditionalSource() {
		// Set after openWizard cleared it; CUSTOM-F401 is untested, so its firmware comes from
		// this source.
		System.setProperty("mcu.additional.url", new File("stubs/firmware").toURI().toString());
		next("CUSTOM-F401");
		click(button("Hardware Abstraction"));
		answerLicense("Accept");
		click(button("Download"));
		assertTrue(new File(firmwareDir.getRoot(), "additional/" + F4_HAL).isDirectory());
		// The main firmware folder receives nothing from the additional source.
		assertFalse(new File(firmwareDir.getRoot(), F4_HAL).exists());
		assertEquals("Firmware \"" + F4_HAL + "\" has been found.", message());
	}

	@Test
	public void extractCheckSetsFirmwareImport() {
		chooseHalOnDisk();
		// Each click flips the check box, and the property follows it: true, then false.
		click(button("Extract all"));
		assertEquals("true", property(FIRMWARE_EXTRACT));
		click(button("Extract all"));
		assertEquals("false", property(FIRMWARE_EXTRACT));
		// Checked, then greyed by choosing no firmware: nothing is to be extracted.
		click(button("Extract all"));
		click(button("No firmware"));
		assertEquals("false", property(FIRMWARE_EXTRACT));
	}

	@Test
	public void populateCheckAndPlacementRadios() {
		chooseHalOnDisk();
		// The two placement radios map to in_project and static_lib.
		click(button(LABEL_RADIO_DRIVER_AS_SOURCES));
		assertEquals("in_project", property(DRIVER_LOC));
		click(button(LABEL_RADIO_DRIVER_AS_STATIC));
		assertEquals("static_lib", property(DRIVER_LOC));

		// Unchecking "Add low level" makes the project empty and disables the placement radios and
		// the driver table.
		click(button("Add low level"));
		assertEquals("true", property(EMPTY_PROJECT));
		assertFalse(button(LABEL_RADIO_DRIVER_AS_SOURCES).getEnabled());
		assertFalse(find(Table.class, dialog.getShell(), new ArrayList<>()).get(0).getEnabled());
		click(button("Add low level"));
		assertEquals("false", property(EMPTY_PROJECT));
		assertTrue(button(LABEL_RADIO_DRIVER_AS_SOURCES).getEnabled());
	}

	@Test
	public void checkedRowsSetTheLists() {
		chooseHalOnDisk();
		checkFirstRows();
		assertEquals("STM32_USB_Device_Library:", property(LIST_DRIVERS));
		assertEquals("FatFs:", property(LIST_UTILITIES));
		// Another library and back rebuilds the rows unchecked, and the lists with them.
		click(button("Standard Peripheral"));
		click(button("Hardware Abstraction"));
		assertEquals("", property(LIST_DRIVERS) + property(LIST_UTILITIES));
	}

	@Test
	public void changingTheBoardResetsThePage() {
		chooseHalOnDisk();
		checkFirstRows();
		// Going back and choosing another board resets the firmware page through the board page's
		// Selection listener.
		click(button("Back"));
		next("NUCLEO-F746ZG");
		assertTrue(button("No firmware").getSelection());
		assertEquals(0, rows(0).size() + rows(1).size());
		assertEquals("", property(LIST_DRIVERS) + property(LIST_UTILITIES));
		// F746ZG has no StdPeriph package, so only the HAL radio is enabled.
		assertFalse(button("Standard Peripheral").getEnabled());
		assertTrue(button("Hardware Abstraction").getEnabled());
	}

	@Test
	public void finishPrintsTheProperties() {
		next("NUCLEO-F401RE");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to catch what the host's performFinish prints, and the finally
		// block puts it back even if the click throws.
		System.setOut(new PrintStream(printed, true));
		try {
			click(button("Finish"));
		} finally {
			System.setOut(out);
		}
		// Expects one key=value a line in the host's PROPERTIES order; the two list keys follow
		// and are not checked.
		assertTrue(printed.toString().contains("empty=true\nfirmware_import=false\nlib_type=stdperiph\ndriver=static_lib\n"));
	}
}
