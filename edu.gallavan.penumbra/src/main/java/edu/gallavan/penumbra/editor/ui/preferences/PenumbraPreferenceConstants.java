package edu.gallavan.penumbra.editor.ui.preferences;

/**
 * An interface that holds all of the preference names so that they can be
 * put in one place and then used in several others.
 */
public interface PenumbraPreferenceConstants {

    /**
     * One a preference edit has been saved it's values are saved in the
     * teh preferences for future reference.
     */
    public static final String PENUMBRA_PREFERENCES_SET =
        "penumbraPreferencesSet";
    
    /**
     * If true use turnin, if false, just save in the repository in the
     * classroom.
     */
    public static final String SUBMIT_MODE = "submitMode";

    /**
     * The number of projects the student can submit.
     */
    public static final String NUMBER_OF_PROJECTS = "numberOfProjects";

    /**
     * The prefix attached to each project name.
     */
    public static final String PROJECT_NAME_PREFIX = "projectNamePrefix";
    /**
     * The name of the turnin command on the system.
     * Default is turnin
     */
    public static final String TURNIN_COMMAND = "turninCommand";

    /**
     * The name and option for the class.
     */
    public static final String CLASS_ID = "classID";

    /**
     * Option used to specify the project.
     */
    public static final String PROJECT_OPTION = "projectOption";

    /**
     * Boolean switch specifiying whether to compress the project.
     */
    public static final String COMPRESS = "compress";

    /**
     * User ID used to log in with.
     */
    public static final String USER_ID = "userID";

    /**
     * Host name for CVS server used to log into with.
     */
    public static final String HOST = "host";

    /**
     * Root of CVS repository (path to code).
     */
    public static final String ROOT = "root";

    /**
     * A boolean flag which indicates if the editor has set up a CVS connection
     * for the user yet.
     */
    public static final String CVS_SET_UP = "CVSSetUp";

}
