package com.elvilix.machineconfig.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.elvilix.machineconfig.ui.Ui;

public class LoginDialogTest {

	/**
	 * The nanoTime suffix makes the user unknown on every run, so the first login always takes the
	 * registration path; the user is removed again after the test.
	 */
	private final String user = "ui tester " + System.nanoTime();

	@After
	public void forgetTheUser() throws Exception {
		// the credentials stand-in keeps its users in the com.elvilix.core preferences
		com.elvilix.core.Activator.getInstance().getPluginConfigurationPreferences().node( "users" ).remove( user );
	}

	@Test
	public void anUnknownUserIsOfferedRegistrationAndAWrongPasswordIsRefused() throws Exception {
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// A one-element array because the lambdas may only capture effectively final locals; each
		// handler writes its result here.
		String[] error = new String[ 1 ];

		// an unknown user closes the login dialog with the offer to register...
		LoginDialog login = new LoginDialog( window, null, LoginDialog.LOGIN_MODE );
		// The handler is registered before open, which blocks until the handler has closed the
		// dialog.
		Ui.whenOpen( LoginDialog.class, shell -> error[ 0 ] = logIn( shell, user, "s3cret" ) );
		login.open();
		assertNull( error[ 0 ] );
		assertTrue( login.isNewUser() );
		assertFalse( login.hasValidCreds() );

		// ...which the dialog in add mode does, with the password twice
		LoginDialog register = new LoginDialog( window, null, LoginDialog.ADD_MODE );
		Ui.whenOpen( LoginDialog.class, shell -> error[ 0 ] = logIn( shell, user, "s3cret", "s3cret" ) );
		register.open();
		assertNull( error[ 0 ] );
		assertTrue( register.hasValidCreds() );
		assertEquals( user, register.getUserName() );

		// a wrong password is refused: the dialog shows an error and stays open
		LoginDialog retry = new LoginDialog( window, null, LoginDialog.LOGIN_MODE );
		Ui.whenOpen( LoginDialog.class, shell -> error[ 0 ] = logIn( shell, user, "wrong" ) );
		retry.open();
		// One wrong password uses one attempt, so this text depends on the dialog's attempt limit.
		assertEquals( "The Username and Password are not valid. You have 4 login attempts remaining.", error[ 0 ] );
		assertFalse( retry.hasValidCreds() );
		assertFalse( retry.isNewUser() );
	}

	/**
	 * Fills the user name and the password field(s) in their order and presses Login. Returns
	 * null when the dialog closed itself, else the error it shows, and then closes it.
	 */
	private static String logIn( Shell shell, String... values ) {
		// The values fill the editable fields in widget-tree order; more values than fields throws
		// IndexOutOfBoundsException.
		List<Text> fields = new ArrayList<Text>();
		editable( shell, fields );
		for ( int i = 0; i < values.length; i++ ) {
			fields.get( i ).setText( values[ i ] );
		}
		// Taken before pressing Login because the shell may be disposed by then, and its data can
		// no longer be read.
		TitleAreaDialog dialog = ( TitleAreaDialog )shell.getData();
		Ui.press( shell, "Login" );
		if ( shell.isDisposed() ) {
			return null;
		}
		String error = dialog.getErrorMessage();
		shell.close();
		return error;
	}

	/**
	 * Depth-first over the children in their order, so the fields come out in layout order;
	 * read-only Text widgets are skipped.
	 */
	private static void editable( Control control, List<Text> fields ) {
		if ( control instanceof Text && ( ( Text )control ).getEditable() ) {
			fields.add( ( Text )control );
		}
		if ( control instanceof Composite ) {
			for ( Control child : ( ( Composite )control ).getChildren() ) {
				editable( child, fields );
			}
		}
	}
}
