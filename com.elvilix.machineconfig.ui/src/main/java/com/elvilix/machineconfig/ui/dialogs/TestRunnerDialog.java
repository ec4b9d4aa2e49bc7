/*
 * Shows a list of tests in a three-column table (name, status icon, details icon) inside a
 * title-area dialog, runs them, and opens an error dialog with a failed test's instructions and
 * details when the user clicks that test's details cell. The tests live in a Vector inside the
 * inner content provider: showTests and showTest append to it, and runTests executes each test and
 * refreshes the viewer after each one. The viewer is only built in createDialogArea, so showTests,
 * showTest, updateTest and runTests need the dialog's contents to exist first. Any failure puts
 * the constructor's message into the title area's error line.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.core.SessionManager;
import com.elvilix.machineconfig.ui.Activator;
import com.elvilix.machineconfig.ui.tests.ITest;
import com.elvilix.machineconfig.ui.tests.ITestConstants;

import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TestRunnerDialog extends TitleAreaDialog {



	/**
	 * Created in createDialogArea and null before that, so every method that calls refresh depends
	 * on the dialog contents having been created.
	 */
	TableViewer testsViewer;
	TestsContentProvider testsContentProvider;




	/**
	 * The order of these names must match TEST_COL, STATUS_COL and DETAILS_COL and the entries of
	 * COL_WIDTHS, index by index.
	 */
	static String[] COL_NAMES = new String[]{"Test","Status","Details"}; 
	static int TEST_WIDTH = 200;
	static int STATUS_WIDTH = 25;
	static int DETAILS_WIDTH = 50;
	static int[] COL_WIDTHS = new int[]{TEST_WIDTH,STATUS_WIDTH,DETAILS_WIDTH};
	static final int TEST_COL =0;
	static final int STATUS_COL =1;
	static final int DETAILS_COL =2;

	/**
	 * Shown in the title area by runTests when at least one test fails.
	 */
	String errorDialogMessage;

	public TestRunnerDialog(Shell parentShell, String errorMessage) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.ON_TOP);
		testsContentProvider = new TestsContentProvider();
		errorDialogMessage = errorMessage;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);


		Composite viewerComposite = new Composite(composite,SWT.NONE);
		GridLayout layout = new GridLayout(2,false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		viewerComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		// The three column widths plus 20 spare pixels: 200 + 25 + 50 + 20 = 295 pixels.
		data.widthHint = TEST_WIDTH + STATUS_WIDTH + DETAILS_WIDTH + 20;
		viewerComposite.setLayoutData(data);

		Table table = createTable(viewerComposite);
		testsViewer = createTableViewer(table);
		testsViewer.setContentProvider(testsContentProvider);
		testsViewer.setLabelProvider(new TestsLabelProvider());


		return composite;
	}


	private Table createTable(Composite parent) {
		int style = SWT.BORDER | SWT.V_SCROLL;

		final Table table = new Table(parent, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan=3;
		table.setLayoutData(gridData);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);

		// Columns are inserted at index i, so table column indices line up with the *_COL
		// constants used by the label provider.
		for(int i=0;i<COL_NAMES.length;i++){

			TableColumn column = new TableColumn(table,SWT.LEFT,i);
			column.setText(COL_NAMES[i]);
			column.setWidth(COL_WIDTHS[i]);
		}

		// Hit test for clicks: it walks rows from the first visible one and checks each cell's
		// bounds against the click point. A click inside a details cell opens the details dialog
		// for that row.
		table.addListener(SWT.MouseDown,new Listener (){
			public void handleEvent(Event event){
				// Determine which row was selected
				Rectangle clientArea = table.getClientArea ();
				Point pt  = new Point (event.x, event.y);
				int index = table.getTopIndex ();
				while(index < table.getItemCount()){
					boolean visible = false;
					TableItem item = table.getItem (index);
					for (int i = 0; i < COL_NAMES.length; i++) {
						Rectangle rect  = item.getBounds (i);
						// Only the details column reacts; clicks on the name or status cells fall
						// through without effect.
						if(rect.contains (pt) && i == DETAILS_COL){
							launchDetailsDialog(index);
						}
						if (!visible && rect.intersects (clientArea)){
							visible = true;
						}
					}
					// A row with no cell inside the client area is below the visible region, so no
					// later row can contain the click.
					if(!visible) return;
					index  ++;
				}

			}	
		});

		return table;
	}

	private TableViewer createTableViewer(Table table) {
		TableViewer tableViewer = new TableViewer(table);
		// Hash lookup lets the viewer map each test object to its table item quickly during
		// refresh.
		tableViewer.setUseHashlookup(true);

		tableViewer.setColumnProperties(COL_NAMES);

		// One text cell editor per column, matching the column properties set above.
		CellEditor[] editors = new CellEditor[COL_NAMES.length];
		for(int c=0;c<COL_NAMES.length;c++){
			editors[c] = new TextCellEditor(table);

		}
		tableViewer.setCellEditors(editors);


		return tableViewer;
	}


	/**
	 * The row index maps straight onto the provider's Vector because getElements returns it in
	 * insertion order and no sorter is set. Out-of-range rows give null, and only tests whose
	 * status is FAILED open a dialog.
	 */
	private void launchDetailsDialog(int row){

		ITest test = (ITest)testsContentProvider.getElementAt(row);
		if(test == null) return; 
		if(!test.getStatus().equals(ITestConstants.FAILED)) return;

		// The parent status carries the summary text, and its children become the entries in the
		// ErrorDialog's Details area.
		MultiStatus info = new MultiStatus("com.elvilix.machineconfig.ui", IStatus.ERROR,"The "+ test.getTestName() + " test failed. Please click Details for more information.\n\n(NOTE: Right-click and select \"copy\" to copy the troubleshooting information.) ", null);

		// Empty or null instructions and details are skipped, so the Details area lists zero, one
		// or two entries.
		if(test.getFailInstructions() != null && !test.getFailInstructions().equals("")){
			info.add(new Status(IStatus.ERROR, "com.elvilix.machineconfig.ui", IStatus.ERROR, test.getFailInstructions(),null));
		}
		if(test.getFailDetails() != null && !test.getFailDetails().equals("")){
			info.add(new Status(IStatus.ERROR, "com.elvilix.machineconfig.ui", IStatus.ERROR, test.getFailDetails(),null));
		}

		ErrorDialog.openError(getShell(), test.getTestName(), null, info);
	}

	/**
	 * Replaces the default OK and Cancel buttons with a single default OK button.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,IDialogConstants.OK_LABEL,true);
	}


	/**
	 * Runs the tests one after another in array order on the calling thread, logging each result
	 * and refreshing after each so the status icons update. It returns true only if every test
	 * passed, and also returns true for an empty array.
	 */
	public boolean runTests(ITest[] tests){
		boolean allPassed = true;

		for(int i=0; i<tests.length;i++){
			Activator.log("Performing Test: "+tests[i].getTestName()+"...");
			boolean pass = tests[i].performTest();
			updateTest(tests[i]);
			if(pass){
				Activator.log("\t"+tests[i].getTestName()+" PASSED");
				updateTest(tests[i]);
			}
			else{
				Activator.log("\t"+tests[i].getTestName()+" FAILED: \t"+tests[i].getFailInstructions());
				updateTest(tests[i]);
				allPassed = false;
			}
		}

		// The error line is only set here and never cleared, so a later fully passing run leaves
		// an earlier message visible.
		if(!allPassed) setErrorMessage(errorDialogMessage);
		return allPassed;
	}

	/**
	 * Null and empty arrays are ignored and null entries are skipped. The viewer input is the
	 * provider's Vector itself, and repeated calls append, so adding the same test twice lists it
	 * twice.
	 */
	public void showTests(ITest[] tests){
		if(tests == null || !(tests.length > 0)) return;

		for(int i=0;i<tests.length;i++){
			if(tests[i] == null) continue;
			testsContentProvider.addTest(tests[i]);
		}

		testsViewer.setInput(testsContentProvider.tests);
		testsViewer.refresh();
	}


	public void showTest(ITest test){
		if(test == null) return;
		testsContentProvider.addTest(test);
		testsViewer.refresh();
	}




	/**
	 * The provider's updateTest stores nothing; the refresh makes the viewer ask the label
	 * provider again, and it reads the current status from the test object.
	 */
	public void updateTest(ITest test){
		if(test == null) return;
		testsContentProvider.updateTest(test);


		testsViewer.refresh();
	}





	/**
	 * Supplies the name as text in the first column and images only for the status and details
	 * columns.
	 */
	class TestsLabelProvider extends LabelProvider implements ITableLabelProvider{

		public Image getColumnImage(Object element, int columnIndex) {
			if(!(element instanceof ITest)) return null;
			switch(columnIndex){

			case TEST_COL: 

				break;
			case STATUS_COL:
				return ((ITest)element).getStatusImage();

			// The info icon appears only for failed tests, which marks the rows whose details cell
			// opens a dialog.
			case DETAILS_COL: if(((ITest)element).getStatus().equals(ITestConstants.FAILED))
				return SessionManager.getImage("get_info.gif");
			}
			return null;
		}


		public String getColumnText(Object element, int columnIndex) {

			if(!(element instanceof ITest)) return "";
			switch(columnIndex){

			case TEST_COL: return ((ITest)element).getTestName();
			case STATUS_COL: return "";
			case DETAILS_COL: return "";
			}

			return "";
		}


	}

	/**
	 * Backed by a Vector and ignores the viewer input: getElements returns a snapshot array of the
	 * current contents on every call.
	 */
	class TestsContentProvider implements IStructuredContentProvider {

		public Vector tests = new Vector();

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return tests.toArray();
		}

		public Object getElementAt(int idx){
			// Negative or too-large indices give null, which launchDetailsDialog uses to ignore
			// clicks that hit no test.
			if(idx < 0 || tests == null || !(idx < tests.size()))
				return null;
			else
				return tests.elementAt(idx);
		}

		public void addTest(ITest test){
			tests.add(test);
		}

		public void removeTest(ITest test){
			tests.remove(test);
		}

		public void updateTest(ITest test){
		}

		public void removeAll(){
			tests.removeAllElements();
		}
	}
}
