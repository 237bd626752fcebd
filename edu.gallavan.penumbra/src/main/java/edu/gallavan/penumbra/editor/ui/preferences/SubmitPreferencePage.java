package edu.gallavan.penumbra.editor.ui.preferences;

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
 * Sets up the preference page for the SubmitAction
 */
public class SubmitPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * performOk reads every one of these editors and buttons, so createContents must create all of
     * them.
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
     * True when the turnin radio button is selected. Both radio listeners keep it in step.
     */
    private boolean turninClick;

    private StringFieldEditor hostName;
    private StringFieldEditor root;
    private StringFieldEditor userID;

    public void init(IWorkbench workbench) {}

    /**
     * Actually does the work of setting up the preference page.
     * @return Composite the composite holding all of the preferences.
     */
    protected Control createContents(Composite parent) {

        // get the preference store and see if the preference page has 
        // been initialized yet, if not initialze it
        IPreferenceStore store =
            WorkbenchPlugin.getDefault().getPreferenceStore();
        // Only initSettings writes this marker, so the defaults are seeded once, the first time
        // the page opens, and later edits are not overwritten.
        if (store.contains(
                PenumbraPreferenceConstants.PENUMBRA_PREFERENCES_SET) == false) {
            initSettings(store);
        }        

        Font font = parent.getFont();

        // Don't add the button bar
        noDefaultAndApplyButton();

        // create a composite that will contain the preference options
        Composite composite = new Composite(parent, SWT.NULL);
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
        
        // Order matters: createSubmitGroup creates projectPrefix and numberOfProjects, and the
        // example label built inside createSubmitModeGroup reads them.
        createSubmitGroup(composite);
        createSubmitModeGroup(composite);
        return composite;
        
    }
    
    /**
     * Builds the preview line from the current field text. With the defaults it reads "Turnin
     * command: turnin -c cs180 -p project8 project8.zip". The prefix and count are joined with no
     * separator. The count is used as typed, so text that is not a number is shown as it is.
     */
    private String getTurninExample() {
        return "Turnin command: "
            + turninLocation.getStringValue()
            + " "
            + classID.getStringValue()
            + " "
            + projectOption.getStringValue()
            + " "
            + projectPrefix.getStringValue()
            + numberOfProjects.getStringValue()
            + " "
            + projectPrefix.getStringValue()
            + numberOfProjects.getStringValue()
            +".zip";
    }
    private void createSubmitGroup(Composite composite) {
        // create an extra composite that will contain the preference options
        Composite groupComposite = new Composite(composite, SWT.LEFT);
        // two columns so that the labels will appear in the left column
        // and the entry boxes will appear in the right entry
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        groupComposite.setLayout(layout);
        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        groupComposite.setLayoutData(gd);
        groupComposite.setFont(composite.getFont());
        // get the preferences from the preference store
        IPreferenceStore store =
            WorkbenchPlugin.getDefault().getPreferenceStore();
        projectPrefix = new StringFieldEditor(
             PenumbraPreferenceConstants.PROJECT_NAME_PREFIX,
                    "Project Name Prefix",
                    groupComposite);
        projectPrefix.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        projectPrefix.setPreferencePage(this);        
        projectPrefix.setStringValue(
                 store.getString(
                        PenumbraPreferenceConstants.PROJECT_NAME_PREFIX));
        // Refreshes the preview on every edit. turninExample is assigned later, in
        // createSubmitModeGroup, so this listener must not fire while the page is still being
        // built. The value is set on the line above, before the listener is attached.
        projectPrefix.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                turninExample.setText(getTurninExample());
            }
        });        
        
        // new preference
        numberOfProjects = new IntegerFieldEditor(
            PenumbraPreferenceConstants.NUMBER_OF_PROJECTS,
                   "Number of Projects",
                   groupComposite);
        numberOfProjects.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        numberOfProjects.setPreferencePage(this);        
        // Limits typing to two characters, the length of "99".
        numberOfProjects.setTextLimit(Integer.toString(99).length());
        numberOfProjects.setErrorMessage("max of 99 projects");
        // Validating on every keystroke updates the range check and error message at once.
        numberOfProjects.setValidateStrategy(
                                StringFieldEditor.VALIDATE_ON_KEY_STROKE);
        numberOfProjects.setValidRange(1, 99);
        numberOfProjects.setStringValue(Integer.toString(
                store.getInt(PenumbraPreferenceConstants.NUMBER_OF_PROJECTS)));
        numberOfProjects.setPropertyChangeListener(
                new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Only validity changes are forwarded here. While the count is outside 1 to 99 the
                // page is marked invalid, which keeps OK disabled.
                if (event.getProperty().equals(
                        FieldEditor.IS_VALID)) {
                        setValid(numberOfProjects.isValid());
                }
            }
        });
    }

    /**
     * Turnin settings in two columns. Each editor adds a label cell and a text cell, and the
     * compress checkbox is added last.
     */
    private void createTurninSubmitGroup(Composite composite) {
        // create an extra composite that will contain the preference options
        Composite groupComposite = new Composite(composite, SWT.LEFT);
        // two columns so that the labels will appear in the left column
        // and the entry boxes will appear in the right entry
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        groupComposite.setLayout(layout);
        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        groupComposite.setLayoutData(gd);
        groupComposite.setFont(composite.getFont());
        // get the preferences from the preference store
        IPreferenceStore store =
            WorkbenchPlugin.getDefault().getPreferenceStore();
        turninLocation = new StringFieldEditor(
                PenumbraPreferenceConstants.TURNIN_COMMAND,
                "Name and Location of Turnin",
                groupComposite);
        turninLocation.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        turninLocation.setPreferencePage(this);        

        turninLocation.setStringValue(store.getString(
                PenumbraPreferenceConstants.TURNIN_COMMAND));
        turninLocation.setPropertyChangeListener(
                new IPropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        turninExample.setText(getTurninExample());
                    }
                });        
        classID = new StringFieldEditor(
                PenumbraPreferenceConstants.CLASS_ID,
                "Name and Option for Class",
                groupComposite);
        classID.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        classID.setPreferencePage(this);        

        classID.setStringValue(store.getString(
                PenumbraPreferenceConstants.CLASS_ID));
        classID.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                turninExample.setText(getTurninExample());
            }
        });        

        projectOption = new StringFieldEditor(
                PenumbraPreferenceConstants.PROJECT_OPTION,
                "Option for Project",
                groupComposite);
        projectOption.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        projectOption.setPreferencePage(this);        

        projectOption.setStringValue(store.getString(
                PenumbraPreferenceConstants.PROJECT_OPTION));
        projectOption.setPropertyChangeListener(new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                turninExample.setText(getTurninExample());
            }
        });
        
        // create the buttons
        createOptions(groupComposite, groupComposite.getFont(), store);
    }

    /**
     * CVS connection fields. Their text is loaded from HOST, ROOT and USER_ID, and performOk
     * writes it back to those same keys.
     */
    private void createCVSSubmitGroup(Composite composite) {
        // create an extra composite that will contain the preference options
        Composite groupComposite = new Composite(composite, SWT.LEFT);
        // two columns so that the labels will appear in the left column
        // and the entry boxes will appear in the right entry
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        groupComposite.setLayout(layout);
        
        GridData gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        groupComposite.setLayoutData(gd);
        groupComposite.setFont(composite.getFont());
        // get the preferences from the preference store
        IPreferenceStore store =
            WorkbenchPlugin.getDefault().getPreferenceStore();
        hostName = new StringFieldEditor(
             PenumbraPreferenceConstants.HOST,
                    "CVS Host",
                    groupComposite);
        hostName.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        hostName.setPreferencePage(this);        
        hostName.setStringValue(store.getString(PenumbraPreferenceConstants.HOST));
        
        // new preference
        root = new StringFieldEditor(
            PenumbraPreferenceConstants.ROOT,
                   "CVS Root",
                   groupComposite);
        root.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        root.setPreferencePage(this);        
        root.setStringValue(
        		store.getString(PenumbraPreferenceConstants.ROOT));

        userID = new StringFieldEditor(
            PenumbraPreferenceConstants.USER_ID,
                   "User Name",
                   groupComposite);
        userID.setPreferenceStore(
                WorkbenchPlugin.getDefault().getPreferenceStore());
        userID.setPreferencePage(this);        
        userID.setStringValue(
        		store.getString(PenumbraPreferenceConstants.USER_ID));
    }

    /**
     * Performs the actions that occur when the OK button is pressed. 
     */
    public boolean performOk() {
        // get the preference store so we can set the values in the preferences
        IPreferenceStore store =
            WorkbenchPlugin.getDefault().getPreferenceStore();
        // the repository that an earlier OK set up, named from the values stored then
        String earlier = ":extssh:" + store.getString(PenumbraPreferenceConstants.USER_ID) + "@"
            + store.getString(PenumbraPreferenceConstants.HOST) + ":" + store.getString(PenumbraPreferenceConstants.ROOT);
        // set the values in the preferences store, each label (key)
        // has a corresponding entry in the entry field
        store.setValue(PenumbraPreferenceConstants.NUMBER_OF_PROJECTS,
                       numberOfProjects.getStringValue());
        store.setValue(PenumbraPreferenceConstants.PROJECT_NAME_PREFIX,
                       projectPrefix.getStringValue());
        store.setValue(PenumbraPreferenceConstants.TURNIN_COMMAND,
                turninLocation.getStringValue());
        store.setValue(PenumbraPreferenceConstants.CLASS_ID,
                       classID.getStringValue());
        
        store.setValue(PenumbraPreferenceConstants.PROJECT_OPTION,
                projectOption.getStringValue());
                
        // SUBMIT_MODE is true when turnin is selected and false when CVS is selected.
        store.setValue(PenumbraPreferenceConstants.COMPRESS,
                         compressButton.getSelection());
        store.setValue(PenumbraPreferenceConstants.SUBMIT_MODE,
                         turninButton.getSelection());

        // CVS
        store.setValue(PenumbraPreferenceConstants.HOST,
        		hostName.getStringValue());
        store.setValue(PenumbraPreferenceConstants.ROOT,
        		root.getStringValue());
        store.setValue(PenumbraPreferenceConstants.USER_ID,
        		userID.getStringValue());

        // write the values out to the file store
        WorkbenchPlugin.getDefault().savePluginPreferences();

        // Set up the CVS connection for them.
        // If a connection was set up before, dispose of it first
        if (store.getBoolean(PenumbraPreferenceConstants.CVS_SET_UP)) {
            // Only that earlier repository is disposed before the new location is added.
            CVSProviderPlugin p = CVSProviderPlugin.getPlugin();
            ICVSRepositoryLocation[] known = p.getKnownRepositories();
            for (int i = 0; i < known.length; i++) {
                if (known[i].getLocation(false).equals(earlier))
                    KnownRepositories.getInstance().disposeRepository(known[i]);
            }
        }

        // The connection method is always extssh. User, host and root come from the values just
        // stored above.
        Properties properties = new Properties();
        properties.put("connection", "extssh");
        properties.put("user", store.getString(PenumbraPreferenceConstants.USER_ID));
        properties.put("host", store.getString(PenumbraPreferenceConstants.HOST));
        properties.put("root", store.getString(PenumbraPreferenceConstants.ROOT));
        ICVSRepositoryLocation location = null;
        try {
        		location =
        			CVSRepositoryLocation.fromProperties(properties);
        		KnownRepositories kr = KnownRepositories.getInstance();
        		kr.addRepository(location, true);
	
        } catch (CVSException e) {
        		// On failure the preferences have already been saved, but CVS_SET_UP is left
        		// unchanged. Returning false keeps the dialog open.
        		MessageDialog.openInformation(getShell(), "Error",
        			"An error occured while setting up a connection to your CVS server!");
        		return false;
        }
        
        // putValue fires no change event. The flag is set after the save above, so only a later
        // save writes it to disk.
        store.putValue(PenumbraPreferenceConstants.CVS_SET_UP, "true");
        return true;
    }

    /**
     * Create a label on the composite using the string provided
     * @param parent the composite to add it to
     * @return Label the label created.
     */
    protected static Label createLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.LEFT);
        label.setText(text);
        label.setFont(parent.getFont());
        GridData data = new GridData();
        // One cell wide. In the one-column mode group that is the full width.
        data.horizontalSpan = 1;
        data.horizontalAlignment = GridData.FILL;
        label.setLayoutData(data);
        return label;
      }

    
    // create something empty below the other label
    protected static void createSpace(Composite parent) {
        // An empty cell that finishes a row without stretching.
        Label vfiller = new Label(parent, SWT.LEFT);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.grabExcessHorizontalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        vfiller.setLayoutData(gridData);
    }

    /**
     * Set up default values for the preferences so that they can be filled in
     * later.
     * @param store The perferences from previous uses of this action
     */
    public static void initSettings(IPreferenceStore store) {
        // putValue stores raw strings without firing change events. getInt and getBoolean parse
        // them later, for example "8" becomes 8 and "true" becomes true.
        store.putValue(PenumbraPreferenceConstants.CLASS_ID, "-c cs180");
        store.putValue(PenumbraPreferenceConstants.NUMBER_OF_PROJECTS, "8");
        store.putValue(PenumbraPreferenceConstants.PROJECT_NAME_PREFIX,
                    "project");
        store.putValue(PenumbraPreferenceConstants.PROJECT_OPTION, "-p");
        store.putValue(PenumbraPreferenceConstants.TURNIN_COMMAND, "turnin");
        // This is the marker createContents checks, so these defaults are written only while it is
        // absent.
        store.putValue(PenumbraPreferenceConstants.PENUMBRA_PREFERENCES_SET,
                       "true");
        store.putValue(PenumbraPreferenceConstants.COMPRESS, "true");
        store.putValue(PenumbraPreferenceConstants.SUBMIT_MODE, "false");

        // CVS
        store.putValue(PenumbraPreferenceConstants.HOST, "cvs.institute.example");
        // Placeholder text shown in the User Name field until the user replaces it.
        store.putValue(PenumbraPreferenceConstants.USER_ID, "[your login]");
        store.putValue(PenumbraPreferenceConstants.ROOT, "/homes/cs180/cvs");
    }

    /**
     * Adds the compress checkbox to the turnin group, where it takes the next free grid cell.
     */
    protected void createOptions(Composite optionsGroup,
                                 Font font,
                                 IPreferenceStore store) {
        compressButton = new Button(optionsGroup,
                                    SWT.CHECK | SWT.LEFT);
        compressButton.setText("Compress Files (ZIP)");
        compressButton.setSelection(store.getBoolean(
                                      PenumbraPreferenceConstants.COMPRESS));
        compressButton.setFont(font);
    }
    
    /**
     * The radio buttons and both settings groups go into a one-column Group. The example label
     * must be created last, because getTurninExample reads turninLocation, classID and
     * projectOption, which exist only after createTurninSubmitGroup.
     */
    private void createSubmitModeGroup(Composite composite) {
        Font font = composite.getFont();
        // submit mode group
        Group buttonComposite = new Group(composite, SWT.LEFT);
        GridLayout layout = new GridLayout();
        buttonComposite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        buttonComposite.setLayoutData(data);
        buttonComposite.setText("Submit Mode");
        buttonComposite.setFont(font);

        IPreferenceStore store =
                WorkbenchPlugin.getDefault().getPreferenceStore();
        turninClick = store.getBoolean(
                PenumbraPreferenceConstants.SUBMIT_MODE);
       
        // CVS mode
        String label = "using CVS";
        cvsButton = createRadioButton(buttonComposite, label);
        // Both radio buttons share one parent, so SWT keeps them mutually exclusive. Both
        // listeners read turninButton, so turninClick follows turnin mode whichever button fired.
        cvsButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectSubmitMode(turninButton.getSelection());
            }
        });
        // Exactly one of the two buttons starts selected, based on SUBMIT_MODE.
        cvsButton.setSelection(!turninClick);

        createCVSSubmitGroup(buttonComposite);
        createSpace(buttonComposite);

        // turnin mode
        label = "using turnin (turnin must be installed)";
        turninButton = createRadioButton(buttonComposite, label);
        turninButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectSubmitMode(turninButton.getSelection());
            }
        });
        turninButton.setSelection(turninClick);

        createTurninSubmitGroup(buttonComposite);
        createSpace(buttonComposite);

        // turnin example
        turninExample = createLabel(buttonComposite, 
                getTurninExample());
    }

    /**
     * turnin is true when the turnin button is selected.
     */
    private void selectSubmitMode(boolean turnin) {
        turninClick = turnin;
    }
    
    /**
     * Radio buttons created on the same parent form one exclusive group.
     */
    protected static Button createRadioButton(Composite parent, String label) {
        // radio button
        Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
        button.setText(label);
        button.setFont(parent.getFont());
        return button;
    }
}
