package com.elvilix.machineconfig.ui.actions;

import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.tests.PostInstallTestRunner;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * Starts the tests for post deployment.
 */
public class LaunchInstallTestsAction extends AbstractActionDelegate {

    /**
     * Default Constructor.
     */
    public LaunchInstallTestsAction() {
        super();
    }

    /**
     * @param aViewer structured viewer to use with super class.
     * @see org.eclipse.jface.viewers.StructuredViewer
     */
    public LaunchInstallTestsAction( StructuredViewer aViewer ) {
        super(aViewer);
    }

    /**
     * Runs the post-install tests synchronously on the calling thread and only logs a failure;
     * nothing is shown to the user and nothing is rolled back.
     */
    public void run() {
        PostInstallTestRunner postInstallTests = new PostInstallTestRunner();
        postInstallTests.startTests();
        // The result is read only after startTests returns, so this depends on startTests having
        // finished all tests by then.
        if (!postInstallTests.getTestsResult()) {
            Activator.log("Failed Installation Validation");
        }
    }
}
