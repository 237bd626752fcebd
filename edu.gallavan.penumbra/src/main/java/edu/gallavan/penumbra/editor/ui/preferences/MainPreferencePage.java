package edu.gallavan.penumbra.editor.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Sets up the main preference page showing information about the plugin.
 */
public class MainPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The page shows only fixed text, so there is nothing to set up from the workbench.
     */
    public void init(IWorkbench workbench) {}

    /**
     * Actually does the work of setting up the preference page.
     * @return Composite the composite holding all of the preferences.
     */
    protected Control createContents(Composite parent) {
        // The parent font is copied onto the composite so the labels match the rest of the dialog.
        Font font = parent.getFont();

        // Don't add the button bar
        noDefaultAndApplyButton();

        // create a composite that will contain the preference options
        Composite composite = new Composite(parent, SWT.NULL);
        // Two columns: each text label takes the left cell and the filler from createSpace takes
        // the right, so every label starts its own row.
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        composite.setLayout(layout);

        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        composite.setFont(font);

        Label tmp;
        tmp = new Label(composite, SWT.NONE);
        tmp.setText("provided by the Example Institute Computer Science Department");	
        createSpace(composite);

        tmp = new Label(composite, SWT.NONE);
        tmp.setText("http://www.institute.example/s3/projects/eclipse");
        createSpace(composite);

        // The last label needs no filler because no row follows it.
        tmp = new Label(composite, SWT.NONE);
        tmp.setText("Questions? support@institute.example");
         
        return composite;
        
    }
    
    // create something empty below the other label
    protected static void createSpace(Composite parent) {
        // An empty label that fills one grid cell without stretching, used to finish a row.
        Label vfiller = new Label(parent, SWT.LEFT);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.BEGINNING;
        gridData.grabExcessHorizontalSpace = false;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = false;
        vfiller.setLayoutData(gridData);
    }
}
