/*
 * Shows the settings read from one properties file as labelled Swing input rows, checks each
 * edited value against the other values and the local machine, and writes the values back to the
 * same file. The constructor loads the file into settingsEntries, a map of SettingsEntry objects,
 * and gives each entry a type and a pick list. buildFieldsUI must then be called to add the rows,
 * after which it validates every entry and decides which rows to show. Later, actionPerformed
 * sends each edit through validate and refreshes visibility, and save validates everything again
 * before writing. The entry map, the ports map, the simple flag and the ConfigurationTool status
 * bar are shared by all of these paths.
 */
package telnebex.server.configuration;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import telnebex.api.utils.StringUtils;
import telnebex.api.utils.SystemProperties;
import telnebex.server.admin.FileOp;
import telnebex.server.database.DatabaseConnection;
import telnebex.server.service.LicenceCheckThread;
import telnebex.server.translation.ServerTranslation;
import telnebex.util.LinkedProperties;

import net.java.dev.designgridlayout.Componentizer;
import net.java.dev.designgridlayout.DesignGridLayout;
import net.java.dev.designgridlayout.ISpannableGridRow;
import net.java.dev.designgridlayout.LabelAlignment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All the settings for either service installation or config. This panel
 * contains all the setting field for either service installation or
 * configuration.
 *
 */
