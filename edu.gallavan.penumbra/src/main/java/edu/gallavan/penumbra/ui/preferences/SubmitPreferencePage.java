/*
 * Lets the user edit the project prefix and count, the parts of a turnin command, a compress flag,
 * and a CVS host, root and user, and choose between a CVS and a turnin submit mode. createContents
 * seeds the workbench preference store once through initSettings, then builds each editor from the
 * stored values. Editors that feed the command preview refresh a label through getTurninExample,
 * and the project-count editor drives page validity. performOk writes every editor and button
 * value back to the store and saves it. It then disposes the CVS repository named by the
 * previously stored values and registers a new extssh repository from the new values.
 */
package edu.gallavan.penumbra.ui.preferences;

import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.connection.CVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.util.KnownRepositories;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * General Preference Page used for Penumbra Projects.
 *
 * This page contains information required for submission of projects using the turnin command
 * and creating a connection for CVS
 */

public class SubmitPreferencePage
	extends PreferencePage
	implements IWorkbenchPreferencePage{

	/**
	 * These widgets are created inside createContents and read again by getTurninExample and
	 * performOk, so both of those methods assume the page contents already exist.
	 */
	private StringFieldEditor projectPrefix;
	private IntegerFieldEditor numberOfProjects;
	private StringFieldEditor turninLocation;
	private StringFieldEditor classID;
	private StringFieldEditor projectOption;
	private Label turninExample;
	private Button compressButton;
	private Button turninButton;
	private Button cvsButton;
	/**
	 * Holds the submit mode last chosen with the radio buttons. It starts from the stored
	 * SUBMIT_MODE value.
	 */
	private boolean turninClick;
	private StringFieldEditor hostName;
	private StringFieldEditor root;
	private StringFieldEditor userID;
	
	
	public SubmitPreferencePage() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
	
	// contains is false only on a store that has never been seeded, so the defaults from
	// initSettings are written once and later visits keep the user's values. This must run before
	// any editor reads the store.
	IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
	if(!store.contains(PenumbraPreferenceConstants.PENUMBRA_PREFERENCES_SET))
		initSettings(store);
	
		Font font = parent.getFont();

		// This page shows no default or apply button.
		noDefaultAndApplyButton();

          // A single column stacks the project-settings block above the submit-mode group.
          Composite composite = new Composite(parent, SWT.NONE);
          GridLayout layout = new GridLayout();
          layout.numColumns = 1;
          layout.marginWidth = 0;
          layout.marginHeight = 0;
          composite.setLayout(layout);
          GridData data = new GridData();
          data.verticalAlignment = GridData.FILL;
          data.horizontalAlignment = GridData.FILL;
          composite.setLayoutData(data);
          composite.setFont(font);
		
  
		// project settings, then the submit mode buttons
		createSubmitGroup(composite);
		// This must come after createSubmitGroup. The preview label built at the end of this call
		// reads projectPrefix and numberOfProjects, which createSubmitGroup creates.
		createSubmitModeGroup(composite);
		return composite;
	     }

	        
	/**
	 * Builds the preview from the current editor text, so every editor must exist before this
	 * runs. With the defaults it reads "Turnin command: turnin -c cs180 -p project8 project8.zip".
	 */
	private String getTurninExample() {
		StringBuilder turnin = new StringBuilder("Turnin command: ");
		turnin.append(turninLocation.getStringValue());
		turnin.append(" ");
		turnin.append(classID.getStringValue());
		turnin.append(" ");
		turnin.append(projectOption.getStringValue());
		turnin.append(" ");
		turnin.append(projectPrefix.getStringValue());
		// The prefix and the count are joined with no separator, twice. For example, prefix "hw"
		// and count "3" end the line with "hw3 hw3.zip".
		turnin.append(numberOfProjects.getStringValue());
		turnin.append(" ");
		turnin.append(projectPrefix.getStringValue());
		turnin.append(numberOfProjects.getStringValue());
		turnin.append(".zip");
		return turnin.toString();
	}


	/**
	 * Places the prefix editor and the count editor in a two-column grid, one label-and-text row
	 * each. Each editor is loaded from the store and bound to this page.
	 */
	private void createSubmitGroup(Composite composite)
	{        
            // Label Groups
            Composite groupComposite = new Composite(composite, SWT.LEFT);
            GridLayout layout = new GridLayout();
            layout.numColumns = 2;
            groupComposite.setLayout(layout);
            GridData gd = new GridData();
            gd.horizontalAlignment = GridData.FILL;
            gd.grabExcessHorizontalSpace = true;
            groupComposite.setLayoutData(gd);
            groupComposite.setFont(composite.getFont());
		
            IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

            // Label and the text box for the project name prefix
            projectPrefix = new StringFieldEditor(
                    PenumbraPreferenceConstants.PROJECT_NAME_PREFIX,
                    "Project Name Prefix",
                    groupComposite);
            projectPrefix.setPreferenceStore(
                    WorkbenchPlugin.getDefault()
                    .getPreferenceStore());
            projectPrefix.setPreferencePage(this);
            projectPrefix.setStringValue(
                    store.getString(
                            PenumbraPreferenceConstants.PROJECT_NAME_PREFIX));
            
		// update the example when the name prefix is changed
            projectPrefix.setPropertyChangeListener(new IPropertyChangeListener() {
                // The listener is registered after setStringValue, so the initial load cannot
                // reach it. Later edits rebuild the whole preview from all the editors.
                public void propertyChange(PropertyChangeEvent event) {
                    turninExample.setText(getTurninExample());
            }});
            
            
            // Label and editable text box for the number of projects
            numberOfProjects = new IntegerFieldEditor(
                    PenumbraPreferenceConstants.NUMBER_OF_PROJECTS,
                    "Number of Projects",
                    groupComposite);
            numberOfProjects.setPreferenceStore(
                    WorkbenchPlugin.getDefault()
                    .getPreferenceStore());
            numberOfProjects.setPreferencePage(this);
            // The text limit is the length of "99", which is two characters, so at most two digits
            // can be typed.
            numberOfProjects.setTextLimit(
                    Integer.toString(99).length());
            numberOfProjects.setErrorMessage("max of 99 projects");
            numberOfProjects.setValidateStrategy(
                    StringFieldEditor.VALIDATE_ON_KEY_STROKE);
            // Values outside 1 to 99 are invalid and are checked on every keystroke. "0" fails,
            // "42" passes, and non-numeric text also fails.
            numberOfProjects.setValidRange(1,99);
            // getInt returns the stored count. initSettings stores "8", so a first visit shows 8.
            numberOfProjects.setStringValue(
                    Integer.toString(
                            store.getInt(
                                    PenumbraPreferenceConstants.NUMBER_OF_PROJECTS)));
            
		// keep the page validity in step with the number of projects
            numberOfProjects.setPropertyChangeListener(new IPropertyChangeListener() {
                // Only IS_VALID events matter here. Copying the editor's validity to the page
                // disables OK while the count is out of range.
                public void propertyChange(PropertyChangeEvent event) {
                    if (event.getProperty().equals(
                            FieldEditor.IS_VALID)) {
                        setValid(numberOfProjects.isValid());
            }}});
            
	     }
	
	
	/**
	 * Builds the turnin editors and the compress checkbox in a two-column grid. Each editor loads
	 * its stored value and rebuilds the preview label when it changes.
	 */
	private void createTurninSubmitGroup(Composite composite)
	{      		
		        // Label Groups
                Composite groupComposite = new Composite(composite, SWT.LEFT);
                GridLayout layout = new GridLayout();
                layout.numColumns = 2;
                groupComposite.setLayout(layout);
                GridData gd = new GridData();
                gd.horizontalAlignment = GridData.FILL;
                gd.grabExcessHorizontalSpace = true;
                groupComposite.setLayoutData(gd);
                groupComposite.setFont(composite.getFont());
		
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		
		turninLocation = new StringFieldEditor(
			PenumbraPreferenceConstants.TURNIN_COMMAND,
			"Name and Location of Turnin", 
			groupComposite);
		turninLocation.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		turninLocation.setPreferencePage(this);
		turninLocation.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.TURNIN_COMMAND));

		// update the example when the turnin command is changed
		turninLocation.setPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				turninExample.setText(getTurninExample());
		}});
		
		classID = new StringFieldEditor(
			PenumbraPreferenceConstants.CLASS_ID,
			"Name and Option for Class", 
			groupComposite);
		classID.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		classID.setPreferencePage(this);
		classID.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.CLASS_ID));

		// update the example when the class option is changed
		classID.setPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				turninExample.setText(getTurninExample());
		}});
		
		projectOption = new StringFieldEditor(
			PenumbraPreferenceConstants.PROJECT_OPTION,
			"Option for Project", 
			groupComposite);
		projectOption.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		projectOption.setPreferencePage(this);
		projectOption.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.PROJECT_OPTION));

		// update the example when the project option is changed
		projectOption.setPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				turninExample.setText(getTurninExample());
		}});
		
                // create the compress checkbox
                createOptions(
                	groupComposite,
                	groupComposite.getFont(),
                	store);
    }
	
	/**
	 * Builds the host, root and user editors in a two-column grid. They have no listeners, take no
	 * part in the preview, and performOk reads them directly.
	 */
	private void createCVSSubmitGroup(Composite composite)
	{      		
		// Label Groups
        Composite groupComposite = new Composite(composite, SWT.LEFT);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        groupComposite.setLayout(layout);
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        groupComposite.setLayoutData(gd);
        groupComposite.setFont(composite.getFont());
		
        IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		
		hostName = new StringFieldEditor(
			PenumbraPreferenceConstants.HOST,
			"CVS Host",
			groupComposite);
		hostName.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		hostName.setPreferencePage(this);
		hostName.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.HOST));
				
		root = new StringFieldEditor(
			PenumbraPreferenceConstants.ROOT,
			"CVS Root", 
			groupComposite);
		root.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		root.setPreferencePage(this);
		root.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.ROOT));

		
		userID = new StringFieldEditor(
			PenumbraPreferenceConstants.USER_ID,
			"User Name", 
			groupComposite);
		userID.setPreferenceStore(
			WorkbenchPlugin.getDefault()
			.getPreferenceStore());
		userID.setPreferencePage(this);
		userID.setStringValue(
			store.getString(
				PenumbraPreferenceConstants.USER_ID));
    }
	
	
	/**
	 * The <code>SubmitPreferencePage</code> implementation of this 
	 * <code>IPreferencePage</code> method saves the settings obtained
	 * from the user and sets up the CVS repository location.
	 */
	public boolean performOk() {
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// The repository that an earlier OK set up, named from the values stored then.
		String earlier = ":extssh:" + store.getString(PenumbraPreferenceConstants.USER_ID) + "@"
				+ store.getString(PenumbraPreferenceConstants.HOST) + ":" + store.getString(PenumbraPreferenceConstants.ROOT);

		// The earlier location string was fixed from the old stored values before these writes.
		// Overwriting the values here therefore does not change which repository is removed below.
		store.setValue(
			PenumbraPreferenceConstants.NUMBER_OF_PROJECTS, 
			numberOfProjects.getStringValue());
		
		store.setValue(
				PenumbraPreferenceConstants.PROJECT_NAME_PREFIX, 
				projectPrefix.getStringValue());
				
		store.setValue(
				PenumbraPreferenceConstants.TURNIN_COMMAND, 
				turninLocation.getStringValue());
		
		store.setValue(
				PenumbraPreferenceConstants.CLASS_ID, 
				classID.getStringValue());

		store.setValue(
				PenumbraPreferenceConstants.PROJECT_OPTION, 
				projectOption.getStringValue());
		
		// Both booleans come from the widgets, not from turninClick. SUBMIT_MODE becomes true when
		// the turnin radio button is selected.
		store.setValue(
				PenumbraPreferenceConstants.COMPRESS, 
				compressButton.getSelection());
		
		store.setValue(
				PenumbraPreferenceConstants.SUBMIT_MODE, 
				turninButton.getSelection());

		store.setValue(
				PenumbraPreferenceConstants.HOST, 
				hostName.getStringValue());
				
		store.setValue(
				PenumbraPreferenceConstants.ROOT, 
				root.getStringValue());
		
		store.setValue(
				PenumbraPreferenceConstants.USER_ID, 
				userID.getStringValue());
		
		// Preferences are saved before the CVS step, so they stay written even if that step fails
		// and the method returns false.
		WorkbenchPlugin.getDefault().savePluginPreferences();
		// CVS_SET_UP means an earlier OK added a repository. That one is disposed, and no other,
		// before the new one is added.
		if (store.getBoolean(PenumbraPreferenceConstants.CVS_SET_UP)) {
			// Every known repository whose getLocation(false) string equals earlier is disposed.
			// If none matches, nothing is removed.
			CVSProviderPlugin plugin = CVSProviderPlugin.getPlugin();
			ICVSRepositoryLocation[] repos = plugin.getKnownRepositories();
			for (int i = 0; i < repos.length; i++)
				if (repos[i].getLocation(false).equals(earlier))
					KnownRepositories.getInstance().disposeRepository(repos[i]);
		}
		// The new location is built from the values just stored, using the extssh connection type
		// and user, host and root keys.
		Properties properties = new Properties();
		properties.put("connection", "extssh");
		properties.put("user", store.getString(PenumbraPreferenceConstants.USER_ID));
		properties.put("host", store.getString(PenumbraPreferenceConstants.HOST));
		properties.put("root", store.getString(PenumbraPreferenceConstants.ROOT));
		try {
			ICVSRepositoryLocation location = CVSRepositoryLocation.fromProperties(properties);
			KnownRepositories.getInstance().addRepository(location, true);
		} catch (CVSException e) {
			// On a CVSException the user sees a message, and returning false keeps the dialog
			// open. CVS_SET_UP is then left as it was.
			MessageDialog.openInformation(this.getShell(), "Error", "An error occured while setting up a connection to your CVS server!");
			return false;
		}
		// Records that a repository now exists. The next OK will then dispose the repository named
		// by these values before adding another.
		store.putValue(PenumbraPreferenceConstants.CVS_SET_UP, "true");
		return true;
	}

	/**
	 * Creates a left-aligned label that spans one cell, fills it horizontally and uses the
	 * parent's font. It is used for the command preview.
	 */
	protected static Label createLabel(Composite parent, String text) {

		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		label.setFont(parent.getFont());
		GridData data = new GridData();
		data.horizontalSpan = 1;
		data.horizontalAlignment = GridData.FILL;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * Adds an empty, non-growing label that fills one grid cell. In the one-column submit-mode
	 * group this leaves a blank row between blocks.
	 */
	protected static void createSpace(Composite parent) {
		Label vfiller = new Label(parent, SWT.LEFT);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		vfiller.setLayoutData(gridData);
	}
	
	/**
	 * Writes current values, not defaults, with putValue. PENUMBRA_PREFERENCES_SET marks the store
	 * as seeded so that createContents skips this call afterwards. USER_ID starts as a placeholder
	 * for the user to replace.
	 */
	public static void initSettings(IPreferenceStore store) {
		store.putValue(PenumbraPreferenceConstants.CLASS_ID, "-c cs180");
		store.putValue(PenumbraPreferenceConstants.NUMBER_OF_PROJECTS, "8");
		store.putValue(PenumbraPreferenceConstants.PROJECT_NAME_PREFIX, "project");
		store.putValue(PenumbraPreferenceConstants.PROJECT_OPTION, "-p");
		store.putValue(PenumbraPreferenceConstants.TURNIN_COMMAND, "turnin");

		store.putValue(PenumbraPreferenceConstants.PENUMBRA_PREFERENCES_SET, "true");
		store.putValue(PenumbraPreferenceConstants.COMPRESS, "true");
		store.putValue(PenumbraPreferenceConstants.SUBMIT_MODE, "false");
		store.putValue(PenumbraPreferenceConstants.HOST, "cvs.project-site.example");
		store.putValue(PenumbraPreferenceConstants.USER_ID, "[your login]");
		store.putValue(PenumbraPreferenceConstants.ROOT, "/homes/cs180/cvs");
	}

	
	/**
	 * Adds the compress checkbox in the next cell of optionsGroup's grid. It is checked from the
	 * stored COMPRESS value, which is true after initSettings.
	 */
	protected void createOptions(
		Composite optionsGroup,
		Font font,
		IPreferenceStore store) {
		compressButton = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
		compressButton.setText("Compress Files (ZIP)");
		compressButton.setSelection(
				store.getBoolean(
					PenumbraPreferenceConstants.COMPRESS));
		compressButton.setFont(font);
	}

	/**
	 * Builds the submit-mode group as a single column holding, in order: the CVS radio button, the
	 * CVS editors, a spacer, the turnin radio button, the turnin editors, a spacer and the preview
	 * label.
	 */
	private void createSubmitModeGroup(Composite composite){
		
		Font font = composite.getFont();
		// Label Groups
		Group buttonComposite = new Group(composite, SWT.LEFT);
		// A default GridLayout has one column, so each child of the group takes a full row.
		GridLayout layout = new GridLayout();
		buttonComposite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		buttonComposite.setLayoutData(data);
		buttonComposite.setText("Submit Mode");
		buttonComposite.setFont(font);
		
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

		// initialize the settings
		turninClick = store.getBoolean(
					PenumbraPreferenceConstants.SUBMIT_MODE);

		String label = "using CVS";
		cvsButton = createRadioButton(buttonComposite, label);
		// Both radio buttons share this Group as parent, so SWT makes them mutually exclusive.
		// Both listeners read turninButton, so either event gives the same result: selecting CVS
		// yields false and selecting turnin yields true.
		cvsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSubmitMode(turninButton.getSelection());
			}});
		// The initial selection mirrors the stored mode. A stored false checks the CVS button, and
		// a stored true checks the turnin button.
		cvsButton.setSelection(!turninClick);
		
		createCVSSubmitGroup(buttonComposite);
		createSpace(buttonComposite);
		
		label = "using turnin (turnin must be installed)";
		turninButton = createRadioButton(buttonComposite, label);
		turninButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSubmitMode(turninButton.getSelection());
			}});
		turninButton.setSelection(turninClick);

		// The preview label is created last, after every editor it reads exists. The editor
		// listeners call turninExample.setText, so they depend on this label having been assigned
		// by then.
		createTurninSubmitGroup(buttonComposite);
		createSpace(buttonComposite);
		
		// example of the turnin command
		turninExample = createLabel(
			buttonComposite, 
			getTurninExample());
		
	}
	
	/**
	 * Only records the mode in turninClick. performOk takes the mode from turninButton instead.
	 */
	private void selectSubmitMode(boolean turnin) {
		turninClick = turnin;
	}

	/**
	 * Creates a left-aligned radio button with the parent's font. Mutual exclusion comes from
	 * sharing a parent with the other radio buttons.
	 */
	protected static Button createRadioButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
		button.setText(label);
		button.setFont(parent.getFont());
		return button;
	}


}
