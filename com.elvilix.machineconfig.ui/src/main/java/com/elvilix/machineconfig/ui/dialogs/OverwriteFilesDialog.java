/*
 * A resizable dialog that lists files in a checkbox table so the user can choose which ones to
 * overwrite. Rows come from the Vector given to the constructor, fed through TableContentProvider,
 * and each URL element shows its path in a single column. Select All and Deselect All toggle every
 * check box. Pressing OK copies the checked elements into selFiles, which getFilesToOverwrite
 * returns afterwards and which stays null if the dialog closes any other way.
 */
package com.elvilix.machineconfig.ui.dialogs;

import com.elvilix.machineconfig.ui.PreferencesMessages;
import com.elvilix.machineconfig.ui.wizard.models.TableContentProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class OverwriteFilesDialog extends TitleAreaDialog {
	CheckboxTableViewer viewer;
	/**
	 * There is one column with an empty header. The names also serve as the viewer's column
	 * properties, and COL_WIDTHS is indexed by the same loop, so the two arrays must stay the same
	 * length.
	 */
	static String[] COL_NAMES = { "" };
	static int PROTECTED_WIDTH=250;
	static int[] COL_WIDTHS = {PROTECTED_WIDTH};
	/**
	 * This is the index the label provider matches to show the path text.
	 */
	static final int FILE_COL=0;
	Vector files;
	/**
	 * Filled only in okPressed; null until then.
	 */
	Object[] selFiles;

	public OverwriteFilesDialog(Shell parentShell, Vector files) {
		super(parentShell);
		// Adds resizing on top of the default shell style, plus the ON_TOP style bit.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.ON_TOP);
		this.files = files;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		Composite viewerComposite = new Composite(composite,SWT.NONE);
		// Zero margins keep the table flush with the dialog area.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		viewerComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		// The width is 270 pixels, 20 more than the file column.
		data.widthHint = PROTECTED_WIDTH + 20;
		viewerComposite.setLayoutData(data);

		Table table = createTable(viewerComposite);

		viewer = createTableViewer(table);
		viewer.setContentProvider(new TableContentProvider());
		viewer.setLabelProvider(new CustomLabelProvider());

		// The input is set only after both providers are in place, because the viewer uses them to
		// build rows from the input.
		viewer.setInput(files);
		
		Composite buttonPanel = new Composite(composite, SWT.NONE);
		GridLayout buttonPanelLayout = new GridLayout();
		buttonPanelLayout.numColumns = 3;
		buttonPanel.setLayout(buttonPanelLayout);
		GridData buttonPanelLayoutData = new GridData();
		buttonPanelLayoutData.grabExcessHorizontalSpace = true;
		buttonPanelLayoutData.grabExcessVerticalSpace = true;
		buttonPanelLayoutData.verticalAlignment = 6;
		buttonPanelLayoutData.horizontalAlignment = 6;
		Button selectAll = new Button(buttonPanel, SWT.PUSH);
		selectAll.setText(PreferencesMessages.wizard_migrate_selectall_button);
		selectAll.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			public void widgetSelected(SelectionEvent event) {
				// Checks every row of the current input.
				viewer.setAllChecked(true);
			}

		});
		Button deselectAll = new Button(buttonPanel, SWT.PUSH);
		deselectAll.setText(PreferencesMessages.wizard_migrate_deselectall_button);
		deselectAll.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			public void widgetSelected(SelectionEvent event) {
				viewer.setAllChecked(false);
			}

		});
		buttonPanel.setLayoutData(buttonPanelLayoutData);

		return composite;
	}

	private Table createTable(Composite parent) {
		int style = SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER;
		// SWT.CHECK gives each row the check box that CheckboxTableViewer reads and writes.
		Table table = new Table(parent, style | SWT.CHECK);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 3;
		table.setLayoutData(gridData);
		table.setLinesVisible(false);
		table.setHeaderVisible(true);

		// Builds one TableColumn per entry in COL_NAMES, at the width with the same index.
		for (int i = 0; i < COL_NAMES.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(COL_NAMES[i]);
			column.setWidth(COL_WIDTHS[i]);
		}

		return table;
	}

	private CheckboxTableViewer createTableViewer(Table table) {
		CheckboxTableViewer tableViewer = new CheckboxTableViewer(table);
		// Hash lookup maps elements to table items through the elements' equals and hashCode, so
		// equal elements in the input cannot be told apart.
		tableViewer.setUseHashlookup(true);
		tableViewer.setColumnProperties(COL_NAMES);

		CellEditor[] editors = new CellEditor[COL_NAMES.length];

		for (int i = 0; i < COL_NAMES.length; i++) {
			editors[0] = new TextCellEditor(table);
		}
		tableViewer.setCellEditors(editors);
		return tableViewer;
	}

	
	/**
	 * This works only after createDialogArea has run, since viewer is null before then.
	 */
	public void setInput(ArrayList files) {
		viewer.setInput(files);
	}
	
	public Object[] getFilesToOverwrite() {
		return selFiles;
	}
	
	protected void okPressed() {
		// The checked elements are captured before super.okPressed closes the dialog and disposes
		// the table, after which the viewer can no longer be read.
		selFiles = viewer.getCheckedElements();
		super.okPressed();
	}


	
	class CustomLabelProvider extends LabelProvider implements ITableLabelProvider {
		private CustomLabelProvider() {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Elements that are not URLs show as blank rows.
			if(!(element instanceof URL)) return "";
			switch (columnIndex) {
				// Only the path part of the URL is shown, e.g. file:/opt/app/x.txt is displayed as
				// /opt/app/x.txt.
				case FILE_COL: return ((URL)element).getPath();
				default: return "";
			}
		}
	}

    
	/**
	 * Replaces the default button bar so that OK is the only button and the default one.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}
	
}
