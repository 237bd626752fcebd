package edu.gallavan.penumbra.ui.preferences;

/**
 * The interface that defines all the preference constants that
 * are needed when retrieving information about the preference
 * store.
 */

public interface PenumbraPreferenceConstants {

    /**
     * Marker key: when the store lacks it, SubmitPreferencePage writes the default settings, and
     * those defaults include this key, so they are written only once.
     */
    public static final String PENUMBRA_PREFERENCES_SET =
	"penumbraPreferencesSet";
    
    /**
     * The string field identifier for the submit mode; true when submitting with turnin
     * (value <code>"submitMode"</code>).
     */
    public static final String SUBMIT_MODE = "submitMode";
    /**
     * The string field identifier for the number of projects (value <code>"numberOfProjects"</code>).
     */    
    
    public static final String NUMBER_OF_PROJECTS = "numberOfProjects";
    /**
     * The string field identifier for the project name prefix (value <code>"projectNamePrefix"</code>).
     */        
    public static final String PROJECT_NAME_PREFIX = "projectNamePrefix";
    /**
     * The string field identifier for the name and location of the turnin command (value <code>"turninCommand"</code>).
     */        
    public static final String TURNIN_COMMAND = "turninCommand";
    
    /**
     * The string field identifier for the name and option for the class (value <code>"classID"</code>).
     */    
    public static final String CLASS_ID = "classID";
    /**
     * The string field identifier for the project name option (value <code>"projectOption"</code>).
     */        
    public static final String PROJECT_OPTION = "projectOption";
    /**
     * The string field identifier for whether or not to compress (value <code>"compress"</code>).
     */            
    public static final String COMPRESS = "compress";
    
    /**
     * The string field identifier for the CVS user name (value "userID").
     */
    public static final String USER_ID = "userID";
    
    /**
     * The string field identifier for the CVS server host name (value "host").
     */
    public static final String HOST = "host";
    /**
     * The string field identifier for the root repository (value <code>"root"</code>).
     */    
    public static final String ROOT = "root";
    /**
     * The string field identifier for whether or not CVS has been set up yet (value <code>"CVSSetUp"</code>).
     */    
    public static final String CVS_SET_UP = "CVSSetUp";
}
