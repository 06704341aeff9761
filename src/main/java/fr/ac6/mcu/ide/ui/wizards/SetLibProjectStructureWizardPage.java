/*
 * Builds a new-project wizard page where the user chooses a firmware library for the board picked
 * on the previous page: none, StdPeriph or Cube HAL. The user can then download that firmware,
 * extract it to a separate folder, add its drivers to the project as sources or as a static
 * library, and tick extra middleware components. Every choice is stored as a string property under
 * PAGE_ID through MBSCustomPageManager. createControl builds the widgets and then calls
 * initialize. After that, widget listeners drive a refresh chain: updateFirmwareSelectionControl
 * calls updateDownloadFirmwareControl, which runs updateBoard, initLibrariesTable,
 * updateExtractFirmControl and updatePopulateFirmControl in that order. The board is re-read from
 * SetConfigWizardPage on each refresh, and a change of board resets the page.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.firmware.core.script.Component;
import fr.ac6.mcu.firmware.core.script.ISFile;
import fr.ac6.mcu.firmware.core.script.SSubScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.ui.dialogs.LicenseDialog;
import fr.ac6.mcu.ide.utils.STM32LibUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class SetLibProjectStructureWizardPage extends MBSCustomPage {

	/**
	 * Key under which every property of this page is stored; the constructor also assigns it to
	 * pageID.
	 */
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage"; //$NON-NLS-1$

	public static final String PAGE_NAME = "SetLibProjectStructureWizardPage"; //$NON-NLS-1$
	public static final String PAGE_TITLE = "Project Firmware configuration"; //$NON-NLS-1$
	public static final String PAGE_DESCRIPTION = "Select the project structure and firmware"; //$NON-NLS-1$

	/**
	 * Property keys. EMPTY_PROJECT and FIRMWARE_EXTRACT hold "true" or "false", DRIVER_LOC holds
	 * "in_project" or "static_lib", and the two LIST_ keys hold colon-terminated component names.
	 */
	public static final String EMPTY_PROJECT = "empty"; //$NON-NLS-1$
	public static final String DRIVER_LOC = "driver"; //$NON-NLS-1$
	public static final String LIST_DRIVERS = "list_drivers"; //$NON-NLS-1$
	public static final String LIST_UTILITIES = "list_utilities"; //$NON-NLS-1$
	public static final String FIRMWARE_EXTRACT = "firmware_import"; //$NON-NLS-1$
	public static final String LIBRARY_TYPE = "lib_type"; //$NON-NLS-1$
	/**
	 * Values written under LIBRARY_TYPE; getFirmwareSelection maps the three radios onto them.
	 */
	public static final String STD_PERIPH_LIB = "stdperiph"; //$NON-NLS-1$
	public static final String HAL_LIB = "hal"; //$NON-NLS-1$
	public static final String NO_FIRM = "no_firm"; //$NON-NLS-1$


	public static final String LABEL_RADIO_DRIVER_AS_SOURCES = "As sources in the application project";
	public static final String LABEL_RADIO_DRIVER_AS_STATIC = "As static external libraries";
	
	/**
	 * Tooltip text of the info icon placed beside the extract checkbox.
	 */
	public static final String TOOLTIP_MSG_EXTRACT = "Original STM32  firmware package will be extracted in the workspace as a folder independent of the project. This package consists of :\n"
			+ " - Low level drivers : CMSIS, peripherals and Board Support Package (if an ST standard board has been chosen)\n"
			+ " - Middlewares\n - Examples running on board (if an ST standard board has been chosen)\n"
			+ "The files needed must then manually be copied into the project in order to be compiled with the other project source files.";
	
	public static final String TOOLTIP_MSG_SOURCES = "Drivers will be added to the project sources and will automatically be\ncompiled with the other project source files when building the project.";
	public static final String TOOLTIP_MSG_EXT_LIB = "Drivers will be added to the project as a static external library which will\n"
			+ "automatically be compiled and linked with the project source files when building the\nproject.";

	/**
	 * Root of the page UI; getControl returns it, so exists() is false until createControl has
	 * run.
	 */
	private Composite composite;

	private Button noFirmRadio;
	private Button stdPeriphRadio;
	private Button halRadio;


	private Label lFirmwareIcon;
	private Label lFirmwareMsg;

	private Button btnDownloadFirmware;

	private Button extractFirmCheck;

	private Button populateFirmCheck;
	private Button driverInRadio;
	private Button driverOutRadio;

	private Label lDrivers;
	private Table tableDrivers;

	private Label lUtilities;
	private Table tableUtilities;
	
	
	private Label lIcon;
	private Label lMsg;

	/**
	 * Set by updateBoard from the previous page; the old value of boardName is what lets a board
	 * change be detected.
	 */
	private String boardName;
	private Board board;
	/**
	 * Only updateEmptyPrjStatus reads this field; the page's current library choice always comes
	 * from getFirmwareSelection instead.
	 */
	private String libType = STD_PERIPH_LIB;

	/**
	 * Matched with contains against script source paths, so only paths written with backslash
	 * separators match these fragments.
	 */
	private static String Middlewares_ST = "Middlewares\\ST";
	private static String Middlewares_Third_Party = "Middlewares\\Third_Party";

	/**
	 * Turns every firmware-related control off when no firmware script exists for the board and
	 * the libType field, or when "No firmware" is selected; otherwise turns them all on.
	 */
	public void updateEmptyPrjStatus() {
		if (FirmwarePopulateEngine.firmwareScriptExists(board, libType) == false) {
			updateLibrariesControl(false);
		} else {
			if (noFirmRadio.getSelection()) {
				updateLibrariesControl(false);
			} else {
				updateLibrariesControl(true);
			}
		}
	}

	/**
	 * fmwScript is loaded on the UI thread by initLibrariesTable, then read by its background
	 * runnable, which also replaces both lists with the scan results.
	 */
	private FirmwareScript fmwScript = null;
	private ArrayList<String> listDrivers = new ArrayList<String>();
	private ArrayList<String> listUtilities = new ArrayList<String>();

	/**
	 * Contructor
	 */
	public SetLibProjectStructureWizardPage() {
		// Seeds defaults so the properties exist even if the page is never shown: empty project,
		// no extraction, StdPeriph, static library.
		pageID = PAGE_ID;
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY_PROJECT, "true"); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_EXTRACT, "false");
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIBRARY_TYPE, STD_PERIPH_LIB);
		MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "static_lib");
	}

	/**
	 * Always complete, so the page never blocks the wizard whatever is selected.
	 */
	@Override
	protected boolean isCustomPageComplete() {
		return true;
	}

	@Override
	public boolean isPageComplete() {
		return true;
	}

	@Override
	public String getName() {
		return PAGE_NAME;
	}

	/**
	 * Widgets are added top to bottom in a one-column grid. initialize must come last because it
	 * reads the radio and check fields created above, and it casts getPreviousPage to
	 * SetConfigWizardPage.
	 */
	@Override
	public void createControl(Composite parent) {
		// create composite for the page
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Creation des widgets
		createFirmwareArea(composite);
		createSeparator(composite);
		createDownloadFirmArea(composite);
		createSeparator(composite);
		createExtractFirmCheck(composite);
		createLibImportModeArea(composite);
		createSeparator(composite);
		createTabDrivers(composite);
		createTabUtilities(composite);
		createWarningMsg(composite);

		// default settings
		initialize();
	}

	/**
	 * Adds a full-width horizontal line between areas of the page.
	 */
	public Label createSeparator(Composite parent) {

		Label separator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gd_separator = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		separator.setLayoutData(gd_separator);

		return separator;
	}

	/**
	 * The three library radios share one composite, so SWT keeps them mutually exclusive.
	 */
	public void createFirmwareArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		noFirmRadio = new Button(composite, SWT.RADIO);

		noFirmRadio.setText("No firmware");
		noFirmRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEmptyProjectProperty();
				updateFirmwareSelectionControl();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		stdPeriphRadio = new Button(composite, SWT.RADIO);
		stdPeriphRadio.setText("Standard Peripheral Library (StdPeriph)");
		stdPeriphRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Controls are refreshed before the properties because updateEmptyProjectProperty
				// reads populateFirmCheck, which this refresh re-checks or clears.
				updateFirmwareSelectionControl();
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});

		halRadio = new Button(composite, SWT.RADIO);
		halRadio.setText("Hardware Abstraction Layer (Cube HAL)");
		halRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateFirmwareSelectionControl();
				updateLibrariesTypeProperty();
				updateEmptyProjectProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	/**
	 * Two-column row: a status icon and message, with the download button spanning both columns
	 * underneath.
	 */
	public void createDownloadFirmArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lFirmwareIcon = new Label(composite, SWT.NONE);
		// Placeholder spaces give the icon label an initial width before any image is set.
		lFirmwareIcon.setText("      ");

		lFirmwareMsg = new Label(composite, SWT.NONE);
		GridData gd_lFirmwareMsg = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		lFirmwareMsg.setLayoutData(gd_lFirmwareMsg);

		btnDownloadFirmware = new Button(composite, SWT.PUSH);
		btnDownloadFirmware.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		btnDownloadFirmware.setText("Download target firmware");
		btnDownloadFirmware.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The download runs only when the license dialog reports acceptance. The page is
				// refreshed only when the download reports it finished.
				LicenseDialog dialog = new LicenseDialog(getControl().getShell());
				boolean isValid = dialog.open();

				boolean downloadOrExtractFinished = false;
				if (isValid == true) {
					downloadOrExtractFinished = downloadFirmware(getFirmwareSelection());
				}
				if (downloadOrExtractFinished) {
					updateDownloadFirmwareControl();
					updateEmptyProjectProperty();
				}
			}
		});

	}

	/**
	 * Checkbox and its info icon share one row. Toggling the box rewrites FIRMWARE_EXTRACT.
	 */
	public void createExtractFirmCheck(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		extractFirmCheck = new Button(composite, SWT.CHECK);
		extractFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		extractFirmCheck.setText("Extract all firmware in separate folder");
		extractFirmCheck.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateExtractFirmProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		Label lTootip = createInfoToolTip(composite, 
				TOOLTIP_MSG_EXTRACT);
		
		lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

	}
	
	/**
	 * The populate checkbox spans both columns. Each driver-location radio sits beside its own
	 * info icon, and the two radios are exclusive within this composite.
	 */
	public void createLibImportModeArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		populateFirmCheck = new Button(composite, SWT.CHECK);
		populateFirmCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		populateFirmCheck.setText("Add low level drivers in the project");
		populateFirmCheck.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateEmptyProjectProperty();
				updatePopulateModeControl();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		driverInRadio = new Button(composite, SWT.RADIO);
		driverInRadio.setText(LABEL_RADIO_DRIVER_AS_SOURCES);
		driverInRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		driverInRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriverImportProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});


		Label lTootip = createInfoToolTip(composite, 
				TOOLTIP_MSG_SOURCES);
		
		lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		driverOutRadio = new Button(composite, SWT.RADIO);
		driverOutRadio.setText(LABEL_RADIO_DRIVER_AS_STATIC);
		driverOutRadio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		driverOutRadio.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriverImportProperty();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		lTootip = createInfoToolTip(composite, 
				TOOLTIP_MSG_EXT_LIB);
		
		lTootip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


	}

	/**
	 * Check-style table of ST middleware components. Any selection or check toggle rebuilds
	 * LIST_DRIVERS from the rows that are currently checked.
	 */
	public void createTabDrivers(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lDrivers = new Label(composite, SWT.NONE);
		lDrivers.setText("Additional drivers :");
		lDrivers.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		tableDrivers = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tableDrivers.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1));
		tableDrivers.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateDriversProperty();
			}
		});

	}

	/**
	 * Same as the drivers table, but for third-party components and LIST_UTILITIES.
	 */
	public void createTabUtilities(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


		lUtilities = new Label(composite, SWT.NONE);
		lUtilities.setText("Additional utilities and third-party utilities:");
		lUtilities.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));


		tableUtilities = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		tableUtilities.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true, 1, 1));
		tableUtilities.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUtilitiesProperty();
			}
		});
	}

	/**
	 * Warning row whose icon and text are greyed out together with the tables by
	 * updatePopulateModeControl.
	 */
	public void createWarningMsg(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lIcon = new Label(composite, SWT.NONE);
		lIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());

		lMsg = new Label(composite, SWT.NONE);
		lMsg.setText("You may have to make manual adjustments for third party utilities");
		lMsg.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
	}

	/**
	 * Returns the label so that the caller can set its layout data. Each call creates a new Image
	 * for the icon.
	 */
	private Label createInfoToolTip(Composite parent, String msg) {
		Label lTootip = new Label(parent, SWT.NONE);
		lTootip.setImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage());
		lTootip.setToolTipText(msg);
		return lTootip;
	}

	/**
	 * Resets the page to "No firmware" with static library mode, then disables any library radio
	 * whose firmware STM32LibUtils.getFirmware cannot find. The local boardName and board shadow
	 * the fields, which stay untouched here. If the board is null, the radios keep their current
	 * enabled state.
	 */
	private void initialize() {
		noFirmRadio.setSelection(true);
		stdPeriphRadio.setSelection(false);
		halRadio.setSelection(false);

		driverOutRadio.setSelection(true);

		// With "No firmware" selected, this clears the extract box and the populate box, and greys
		// out the dependent widgets.
		updateFirmwareSelectionControl();

		String boardName = ((SetConfigWizardPage) getPreviousPage()).getBoardName();
		Board board = MCUIdeResources.getInstance().getBoard(boardName);

		if (board != null) {
			stdPeriphRadio.setEnabled(hasFirmware(board, STD_PERIPH_LIB));
			halRadio.setEnabled(hasFirmware(board, HAL_LIB));
		}
	}

	private void enableDownloadControl(boolean enable) {
		btnDownloadFirmware.setEnabled(enable);
		lFirmwareIcon.setEnabled(enable);
		lFirmwareMsg.setEnabled(enable);
	}

	/**
	 * Only disabling changes the check state; enabling leaves the user's earlier choice as it is.
	 */
	private void enableExtractFirmControl(boolean enable) {
		extractFirmCheck.setEnabled(enable);
		// A disabled box is also cleared, and the stored extract flag follows it.
		if (!enable) {
			extractFirmCheck.setSelection(false);
			updateExtractFirmProperty();
		}
	}

	/**
	 * The check state follows the enabled state, so disabling also unchecks the box. EMPTY_PROJECT
	 * is not rewritten here.
	 */
	private void enableLibImportModeControl(boolean enable) {
		populateFirmCheck.setEnabled(enable);
		populateFirmCheck.setSelection(enable);
		driverInRadio.setEnabled(enable);
		driverOutRadio.setEnabled(enable);
	}

	/**
	 * Switches every firmware-related widget at once; the three library radios are not included.
	 */
	public void updateLibrariesControl(boolean enable) {
		btnDownloadFirmware.setEnabled(enable);
		lFirmwareIcon.setEnabled(enable);
		lFirmwareMsg.setEnabled(enable);
		extractFirmCheck.setEnabled(enable);
		populateFirmCheck.setEnabled(enable);
		driverInRadio.setEnabled(enable);
		driverOutRadio.setEnabled(enable);
		
		lDrivers.setEnabled(enable);
		tableDrivers.setEnabled(enable);
		lUtilities.setEnabled(enable);
		tableUtilities.setEnabled(enable);
		lIcon.setEnabled(enable);
		lMsg.setEnabled(enable);
	}

	/**
	 * The "No firmware" branch clears the extract and populate boxes first, so
	 * updatePopulateModeControl then finds populate unchecked and greys out the radios and tables.
	 * The other branch re-runs the whole refresh chain.
	 */
	public void updateFirmwareSelectionControl() {
		if (noFirmRadio.getSelection()) {
			enableDownloadControl(false);
			enableExtractFirmControl(false);
			enableLibImportModeControl(false);
			updatePopulateModeControl();
		} else {
			enableDownloadControl(true);
			updateDownloadFirmwareControl();
		}
	}

	/**
	 * updateBoard runs first so that every check below uses the board currently chosen on the
	 * previous page.
	 */
	public void updateDownloadFirmwareControl() {

		updateBoard();

		// The icon is replaced below, so the image it shows now is disposed after that.
		Image oldFirmwareIcon = lFirmwareIcon.getImage();
		// Besides answering, this call stores the found firmware name in firmwareDir, which the
		// message below shows.
		if ( isExistingFirmwareSelected() ) {
			if (firmwareDir == null) {
				firmwareDir = getFirmwareFile(board, getFirmwareSelection(), new NullProgressMonitor(), null).getName();
			}
			lFirmwareMsg.setText("Firmware \"" + firmwareDir + "\" has been found.");
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			lFirmwareIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage());
			btnDownloadFirmware.setEnabled(false);
		} else {
			lFirmwareMsg.setText("Target firmware has not been found, please download it               ");
			lFirmwareMsg.setForeground(getControl().getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
			lFirmwareIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());
			btnDownloadFirmware.setEnabled(true);
		}
		if (oldFirmwareIcon != null) {
			oldFirmwareIcon.dispose();
		}

		// The table is filled before the two checks below, and each of them repeats the firmware
		// lookup for the current selection.
		initLibrariesTable();
		updateExtractFirmControl();
		updatePopulateFirmControl();

	}

	public void updateExtractFirmControl() {

		if (isExistingFirmwareSelected()) {
			enableExtractFirmControl(true);
		}
		else {
			enableExtractFirmControl(false);
		}

	}

	/**
	 * Populate is enabled and pre-ticked only when both the firmware and its population script
	 * exist. Each refresh re-ticks it, overriding an earlier untick.
	 */
	public void updatePopulateFirmControl() {

		if (isExistingFirmwareSelected() && getFirmwareScriptStatus()) {
			populateFirmCheck.setEnabled(true);
			// Defaut selection
			populateFirmCheck.setSelection(true);

		} else {
			populateFirmCheck.setEnabled(false);
			populateFirmCheck.setSelection(false);

		}

		updatePopulateModeControl();

	}

	/**
	 * The dependent widgets are enabled only when the populate box is both enabled and checked.
	 */
	public void updatePopulateModeControl() {

		if (populateFirmCheck.isEnabled() && populateFirmCheck.getSelection()) {
			driverInRadio.setEnabled(true);
			driverOutRadio.setEnabled(true);
			lDrivers.setEnabled(true);
			tableDrivers.setEnabled(true);
			lUtilities.setEnabled(true);
			tableUtilities.setEnabled(true);
			lIcon.setEnabled(true);
			lMsg.setEnabled(true);
		} else {
			driverInRadio.setEnabled(false);
			driverOutRadio.setEnabled(false);
			lDrivers.setEnabled(false);
			tableDrivers.setEnabled(false);
			lUtilities.setEnabled(false);
			tableUtilities.setEnabled(false);
			lIcon.setEnabled(false);
			lMsg.setEnabled(false);
		}

	}

	/**
	 * On the first call oldBoardName is empty, so no reset happens. Example: "A" then "B" resets
	 * the page, while "A" then "a" does not, because names compare case-insensitively.
	 */
	public void updateBoard() {

		String oldBoardName = "";
		if (boardName!=null && !boardName.isEmpty()) {
			oldBoardName = boardName;
		}

		boardName = ((SetConfigWizardPage) getPreviousPage()).getBoardName();
		board = MCUIdeResources.getInstance().getBoard(boardName);

		// Reset this page and table driver if the platform changes
		if ( !oldBoardName.isEmpty() && !oldBoardName.equalsIgnoreCase(boardName) ) {
			// initialize takes the "No firmware" path, which never calls updateBoard, so this
			// cannot recurse. The caller then continues with no firmware selected.
			initialize();
			listDrivers.clear();
			listUtilities.clear();
			tableDrivers.removeAll();
			tableUtilities.removeAll();
			// The tables were just emptied, so both list properties become empty strings.
			updateDriversProperty();
			updateUtilitiesProperty();
		}

	}

	/**
	 * Re-checks library availability against the cached board. The extract box is enabled when at
	 * least one library is available.
	 */
	public void updateFirmwareControl() {
		stdPeriphRadio.setEnabled(hasFirmware(board, STD_PERIPH_LIB));
		halRadio.setEnabled(hasFirmware(board, HAL_LIB));

		if (!stdPeriphRadio.isEnabled() && !halRadio.isEnabled()) {
			extractFirmCheck.setEnabled(false);
		} else {
			extractFirmCheck.setEnabled(true);
		}
	}

	/*******************************************************************************
	 * Utilities methods
	 *******************************************************************************/

	private boolean hasFirmware(Board board, String libType) {
		// Availability means STM32LibUtils.getFirmware returns a file for this board and library.
		File firmwareFile = STM32LibUtils.getFirmware(board, libType);
		if (firmwareFile != null) {
			return true;
		}
		return false;
	}

	/**
	 * Clears both lists and loads the firmware script. It returns before touching the tables when
	 * "No firmware" is selected.
	 */
	private void initLibrariesTable() {

		listDrivers.clear();
		listUtilities.clear();

		fmwScript = FirmwarePopulateEngine.getFirmwareScript(board, getFirmwareSelection());
		
		// libType = "no_firm"
		if (getFirmwareSelection().equals(NO_FIRM)) {
			return;
		}
		
		// Firmware selected has been found 
		if (isExistingFirmwareSelected()) {
			// InitLibTable
			try {
				// fork=true runs the scan off the UI thread, and cancelable=true lets the user
				// stop it; run blocks until the scan ends. On failure the stack trace is printed
				// and the lists keep whatever the runnable left, which is empty if the scan never
				// ran.
				getWizard().getContainer().run(true, true, new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								// UNKNOWN gives an indeterminate progress bar, since the scans
								// report no amount of work.
								monitor.beginTask("Scan firmware", IProgressMonitor.UNKNOWN);
								listDrivers = scanLibraries(fmwScript, monitor);
								listUtilities = scanThirdParties(fmwScript, monitor);
								monitor.done();
							}
				});
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			tableDrivers.removeAll();
			for (String f : listDrivers) {
				TableItem item = new TableItem(tableDrivers, SWT.NONE);

				item.setText(f);
			}

			tableUtilities.removeAll();
			for (String f : listUtilities) {
				TableItem item = new TableItem(tableUtilities, SWT.NONE);
				item.setText(f);
			}

			// The fresh rows are unchecked, so the stored lists are emptied with them.
			updateDriversProperty();
			updateUtilitiesProperty();
		}

	}

	/**
	 * Returns, in script order, the names of components whose mode is "user" (any case) and that
	 * have a source directory or sub-script path containing Middlewares\ST. The monitor is not
	 * used. Example: a user component with directory "x\Middlewares\ST\Y" is listed here but not
	 * by scanThirdParties.
	 */
	public static ArrayList<String> scanLibraries(FirmwareScript firmwSC,
			IProgressMonitor monitor) {

		// create an ArrayList object
		ArrayList<String> listLib = new ArrayList<String>();

		// Select all library under the directory Middlewares\\ST
		components:
		for (Component component : firmwSC.getListComponents()) {
			// Only components in "user" mode are listed, each once: the first matching directory
			// or sub-script adds it.
			if (component.getMode().equalsIgnoreCase("user")) {			
				for (ISFile isfile : component.getListSDirectories()) {
					if (isfile.getSrcPath().contains(Middlewares_ST)) {
						listLib.add(component.getName());
						continue components;
					}
				}
				for (SSubScript subScript : component.getListSSubScripts()) {
					if (subScript.getSrcPath().contains(Middlewares_ST)) {
						listLib.add(component.getName());
						continue components;
					}
				}
			}
		}

		return listLib;
	}

	/**
	 * Same scan as scanLibraries, keyed on Middlewares\Third_Party; the two fragments never match
	 * the same path.
	 */
	public static ArrayList<String> scanThirdParties(FirmwareScript firmwSC,
			IProgressMonitor monitor) {

		// create an ArrayList object
		ArrayList<String> listLib = new ArrayList<String>();

		// Select all library under the directory Middlewares\\Third_Party
		components:
		for (Component component : firmwSC.getListComponents()) {
			// The mode and path tests work like those in scanLibraries, and the labelled continue
			// adds each component at most once.
			if (component.getMode().equalsIgnoreCase("user")) {			
				for (ISFile isfile : component.getListSDirectories()) {
					if (isfile.getSrcPath().contains(Middlewares_Third_Party)) {
						listLib.add(component.getName());
						continue components;
					}
				}
				for (SSubScript subScript : component.getListSSubScripts()) {
					if (subScript.getSrcPath().contains(Middlewares_Third_Party)) {
						listLib.add(component.getName());
						continue components;
					}
				}
			}
		}

		return listLib;
	}

	/**
	 * The runnable cannot return a value, so getFirmwareFile reports completion by appending to
	 * returnOk. Success means the builder reads "true" in any case; an empty builder means
	 * failure. Any exception caught below also returns false.
	 */
	private boolean downloadFirmware (final String libType) {

		updateBoard();
		final StringBuilder returnOk = new StringBuilder();

		try {
			getWizard().getContainer().run(true, true, new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							getFirmwareFile(board, libType, monitor, returnOk);
						}
			});

			// Only for tested boards: if the extracted firmware turns out to be an .exe, its
			// installer is run on the UI thread after the download.
			if(board != null && board.isTested()){
				// Install Firmware if exe
				File firmwareFile = STM32LibUtils.getDownloadedFirmwareExtractedDirectory(board, libType);
				if (firmwareFile != null && firmwareFile.getName().endsWith(".exe")) {
					STM32LibUtils.installExeFirmware(board, libType, firmwareFile);
				} 
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}

		
		return returnOk.toString().equalsIgnoreCase("true");  //isDownloadOrExtractFinish
	}

	/**
	 * Untested boards take firmware from the additional source when MCUIdePlugin.hasAdditional is
	 * true; all other boards use the local firmware. A null target yields null.
	 */
	private File getFirmwareFile(ITargetObject target, String libType, IProgressMonitor monitor, StringBuilder isDownloadOrExtractFinish ) {

		if (target != null) {
			if ( target instanceof Board && !((Board)target).isTested() && MCUIdePlugin.hasAdditional() ) {
				return STM32LibUtils.getAdditionalFirmware(board, libType, monitor, isDownloadOrExtractFinish);
			}
			else {
				return STM32LibUtils.getLocalFirmware(board, libType, monitor, isDownloadOrExtractFinish);
			}
		}
		return null;
	}

	/**
	 * Uses the same source choice as getFirmwareFile. A non-null result means the firmware is
	 * present, and it is the name shown in the page message.
	 */
	private String checkFirmwareFile(ITargetObject target, String libType) {

		if (target != null) {
			if ( target instanceof Board && !((Board)target).isTested() && MCUIdePlugin.hasAdditional() ) {
				return STM32LibUtils.checkFirmwareAdditional(target, libType);
			}
			else {
				return STM32LibUtils.checkFirmwareInRoaming(target, libType);
			}
		}
		return null;
	}

	/**
	 * A null target counts as having no firmware script.
	 */
	private boolean checkFirmwareScript(ITargetObject target, String libType) {

		if (target != null) {
			return FirmwarePopulateEngine.firmwareScriptExists(target, libType);
		}
		return false;
	}

	/**
	 * Read straight from the radios on each call; NO_FIRM when neither library radio is selected.
	 */
	private String getFirmwareSelection() {

		String libType = NO_FIRM;
		if (stdPeriphRadio.getSelection()) {
			libType = STD_PERIPH_LIB;
		} else if (halRadio.getSelection()) {
			libType = HAL_LIB;
		}

		return libType;
	}

	/**
	 * Side effect: overwrites firmwareDir with the lookup result, or leaves it null when "No
	 * firmware" is selected.
	 */
	private boolean isExistingFirmwareSelected () {

		if (getFirmwareSelection().equals(NO_FIRM)) {
			return false;
		}
		
		firmwareDir = checkFirmwareFile(board, getFirmwareSelection());
		return (firmwareDir != null) ;
	}

	/**
	 * True only when a library is selected and FirmwarePopulateEngine has a script for it on the
	 * current board.
	 */
	private boolean getFirmwareScriptStatus() {

		if (getFirmwareSelection().equals(NO_FIRM)) {
			return false;
		}
		
		return checkFirmwareScript (board, getFirmwareSelection()) ;
	}

	/**
	 * Null until createControl has run.
	 */
	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public String getDescription() {
		return PAGE_DESCRIPTION;
	}

	/**
	 * No error or status message is ever shown, and the setters below ignore their arguments, so
	 * the title and description constants stay fixed.
	 */
	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		// wizard is inherited from MBSCustomPage.
		return wizard.getDefaultPageImage();
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getTitle() {
		return PAGE_TITLE;
	}

	@Override
	public void performHelp() {
	}

	@Override
	public void setDescription(String description) {
	}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {
	}

	@Override
	public void setTitle(String title) {
	}

	/**
	 * Only the page's composite is shown or hidden.
	 */
	@Override
	public void setVisible(boolean visible) {
		composite.setVisible(visible);
	}

	@Override
	public void dispose() {
	}

	/**
	 * Name of the firmware found by the last isExistingFirmwareSelected call.
	 */
	String firmwareDir = null;

	/*******************************************************************************
	 * Listener
	 *******************************************************************************/
	private void updateEmptyProjectProperty() {
		// "true" when "No firmware" is selected or drivers are not to be added. Example: HAL
		// selected with populate ticked gives "false".
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY_PROJECT, (noFirmRadio.getSelection() || !populateFirmCheck.getSelection() ) ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void updateExtractFirmProperty() {
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_EXTRACT, extractFirmCheck.getSelection() ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void updateLibrariesTypeProperty() {
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIBRARY_TYPE, getFirmwareSelection()); //$NON-NLS-1$
	}

	/**
	 * If neither radio is selected, the stored DRIVER_LOC value is left as it was.
	 */
	private void updateDriverImportProperty() {
		if (driverInRadio.getSelection()) {
			MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "in_project"); //$NON-NLS-1$
		} else if (driverOutRadio.getSelection()) {
			MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER_LOC, "static_lib"); //$NON-NLS-1$
		}
	}

	/**
	 * Each checked row is followed by a colon. Example: A checked, B unchecked, C checked gives
	 * "A:C:"; no checked rows give "". The local variable shadows the listDrivers field.
	 */
	private void updateDriversProperty() {
		String listDrivers = "";
		for (TableItem item : tableDrivers.getItems()) {
			if (item.getChecked()) {
				listDrivers += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_DRIVERS, listDrivers); //$NON-NLS-1$
	}

	/**
	 * Built the same way as LIST_DRIVERS, from the utilities table.
	 */
	private void updateUtilitiesProperty() {
		String listUtilities = "";
		for (TableItem item : tableUtilities.getItems()) {
			if (item.getChecked()) {
				listUtilities += item.getText() + ":";
			}
		}
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_UTILITIES, listUtilities); //$NON-NLS-1$
	}

	/**
	 * Returns whether page ui has been created.
	 * @return <code>true</code> if page has been created.
	 *         <code>false</code> otherwise
	 */
	public boolean exists(){
		// Relies on getControl returning null before createControl has built the composite.
		if (getControl() == null)
			return false;
		else
			return true;
	}
}
