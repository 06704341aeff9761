/*
 * Stand-in for Eclipse CDT's MBSCustomPage, which no registry here serves. Written from the callers
 * in this project only: a custom page of the new-project wizard, its place in the page order.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class MBSCustomPage implements IWizardPage {

	protected String pageID;

	protected IWizard wizard;

	protected abstract boolean isCustomPageComplete();

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

	@Override
	public IWizardPage getPreviousPage() {
		return wizard.getPreviousPage(this);
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		// The previous page is always the one before this in the wizard's page order.
	}

	@Override
	public IWizardPage getNextPage() {
		return wizard.getNextPage(this);
	}

	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}
}
