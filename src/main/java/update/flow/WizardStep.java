package update.flow;

import update.pages.ApplicationUpdateFragment;
import update.pages.BleChipUpdateFragment;
import update.pages.ConnectivityHintPage;
import update.pages.EnablePairingPage;
import update.pages.PressDeviceButtonPage;
import update.pages.UpdateDonePage;

import wizard.WizardFragment;

/**
 * All steps of the {@code UpdateWizardActivity}.
 */
public enum WizardStep
{
    /** Info screen to make the user aware of the prerequisites for updating. */
    CONNECTIVITY_HINT(ConnectivityHintPage.class),

    /** Info screen to make the user aware to enable pairing. */
    ENABLE_PAIRING(EnablePairingPage.class),

    /** Info screen to make the user aware to press the device button. */
    PRESS_DEVICE_BUTTON(PressDeviceButtonPage.class),

    /** Displays that BLE chip firmware is updating. */
    UPDATE_BLE_CHIP(BleChipUpdateFragment.class),

    /** Displays that application firmware is updating. */
    UPDATE_APPLICATION(ApplicationUpdateFragment.class),

    /** Info screen that displays result. */
    UPDATE_DONE(UpdateDonePage.class);

    /** Class of the page corresponding to a step. */
    private final Class<? extends WizardFragment> pageClass;

    /**
     * Create a wizard step from a wizard page class.
     * 
     * @param page
     *            The corresponding fragment for this step.
     */
    WizardStep(Class<? extends WizardFragment> page)
    {
        // Each page class must be a concrete WizardFragment with a public no-argument constructor,
        // because createPage builds it by reflection.
        pageClass = page;
    }

    /**
     * Creates a fragment that displays for this step.
     * 
     * @return the fragment corresponding to this step, or null if it could not be created.
     */
    public WizardFragment createPage()
    {
        try
        {
            // newInstance calls the no-argument constructor each time, so every call returns a new
            // page instance.
            return pageClass.newInstance();
        }
        catch (Exception ex)
        {
            // Any failure, including a thrown constructor, is swallowed here, so callers must handle
            // null.
            return null;
        }
    }
}
