/*
 * Stand-in for the host of the firmware page: Eclipse CDT's new-project wizard, which is not
 * rebuilt here. It holds the board page and the firmware page, and its Finish prints the firmware
 * page's properties, one key=value a line, where CDT would create the project from them.
 */
package host;

import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.ui.wizards.SetLibProjectStructureWizardPage;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class NewProjectWizard extends Wizard {

	private static final String[] PROPERTIES = { SetLibProjectStructureWizardPage.EMPTY_PROJECT,
			SetLibProjectStructureWizardPage.FIRMWARE_EXTRACT, SetLibProjectStructureWizardPage.LIBRARY_TYPE,
			SetLibProjectStructureWizardPage.DRIVER_LOC, SetLibProjectStructureWizardPage.LIST_DRIVERS,
			SetLibProjectStructureWizardPage.LIST_UTILITIES };

	public NewProjectWizard() {
		setWindowTitle("New C Project");
		setNeedsProgressMonitor(true);
		addPage(new SetConfigWizardPage());
		addPage(new SetLibProjectStructureWizardPage());
	}

	@Override
	public boolean performFinish() {
		for (String key : PROPERTIES) {
			System.out.println(key + "=" + MBSCustomPageManager.getPageProperty(SetLibProjectStructureWizardPage.PAGE_ID, key));
		}
		return true;
	}

	public static void main(String[] args) {
		Display display = new Display();
		new WizardDialog(new Shell(display), new NewProjectWizard()).open();
		display.dispose();
	}
}