class SettingsPanel
        extends JPanel
        implements ActionListener, ChangeListener, Scrollable {

    private static final long serialVersionUID = 1L;

    /**
     * Entries keyed by their property name. emptyCollections replaces this map on every load, so
     * old entries never carry over into a reload.
     */
    private LinkedHashMap<String, SettingsEntry> settingsEntries;

    /**
     * Token substitutions for raw file values. In each inner vector, element 0 is the token and
     * element 1 is its replacement; setupFields fills it and replace consumes it in insertion
     * order.
     */
    private Vector<Vector<String>> replacements;
    /**
     * Choices for the bind-address combo box: detected local addresses and host names, the two
     * loopback forms, and the value already in the file.
     */
    private Set<String> hosts;
    /**
     * Choices for the security-database combo box. The current file value is added to them, and
     * getDatabases returns this live set.
     */
    private Set<String> databases;
    private Set<String> paths;
    /**
     * Service start-mode choices offered to every property whose name ends in ".ntservicemode".
     */
    private Set<String> modes;
    /**
     * Java profiler argument choices, including an empty string so that profiling can be switched
     * off from the list.
     */
    private Set<String> profiles;
    /**
     * Reverse map from port text to the property that claimed it, filled by validate to catch one
     * port given to two properties. Keys are compared as strings, so "8080" and "08080" count as
     * different ports.
     */
    private Hashtable<String, String> ports;
    /**
     * Security-database fields. They are disabled in filterVisibleFields unless a separate
     * security database is selected, and editing any of them triggers the database connection
     * checks.
     */
    private Set<String> securityDbFields;
    /**
     * Main database fields. While the security database is shared, editing one of these copies the
     * main connection values into the security fields, and any edit triggers the connection
     * checks.
     */
    private Set<String> dbFields;
    /**
     * Properties that may be saved blank. They skip the must-have-a-value check, and the
     * mail-address and port checks also ignore them while they are empty.
     */
    private Set<String> allowedEmptyFields;
    /**
     * Properties that validate treats as filesystem paths. JAVA_PROFILING is in here too, but it
     * gets its own branch that pulls a file path out of a JVM argument.
     */
    private Set<String> pathFields;
    /**
     * Properties that are always hidden. filterVisibleFields hides them last, so neither simple
     * nor advanced mode can bring them back. The constructor fills this set once, and
     * loadProperties does not reset it.
     */
    private Set<String> hiddenFields;

    private DesignGridLayout layout;

    /**
     * True while only entries marked simple are shown. buildFieldsUI ANDs it with
     * hasSimpleSettings, so a panel with no simple entries starts in advanced mode.
     */
    private boolean simple = true;
    /**
     * Receives status messages, the advanced-mode checkbox state, the licence flag and scroll
     * requests. validate relies on it being non-null.
     */
    private ConfigurationTool configurationTool;
    private String title;

    /**
     * Suffix added to "javac" when checking a JDK's bin directory: ".exe" on Windows and empty
     * elsewhere.
     */
    private static final String exe = (SystemProperties.isWindowsPlatform() ? ".exe" : "");
    private int mnemonic;

    /**
     * The file read by readProperties and overwritten in full by save.
     */
    private File configFile;

    private static Log logger = LogFactory.getLog(SettingsPanel.class);

    /**
     * Creates the layout on this panel, records the always-hidden properties and loads the file.
     * It throws if the file cannot be opened or read. No rows exist until buildFieldsUI is called.
     */
    SettingsPanel(File property, ConfigurationTool ct, String title, int mnemonic) throws Exception {
        super();

        //Define layout
        layout = new DesignGridLayout(this);
        // Labels are right-aligned so that they line up against the input column.
        layout.labelAlignment(LabelAlignment.RIGHT);

        // initialise fields
        hiddenFields = new HashSet<String>();
        // Several of these names, such as the security JDBC fields, are also in securityDbFields.
        // Because hideFieldsThatShouldNotBeChanged runs after the enable/disable pass, they stay
        // hidden even when a separate security database is selected.
        hiddenFields.add(TelnebexProperties.SERVER_NTSERVICES);


        hiddenFields.add(TelnebexProperties.JBOSS_HOME);
        hiddenFields.add(TelnebexProperties.MARIADB_HOME);

        hiddenFields.add(TelnebexProperties.DATABASE_SEPARATE_SECURITY_DB);
        hiddenFields.add(TelnebexProperties.SECURITY_DATABASE);

        hiddenFields.add(TelnebexProperties.DATABASE_JDBCSECURITYDATABASE);
        hiddenFields.add(TelnebexProperties.DATABASE_JDBCSECURITYUSER);
        hiddenFields.add(TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD);
        hiddenFields.add(TelnebexProperties.DATABASE_JDBCSECURITYURL);
        hiddenFields.add(TelnebexProperties.ALWAYS_PURGE_WHEN_IMPORTING_SERVER);

        hiddenFields.add(TelnebexProperties.KEYTOOL);

        logger.info("Building settings panel from " + property.toString());

        //Load properties
        configurationTool = ct;
        // These are stored before loadProperties runs, so the loading code can already use the
        // file and the tool.
        this.configFile = property;
        this.title = title;
        this.mnemonic = mnemonic;

        // Runs last because it needs configFile and the cleared collections set up here.
        loadProperties();
    }

    /**
     * Resets the state that depends on the file contents. The ports map is included so that port
     * claims from an earlier load are not reported as duplicates after a reload. The other sets
     * are recreated inside loadProperties.
     */
    private void emptyCollections() {
        ports = new Hashtable<String, String>();
        replacements = new Vector<Vector<String>>();
        settingsEntries = new LinkedHashMap<String, SettingsEntry>();
    }

    /*
	 * Force revalidation of this panel.
	 */
    void reLayout() {
        // Lays out this panel's components again after rows were shown, hidden or resized.
        super.validate();
    }

    private void setupFields() throws IOException {
        Vector<String> replace = new Vector<String>();
        replace.add("@localhost@");
        // The local address with the largest scope, in text form.
        replace.add(InetConfig.getIPWithLargestScopeAsString());
        replacements.add(replace);

        replace = new Vector<String>();
        replace.add("@server.home@");
        // getCanonicalPath can throw IOException, which passes up through loadProperties to the
        // constructor.
        replace.add(TelnebexConfig.getInstallDir().getCanonicalPath());
        replacements.add(replace);

        replace = new Vector<String>();
        replace.add("@service.version@");
        replace.add(TelnebexConfig.getVersion());
        replacements.add(replace);
    }

    /*
	 * Get all the settings and parse them to the configuration panel.
	 */
    private void loadProperties() throws Exception {
        //Clear collections
        emptyCollections();

        //Setup replacements
        setupFields();

        // Must come after setupFields, because readProperties expands the tokens while it reads.
        readProperties(configFile);

        // The pick lists and field-category sets are rebuilt on every load, so values from an
        // earlier file do not linger.
        hosts = new HashSet<String>();
        modes = new HashSet<String>();
        databases = new HashSet<String>();
        paths = new HashSet<String>();
        profiles = new HashSet<String>();
        securityDbFields = new HashSet<String>();
        dbFields = new HashSet<String>();
        allowedEmptyFields = new HashSet<String>();
        pathFields = new HashSet<String>();

        //Add default hosts
        hosts.add(InetConfig.getIPWithLargestScopeAsString());

        // Also offers the host name that resolves to that address.
        hosts.add(InetConfig.getIPWithLargestScope().getHostName());
        // Offer the addresses of all network interfaces
        Set<String> addresses = TelnebexConfig.getAllInetAddresses();
        hosts.addAll(addresses);
        for (String address : addresses) {
            if (!hosts.contains(address)) {
                hosts.add(address);
            }
        }

        // Both loopback forms are always offered, even when interface discovery does not report
        // them.
        if (!hosts.contains(TelnebexProperties.SERVER_IP_LOCALHOST)) {
            hosts.add(TelnebexProperties.SERVER_IP_LOCALHOST);
        }
        if (!hosts.contains(TelnebexProperties.SERVER_IP_127001)) {
            hosts.add(TelnebexProperties.SERVER_IP_127001);
        }

        // Both start modes are offered whatever mode the file holds; the file's own value is added
        // in the loop below.
        modes.add(TelnebexProperties.SERVICE_AUTOMATIC);
        modes.add(TelnebexProperties.SERVICE_MANUAL);

        databases.add(TelnebexProperties.DATABASE);

        paths.add(TelnebexConfig.getDataDir().toString());

        // Three profiler argument forms, each ending in "file=" plus the profiler log path.
        // validate later takes the text after "file=" and checks it as a log file.
        profiles.add("-Xrunhprof:file=" + TelnebexConfig.getJavaProfilerLogFileRelative());
        profiles.add("-Xrunhprof:cpu=samples,file=" + TelnebexConfig.getJavaProfilerLogFileRelative());
        profiles.add("-Xrunhprof:heap=dump,file=" + TelnebexConfig.getJavaProfilerLogFileRelative());
        // The empty choice lets JAVA_PROFILING be cleared; that property is also in
        // allowedEmptyFields.
        profiles.add("");

        //Sets for hiding 
        securityDbFields.add(TelnebexProperties.DATABASE_JDBCSECURITYDATABASE);
        securityDbFields.add(TelnebexProperties.DATABASE_JDBCSECURITYUSER);
        securityDbFields.add(TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD);
        securityDbFields.add(TelnebexProperties.DATABASE_JDBCSECURITYURL);
        securityDbFields.add(TelnebexProperties.SECURITY_DATABASE);

        // Any edit to one of these runs the connection checks, and while the security database is
        // shared it also copies database, user, password and URL into the security fields.
        dbFields.add(TelnebexProperties.DATABASE_JDBCDATABASE);
        dbFields.add(TelnebexProperties.DATABASE_JDBCUSER);
        dbFields.add(TelnebexProperties.DATABASE_JDBCPASSWORD);
        dbFields.add(TelnebexProperties.DATABASE_JDBCURL);
        dbFields.add(TelnebexProperties.DATABASE);
        dbFields.add(TelnebexProperties.DATABASE_DEFAULTPORT);
        dbFields.add(TelnebexProperties.DATABASE_DRIVER);
        dbFields.add(TelnebexProperties.MARIADB_HOME);
        dbFields.add(TelnebexProperties.MARIADB_INTEGRATION);
        dbFields.add(TelnebexProperties.MARIADB_KEYBUFFER);
        dbFields.add(TelnebexProperties.MARIADB_MAXPACKET);
        dbFields.add(TelnebexProperties.MARIADB_NTSERVICENAME);
        dbFields.add(TelnebexProperties.DATABASE_PORT);
        dbFields.add(TelnebexProperties.MARIADB_ROOTPASSWORD);
        dbFields.add(TelnebexProperties.MARIADB_ROOTUSER);
        dbFields.add(TelnebexProperties.MARIADB_TABLECACHE);

        // The MariaDB home and root password may be blank, for example when MariaDB integration is
        // not used.
        allowedEmptyFields.add(TelnebexProperties.MARIADB_HOME);
        allowedEmptyFields.add(TelnebexProperties.MARIADB_ROOTPASSWORD);

        allowedEmptyFields.add(TelnebexProperties.MAIL_FROM);
        allowedEmptyFields.add(TelnebexProperties.MAIL_HOST);
        allowedEmptyFields.add(TelnebexProperties.JAVA_HTTPPROXYHOST);
        allowedEmptyFields.add(TelnebexProperties.JAVA_HTTPPROXYPORT);
        allowedEmptyFields.add(TelnebexProperties.JAVA_SOCKSPROXYHOST);
        allowedEmptyFields.add(TelnebexProperties.JAVA_SOCKSPROXYPORT);
        allowedEmptyFields.add(TelnebexProperties.JAVA_PROFILING);
        allowedEmptyFields.add(TelnebexProperties.TEMPLATE_PATH);
        allowedEmptyFields.add(TelnebexProperties.NOTIFICATIONMAIL_SIGNATURE);
        // Literal names that have no TelnebexProperties constant.
        allowedEmptyFields.add("admin.email");
        allowedEmptyFields.add("email.server");

        //Path fields
        pathFields.add(TelnebexProperties.MARIADB_HOME);
        pathFields.add(TelnebexProperties.JBOSS_HOME);
        pathFields.add(TelnebexProperties.ANT_HOME);
        pathFields.add(TelnebexProperties.JAVA_HOME);
        pathFields.add(TelnebexProperties.SERVER_DATADIRECTORY);
        pathFields.add(TelnebexProperties.SERVER_HOME);
        pathFields.add(TelnebexProperties.MARIADB_HOME);
        pathFields.add(TelnebexProperties.JAVA_PROFILING);
        pathFields.add("header.link");

        //Establish picklists and types
        Vector<String> picklist = new Vector<String>();
        // Adjusts each loaded value and chooses its input type. The property name, lowercased, is
        // compared with the constants, and the result is stored back with setValue at the end.
        for (SettingsEntry se : settingsEntries.values()) {
            String fieldTxt = se.getValue();
            String propertyTxt = se.getProperty();

            //Add windows specific separators
            if (SystemProperties.isWindowsPlatform() && (
                    propertyTxt.toLowerCase()
                            .startsWith(TelnebexProperties.MARIADB_HOME)
                            || propertyTxt
                            .toLowerCase().startsWith(TelnebexProperties.JBOSS_HOME)
                            || propertyTxt.toLowerCase().startsWith(
                            TelnebexProperties.JAVA_HOME)
                            || propertyTxt.toLowerCase()
                            .startsWith(TelnebexProperties.ANT_HOME)
                            || propertyTxt
                            .toLowerCase()
                            .startsWith(
                                    TelnebexProperties.SERVER_DATADIRECTORY)
            )) {
                // On Windows, the home and data directory properties get backslash separators, so
                // "C:/java/jdk" becomes "C:\java\jdk". save then doubles each backslash when it
                // writes the file.
                fieldTxt = fieldTxt.replace("/", "\\");
            }

            //Check java and ant home
            if (propertyTxt.toLowerCase().startsWith(TelnebexProperties.JAVA_HOME) &&
                    !(new File(fieldTxt)).exists() &&
                    System.getProperty("JAVA.HOME") != null &&
                    (new File(System.getProperty("JAVA.HOME"))).exists()) {
                // If the configured Java home does not exist but the "JAVA.HOME" system property
                // names a directory that does, that directory is shown instead.
                fieldTxt = System.getProperty("JAVA.HOME");
            }

            if (propertyTxt.toLowerCase().startsWith(TelnebexProperties.ANT_HOME) &&
                    !(new File(fieldTxt)).exists() &&
                    System.getProperty("ANT.HOME") != null &&
                    (new File(System.getProperty("ANT.HOME"))).exists()) {
                // Same fallback for the Ant home, using the "ANT.HOME" system property.
                fieldTxt = System.getProperty("ANT.HOME");
            }

            // The password test runs first, so a password whose text is "true" still gets a masked
            // field. indexOf must be greater than 0, so a name that begins with "password" is not
            // treated as one.
            if (propertyTxt.toLowerCase().indexOf("password") > 0) {
                se.setType(SettingsEntry.EntryType.PASSWD);
            } else if (fieldTxt.equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE) ||
                    fieldTxt.equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)) {
                // Any value equal to the true or false constants, ignoring case, becomes a check
                // box, whatever its property.
                se.setType(SettingsEntry.EntryType.CHECK);
            } else if (propertyTxt.toLowerCase().startsWith(
                    TelnebexProperties.SERVER_IP_BIND) ||
                    propertyTxt.equalsIgnoreCase(TelnebexProperties.JAVA_PROFILING) ||
                    propertyTxt.equalsIgnoreCase(TelnebexProperties.SECURITY_DATABASE) ||
                    propertyTxt.toLowerCase().endsWith(".ntservicemode") ||
                    propertyTxt.equalsIgnoreCase(TelnebexProperties.SERVER_CONTAINER)) {
                // Combo boxes are used for bind addresses, profiling, the security database,
                // service modes and the server container. Each gets a pick list below.
                se.setType(SettingsEntry.EntryType.COMBO);

                // Store picklists for relevant entries
                if (propertyTxt.toLowerCase().startsWith(
                        TelnebexProperties.SERVER_IP_BIND)) {
                    // The current value is added so that the selection exists in the list even if
                    // interface discovery did not find it.
                    hosts.add(fieldTxt);

                    // The list is built from a HashSet, so the order of choices is not fixed from
                    // one run to the next.
                    picklist = new Vector<String>(hosts);
                } else if (propertyTxt.equalsIgnoreCase(TelnebexProperties.SECURITY_DATABASE)) {
                    databases.add(fieldTxt);

                    picklist = new Vector<String>(databases);
                } else if (propertyTxt.equalsIgnoreCase(TelnebexProperties.JAVA_PROFILING)) {
                    profiles.add(fieldTxt);

                    picklist = new Vector<String>(profiles);
                } else if (propertyTxt.toLowerCase().endsWith(".ntservicemode")) {
                    modes.add(fieldTxt);

                    picklist = new Vector<String>(modes);
                } else if (propertyTxt.equalsIgnoreCase(TelnebexProperties.SERVER_CONTAINER)) {
                    // The server container offers only its current value, so the combo shows the
                    // setting without alternatives.
                    picklist = new Vector<String>();
                    picklist.add(fieldTxt);
                }

                se.setComboItems(picklist);

                if (propertyTxt.toLowerCase().startsWith(
                        TelnebexProperties.SERVER_IP_BIND)) {
                    // Only the bind address can be typed freely. actionPerformed ignores the
                    // "comboBoxEdited" event that this editor fires and acts on the following
                    // selection event.
                    se.getComboComponent().setEditable(true);
                }

            } else {
                // Everything not matched above is a plain text field.
                se.setType(SettingsEntry.EntryType.FIELD);
            }

            //Add component and setup value			
            se.setValue(fieldTxt);
        }

        //Force componentizer on panel
        invalidate();
    }

    /**
     * The getters below return the live sets, so a caller that changes them changes what this
     * panel uses.
     */
    Set<String> getSecurityDbFields() {
        return securityDbFields;
    }

    Set<String> getDbFields() {
        return dbFields;
    }

    Set<String> getHiddenFields() {
        return hiddenFields;
    }

    /*
	 * Load components to the panel.
	 */
    void buildFieldsUI() throws Exception {

        // A row with the label is started for every entry. Entries of type NONE keep only the
        // label and never get a layout row registered, so the visibility code cannot hide them
        // through their row.
        for (SettingsEntry se : settingsEntries.values()) {
            ISpannableGridRow row = layout.row().grid(se.getLabelComponent());
            if (se.getType() != SettingsEntry.EntryType.NONE) {
                // Stored on the entry so that its visibility can later show or hide the whole row.
                se.setMainLayoutRow(row);

                if (se.getType() == SettingsEntry.EntryType.FIELD) {
                    // The PREF_FIXED wrapper keeps the field at its preferred width.
                    // setComponentWidthToMatchWindowWidth changes that preferred width when the
                    // window is resized.
                    @SuppressWarnings("deprecation")
                    JComponent textComponent = Componentizer.create().add(
                            Componentizer.WidthPolicy.PREF_FIXED, se.getTextComponent()
                    ).component();

                    row.add(textComponent);
                } else if (se.getType() == SettingsEntry.EntryType.PASSWD) {

                    @SuppressWarnings("deprecation")
                    JComponent passwdComponent = Componentizer.create().add(
                            Componentizer.WidthPolicy.PREF_FIXED, se.getPasswordComponent()
                    ).component();

                    row.add(passwdComponent);
                } else if (se.getType() == SettingsEntry.EntryType.COMBO) {

                    @SuppressWarnings("deprecation")
                    JComponent comboComponent = Componentizer.create().add(
                            Componentizer.WidthPolicy.PREF_FIXED, se.getComboComponent()
                    ).component();

                    row.add(comboComponent);
                } else if (se.getType() == SettingsEntry.EntryType.CHECK) {
                    // Check boxes are added without a width wrapper, so they keep their natural
                    // size.
                    row.add(se.getCheckComponent());
                }

                // An empty label fills the label column, so the comment lines up under the input.
                // PREF_AND_MORE lets the comment grow wider than its preferred size.
                ISpannableGridRow commentRow = layout.row().grid(new JLabel(""));

                @SuppressWarnings("deprecation")
                JComponent commentComponent = Componentizer.create().add(
                        Componentizer.WidthPolicy.PREF_AND_MORE, se.getCommentComponent()
                ).component();
                commentRow.add(commentComponent);

                // Registered so that the comment row is shown and hidden together with its field.
                se.setCommentLayoutRow(commentRow);
            }
        }

        //Determine if this panel should offer simple mode options.
        simple = hasSimpleSettings() && simple;

        //Validate all fields and hide advanced fields if necessary
        validateAllFields();
        // Runs after validation, because a failed advanced field can switch simple off, and the
        // filter reads that flag.
        filterVisibleFields();

    }

    /*
	 * Store properties in panel. Insert component values dynamically
	 */
    private void readProperties(File properties) throws IOException {
        // The stream is closed in the finally block even when load throws, and the IOException
        // still propagates.
        Properties props = new LinkedProperties();
        FileInputStream in = new FileInputStream(properties);
        try {
            props.load(in);
        } finally {
            in.close();
        }


        // Keys are cast to String. The containsKey test is case-sensitive, so two keys that differ
        // only in case become two entries.
        for (Object prop : props.keySet()) {
            String property = (String) prop;
            //Should not allow more than one field POINTING
            // to server.ip.bind, might lead to confusion which field to use
            if (!settingsEntries.containsKey(property)) {
                SettingsEntry se;

                // The legacy bind key is stored as SERVER_IP_BIND. If SERVER_IP_BIND was read
                // first, the legacy key is skipped. If the legacy key comes first, a later
                // SERVER_IP_BIND key finds an entry under that name and is skipped by the
                // containsKey test above.
                if (property
                        .equalsIgnoreCase(TelnebexProperties.SERVER_IP_BIND_OLD)) {
                    if (settingsEntries
                            .containsKey(TelnebexProperties.SERVER_IP_BIND)) {
                        continue;
                    } else {
                        se = new SettingsEntry(TelnebexProperties.SERVER_IP_BIND, this);
                    }
                } else {
                    se = new SettingsEntry(property, this);
                }
                // Placeholder tokens are expanded before the value is shown. Label and comment
                // keys are formed by suffix, so property "a.b" uses "a.b.label" and "a.b.comment".
                se.setValue(replace(props.getProperty(property), replacements));
                se.setLabel(property + ".label");
                se.setComment(property + ".comment");

                // Entries are kept under their property name, in the order props.keySet()
                // yields them; that order sets both the row order in the panel and the line order
                // on save.
                settingsEntries.put(se.getProperty(), se);
            }
        }
    }

    /*
	 * Replace strings in settings with correct values.
	 */
    private String replace(String str, Vector<Vector<String>> replacements) {
        // A null input is returned as null without touching the replacements. Otherwise each pair
        // is applied in order to the running result.
        String replacement = str;

        if (str == null) {
            return str;
        }

        for (Vector<String> repl : replacements) {
            String token = repl.elementAt(0);
            String replace = repl.elementAt(1);

            // Only calls StringUtils.replace when the token is present. Every occurrence of the
            // token is replaced, so "@x@-@x@" with x mapped to "1" gives "1-1".
            if (replacement.indexOf(token) >= 0) {

                replacement = StringUtils.replace(replacement, token, replace);
            }
        }
        return replacement;
    }

    /*
	 * Store properties in specified file
	 */
    void save() throws Exception {

        // Writes every entry except those of type NONE as "property=value" lines, in map order.
        // Each entry is validated first; the first invalid one throws, and then nothing is
        // written. Backslashes are doubled because Properties.load treats "\" as an escape, so
        // C:\data is written as C:\\data. The saved values are then reloaded through
        // TelnebexProperties.
        configurationTool.setStatus(ServerTranslation.translate("saving.config"), false);
        // Collects the whole file in memory, so writeFile is called only after every entry has
        // passed validation.
        StringBuffer properties = new StringBuffer();

        for (SettingsEntry se : settingsEntries.values()) {
            //Update entries values for complex fields
            String val = validate(se);
            // validate may return a changed value, such as a free port number or a new service
            // name, and that changed value is what gets written.
            se.setValue(val);

            // Entries of type NONE are left out of the written file.
            if (se.getType() != SettingsEntry.EntryType.NONE) {
                properties.append(se.getProperty() + "=" +
                        StringUtils.replace(se.getValue(), "\\", "\\\\") + "\n");
            }
        }
        // Replaces the file's whole content, so keys that were not loaded into settingsEntries do
        // not survive a save.
        FileOp.writeFile(configFile, properties.toString());

        configurationTool.setStatus(ServerTranslation.translate("config.saved"));

        // Makes the rest of the program see the values just written.
        TelnebexProperties.reloadProperties();
    }

    /*
	 * Validate all visible fields  
	 */
    void validateAllFields() {
        // Makes sure only the first failing entry scrolls the view.
        boolean scrolledToError = false;

        if (configurationTool != null) {
            // Brackets the loop with job start and finish signals on the tool.
            configurationTool.signalJobStarted();
        }

        // Every entry is checked even after one fails, because the IllegalArgumentException that
        // validate throws is caught and only logged here. The entry's alert state records the
        // failure instead.
        for (SettingsEntry se : settingsEntries.values()) {
            try {
                //Update entries values for complex fields
                String val = validate(se);
                se.setValue(val);
            } catch (Exception e) {
                logger.warn("Problems validating " + se.getProperty());
            }
            // isAlerted reflects the alert that validate sets on failure and clears on success.
            if (se.isAlerted()) {
                // A failing advanced-only entry would be hidden in simple mode, so the panel
                // switches to advanced and the checkbox is updated programmatically.
                if (hasSimpleSettings() && !se.isSimple() && getSimpleMode()) {

                    try {
                        setAdvancedModeState(false, true);
                    } catch (Exception e) {
                        logger.error(e, e);
                    }

                }

                // Scroll to the first field in error only
                if (!scrolledToError) {
                    // The first alerted entry in map order is the one scrolled into view.
                    configurationTool.scrollToField(this, se);
                    scrolledToError = true;
                }

            }
        }

        configurationTool.signalJobFinished();
    }

    /*
	 * Validate an individual field and return the optimised value
	 */
    @SuppressWarnings("deprecation")
    String validate(SettingsEntry se) throws Exception {

        // The entry's own value is what gets checked and returned. Other properties are read
        // through getComponentValue, which returns an empty string for names that are not loaded.
        String property = se.getProperty();
        String value = se.getValue();

        // Stays empty unless a check fails. A non-empty message at the end is posted again before
        // the exception is thrown.
        String msg = "";
        boolean invalid = false;
        Object[] params;

        // These flags are read once at the start, so a change made later in this call, such as a
        // forced port value, does not affect the checks in this run.
        boolean separateSecurityDB = getComponentValue(
                TelnebexProperties.DATABASE_SEPARATE_SECURITY_DB)
                .equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        boolean secureSocketsEnabled = getComponentValue(
                TelnebexProperties.SERVER_SECURESOCKETS)
                .equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        boolean openSocketsEnabled = getComponentValue(
                TelnebexProperties.SERVER_NONSECURESOCKETS)
                .equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);

        //Validate field contents.
        //Fields not explicitly allowed to be empty must have a value.
        if (!allowedEmptyFields.contains(property) && value.length() == 0 &&
                getComponentValue(property).trim().length() == 0) {
            params = new Object[]{se.getLabel()};
            msg = ServerTranslation.translate("must.specify.value.for", params);
            configurationTool.setStatus(msg, true);
            invalid = true;
        } else {
            // With a shared database, editing any main database field copies database, user,
            // password and URL into the security fields; the field's own check below still runs.
            if (dbFields.contains(property) && !separateSecurityDB) {
                syncSecurityDBFieldsToCommonDBFields();
            }
            // Only the first matching branch below runs.
            if (property.equalsIgnoreCase(TelnebexProperties.MAIL_FROM)) {
                // MAIL_FROM is allowed to be empty, so this only fires when some value is present
                // and it lacks "@". For example, "admin" fails, while "" passes.
                if ((!allowedEmptyFields.contains(property) || value.length() != 0 ||
                        getComponentValue(property).trim().length() != 0) && value.indexOf("@") < 0) {
                    params = new Object[]{value};
                    msg = ServerTranslation.translate("not.a.valid.email", params);
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if (property.toLowerCase().indexOf("password") > 0) {
                //Check password rules
                if ((msg = checkPassword(value, property)) != null) {
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                } else {
                    //Use a valid admin password to fill out the empty database passwords
                    if (property.equalsIgnoreCase(TelnebexProperties.ACU_ADMINPASSWORD)
                            && value.length() >= TelnebexConfig.getMinimumPasswordLength()) {
                        String[] passwordFields = {TelnebexProperties.DATABASE_JDBCPASSWORD, TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD, TelnebexProperties.MARIADB_ROOTPASSWORD};

                        for (String passwordField : passwordFields) {
                            SettingsEntry passEntry = getSettingsEntry(passwordField);

                            //Only fill out if empty
                            if (passEntry.getValue().length() == 0) {
                                //Set and validate
                                setComponentValue(passwordField, value);
                                // The filled entry goes through the password branch again. It is
                                // not the admin password, so this recursion goes only one level
                                // deep.
                                validate(passEntry);
                            }
                        }
                    }
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SIGNATURE)) {
                try {
                    // The licence is checked against the mapped SIGNATURE value. Any exception
                    // marks the tool as unlicensed and its message becomes the error.
                    new LicenceCheckThread().checkLicence(getComponentValue(TelnebexProperties.SIGNATURE));

                    configurationTool.setLicenced(true);
                } catch (Exception e) {
                    configurationTool.setLicenced(false);
                    msg = e.getMessage();
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_NAME)) {
                // Server names must be plain ASCII letters and digits, so "srv01" passes and
                // "srv-01" fails.
                if (!isOnlyAlphanumericAsciiCharacters(value)) {
                    //value is not only alphanumeric
                    msg = ServerTranslation.translate("illegal.server.name");
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_IP_BIND)) {
                // The value must be a localhost name or a valid host address.
                if (!TelnebexConfig.isLocalhost(value) && !TelnebexConfig.isValidHostAddress(value)) {
                    params = new Object[]{value};
                    msg = ServerTranslation.translate("host.does.not.exist", params) +
                            ". " + ServerTranslation.translate("please.enter.valid.address");
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }

                try {
                    // When the address differs from the stored bind address, or the server has
                    // never run, the certificate file is deleted and each enabled socket port is
                    // test-bound on the new address. This block also runs when the host check
                    // above failed. Exceptions here are only logged and do not make the field
                    // invalid.
                    if (!TelnebexConfig.getBindIP().equalsIgnoreCase(value) || TelnebexConfig.hasNeverRun()) {
                        TelnebexConfig.getCertificate().delete();

                        //Check for open ports in secure sockets
                        if (secureSocketsEnabled && !TelnebexUtils.canAddressBeBound(value, getComponentValue(TelnebexProperties.SERVER_SSLPORT_BIND))) {
                            msg = ServerTranslation.translate("unable.to.bind.address");
                            configurationTool.setStatus(msg, true);
                            invalid = true;
                        }

                        //Check open port
                        if (openSocketsEnabled && !TelnebexUtils.canAddressBeBound(value, getComponentValue(TelnebexProperties.SERVER_PORT_BIND))) {
                            msg = ServerTranslation.translate("unable.to.bind.address");
                            configurationTool.setStatus(msg, true);
                            invalid = true;
                        }
                    }
                } catch (Exception e) {
                    logger.error(e, e);
                }
            } else if (pathFields.contains(property)) {
                // MariaDB home is not checked while MariaDB integration is explicitly false.
                if (property.equalsIgnoreCase(TelnebexProperties.MARIADB_HOME)
                        && getComponentValue(
                        TelnebexProperties.MARIADB_INTEGRATION)
                        .equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)) {
                    //skip checking mariadb_home when integration is disabled
                } else {

                    //Check path fields
                    if (property.equalsIgnoreCase(TelnebexProperties.JAVA_PROFILING) &&
                            !value.equals("")) {
                        //Check for path and whether it likely to be files

                        int pos1 = value.indexOf("file=");
                        // Finds the path after "file=". For "-Xrunhprof:heap=dump,file=p.hprof",
                        // pos2 is -1, so the path is "p.hprof". For
                        // "-Xrunhprof:file=p.hprof,cpu=samples", the path stops at the comma. A
                        // "file=" at index 0 counts as missing.
                        int pos2 = value.indexOf(",", pos1);

                        String path = "";

                        if (pos1 > 0 & pos2 > 0) {
                            path = value.substring(pos1 + 5, pos2);
                        } else if (pos1 > 0) {
                            path = value.substring(pos1 + 5);
                        } else {
                            msg = ServerTranslation.translate("java.profiling.must.contain.file");
                            configurationTool.setStatus(msg, true);
                            invalid = true;
                        }

                        if (pos1 > 0) {

                            // The file name needs a dot after its first character. "log/profile"
                            // fails unless a file of that name exists relative to the JBoss bin
                            // directory.
                            if (new File(path).getName().indexOf(".") <= 0 &&
                                    !(new File(TelnebexConfig.getJBossBin(), path)).isFile()) {
                                params = new Object[]{path};
                                msg = ServerTranslation.translate("path.is.not.valid.log.file", params);
                                configurationTool.setStatus(msg, true);
                                invalid = true;
                            }

                            // The log file's folder must exist, either as given or relative to the
                            // JBoss bin directory.
                            if (!new File(path).getAbsoluteFile().getParentFile().exists() &&
                                    !(new File(TelnebexConfig.getJBossBin(),
                                            path)).getParentFile().exists()) {
                                params = new Object[]{path};
                                msg = ServerTranslation.translate("path.does.not.exist", params);
                                configurationTool.setStatus(msg, true);
                                invalid = true;
                            }
                        }
                    } else {
                        // Other paths are tried as given, then relative to the install directory,
                        // then relative to the webview directory. The content checks below run
                        // only when the path exists as given.
                        if (!(new File(value)).exists()) {
                            if (!(new File(TelnebexConfig.getInstallDir(), value)).exists() && !(new File(TelnebexConfig.getWebviewDir(), value)).exists()) {
                                params = new Object[]{value};
                                msg = ServerTranslation.translate("path.does.not.exist", params);
                                configurationTool.setStatus(msg, true);
                                invalid = true;
                            }
                        } else {
                            if (property.equalsIgnoreCase(TelnebexProperties.JAVA_HOME)) {
                                //Check for java home files
                                if (!(new File(value, "lib" + File.separator + "rt.jar")).exists() &&
                                        !(new File(value, "jre" + File.separator + "lib" + File.separator + "rt.jar")).exists()) {
                                    params = new Object[]{value};
                                    msg = ServerTranslation.translate("path.is.not.valid.jdk", params);
                                    configurationTool.setStatus(msg, true);
                                    invalid = true;
                                } else {
                                    if (!(new File(value, "lib" + File.separator + "tools.jar")).exists() &&
                                            !(new File(value, "jre" + File.separator + "lib" + File.separator + "tools.jar")).exists()) {
                                        Object[] params1 = new Object[]{"tools.jar"};
                                        Object[] params2 = new Object[]{new File(value, "lib" + File.separator + "tools.jar").getPath()};
                                        msg = ServerTranslation.translate("could.not.find", params1) + "!\n " +
                                                ServerTranslation.translate("expected.to.find.in", params2);
                                        configurationTool.setStatus(msg, true);
                                        invalid = true;
                                    } else if (!(new File(value, "bin" + File.separator + "javac" + exe)).exists()) {
                                        Object[] params1 = new Object[]{"javac" + exe};
                                        Object[] params2 = new Object[]{new File(value, "bin" + File.separator + "javac" + exe).getPath()};
                                        msg = ServerTranslation.translate("could.not.find", params1) + "!\n " +
                                                ServerTranslation.translate("expected.to.find.in", params2);
                                        configurationTool.setStatus(msg, true);
                                        invalid = true;
                                    }

                                    // We have entered a different java.home, consequently certificate has to be
                                    // regenerated
                                    if (!(TelnebexConfig.getProperty(TelnebexProperties.JAVA_HOME)).equalsIgnoreCase(value)) {
                                        TelnebexConfig.getCertificate().delete();
                                    }
                                }
                            } else if (property.equalsIgnoreCase(TelnebexProperties.ANT_HOME)) {
                                //Check for ant home files
                                if (!(new File(value, "lib" + File.separator + "ant.jar")).exists()) {
                                    params = new Object[]{value};
                                    msg = ServerTranslation.translate("path.is.not.valid.ant", params);
                                    configurationTool.setStatus(msg, true);
                                    invalid = true;
                                }

                            } else if (property.equalsIgnoreCase(TelnebexProperties.JBOSS_HOME)) {
                                //Check for jboss home files
                                if (!(new File(value, "bin" + File.separator + "run.jar")).exists()) {
                                    params = new Object[]{value};
                                    msg = ServerTranslation.translate("path.is.not.valid.jboss", params);
                                    configurationTool.setStatus(msg, true);
                                    invalid = true;
                                }

                            } else if (property.equalsIgnoreCase(TelnebexProperties.MARIADB_HOME) && getComponentValue(TelnebexProperties.MARIADB_INTEGRATION)
                                    .equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE)) {
                                //Check for mariadb home files 
                                value = (new File(value)).toString();
                                if (!(new File(value, "bin" + File.separator + "mariadb.exe")).exists() &&
                                        SystemProperties.isWindowsPlatform()) {
                                    Object[] para = new Object[]{value};
                                    msg = ServerTranslation.translate("path.is.not.valid.mariadb", para);
                                    configurationTool.setStatus(msg, true);
                                    invalid = true;
                                }
                            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_HOME)) {
                                // A server home is recognised by config/telnebex.properties inside
                                // it.
                                if (!(new File(value, "config" + File.separator + "telnebex.properties")).exists()) {
                                    Object[] pa = new Object[]{value};
                                    msg = ServerTranslation.translate("path.is.not.valid.server", pa);
                                    configurationTool.setStatus(msg, true);
                                    invalid = true;
                                }

                            }
                        }
                    }
                }
            } else if ((property.equalsIgnoreCase(TelnebexProperties.SERVER_NTSERVICES) ||
                    property.equals(TelnebexProperties.MARIADB_INTEGRATION))
                    && SystemProperties.isWindowsPlatform()) {
                //Check for admin when installing nt service
                if (value.equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE) &&
                        !TelnebexUtils.isUserPrivelegedToControlServices()) {
                    msg = ServerTranslation.translate("not.allowed.to.administer.nt.service") + "!\n " +
                            ServerTranslation.translate("contact.administrator");
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if ((property.equalsIgnoreCase(TelnebexProperties.SERVER_NTSERVICENAME) &&
                    getComponentValue(TelnebexProperties.SERVER_NTSERVICES).equalsIgnoreCase(
                            TelnebexProperties.PROPERTY_TRUE)) || (property.equals(
                            TelnebexProperties.MARIADB_NTSERVICENAME) && getComponentValue(
                            TelnebexProperties.MARIADB_INTEGRATION).equalsIgnoreCase(
                            TelnebexProperties.PROPERTY_TRUE))) {
                if (SystemProperties.isWindowsPlatform() && TelnebexConfig.hasNeverRun()) {
                    if (TelnebexUtils.isServiceInstalled(value)) {
                        params = new Object[]{value};
                        msg = ServerTranslation.translate("nt.service.already.installed", params);

                        configurationTool.setStatus(msg, true);

                        // Change service name under the premise it doesn't exist in Windows
                        String service = TelnebexUtils.getNextFreeService(value);
                        if (service.equals("")) {
                            msg = msg + "\n " + ServerTranslation.translate("unable.to.determine.alt.service.name");
                            invalid = true;
                        } else {
                            value = service;
                        }
                    }
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_SECURESOCKETS) || property.equals(TelnebexProperties.SERVER_NONSECURESOCKETS)) {
                // Uses the flags read at the start of the call, so switching off the last enabled
                // protocol fails on either socket property.
                if (!secureSocketsEnabled && !openSocketsEnabled) {
                    msg = ServerTranslation.translate("cannot.disable.both.http.https");
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_TRANSACTION_TIMEOUT) ||
                    property.equalsIgnoreCase(TelnebexProperties.SERVER_STATENGINE_TIMEOUT)) {
                try {
                    // Timeouts must parse as int. Text such as "30s" or a value above
                    // Integer.MAX_VALUE fails.
                    Integer.parseInt(value);
                } catch (Exception e) {
                    params = new Object[]{se.getLabel()};
                    msg = ServerTranslation.translate("please.enter.valid", params);
                    configurationTool.setStatus(msg, true);
                    invalid = true;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.MARIADB_KEYBUFFER) ||
                    property.equalsIgnoreCase(TelnebexProperties.MARIADB_MAXPACKET) ||
                    property.equalsIgnoreCase(TelnebexProperties.MARIADB_TABLECACHE)) {
                //Check that only mariadb keybuffer, max packet and table cache values are valid
                // if the mariadb uses a integrated native service
                if (getComponentValue(TelnebexProperties.MARIADB_INTEGRATION)
                        .equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE)) {
                    try {
                        // Size suffixes are removed before parsing, so "16M", "512k" and "1G" all
                        // pass. These sizes are checked only while MariaDB integration is on.
                        Integer.parseInt(value.toUpperCase().replaceAll("K", "").replaceAll("M", "").replaceAll("G", ""));
                    } catch (Exception e) {
                        params = new Object[]{se.getLabel()};
                        msg = ServerTranslation.translate("please.enter.valid", params);
                        configurationTool.setStatus(msg, true);
                        invalid = true;
                    }
                }
            } else if ((property.toLowerCase().endsWith("port")
                    || property.toLowerCase().endsWith("port.bind"))) {
                //Check for proper ports
                if (!allowedEmptyFields.contains(property) || value.length() != 0 ||
                        getComponentValue(property).trim().length() != 0) {
                    try {
                        // A parse failure does not stop the duplicate and bind checks that follow.
                        Integer.parseInt(value);
                    } catch (Exception e) {
                        msg = ServerTranslation.translate("please.enter.valid.port");
                        configurationTool.setStatus(msg, true);
                        invalid = true;
                    }

                    //Check that port if open, not that the port is specified a second time.
                    if ((!property.equalsIgnoreCase(TelnebexProperties.SERVER_SSLPORT_BIND) || secureSocketsEnabled) &&
                            (!property.equalsIgnoreCase(TelnebexProperties.SERVER_PORT_BIND) || openSocketsEnabled) &&
                            (!property.equalsIgnoreCase(TelnebexProperties.DATABASE_PORT) ||
                                    !getComponentValue(
                                            TelnebexProperties.MARIADB_INTEGRATION)
                                            .equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)) &&
                            !property.toLowerCase().endsWith("proxyport")) {
                        // ports maps each value to the property that claimed it. If another
                        // property claimed the same number, for example "8080" for the plain bind
                        // port, the message names that number and that property.
                        if (ports.containsKey(value) && !ports.get(value).equalsIgnoreCase(property)) {
                            params = new Object[]{value, ports.get(value)};
                            msg = ServerTranslation.translate("port.already.specified.in", params);
                            configurationTool.setStatus(msg, true);
                            invalid = true;
                        } else {

                            // Check that we can bind the port
                            if (property.equalsIgnoreCase(TelnebexProperties.SERVER_PORT_BIND) ||
                                    property.equalsIgnoreCase(TelnebexProperties.SERVER_SSLPORT_BIND) ||
                                    property.equalsIgnoreCase("jboss.jrmpinvoker.port") ||
                                    property.equalsIgnoreCase("jboss.pooled.invoker.port")) {

                                // Before the first run, a port that cannot be bound is replaced by
                                // the next free one. The claimed-ports map is passed along, and a
                                // result above the maximum port is an error.
                                if (TelnebexConfig.hasNeverRun()) {
                                    // Get the next free port after that specified
                                    if (!TelnebexUtils.canAddressBeBound(getComponentValue(TelnebexProperties.SERVER_IP_BIND), value)) {
                                        // Get first free port
                                        value = TelnebexUtils.getNextFreePort(getComponentValue(TelnebexProperties.SERVER_IP_BIND), ports, Integer.parseInt(value));

                                        if (Integer.parseInt(value) > TelnebexProperties.getMaximumPort()) {
                                            params = new Object[]{TelnebexProperties.getMaximumPort() + ""};
                                            msg = ServerTranslation.translate("exceeded.maximum.port.value", params);
                                        } else {
                                            msg = "";
                                        }

                                        if (!msg.equals("")) {
                                            configurationTool.setStatus(msg, true);
                                            invalid = true;
                                        }
                                    }
                                } else {
                                    // After the first run, a port is test-bound only when it
                                    // differs from the value the server is using now.
                                    if ((property.equalsIgnoreCase(TelnebexProperties.SERVER_PORT_BIND) &&
                                            !TelnebexConfig.getBindPort().equals(value)) ||
                                            (property.equalsIgnoreCase(TelnebexProperties.SERVER_SSLPORT_BIND) &&
                                                    !TelnebexConfig.getBindSecurePort().equals(value)) ||
                                            (property.equalsIgnoreCase("jboss.jrmpinvoker.port") &&
                                                    !TelnebexConfig.getJbossJRMPInvokerPort().equals(value)) ||
                                            (property.equalsIgnoreCase("jboss.pooled.invoker.port") &&
                                                    !TelnebexConfig.getJbossPooledInvokerPort().equals(value))) {
                                        if (!TelnebexUtils.canAddressBeBound(getComponentValue(TelnebexProperties.SERVER_IP_BIND), value)) {
                                            msg = ServerTranslation.translate("unable.to.bind.address");

                                            configurationTool.setStatus(msg, true);
                                            invalid = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //Store all the ports in a list
                    if (!invalid && !property.toLowerCase().endsWith("proxyport")) {
                        if (!ports.containsKey(value)) {
                            if (ports.contains(property)) {
                                ports.values().remove(property);
                            }

                            // Store key in opposite order to make search easier
                            ports.put(value, property);
                        }
                    }
                }
            }
        }
        // Database settings require a working database connection
        if (dbFields.contains(property) || securityDbFields.contains(property)) {
            try {
                // The connection check runs even when the field is already invalid, because the
                // call comes before the "||". A thrown exception counts as a failure.
                invalid = !checkAllConfiguredDatabaseConnectivities() || invalid;
            } catch (Exception e) {
                invalid = true;
            }
        }

        // On failure, the panel moves to advanced mode, the mode checkbox is locked, and the entry
        // is enabled and alerted. Applying is blocked, and the IllegalArgumentException ends the
        // call, so the value is never returned.
        if (invalid) {

            // switch to advanced mode so we can enter something sensible
            // if necessary
            if (hasSimpleSettings() && !se.isSimple()) {
                setAdvancedModeState(false, true);
                configurationTool.setAdvancedModeCheckBoxEnabled(false);

            }

            se.enableComponent();
            se.alertComponent(false);

            //Set the error message for each invalid field
            if (!"".equals(msg)) {
                configurationTool.setStatus(msg);
            }
            configurationTool.toggleSettingsAppliable(false);
            if (getNumAdvancedAlertedEntries() > 0) {

            }
            throw new IllegalArgumentException(msg);
        } else {
            // On success, the alert is cleared. The checkbox is unlocked only when no
            // advanced-only entry is still alerted.
            se.unAlertComponent(false);

            // If there are not problems, say we can leave the advanced settings
            if (getNumAdvancedAlertedEntries() == 0) {
                configurationTool.setAdvancedModeCheckBoxEnabled(true);
            }
        }

        // Clears any message from the checks above, including a notice that a service name was
        // taken but then replaced.
        configurationTool.resetStatus();

        configurationTool.toggleSettingsAppliable(true);


        //Return validated string
        return value;
    }

    /**
     * Accepts only ASCII a-z, A-Z and 0-9, so "é" fails. An empty string returns true.
     */
    private boolean isOnlyAlphanumericAsciiCharacters(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < 'a' || c > 'z') && //lowercase a-z
                    (c < 'A' || c > 'Z') && //uppercase A-Z
                    (c < '0' || c > '9')) {//number 0-9
                return false;
            }
        }
        return true;
    }

    /**
     * The security database is tried only after the main one connects. Both must succeed for the
     * result to be true.
     */
    @SuppressWarnings("deprecation")
    private boolean checkAllConfiguredDatabaseConnectivities() throws Exception {


        boolean success = false;
        boolean securitySuccess = false;
        // first check the configured database
        success = checkDatabaseConnectivity();
        // then if the database connection check passed, we try to connect to the
        // security database.
        if (success) {
            securitySuccess = checkSecurityDatabaseConnectivity();
        }
        return success && securitySuccess;

    }

    @SuppressWarnings("deprecation")
    private boolean checkDatabaseConnectivity() throws Exception {
        SettingsEntry se = getSettingsEntry(TelnebexProperties.DATABASE_JDBCURL);


        String value = se.getValue();
        String origvalue = value;

        String port = DatabaseConnection.parsePort(value);
        String database = getComponentValue(TelnebexProperties.DATABASE_JDBCDATABASE);

        // If we have a MariaDB managed by service we need to look at that port
        if (getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equals(TelnebexProperties.PROPERTY_TRUE)) {
            // With MariaDB integration on, the separate port field wins over the port inside the
            // URL.
            port = getComponentValue(TelnebexProperties.DATABASE_PORT);
        }

        //Update port //
        value = value.replaceFirst(":" + DatabaseConnection.parsePort(value) + "/", ":" + port + "/");

        //Update database
        value = org.apache.commons.lang.StringUtils.replace(value, "/" + DatabaseConnection.parseDatabase(value) + "?", "/" + database + "?");

        // if embedded, or the service is installed already
        if (getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)
                || TelnebexConfig.getMariaDBIntegratedServiceInstalledMarker().exists()
                ) {

            // The driver comes from the loaded properties, not from this panel. A failed
            // connection leaves the entry's URL unchanged.
            if (!DatabaseConnection.checkDBConnection(
                    TelnebexProperties.getProperty(TelnebexProperties.DATABASE_DRIVER),
                    value, getComponentValue(
                            TelnebexProperties.DATABASE_JDBCUSER),
                    getComponentValue(
                            TelnebexProperties.DATABASE_JDBCPASSWORD))) {
                Object[] params = new Object[]{value};
                @SuppressWarnings("deprecation")
                String msg = ServerTranslation.translate("warn.could.not.connect.mysql", params);
                configurationTool.setStatus(msg, true);
                return false;
            }
        }

        // The rewritten URL is stored only on success.
        if (!value.equals(origvalue)) {
            se.setValue(value);
        }
        return true;

    }

    /**
     * Same rewrite as checkDatabaseConnectivity, but for the security URL, database, user and
     * password. A connection is tried only if the rewrite changed the URL.
     */
    private boolean checkSecurityDatabaseConnectivity() throws Exception {

        SettingsEntry se = getSettingsEntry(TelnebexProperties.DATABASE_JDBCSECURITYURL);

        String value = se.getValue();
        String origvalue = value;

        String port = DatabaseConnection.parsePort(value);
        String database = getComponentValue(TelnebexProperties.DATABASE_JDBCSECURITYDATABASE);


        // If we have a MariaDB managed by service we need to look at that port
        if (getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equals(TelnebexProperties.PROPERTY_TRUE)) {
            port = getComponentValue(TelnebexProperties.DATABASE_PORT);
        }

        //Update port //
        value = value.replaceFirst(":" + DatabaseConnection.parsePort(value) + "/", ":" + port + "/");

        //Update database
        value = org.apache.commons.lang.StringUtils.replace(value, "/" + DatabaseConnection.parseDatabase(value) + "?", "/" + database + "?");

        //if embedded, or the service is installed already
        if (getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)
                || TelnebexConfig.getMariaDBIntegratedServiceInstalledMarker().exists()
                ) {

            // only check the connection if the value has changed
            if (!value.equals(origvalue)) {

                // While integration is not explicitly false, the first test short-circuits, so the
                // check passes without connecting.
                if (!getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equalsIgnoreCase(TelnebexProperties.PROPERTY_FALSE)
                        || DatabaseConnection.checkDBConnection(
                        TelnebexProperties.getProperty(TelnebexProperties.DATABASE_DRIVER),
                        value, getComponentValue(
                                TelnebexProperties.DATABASE_JDBCSECURITYUSER),
                        getComponentValue(
                                TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD))) {


                } else {
                    @SuppressWarnings("deprecation")
                    String msg = ServerTranslation.translate(387) + ": " + value;
                    configurationTool.setStatus(msg, true);
                    msg = "";
                    return false;
                }
            }
        }
        if (!value.equals(origvalue)) {
            se.setValue(value);
        }
        return true;

    }

    /*
	 * Define valid passwords
	 */
    private String checkPassword(String value, String property) throws Exception {

        String msg = null;

        //Obtain password label for property
        @SuppressWarnings("deprecation")
        SettingsEntry ce = settingsEntries.get(property);

        if (value.length() < TelnebexConfig.getMinimumPasswordLength()) {
            Object[] params = new Object[]{ce.getLabel(), TelnebexConfig.getMinimumPasswordLength() + ""};
            msg = ServerTranslation.translate("password.at.least.long", params);

        } else if (value.indexOf(" ") >= 0) {
            Object[] params = new Object[]{ce.getLabel()};
            msg = ServerTranslation.translate("cannot.contain.spaces", params);

        } else if (value.indexOf("<") >= 0) {
            Object[] params = new Object[]{ce.getLabel(), "<"};
            msg = ServerTranslation.translate("cannot.contain.character", params);

        } else if (value.indexOf(">") >= 0) {
            Object[] params = new Object[]{ce.getLabel(), ">"};
            msg = ServerTranslation.translate("cannot.contain.character", params);

        } else if (value.indexOf("&") >= 0) {
            Object[] params = new Object[]{ce.getLabel(), "&"};
            msg = ServerTranslation.translate("cannot.contain.character", params);
        }

        //A null value means "no error"
        return msg;
    }

    /*
	 * Toggle between advanced and simple mode.
	 */
    private void toggleAdvancedSimpleMode(boolean setProgramatically)
            throws Exception {


        configurationTool.resetStatus();
        setAdvancedModeState(!simple, setProgramatically);
    }

    /*
	 * Set either simple or advanced mode and make appropriate fields visible.
	 */
    // we need to tell the UI whether this is a forced switch, or one caused by checking the checkbox
    private void setAdvancedModeState(boolean state, boolean setProgramatically) throws Exception {

        if (simple == state) {
            return;
        }

        simple = state;

        //Mode changed..
        if (setProgramatically) {
            configurationTool.setAdvancedModeCheckBoxStatus(!state);
        }

        filterVisibleFields();
    }

    /*
	 * Put specified field in alert mode.
	 */
    void alertComponent(String property) {

        // An unmapped property gives a null entry and a NullPointerException.
        SettingsEntry se = settingsEntries.get(property);
        se.alertComponent(false);
    }

    /*
	 * Return label for specified field
	 */
    String getLabel(String property) throws Exception {
        SettingsEntry se = settingsEntries.get(property);
        return se.getLabel();
    }

    boolean getSimpleMode() {
        return simple;
    }

    /*
	 * Get the number of alerted entries
	 */
    int getNumAlertedEntries() {
        // Counts alerted entries across every mode.
        int alerted = 0;
        for (SettingsEntry se : settingsEntries.values()) {
            if (se.isAlerted()) {
                alerted++;
            }
        }

        return alerted;
    }

    /*
	 * Get the number of alerted entries only from the fields that are
	 * hidden when we move to simple mode. These are the only fields we care about
	 * for the purpose of allowing us to leave advanced mode
	 */
    private int getNumAdvancedAlertedEntries() {
        // Returns 1 when the panel has no simple entries, so validate never re-enables the mode
        // checkbox on such a panel.
        int alerted = 0;
        if (!hasSimpleSettings()) {
            return 1;
        }
        for (SettingsEntry se : settingsEntries.values()) {
            if (!se.isSimple()) {

                if (se.isAlerted()) {
                    alerted++;
                }
            }
        }

        return alerted;
    }

    Set<String> getDatabases() {
        return databases;
    }

    /*
	 * Get value from component mapped to specified property
	 */
    String getComponentValue(String property) throws Exception {
        // An unmapped property reads as an empty string, so any flag derived from it compares as
        // false.
        SettingsEntry se = settingsEntries.get(property);
        if (se != null) {
            return se.getValue();
        } else {
            return "";
        }
    }

    /*
	 * Set value of component mapped to specified property
	 */
    void setComponentValue(String property, String value) throws Exception {
        // An unmapped property is silently ignored.
        SettingsEntry se = settingsEntries.get(property);
        if (se != null) {
            se.setValue(value);

        }
    }

    SettingsEntry getSettingsEntry(String property) {
        return settingsEntries.get(property);
    }

    /*
	 * Filter all hidden properties and enable them for view
	 */
    void filterVisibleFields() throws Exception {
        // Works in two passes. The first sets visibility by mode; the second enables or disables
        // entries by their dependencies and current visibility. Windows, always-hidden and MariaDB
        // rules then override earlier visibility, in that order.
        boolean flag = false;
        String property = "";

        boolean secureSocketsEnabled = getComponentValue(TelnebexProperties.SERVER_SECURESOCKETS).equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        boolean openSocketsEnabled = getComponentValue(TelnebexProperties.SERVER_NONSECURESOCKETS).equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        boolean separateSecurityDB = getComponentValue(TelnebexProperties.DATABASE_SEPARATE_SECURITY_DB).equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        boolean emailSubscription = getComponentValue(TelnebexProperties.SERVER_EMAILSUBSCRIPTION).equalsIgnoreCase(TelnebexProperties.PROPERTY_TRUE);
        getComponentValue(TelnebexProperties.SECURITY_DATABASE);
        flag = true;

        // While the security database is shared, its fields are refreshed from the main ones
        // before they are hidden.
        if (!separateSecurityDB) {
            syncSecurityDBFieldsToCommonDBFields();
        }


        for (SettingsEntry se : settingsEntries.values()) {
            property = se.getProperty();


            // In simple mode only entries marked simple stay visible; in advanced mode every entry
            // does.
            if (simple) {
                if (se.isSimple()) {
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                flag = true;
            }
            setComponentVisibility(se.getProperty(), flag);
        }

        for(SettingsEntry se : settingsEntries.values()) {

            property = se.getProperty();
            flag = true;

            // Security-database fields are disabled unless a separate security database is
            // selected.
            if (securityDbFields.contains(property)) {
                if (!separateSecurityDB) {
                    flag = false;
                }
            }

            // Set as false if enabling secure sockets has been set and there are no keystores
            if (property
                    .equalsIgnoreCase(TelnebexProperties.SERVER_SECURESOCKETS)) {

                // HTTPS is disabled when no keystore system property is set. If the keystore file
                // is missing, it is also forced to false. The secure-sockets flag was read
                // earlier, so the SSL port follows the old value until the next filter.
                String keystoreProperty = System.getProperty("javax.net.ssl.keyStore");
                if (null == keystoreProperty) {
                    flag = false;
                    se.disableComponent();
                } else {
                    File keystore = new File(System.getProperty("javax.net.ssl.keyStore"));

                    if (!keystore.exists()) {
                        flag = false;
                        setComponentValue(
                                TelnebexProperties.SERVER_SECURESOCKETS,
                                TelnebexProperties.PROPERTY_FALSE);

                        se.disableComponent();
                    }
                }
            }

            // Port fields follow their protocol switch, and the mail signature follows the email
            // subscription setting.
            if (property.equalsIgnoreCase(TelnebexProperties.SERVER_PORT_BIND)) {
                if (!openSocketsEnabled) {
                    flag = false;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.SERVER_SSLPORT_BIND)) {
                if (!secureSocketsEnabled) {
                    flag = false;
                }
            } else if (property.equalsIgnoreCase(TelnebexProperties.NOTIFICATIONMAIL_SIGNATURE)
                && !emailSubscription) {
                flag = false;
            }

            // Don't allow altering the server licence if licensed and in simple mode
            if (property.equalsIgnoreCase(TelnebexProperties.SIGNATURE) && configurationTool.isLicenced() && simple) {
                flag = false;
            }


            // Hide parameters dependent on control status
            if ((flag && se.isVisible())) {
                se.enableComponent();
            } else {
                se.disableComponent();
            }
        }

        // Remove windows specific content from non-Windows systems
        if (!SystemProperties.isWindowsPlatform()) {
            hideWindowsSpecificFields();
        }

        hideFieldsThatShouldNotBeChanged();

        // Runs last, so the MariaDB rules win over anything set before.
        setMariaDBIntegrationVisibility();
    }

    /**
     * Hides every always-hidden property that is present; unmapped names are skipped.
     */
    private void hideFieldsThatShouldNotBeChanged() {
        for (String field : hiddenFields) {
            setComponentVisibility(field, false);
        }
    }

    private void hideWindowsSpecificFields() throws Exception {

        setComponentVisibility(TelnebexProperties.SERVER_NTSERVICES, false);
        setComponentVisibility(TelnebexProperties.SERVER_NTSERVICENAME, false);
        setComponentVisibility(TelnebexProperties.SERVER_NTSERVICEMODE, false);
        setComponentVisibility(TelnebexProperties.MARIADB_INTEGRATION, false);

        // Setting these to false makes later validation treat the service and MariaDB integration
        // as off.
        setComponentValue(TelnebexProperties.SERVER_NTSERVICES,
                TelnebexProperties.PROPERTY_FALSE);
        setComponentValue(TelnebexProperties.MARIADB_INTEGRATION,
                TelnebexProperties.PROPERTY_FALSE);
    }

    /**
     * The MariaDB tuning fields and the database port are shown only in advanced mode with
     * integration set to true. If reading the value throws, visibility follows the mode alone.
     */
    private void setMariaDBIntegrationVisibility() {

        boolean mariaDBVisible;
        try {
            mariaDBVisible = !simple && getComponentValue(TelnebexProperties.MARIADB_INTEGRATION).equals(TelnebexProperties.PROPERTY_TRUE);
        } catch (Exception e) {
            mariaDBVisible = !simple;
        }

        setComponentVisibility(TelnebexProperties.MARIADB_ROOTPASSWORD, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.MARIADB_NTSERVICEMODE, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.MARIADB_NTSERVICENAME, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.MARIADB_KEYBUFFER, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.MARIADB_MAXPACKET, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.MARIADB_TABLECACHE, mariaDBVisible);
        setComponentVisibility(TelnebexProperties.DATABASE_PORT, mariaDBVisible);

    }

    /**
     * Copies the main database, user, password and URL into the security fields. Errors are
     * logged, so a failed copy leaves the earlier values in place.
     */
    private void syncSecurityDBFieldsToCommonDBFields() {
        try {
            setComponentValue(TelnebexProperties.DATABASE_JDBCSECURITYDATABASE,
                    getComponentValue(TelnebexProperties.DATABASE_JDBCDATABASE));
            setComponentValue(TelnebexProperties.DATABASE_JDBCSECURITYUSER,
                    getComponentValue(TelnebexProperties.DATABASE_JDBCUSER));
            setComponentValue(TelnebexProperties.DATABASE_JDBCSECURITYPASSWORD,
                    getComponentValue(TelnebexProperties.DATABASE_JDBCPASSWORD));
            setComponentValue(TelnebexProperties.DATABASE_JDBCSECURITYURL,
                    getComponentValue(TelnebexProperties.DATABASE_JDBCURL));
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /*
	 * Make component visible or hidden.
	 */
    private void setComponentVisibility(String property, boolean visible) {

        // The comment component is invalidated first, so its size is recomputed when the row
        // reappears.
        SettingsEntry se = settingsEntries.get(property);
        if (se == null) {
            return;
        }
        se.getCommentComponent().invalidate();
        se.setVisible(visible);
    }

    /*
	 * Evaluate actions
	 */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Other action commands are taken to be property names. Each is validated, its value is
        // stored back, and visibility is recomputed for combo boxes and check boxes.
        String command = event.getActionCommand();

        try {
            // Editing an editable combo fires this command before the selection event, which
            // carries the property name; only the selection event is handled.
            if (command.equals("comboBoxEdited")) {
                return;
            } else if (command.equals("ADVANCED")) {
                toggleAdvancedSimpleMode(false);
            } else {
                // An unknown command gives a null entry, and the resulting exception is caught by
                // the outer handler and logged.
                SettingsEntry se = settingsEntries.get(event.getActionCommand());
                String val = null;

                //No validation needs to occur for the security database field
                if (!se.getProperty().equals(TelnebexProperties.SECURITY_DATABASE)) {
                    try {
                        val = validate(se);
                    } catch (Exception e) { //Catch this exception, but don't do anything with it here.
                        logger.warn("Validating " + se.getProperty() + " failed");
                    }
                } else {
                    val = getComponentValue(se.getProperty());
                }

                // When validate throws, val stays null, so the value is not rewritten.
                if (val != null) {
                    se.setValue(val);
                }

                // required to validate security database manually
                if (se.getProperty().equals(TelnebexProperties.SECURITY_DATABASE)) {
                    try {
                        validate(se);
                    } catch (Exception e) { //Catch this exception, but don't do anything with it here.
                        logger.warn("Validating " + se.getProperty() + " failed");
                    }
                }

                // Only combo boxes and check boxes can change which other fields are visible or
                // enabled.
                if (event.getSource() instanceof JComboBox || event.getSource() instanceof JCheckBox) {
                    filterVisibleFields();
                }
            }

        } catch (Exception e) {
            logger.warn("Event " + event.getActionCommand() + " in SettingsPanel.actionPerformed failed (" + e + ")");
        }
    }

    @Override
    public void stateChanged(ChangeEvent event) {
    }

    /**
     * True when at least one entry is marked simple; an empty panel gives false.
     */
    boolean hasSimpleSettings() {
        //Determine if this panel should offer simple mode options.
        for (SettingsEntry se : settingsEntries.values()) {
            if (se.isSimple()) {
                return true;
            }
        }

        return false;
    }

    String getTitle() {
        return title;
    }

    int getMnemonic() {
        return mnemonic;
    }

    ConfigurationTool getConfigurationTool() {
        return configurationTool;
    }

    void scrollToFirstAlertedOrFocusedField() {
    }

    /**
     * Each entry is handled on its own, so one exception is logged and does not stop the rest.
     */
    void enableAllComponents(boolean enable) {
        for (SettingsEntry se : settingsEntries.values()) {
            try {
                if (enable) {
                    se.enableComponent();
                } else {
                    se.disableComponent();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }

        }
    }


    // ******************************************
    //	Scrollable interface for this panel
    // ******************************************

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // A small preferred viewport leaves the surrounding scroll pane to decide the visible
        // size.
        return new Dimension(50, 30);
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect,
                                          int orientation,
                                          int direction) {
        // Each scroll step moves 40 pixels.
        return 40;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation,
                                           int direction) {
        // Paging also moves 40 pixels, the same as a single step.
        return 40;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Not tracking the viewport width lets a horizontal scroll bar appear when the fields are
        // wider than the window.
        return false;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Not tracking the height keeps the panel at its full height, and the vertical scroll bar
        // shows the rest.
        return false;
    }

    /*
	 * Set visible components width to match the 'Main' window width.
	 * This needs to be triggered when the 'Main' window gets resized.
	 */
    void setComponentWidthToMatchWindowWidth(double windowWidth) {
        // Leaves 100 pixels of margin. The field width comes from the first entry's label, so a
        // 900-pixel window with a 200-pixel label gives 600. If that label has no width yet,
        // desiredWidth equals panelWidth.
        double panelWidth = windowWidth - 100;

        double desiredWidth = 0;

        for (SettingsEntry se : settingsEntries.values()) {
            //Calculate desired width for all fields in panel
            if (desiredWidth == 0) {
                double labelWidth = se.getLabelComponent().getSize().getWidth();

                desiredWidth = panelWidth - labelWidth;
            }

            //Get component height
            JComponent component = null;
            // Only text, password and combo inputs are resized; check boxes keep their own size.
            if (se.getType() == SettingsEntry.EntryType.FIELD) {
                component = se.getTextComponent();
            } else if (se.getType() == SettingsEntry.EntryType.PASSWD) {
                component = se.getPasswordComponent();
            } else if (se.getType() == SettingsEntry.EntryType.COMBO) {
                component = se.getComboComponent();
            }

            //Set new size
            if (component != null) {
                double height = component.getSize().getHeight();

                // Components without a height, which are not laid out yet, keep their preferred
                // size until the next resize.
                if (desiredWidth > 0 && height > 0) {
                    component.setPreferredSize(new Dimension((int) desiredWidth, (int) height));
                }
                component.invalidate();
            }
        }
    }
}
