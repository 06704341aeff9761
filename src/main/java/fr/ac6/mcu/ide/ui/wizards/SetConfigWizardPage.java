/*
 * Offers the project's board in a read-only combo filled from the MCUIdeResources catalogue, and
 * getBoardName is how the choice is read back. Each selection in the combo refreshes the next
 * wizard page, but only when that page is a SetLibProjectStructureWizardPage whose controls
 * already exist.
 */
package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.MCUIdeResources;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The board page, before the firmware page: the board the project is for.
 */
public class SetConfigWizardPage extends WizardPage {

	private Combo boardCombo;

	public SetConfigWizardPage() {
		super("SetConfigWizardPage"); //$NON-NLS-1$
		setTitle("Target configuration");
		setDescription("Select the board of the project");
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		new Label(composite, SWT.NONE).setText("Board:");
		boardCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		boardCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The names keep the line order of boards.txt, since the catalogue stores them in a
		// LinkedHashMap.
		boardCombo.setItems(MCUIdeResources.getInstance().getBoardNames().toArray(new String[0]));
		// Selecting the first board gives getBoardName a value before any user choice; with an
		// empty catalogue SWT ignores the out-of-range index.
		boardCombo.select(0);
		// The firmware page follows the chosen board once its controls exist.
		boardCombo.addListener(SWT.Selection, e -> {
			// getNextPage asks the wizard for the page after this one; the host wizard adds the
			// firmware page right after this page.
			IWizardPage next = getNextPage();
			if (next instanceof SetLibProjectStructureWizardPage && ((SetLibProjectStructureWizardPage) next).exists()) {
				SetLibProjectStructureWizardPage firmwarePage = (SetLibProjectStructureWizardPage) next;
				firmwarePage.updateBoard();
				firmwarePage.updateFirmwareControl();
				firmwarePage.updateEmptyPrjStatus();
			}
		});

		setControl(composite);
	}

	public String getBoardName() {
		// For a read-only combo the text is the selected item, so this is the chosen board name.
		return boardCombo.getText();
	}
}
