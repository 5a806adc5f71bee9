/*
 * Builds XML screen descriptions for an admin editor from an application's configuration metadata
 * and values, and writes the editor's changes back into that configuration. A generator holds a
 * working Config loaded from the instance's config store. While an object is being edited it can
 * also hold a temporary clone, and config() returns that clone instead of the working config;
 * makeTempBeWorkingConfig promotes the clone and useWorkingConfig drops it. Screen output starts
 * at generateScreenXML and recurses through handleEntry, handleNode and handleRefKey, appending
 * indented elements to one StringBuffer and collecting deduplicated error elements in another.
 * Edit methods rewrite config subtrees as XML, and save writes the working config to the store and
 * pushes chosen subtrees into the running application. Serialization stores the configs as UTF-8
 * XML text, so init() must run after deserialization to rebuild them.
 */
package com.renrevia.admin;

import com.renrevia.config.ApplicationConfig;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigEmptySourceException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigParseException;
import com.renrevia.config.ConfigRequiredElementsMissingException;
import com.renrevia.config.ConfigSaveException;
import com.renrevia.config.ConfigStore;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.config.Source;
import com.renrevia.config.Type;
import com.renrevia.config.controllers.PasswordController;
import com.renrevia.config.sources.RootNodeWriter;
import com.renrevia.config.sources.StringSource;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.security.StandardPermission;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Serializable by hand: writeObject and readObject below define the stream format, and the Config
 * fields are transient because they travel as XML strings.
 */
public class ScreenObjectGenerator implements Serializable {
    private static final long serialVersionUID = 8100L;
    /**
     * Working configuration that config() returns while _usingWorkingConfig is true. It is rebuilt
     * from _configString by init() after deserialization.
     */
    private transient Config _config = null;
    /**
     * Clone of the working config that config() returns while _usingWorkingConfig is false. It is
     * null whenever the working config is in use.
     */
    private transient Config _tempConfig = null;
    private String _appName = null;
    /**
     * Filled only by readObject, and read by init() to rebuild _config. _tempConfigString plays
     * the same part for _tempConfig.
     */
    private String _configString = null;
    private String _tempConfigString = null;
    /**
     * Key of the object being edited in the temporary config, or null when none is. A null value
     * makes expectedObjectInTempState accept any object.
     */
    private String _objectInTempState = null;
    /**
     * Built lazily by getPrintNames from the working config. Transient, so it is rebuilt on first
     * use after deserialization.
     */
    private transient PrintNames __printnames = null;
    private boolean _usingWorkingConfig = true;
    private boolean _debug = false;
    private boolean _unsavedChanges = false;
    /**
     * True when getFileConfig had to create a new store entry for this application because the
     * existing one was empty.
     */
    private boolean _createdNewFileSource = false;
    private boolean _showAdvancedp = false;
    /**
     * Stack of (key, XML) snapshots. pushRollback adds to it, and revertRollback, popRollback and
     * existsInRollback read from it. It is serialized as an ordinary object.
     */
    Rollback _rollback = null;

    private static final String NAME_STRING = "name";
    private static final String TYPE_STRING = "type";
    private static final String REQUIRED_STRING = "required";
    private static final String KEY_STRING = "key";
    /**
     * When an entry's useAsName equals this marker, buildDisplayValue uses the item's own value as
     * its display name instead of reading a named field.
     */
    private static final String VALUE_STRING = "#value";
    /**
     * When chosen as useAsName, buildDisplayValue takes the display name from the last argument of
     * the item's resolved key. It is the default for map entries.
     */
    private static final String AGGREGATE_STRING = "#aggregateId";
    private static final String QUICKSTART_STRING = "quickstart";
    private static final String ADVANCED_STRING = "advanced";
    private static final String INDEX_STRING = "index";
    /**
     * Suffix of the synthetic field that handleNode emits for each map item so the user can edit
     * the item's key. isRenameRequest and renameObjects recognise keys that end with it.
     */
    public static final String _NAMEFROMPARENT = "namefromparent";
    private static final String _KEYNAME = "Item Name";
    /**
     * Top-level map of named service configurations that generateServiceConfigsXML turns into
     * option elements.
     */
    private static final Key _SERVICE_CONFIG_KEY;
    private static final String _DESCRIPTION = "description";

    static {
        new String(
                "$Id: ScreenObjectGenerator.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); //$NON-NLS-1$

        _SERVICE_CONFIG_KEY = new Key("serviceConfiguration"); //$NON-NLS-1$
    }

    /**
     * The file config is loaded before _debug is assigned, so no debug output from getFileConfig
     * appears during construction. Any ConfigException from loading propagates to the caller.
     */
    public ScreenObjectGenerator(String appName, boolean debug)
            throws ConfigException {
        this._appName = appName;
        System.out.println("SOG for " + this._appName); //$NON-NLS-1$
        this._config = getFileConfig();
        // force an override of the application config to ensure
        // that system command line config
        // overrides don't get lost. don't care if it fails
        this._config = getFileConfig();
        try {
            Instance.getInstance().applyConfigOverrides(
                    "AdminTool( " + this._appName + "): reading ", //$NON-NLS-1$ //$NON-NLS-2$
                    this._config);

        } catch (Exception ex) {
        }
        // The flags are reset after loading, so construction always begins in working-config mode
        // with no unsaved changes and an empty rollback stack.
        this._unsavedChanges = false;
        this._showAdvancedp = false;
        this._debug = debug;
        this._tempConfig = null;
        this._usingWorkingConfig = true;
        this._rollback = new Rollback();
    }

    /**
     * Creates the PrintNames helper on first call from the current working config. If that fails,
     * the error is logged, the field stays null and the next call tries again.
     */
    private PrintNames getPrintNames() {
        if (this.__printnames == null) {
            try {
                this.__printnames = new PrintNames(this._config);
            } catch (ConfigException ex) {
                Execution.context().log().event(0,
                        "ADMIN_CONFIG_EXCEPTION", ex); //$NON-NLS-1$
            }
        }
        return this.__printnames;
    }

    public void setDebugging(boolean val) {
        this._debug = val;
    }

    /**
     * Same as the three-argument form with an empty prefix.
     */
    public static void addError(StringBuffer errors, Throwable t) {
        addError(errors, t, ""); //$NON-NLS-1$
    }

    /**
     * The prefix is not escaped; only the translated message goes through XMLUtil.escapeXML. An
     * identical error element already in the buffer is not appended again, so a failure repeated
     * for many list or map items shows up once on the screen.
     */
    public static void addError(StringBuffer errors, Throwable t, String prefix) {
        String text = "<error>" + prefix //$NON-NLS-1$
                + XMLUtil.escapeXML(getErrorMessage(t)) + " </error>"; //$NON-NLS-1$
        if (errors.indexOf(text) < 0) {
            errors.append(text);
        }
    }

    /**
     * Rebuilds the transient configs from the XML strings that readObject restored. A config that
     * is already set, or whose string is null, is left alone. Any failure is wrapped in an
     * IOException whose cause is the original exception.
     */
    public void init() throws IOException {

        if (this._debug) {
            System.out.println("***************** DEBUG = " + this._debug); //$NON-NLS-1$
        }

        try {
            if (this._debug) {
                System.out.println("INITIALIZING GENERATOR"); //$NON-NLS-1$
            }

            if (this._config == null) {

                if (this._configString == null) {
                    this._config = null;
                } else {
                    if (this._debug) {
                        System.out.println("CREATING CONFIG FROM STRING"); //$NON-NLS-1$
                    }

                    // Each rebuilt config gets the instance's config store, the same one
                    // getFileConfig uses, so that later store-related calls have a store to use.
                    ConfigStore cs = Instance.getInstance().getConfigStore();
                    this._config = new ApplicationConfig(this._appName,
                            new StringSource(this._configString, null));
                    this._config.setConfigStore(cs);

                    if (this._debug) {
                        System.out.println("CONFIG = " + this._config); //$NON-NLS-1$
                    }

                }

                if ((this._config == null) && (this._debug)) {
                    System.out.println("\tCONFIGSTRING = " + this._configString); //$NON-NLS-1$
                }
            }

            if (this._tempConfig == null) {

                if (this._tempConfigString == null) {
                    this._tempConfig = null;
                } else {
                    if (this._debug) {
                        System.out.println("CREATING TEMPCONFIG FROM STRING"); //$NON-NLS-1$
                    }

                    ConfigStore cs = Instance.getInstance().getConfigStore();
                    this._tempConfig = new ApplicationConfig(this._appName,
                            new StringSource(this._tempConfigString, null));
                    this._tempConfig.setConfigStore(cs);

                    if (this._debug) {
                        System.out.println("TEMPCONFIG = " + this._tempConfig); //$NON-NLS-1$
                    }

                }

                if ((this._tempConfig == null) && (this._debug)) {
                    System.out.println("TEMPSTRING = " //$NON-NLS-1$
                            + this._tempConfigString);
                }
            }

        } catch (Exception e) {
            IOException ioe = new IOException("Unable to get previous state. " //$NON-NLS-1$
                    + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }

    }

    /**
     * Returns the XML that the config's source currently holds. writeObject uses it to serialize
     * both configs.
     */
    private String getXML(Config config) throws ConfigException {
        Source src = config.getSource();
        return src.getXML();
    }

    /**
     * Stream layout: the application name as UTF, then three blocks for the working config, the
     * temp config and _objectInTempState, each an int byte length (-1 for null) followed by UTF-8
     * bytes, then five booleans and the rollback object. readObject must read them in exactly this
     * order. Lengths count bytes, not chars, so "é" is written as length 2 followed by two bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            out.writeUTF(this._appName);

            if (this._config == null) {
                out.writeInt(-1);
            } else {
                byte[] b = getXML(this._config).getBytes("UTF-8"); //$NON-NLS-1$
                out.writeInt(b.length);
                out.write(b);
            }

            if (this._tempConfig == null) {
                out.writeInt(-1);
            } else {
                byte[] b = getXML(this._tempConfig).getBytes("UTF-8"); //$NON-NLS-1$
                out.writeInt(b.length);
                out.write(b);
            }

            if (this._objectInTempState == null) {
                out.writeInt(-1);
            } else {
                byte[] b = this._objectInTempState.getBytes("UTF-8"); //$NON-NLS-1$
                out.writeInt(b.length);
                out.write(b);
            }

            out.writeBoolean(this._usingWorkingConfig);
            out.writeBoolean(this._debug);
            out.writeBoolean(this._unsavedChanges);
            out.writeBoolean(this._showAdvancedp);
            out.writeBoolean(this._createdNewFileSource);
            out.writeObject(this._rollback);
        } catch (ConfigException e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Reads the layout written by writeObject, field for field. The configs come back only as
     * strings, and _config and _tempConfig stay null until init() runs. A length of -1 leaves the
     * matching string null.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        this._appName = in.readUTF();

        int count = in.readInt();

        if (count >= 0) {
            byte[] b = new byte[count];
            in.readFully(b);
            this._configString = new String(b, "UTF-8"); //$NON-NLS-1$
        }

        count = in.readInt();

        if (count >= 0) {
            byte[] b = new byte[count];
            in.readFully(b);
            this._tempConfigString = new String(b, "UTF-8"); //$NON-NLS-1$
        }

        count = in.readInt();

        if (count >= 0) {
            byte[] b = new byte[count];
            in.readFully(b);
            this._objectInTempState = new String(b, "UTF-8"); //$NON-NLS-1$
        }

        this._usingWorkingConfig = in.readBoolean();
        this._debug = in.readBoolean();
        this._unsavedChanges = in.readBoolean();
        this._showAdvancedp = in.readBoolean();
        this._createdNewFileSource = in.readBoolean();
        this._rollback = (Rollback) in.readObject();
    }

    private Config getConfig() {
        return this._config;
    }

    /**
     * Copies the working config through the ApplicationConfig copy constructor. On any failure it
     * logs and returns null, so callers such as useTempConfig and existsInRollback can receive
     * null.
     */
    public Config getConfigClone() {
        try {
            return new ApplicationConfig(this._config);
        } catch (Exception e) {
            Execution.context().log().event(0,
                    "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
        }
        return null;
    }

    public String objectInTempState() {
        return this._objectInTempState;
    }

    /**
     * Comparison ignores case, so "Email" matches "email". When no object is held in temp state,
     * every object is accepted.
     */
    public boolean expectedObjectInTempState(String object) {
        if (this._objectInTempState == null) {
            return true;
        }
        return this._objectInTempState.equalsIgnoreCase(object);
    }

    public boolean usingWorkingConfig() {
        if (this._debug) {
            System.out.println("TEST FOR USING WORKING CONFIG = " //$NON-NLS-1$
                    + this._usingWorkingConfig);
        }
        return this._usingWorkingConfig;
    }

    /**
     * The clone is taken from _config directly, before the flag flips, so it always copies the
     * working config even if a temporary one was already active. After this call every edit made
     * through config() lands in the clone.
     */
    public void useTempConfig(String object) {
        this._objectInTempState = object;
        this._tempConfig = getConfigClone();
        if (this._debug) {
            System.out.println("COMMAND TO USE TEMPCONFIG = " //$NON-NLS-1$
                    + this._tempConfig + " USEWORKING = FALSE"); //$NON-NLS-1$
        }
        this._usingWorkingConfig = false;
    }

    public void useWorkingConfig() {
        this._objectInTempState = null;
        this._tempConfig = null;
        this._usingWorkingConfig = true;
        if (this._debug) {
            System.out.println("COMMAND TO USE WORKINGCONFIG = " //$NON-NLS-1$
                    + this._config + " USEWORKING = TRUE"); //$NON-NLS-1$
        }
    }

    /**
     * The clone replaces the working config, and useWorkingConfig then clears the temp fields.
     * From here on config() returns the former clone.
     */
    public void makeTempBeWorkingConfig() {
        this._config = this._tempConfig;
        if (this._debug) {
            System.out.println("COMMAND TO MAKE TEMPCONFIG WORKINGCONFIG"); //$NON-NLS-1$
        }
        useWorkingConfig();
    }

    Config getWorkingConfig() {
        return this._config;
    }

    /**
     * In working mode a null config is reloaded from the store, and failures are only logged, so
     * null can still come back. In temp mode _tempConfig is returned as it is, which may be null.
     */
    Config config() {
        if (this._usingWorkingConfig) {
            if (this._config == null) {
                System.err
                        .println("FAILURE.  CONFIG IS NULL.  SHOULD NEVER HAPPEN. RELOADING"); //$NON-NLS-1$
                try {
                    this._config = getFileConfig();
                } catch (Exception e) {
                    Execution.context().log().event(0,
                            "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
                }
            }
            return this._config;
        }

        return this._tempConfig;
    }

    /**
     * Opens the application's stored config source. If the store reports it empty, the store
     * creates an entry for the application, seeds it by saving the current execution's config
     * source, and reads it back. _createdNewFileSource records which path was taken. Other
     * ConfigExceptions propagate to the caller.
     */
    private Config getFileConfig() throws ConfigException {
        Config fileConfig = null;
        Source source = null;
        try {
            ConfigStore cs = Instance.getInstance().getConfigStore();
            source = cs.getSource(this._appName, -1);
            fileConfig = new ApplicationConfig(this._appName, source);
            fileConfig.setConfigStore(cs);
            this._createdNewFileSource = false;
            if (this._debug) {
                System.out
                        .println("***********\n************\nOPENING EXISTING CONFIG " + source); //$NON-NLS-1$
            }

        } catch (ConfigEmptySourceException ex) {
            ConfigStore cs = Instance.getInstance().getConfigStore();
            cs.create(this._appName);

            source = Execution.context().config().getSource();
            cs.save(this._appName, source, -1);
            source = cs.getSource(this._appName, -1);
            fileConfig = new ApplicationConfig(this._appName, source);
            fileConfig.setConfigStore(cs);
            this._createdNewFileSource = true;
            if (this._debug) {
                System.out
                        .println("***********\n************\nCREATED NEW CONFIG " + source); //$NON-NLS-1$
            }

        }
        return fileConfig;
    }

    /**
     * Translates the given throwable into a readable error message.
     * 
     * @param e
     *            the given error throwable object
     * @return String
     */
    public static String getErrorMessage(Throwable e) {
        // If the formatter itself throws, the failure is logged and a fallback message is built
        // from the caught throwable with RenreviaException.getFirstAndLastMessage.
        try {
            PrettyErrorFormatter errorFormatter = new PrettyErrorFormatter();
            return errorFormatter.translate(e);
        } catch (Throwable t) {
            Execution.context().log().event(0,
                    "ADMIN_EXCEPTION", t); //$NON-NLS-1$
            return RenreviaException.getFirstAndLastMessage(t);
        }
    }

    /**
     * Validates an object by reading it from the current config while the execution context
     * temporarily points at that config. It returns null when the read succeeds and a readable
     * message when it fails. The method is synchronized because it swaps the context's config, and
     * the finally block puts the previous config back whenever one was obtained.
     */
    public synchronized String problemWithObject(String object) {

        Config oldConfig = null;
        try {
            oldConfig = Execution.context().config();
            Config currentConfig = config();
            ArchExecution.context().setConfig(currentConfig);

            if (this._debug) {
                System.out.println("IN PROBLEM WITH OBJECT = " + object); //$NON-NLS-1$
            }
            if (this._debug) {
                System.out.println("XML BEFORE VALIDATING GET: " //$NON-NLS-1$
                        + RootNodeWriter.getXML(config(), object));
            }

            // The value is discarded; this call is made only for the exceptions it raises when the
            // object is invalid or incomplete.
            currentConfig.get(new Key(object));

        } catch (Exception e) {
            if (this._debug) {
                Execution.context().log().event(0,
                        "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
            }
            return getErrorMessage(e);
        } finally {
            if (oldConfig != null) {
                ArchExecution.context().setConfig(oldConfig);
            }
        }
        return null;
    }

    public void clearStorage() {
        if (config() != null) {
            config().clearStorage();
        }
    }

    public boolean isCurrentVersion() throws ConfigException {
        return config().isCurrentVersion();
    }

    public boolean unsavedChanges() {
        return this._unsavedChanges;
    }

    public boolean createdNewFileSource() {
        return this._createdNewFileSource;
    }

    public boolean showAdvanced() {
        return this._showAdvancedp;
    }

    private void setUnsavedChanges(boolean unsavedChanges) {
        this._unsavedChanges = unsavedChanges;
    }

    public void setShowAdvanced(boolean value) {
        this._showAdvancedp = value;
    }

    /**
     * A false flag produces no attribute at all, so the XML carries only true flags. For example,
     * genAttr("required", true) gives ` required="true" ` and genAttr("required", false) gives "".
     */
    public static String genAttr(String attribute, boolean bool) {
        if (!bool) {
            return ""; //$NON-NLS-1$
        }
        return genAttr(attribute, Boolean.toString(bool));
    }

    /**
     * Pads the attribute with spaces so results can be concatenated directly. The value is
     * inserted as is, so callers must escape it. A null attribute or value yields "", which
     * callers use to omit optional attributes such as list-object.
     */
    public static String genAttr(String attribute, String value) {
        if ((attribute == null) || (value == null)) {
            return ""; //$NON-NLS-1$
        }
        return " " + attribute + "=\"" + value + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Builds the key from template and selector, wraps the recursive output of its metadata entry
     * in a screen element, and starts at depth 1 so the entry keeps the key unchanged. It returns
     * null only when checkPermissions is set and the top entry fails hasPermission.
     */
    public String generateScreenXML(String keyTemplate, String keySelector,
            boolean checkPermissions, StringBuffer errors)
            throws ConfigException {

        Key key = new Key(keyTemplate, keySelector);
        Entry metaEntry = config().getMetadata(key);

        StringBuffer buf = new StringBuffer();
        buf.append("<screen " + genAttr(NAME_STRING, XMLUtil.escapeXML(key.toString())) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        boolean permission = handleEntry(key.toString(), metaEntry, buf, 1,
                false, checkPermissions, errors);
        if (permission) {
            buf.append("</screen>"); //$NON-NLS-1$
        } else {
            // user does not have access to the config area being requested
            return null;
        }

        return buf.toString();
    }

    /**
     * Any failure while reading the object's metadata counts as no permission.
     */
    private boolean hasPermission(String object) {
        try {
            Entry metaEntry = config().getMetadata(new Key(object));
            return hasPermission(metaEntry);
        } catch (Exception e) {
            if (this._debug) {
                System.err.println("DENYING ACCESS TO " + object //$NON-NLS-1$
                        + " COULDN'T GET METADATA."); //$NON-NLS-1$
                Execution.context().log().event(0,
                        "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
            }
            return false;
        }
    }

    /**
     * Access needs two things: the entry must be administrable, and it must either name no admin
     * role or the execution context must grant the role. The role name is upper-cased before the
     * check, so a role of "admin" is tested as StandardPermission "ADMIN".
     */
    private boolean hasPermission(Entry metaEntry) {
        boolean administrable = metaEntry.administrable();
        String requiredPermission = metaEntry.adminRole();
        if ((administrable)
                && ((requiredPermission == null) || Execution
                        .context()
                        .hasAccess(
                                new StandardPermission(requiredPermission
                                        .toUpperCase())))) {
            return true;
        }
        return false;
    }

    /**
     * Central dispatcher of screen generation. It works out the entry's key, emits hidden inputs
     * for fixed defaults, applies the permission check, sends scalars with a refKey to a select
     * list, and otherwise renders by kind: 0 scalar, 1 map, 2 list. It returns false only when
     * permission is refused, and in that case nothing has been written.
     */
    private boolean handleEntry(String parentkey, Entry metaEntry,
            StringBuffer buf, int depth, boolean childIsParent,
            boolean checkPermissions, StringBuffer errors)
            throws ConfigException {

        int kind = metaEntry.kind();
        Type type = metaEntry.type();
        String typeName = type.name();

        String validvalues = metaEntry.refKey();
        boolean advanced = metaEntry.advanced();
        boolean quickstart = metaEntry.quickstart();
        boolean inlineEdit = metaEntry.inlineEdit();

        String mykey = parentkey;
        // A child's name is appended only below depth 1 and only when the caller has not already
        // passed the item's full key. For example, parent "email" with child "host" at depth 2
        // becomes "email.host", while a list item passed as "servers[0]" with childIsParent true
        // stays "servers[0]".
        if ((depth > 1) && (!childIsParent)) {
            mykey = mykey + "." + metaEntry.name(); //$NON-NLS-1$
        }
        boolean administrable = metaEntry.administrable();

        boolean required = metaEntry.required();

        String defaultVal = metaEntry.defaultValue();

        // hidden fields to set some non-administrable values required by this
        // one
        if (!administrable && (defaultVal != null)) {
            // Only scalars (kind 0) can carry a fixed default as a hidden input. This branch
            // returns before the permission check, so the hidden value is emitted even for users
            // who cannot administer the entry.
            if (kind == 0) {
                indent(buf, depth);
                buf.append("<input " + genAttr(KEY_STRING, XMLUtil.escapeXML(mykey)) + genAttr(TYPE_STRING, "hidden") + genAttr(QUICKSTART_STRING, true) + genAttr("value", XMLUtil.escapeXML(defaultVal)) + "/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }
            System.err
                    .println("IGNORING DEFAULT VALUE ON COMPLEX OBJECT: " + mykey); //$NON-NLS-1$
        }

        // don't read or alter anything that the user doesn't have permission
        // to see
        if (checkPermissions && !hasPermission(metaEntry)) {
            return false;
        }

        if ((validvalues != null) && (validvalues.length() > 0)) {
            // A relative refKey is resolved against the parent key. The first dot stays with the
            // remainder, and each further leading dot lowers the subKey argument by one. ".x"
            // gives subKey(0) followed by ".x"; "..x" gives subKey(-1) followed by ".x".
            if (validvalues.startsWith(".")) { //$NON-NLS-1$
                Key tmpKey = new Key(parentkey);
                int subkey = 0;
                for (int i = 1; (i < validvalues.length())
                        && (validvalues.charAt(i) == '.'); ++i) {
                    --subkey;
                }
                Key subKey = tmpKey.subKey(subkey);
                validvalues = subKey.toString()
                        + validvalues.substring(-subkey);
            }

            // A scalar with a refKey is shown only as a choice among the referenced collection's
            // items. Maps and lists with a refKey carry on below and use validvalues for their
            // item labels.
            if (kind == 0) {
                handleRefKey(mykey, metaEntry, validvalues, buf, depth,
                        checkPermissions, errors);
                return true;
            }
        }

        if (typeName == null) {
            typeName = "unknown"; //$NON-NLS-1$
        }

        String thisPrintName = getPrintNames().getPrintName(metaEntry);

        switch (kind) {
        case 0: // scalar
            handleNode(mykey, metaEntry, buf, depth, checkPermissions, errors);
            break;

        case 1: // map
            indent(buf, depth);
            buf.append("<map-editor " + genAttr(KEY_STRING, XMLUtil.escapeXML(mykey)) + genAttr(NAME_STRING, thisPrintName) + genAttr(TYPE_STRING, typeName) + genAttr(REQUIRED_STRING, required) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(ADVANCED_STRING, advanced) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$

            // An absent or unreadable map gives an empty map-editor. A NullPointerException is
            // ignored silently, and any other failure is added to errors.
            Map map = null;
            try {
                Key mapkey = new Key(mykey);
                map = (Map) config().getRaw(mapkey);
            } catch (NullPointerException ne) {

            } catch (Exception e) {
                if (this._debug) {
                    Execution.context().log().event(0,
                            "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
                }
                addError(errors, e);
            }
            if (map != null) {
                Iterator it = map.keySet().iterator();

                while (it.hasNext()) {
                    String thiskey = (String) it.next();
                    // Each map item is addressed as collection[key], for example "servers[main]".
                    // That string is the key used for its label, its inline editor and its value
                    // element.
                    String mapItemKey = mykey + "[" + thiskey + "]"; //$NON-NLS-1$ //$NON-NLS-2$

                    String printname = buildDisplayValue(mapItemKey, metaEntry,
                            validvalues);
                    indent(buf, depth + 1);

                    // Inline editing nests the item's editor inside the entry. Without a refKey
                    // the item's own metadata is rendered recursively, two levels deeper, with
                    // childIsParent set so the item key is not extended.
                    if (inlineEdit) {
                        buf.append("<inline-value " + genAttr(KEY_STRING, XMLUtil.escapeXML(mapItemKey)) + genAttr(NAME_STRING, XMLUtil.escapeXML(printname)) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        if ((validvalues == null) || (validvalues.length() == 0)) {
                            Entry mapItemMetaEntry = config().getMetadata(
                                    new Key(mapItemKey));
                            handleEntry(mapItemKey, mapItemMetaEntry, buf,
                                    depth + 2, true, checkPermissions, errors);
                        } else {
                            // it has a refKey, so we want to show the entire
                            // selection list.
                            // note that it is the parent's metaentry that
                            // needs to be sent for validval processing
                            handleRefKey(mapItemKey, metaEntry, validvalues,
                                    buf, depth, checkPermissions, errors);
                        }
                        indent(buf, depth + 1);
                        buf.append("</inline-value>\n"); //$NON-NLS-1$
                    } else {
                        buf.append("<value " + genAttr(KEY_STRING, XMLUtil.escapeXML(mapItemKey)) + ">" + XMLUtil.escapeXML(printname) + "</value>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }

            indent(buf, depth);
            buf.append("</map-editor>\n"); //$NON-NLS-1$
            break;

        case 2: // list
            indent(buf, depth);

            buf.append("<list-editor " + genAttr(KEY_STRING, XMLUtil.escapeXML(mykey)) + genAttr(NAME_STRING, thisPrintName) + genAttr(TYPE_STRING, typeName) + genAttr(ADVANCED_STRING, advanced) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(REQUIRED_STRING, required) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$

            List list = null;
            // A size of -1 means the list could not be read. The loop then has no upper bound and
            // ends only when the exists check below finds no element at the next index.
            int size = -1;
            try {
                Key listkey = new Key(mykey);
                list = (List) config().getRaw(listkey);
                if (list != null) {
                    size = list.size();
                }
            } catch (ConfigRequiredElementsMissingException rem) {
                // ignore.
            } catch (NullPointerException ne) {
            } catch (Exception e) {
                if (this._debug) {
                    Execution.context().log().event(0,
                            "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
                }
                addError(errors, e);
            }

            for (int i = 0; ((size < 0) || (i < size)); ++i) {
                String myindexkey = mykey + "[" + i + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                String valuename = myindexkey;
                // Fallback label: the text after the last dot of the index key. For
                // "mail.servers[2]" it is "servers[2]", and it is used if buildDisplayValue fails.
                int lastdot = myindexkey.lastIndexOf("."); //$NON-NLS-1$
                if (lastdot >= 0) {
                    valuename = myindexkey.substring(lastdot + 1);
                }

                try {
                    // Stops at the first missing index. Exceptions from this check do not stop the
                    // loop; NullPointerExceptions are ignored and others are recorded in errors.
                    if (!config().exists(new Key(myindexkey))) {
                        break;
                    }
                } catch (NullPointerException ne) {
                } catch (Exception e) {
                    if (this._debug) {
                        Execution.context().log().event(0,
                                "ADMIN_CONFIG_EXCEPTION", e); //$NON-NLS-1$
                    }
                    addError(errors, e);
                }

                // A failure here is printed only in debug mode and is not added to errors, and
                // valuename keeps the fallback computed above.
                try {
                    valuename = buildDisplayValue(myindexkey, metaEntry,
                            validvalues);
                } catch (Exception e) {
                    String errorText = getErrorMessage(e);

                    errorText = "Problem getting name of " + myindexkey + ". " //$NON-NLS-1$ //$NON-NLS-2$
                            + XMLUtil.escapeXML(errorText);
                    if (this._debug) {
                        System.err.println("ERROR: " + errorText); //$NON-NLS-1$
                    }
                }

                indent(buf, depth + 1);

                if (inlineEdit) {
                    Entry listItemMetaEntry = config().getMetadata(
                            new Key(myindexkey));

                    buf.append("<inline-value " + genAttr(KEY_STRING, XMLUtil.escapeXML(myindexkey)) + genAttr(NAME_STRING, XMLUtil.escapeXML(valuename)) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    if ((validvalues == null) || (validvalues.length() == 0)) {
                        handleEntry(myindexkey, listItemMetaEntry, buf,
                                depth + 2, true, checkPermissions, errors);
                    } else {
                        // it has a refKey, so we want to show the entire
                        // selection list.
                        // note that it is the parent's metaentry that needs
                        // to be sent for validval processing.
                        handleRefKey(myindexkey, metaEntry, validvalues, buf,
                                depth, checkPermissions, errors);
                    }
                    indent(buf, depth + 1);
                    buf.append("</inline-value>\n"); //$NON-NLS-1$
                } else {
                    buf.append(
                            "<value " + genAttr(KEY_STRING, XMLUtil.escapeXML(myindexkey)) + ">" + XMLUtil.escapeXML(valuename) + "</value>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            indent(buf, depth);
            buf.append("</list-editor>\n"); //$NON-NLS-1$
            break;

        default:
            // A metadata kind other than 0, 1 or 2 aborts the whole screen with a
            // ConfigParseException.
            throw new ConfigParseException(null,
                    "Unknown metatype: " + kind + " for " //$NON-NLS-1$ //$NON-NLS-2$
                            + metaEntry.printName());

        }
        return true;
    }

    /**
     * Renders a select element whose options come from the collection that validvalues names. The
     * key is prefixed with "ref-" so the form can tell reference choices from plain inputs. A
     * comma after the first character means several target collections, and those go to
     * handleMultipleRefKeys.
     */
    private void handleRefKey(String parentkey, Entry metaEntry,
            String validvalues, StringBuffer buf, int depth,
            boolean checkPermissions, StringBuffer errors)
            throws ConfigException {

        String mykey = parentkey;

        String thisPrintName = getPrintNames().getPrintName(metaEntry);

        Type type = metaEntry.type();
        String typeName = type.name();
        boolean required = metaEntry.required();
        boolean quickstart = metaEntry.quickstart();
        if (typeName == null) {
            typeName = "unknown"; //$NON-NLS-1$
        }
        String listObject = validvalues;

        if (validvalues.indexOf(",") > 0) { //$NON-NLS-1$
            handleMultipleRefKeys(parentkey, metaEntry, validvalues, buf,
                    depth, checkPermissions, errors);
        } else {

            Key key = new Key(listObject);
            Entry listMetaEntry = config().getMetadata(key);
            // The advanced flag comes from the target collection's metadata, while name, type,
            // required and quickstart come from the referencing entry.
            boolean advanced = listMetaEntry.advanced();

            // This check uses the target collection's own metadata and runs whether or not
            // checkPermissions is set. When it fails, genAttr drops the list-object attribute.
            if (!hasPermission(listObject)) {
                // special code to tell the form to NOT show the editing button
                listObject = null;
            }

            indent(buf, depth);
            buf.append("<select " + genAttr(KEY_STRING, "ref-" + XMLUtil.escapeXML(mykey)) + genAttr(NAME_STRING, thisPrintName) + genAttr(TYPE_STRING, typeName) + genAttr(ADVANCED_STRING, advanced) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(REQUIRED_STRING, required) + genAttr("list-object", listObject) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
            // Option failures leave the select open and still get it closed below. A
            // NullPointerException is only logged in debug mode, while other failures are also
            // reported in errors.
            try {
                addRefKeyOptions(mykey, metaEntry, false, validvalues, buf,
                        depth + 1, errors);
            } catch (NullPointerException ne) {
                if (this._debug) {
                    System.err.println("UNABLE TO GET REFKEY LIST"); //$NON-NLS-1$
                    Execution.context().log().event(0,
                            "ADMIN_EXCEPTION", ne); //$NON-NLS-1$
                }
            } catch (Exception e) {
                if (this._debug) {
                    Execution.context().log().event(0,
                            "ADMIN_EXCEPTION", e); //$NON-NLS-1$
                }
                addError(errors, e);
            }

            indent(buf, depth);
            buf.append("</select>\n"); //$NON-NLS-1$
        }
    }

    /**
     * Emits one select per comma-separated target collection, all under the same "ref-" key, so
     * the form gets one list per possible source. For validvalues "users, groups" the tokens are
     * trimmed to "users" and "groups". Only the first select carries the choose-one note.
     */
    private void handleMultipleRefKeys(String parentkey, Entry metaEntry,
            String validvalues, StringBuffer buf, int depth,
            boolean checkPermissions, StringBuffer errors)
            throws ConfigException {
        String mykey = parentkey;
        // Required is forced off because with several selects only one of them can hold the value,
        // so the others must be allowed to stay empty.
        boolean required = false; // ignore "required" if we've got multiple

        StringTokenizer st = new StringTokenizer(validvalues, ","); //$NON-NLS-1$
        boolean first = true;
        while (st.hasMoreTokens()) {
            String listObject = st.nextToken().trim();
            Key key = new Key(listObject);
            Entry listMetaEntry = config().getMetadata(key);

            String thisPrintName = getPrintNames().getPrintName(listMetaEntry);

            boolean advanced = listMetaEntry.advanced();
            boolean quickstart = listMetaEntry.quickstart();
            Type type = listMetaEntry.type();
            String typeName = type.name();
            if (typeName == null) {
                typeName = "unknown"; //$NON-NLS-1$
            }

            // if it's a list or map, and it's not currently editable AND
            // empty, don't add a
            // selector for it. but if it's
            // administrable, or if it
            // has at least one child, show that option.
            if (!listMetaEntry.administrable()) {
                try {
                    Object values = config().getRaw(key);
                    boolean isList = RootNodeWriter.isList(config(), listObject);
                    if (isList) {
                        if ((values == null) || (((List) values).size() == 0)) {
                            System.out
                                    .println("ignoring non-administrable empty list " //$NON-NLS-1$
                                            + key);
                            continue;
                        }
                    } else if ((values == null)
                            || (((Map) values).size() == 0)) {
                        System.out
                                .println("ignoring non-administrable empty map " //$NON-NLS-1$
                                        + key);
                        continue;
                    }
                } catch (Exception e) {
                    addError(errors, e);
                    continue;
                }
            }

            String editableObject = listObject;
            if (!hasPermission(listObject)) {
                // special code to tell the form to NOT show the editing button
                editableObject = null;
            }

            indent(buf, depth);
            buf.append("<select " + genAttr(KEY_STRING, "ref-" + XMLUtil.escapeXML(mykey)) + genAttr(NAME_STRING, thisPrintName) + genAttr(TYPE_STRING, typeName) + genAttr("advanced", advanced) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(REQUIRED_STRING, required) + genAttr("list-object", editableObject)); //$NON-NLS-1$ //$NON-NLS-2$
            if (first) {
                buf.append(genAttr(
                        "note", "MULTIPLE_SELECTION_CHOOSE_ONE")); //$NON-NLS-1$ //$NON-NLS-2$
                first = false;
            }
            buf.append(">\n"); //$NON-NLS-1$

            try {
                // optional is true here, so every select in the group gets the "(none)" option.
                // The target's own metadata entry is passed instead of the referencing one.
                addRefKeyOptions(mykey, listMetaEntry, true, listObject, buf,
                        depth + 1, errors);
            } catch (NullPointerException ne) {
                if (this._debug) {
                    System.err.println("UNABLE TO GET REFKEY LIST"); //$NON-NLS-1$
                    Execution.context().log().event(0,
                            "ADMIN_EXCEPTION", ne); //$NON-NLS-1$
                }
            } catch (Exception e) {
                if (this._debug) {
                    Execution.context().log().event(0,
                            "ADMIN_EXCEPTION", e); //$NON-NLS-1$
                }
                addError(errors, e);
            }

            indent(buf, depth);
            buf.append("</select>\n"); //$NON-NLS-1$
        }
    }

    /**
     * Splits validvalues on commas and appends options from each target in order. A "(none)"
     * option with an empty value comes first when the caller marks the select optional, or when
     * the entry is a scalar that is not required. genAttr drops selected=false, so that option is
     * never marked selected.
     */
    private void addRefKeyOptions(String mykey, Entry metaEntry,
            boolean optional, String validvalues, StringBuffer buf, int depth,
            StringBuffer errors) {
        ArrayList refKeys = new ArrayList();

        if (validvalues != null) {
            StringTokenizer st = new StringTokenizer(validvalues, ","); //$NON-NLS-1$
            while (st.hasMoreTokens()) {
                refKeys.add(st.nextToken().trim());
            }
        }

        if ((optional)
                || ((metaEntry.kind() == 0) && (!metaEntry
                        .required()))) {
            // if we're showing more than one select for this object, we need
            // to allow this one to be unselected
            buf.append("<option " + genAttr("value", "") + genAttr("selected", false) + ">" + XMLUtil.escapeXML("(none)") //$NON-NLS-1$ //$NON-NLS-2$
                    + "</option>\n"); //$NON-NLS-1$
        }
        Iterator it = refKeys.iterator();

        while (it.hasNext()) {
            _addRefKeyOptions(mykey, metaEntry, (String) it.next(), buf, depth,
                    errors);
        }
    }

    /**
     * Appends one option per item of a single target collection. Read errors are recorded in
     * errors, and a null collection adds nothing. List options use "target[i]" as their value, and
     * their label falls back to that key string when no display name can be built.
     */
    private void _addRefKeyOptions(String mykey, Entry metaEntry,
            String validvalues, StringBuffer buf, int depth, StringBuffer errors) {
        Object values = null;

        boolean isList = false;
        try {
            values = config().getRaw(new Key(validvalues));
            isList = RootNodeWriter.isList(config(), validvalues);

        } catch (Exception e) {
            addError(errors, e);
        }
        if (values == null) {
            return;
        }
        if (isList) {
            List list = (List) values;
            int len = list.size();
            for (int i = 0; i < len; ++i) {
                String thisKeyString = validvalues + "[" + i + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                String printName = thisKeyString;
                try {
                    printName = buildDisplayValue(thisKeyString,
                            config().getMetadata(new Key(thisKeyString)), null);
                } catch (ConfigException ex) {
                    String errorText = getErrorMessage(ex);

                    errorText = "Problem getting name of " + thisKeyString + ". " //$NON-NLS-1$ //$NON-NLS-2$
                            + XMLUtil.escapeXML(errorText);
                    if (this._debug) {
                        System.err.println("ERROR: " + errorText); //$NON-NLS-1$
                    }
                }
                indent(buf, depth);
                buf.append("<option " + genAttr("value", thisKeyString) + genAttr("selected", isSelected(mykey, metaEntry, thisKeyString)) + ">" + XMLUtil.escapeXML(printName) + "</option>\n"); //$NON-NLS-1$ //$NON-NLS-2$

            }
        } else {
            Map map = (Map) values;

            // if there is ever a tie, we want to remove that dup
            // but we don't want to do it unless we have to.

            // so, we build a map so we can look up "real values", keyed to
            // printname*X*theirKey and
            // we build a list of seen printNames. When we see one that we've
            // already seen,
            // we add that to nonUniquePrintNames

            Map optionMap = new HashMap();
            Set seenPrintNames = new HashSet();
            Set nonUniquePrintNames = new HashSet();

            Iterator it = map.keySet().iterator();

            while (it.hasNext()) {
                String key = (String) it.next();

                String thisKeyString = validvalues + "[" + key + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                // For map items the label falls back to the bare map key, not the full key string.
                String printName = key;
                try {
                    printName = buildDisplayValue(thisKeyString,
                            config().getMetadata(new Key(thisKeyString)), null);

                } catch (ConfigException ex) {
                    String errorText = getErrorMessage(ex);

                    errorText = "Problem getting name of " + thisKeyString + ". " //$NON-NLS-1$ //$NON-NLS-2$
                            + XMLUtil.escapeXML(errorText);
                    if (this._debug) {
                        System.err.println("ERROR: " + errorText); //$NON-NLS-1$
                    }
                }
                indent(buf, depth);
                String text = "<option " //$NON-NLS-1$
                        + genAttr("value", XMLUtil.escapeXML(thisKeyString)) //$NON-NLS-1$
                        + genAttr("selected", isSelected(mykey, metaEntry, thisKeyString)) //$NON-NLS-1$
                        + ">" //$NON-NLS-1$
                        + XMLUtil.escapeXML(printName);

                // The sort key is printName*X*mapKey, so the TreeSet below orders options by
                // display name and then by key. Two keys "k1" and "k2" that both display as "Main"
                // give "Main*X*k1" and "Main*X*k2". The second sighting puts "Main" in
                // nonUniquePrintNames, so both options are written with their keys, as "Main (k1)"
                // and "Main (k2)".
                optionMap.put(printName + "*X*" + key, text); //$NON-NLS-1$
                if (seenPrintNames.contains(printName)) {
                    nonUniquePrintNames.add(printName);
                } else {
                    seenPrintNames.add(printName);
                }

            }
            if (optionMap.size() > 0) {

                Set sortedKeys = new TreeSet(optionMap.keySet());
                String[] keynames = (String[]) sortedKeys.toArray(new String[0]);
                int len = keynames.length;

                for (int i = 0; i < len; i++) {
                    String key = keynames[i];

                    // The text is split at the first divider. The part before it is the print name
                    // checked for duplicates, and the part after it is the map key shown in
                    // parentheses.
                    int divider = key.indexOf("*X*"); //$NON-NLS-1$

                    String printName = key.substring(0, divider);
                    String uniqueKey = key.substring(divider + 3);

                    String text = (String) optionMap.get(key);
                    buf.append(text);

                    if (nonUniquePrintNames.contains(printName)) {
                        buf.append(" (" + uniqueKey + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    buf.append("</option>\n"); //$NON-NLS-1$

                }
            }
        }
    }

    /**
     * Decides whether an option matches the entry's current value. The current value is the
     * resolved key of mykey, or the entry's default when nothing resolves; with neither present
     * nothing is selected. Equal key strings match. If they differ and both sides have leaf types,
     * the entry's default is compared with the option's string value. ConfigExceptions are logged
     * and count as not selected.
     */
    private boolean isSelected(String mykey, Entry metaEntry,
            String thisKeyString) {
        boolean rc = false;
        Key selectedKey = null;
        Key valueKey = null;
        String selectedValue = null;
        String valueValue = null;

        try {
            selectedKey = config().getKey(new Key(mykey));
            if (selectedKey == null) {
                if (mykey != null) {
                    selectedValue = config().getMetadata(new Key(mykey))
                            .defaultValue();
                }

                if (selectedValue == null) {
                    // nothing is selected;
                    return false;
                }
            } else {
                selectedValue = selectedKey.toString();
            }

            valueKey = config().getKey(new Key(thisKeyString));
            valueValue = valueKey.toString();

        } catch (ConfigException ex) {
            Execution.context().log().event(0,
                    "ADMIN_CONFIG_EXCEPTION", ex); //$NON-NLS-1$
            return false;
        }
        rc = valueValue.equals(selectedValue);
        if ((!rc) && (selectedKey != null)) {
            // maybe they have the same effective value
            try {
                Type selectedType = config().getMetadata(selectedKey).type();
                Type valueType = config().getMetadata(valueKey).type();
                if (selectedType.leaf() && valueType.leaf()) {
                    selectedValue = metaEntry.defaultValue();
                    valueValue = config().getString(valueKey);
                    rc = valueValue.equals(selectedValue);
                }

            } catch (ConfigException ex) {
                Execution.context().log().event(0,
                        "ADMIN_CONFIG_EXCEPTION", ex); //$NON-NLS-1$
                return false;
            }
        }

        return rc;
    }

    /**
     * Renders a scalar entry. A leaf becomes a single input holding its current value. A non-leaf
     * becomes a section that recurses into each child entry of its type with childIsParent false,
     * so every child key gets ".name" appended. Map items also get an editable field for their own
     * key.
     */
    private void handleNode(String parentkey, Entry metaEntry, StringBuffer buf,
            int depth, boolean checkPermissions, StringBuffer errors)
            throws ConfigException {
        String thisPrintName = getPrintNames().getPrintName(metaEntry);

        Type type = metaEntry.type();
        List children = type.children();
        boolean isLeaf = type.leaf();
        String typeName = type.name();

        boolean required = metaEntry.required();
        boolean advanced = metaEntry.advanced();
        boolean quickstart = metaEntry.quickstart();
        String defaultVal = metaEntry.defaultValue();

        if (typeName == null) {
            typeName = "unknown"; //$NON-NLS-1$
        }

        String mykey = parentkey;

        if (mykey.endsWith("]")) { //$NON-NLS-1$

            String mapname = getCollectionName(mykey);
            if (mapname != null) {

                String keyname = getElementID(mykey);

                boolean isList = RootNodeWriter.isList(config(), mapname);

                // Only map items get the key field, because list items are addressed by position.
                // For "servers[main]" the field's key is "servers[main].namefromparent" and its
                // value is "main", and renameObjects later acts on that key.
                if (!isList) {
                    // map items get an editable field for their key
                    indent(buf, depth);
                    buf.append("<input " + genAttr(KEY_STRING, XMLUtil.escapeXML(mykey) + "." + _NAMEFROMPARENT) + genAttr(NAME_STRING, _KEYNAME) + genAttr(TYPE_STRING, "string") + genAttr("value", XMLUtil.escapeXML(keyname)) + genAttr(ADVANCED_STRING, advanced) + genAttr(QUICKSTART_STRING, true) + genAttr(REQUIRED_STRING, true) + "/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        if (isLeaf) {
            Key key = new Key(mykey);
            String printvalue = ""; //$NON-NLS-1$
            // An unreadable current value is recorded with a prefix saying it was reset, and the
            // input is then filled from the default or left empty.
            try {
                printvalue = config().getString(key);
                if (printvalue != null) {
                    printvalue = printvalue.trim();
                }
            } catch (Exception e) {

                if (this._debug) {
                    Execution.context().log().event(0,
                            "ADMIN_EXCEPTION", e); //$NON-NLS-1$
                }

                addError(
                        errors,
                        e,
                        "The current value of " + mykey + " appears invalid and has been reset. "); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // A value that is missing, empty or only whitespace (already trimmed) is shown as the
            // metadata default, or as "" when there is none.
            if ((printvalue == null) || (printvalue.length() == 0)) {
                if (defaultVal != null) {
                    printvalue = defaultVal;
                } else {
                    printvalue = ""; //$NON-NLS-1$
                }
            }

            indent(buf, depth);
            buf.append("<input " + genAttr(KEY_STRING, XMLUtil.escapeXML(mykey)) + genAttr(NAME_STRING, thisPrintName) + genAttr(TYPE_STRING, typeName) + genAttr(ADVANCED_STRING, advanced) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(REQUIRED_STRING, required) + genAttr("value", XMLUtil.escapeXML(printvalue)) + "/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            indent(buf, depth);
            buf.append("<section " + genAttr(ADVANCED_STRING, advanced) + genAttr(QUICKSTART_STRING, quickstart) + genAttr(REQUIRED_STRING, required) + genAttr(NAME_STRING, thisPrintName) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Entry e = (Entry) it.next();
                // The return value is ignored, so a child refused by the permission check is left
                // out of the section without stopping its siblings.
                handleEntry(mykey, e, buf, depth + 1, false, checkPermissions,
                        errors);
            }
            indent(buf, depth);
            buf.append("</section>\n"); //$NON-NLS-1$
        }
    }

    /**
     * Three spaces per depth level, so depth 2 gives six spaces.
     */
    private static void indent(StringBuffer buf, int depth) {
        for (int i = 0; i < depth; ++i) {
            buf.append("   "); //$NON-NLS-1$
        }
    }

    /**
     * Applies the latest rollback snapshot to a clone of the working config and tests whether the
     * object exists there. The snapshot stays on the stack and the working config is not changed.
     */
    public boolean existsInRollback(String object) throws ConfigException {
        String[] tmp = this._rollback.peek();
        Config tmpConfig = getConfigClone();
        if (this._debug) {
            System.out.println("EXISTSIN ROLLBACK\n\tKEY: " + tmp[0] + " \n\tVALUE: " + tmp[1]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        tmpConfig.overrideWithFullDataPath(new Key(tmp[0]), tmp[1]);
        return tmpConfig.exists(new Key(object));
    }

    /**
     * The returned value comes from the working config. The check against config(), which may be
     * the temporary clone, is only printed in debug mode.
     */
    public boolean existsAlready(String object) throws ConfigException {
        boolean exists = config().exists(new Key(object));
        if (this._debug) {
            System.out
                    .println("\n\n\n\n\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ EXISTS ALREADY: " //$NON-NLS-1$
                            + exists + " ... " + object + "\n\n\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // ONCE THE FILE HAS BEEN UPDATED WITH THE NEW
        // NAME, THE _DUPLICATE ELEMENTS CAN BE HIT.
        // SO, HAVE TO CHECK THE WORKING EXISTS AS WELL TO MAKE SURE THE ORIGINAL
        // ONE IS THERE
        exists = getWorkingConfig().exists(new Key(object));
        if (this._debug) {
            System.out
                    .println("\n\n\n\n\n$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ EXISTS IN WORKING ALREADY: " //$NON-NLS-1$
                            + exists + " ... " + object + "\n\n\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return exists;
    }

    /**
     * Swaps the element ID in brackets. For example, getNewItemName("servers[old]", "new") returns
     * "servers[new]".
     */
    public String getNewItemName(String collectionItem, String newname) {
        String collection = getCollectionName(collectionItem);
        return collection + "[" + newname + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean isRenameRequest(String object) {
        return object.endsWith(_NAMEFROMPARENT);
    }

    /**
     * Counts the non-empty dot-separated tokens. "a[x].b[y].namefromparent" gives 3 and
     * "a[x].namefromparent" gives 2. Dots inside brackets are counted too.
     */
    public static int objectDepth(String objectname) {
        StringTokenizer st = new StringTokenizer(objectname, "."); //$NON-NLS-1$
        return st.countTokens();
    }

    /**
     * Empties the caller's map, which maps each *.namefromparent key to the new element ID. Each
     * pass picks the deepest remaining key and applies it. Nested renames therefore run before
     * their parents, while the nested key still names the parents' old IDs. Among keys of equal
     * depth the first one the map iterates wins. A request whose new name equals the old ID is
     * removed without any config change.
     */
    public void renameObjects(Map renameRequests) throws Exception {
        setUnsavedChanges(true);
        int size = renameRequests.size();

        // rename deepest paths first
        for (int i = 0; i < size; ++i) {
            if (this._debug) {
                System.out.print("."); //$NON-NLS-1$
            }

            int biggestDepth = -1;
            String biggestKey = null;

            Iterator it2 = renameRequests.keySet().iterator();

            while (it2.hasNext()) {
                String key = (String) it2.next();
                int thisDepth = objectDepth(key);
                if (thisDepth > biggestDepth) {
                    biggestDepth = thisDepth;
                    biggestKey = key;
                }
            }

            if (biggestKey != null) {
                String newvalue = (String) renameRequests.get(biggestKey);
                // The parent of "servers[main].namefromparent" is "servers[main]", and its element
                // ID "main" is the old name.
                String mapandkey = getParent(biggestKey);

                String oldvalue = getElementID(mapandkey);

                if (!oldvalue.equals(newvalue)) {
                    if (this._debug) {
                        System.out.println("\n*********RENAME : " + mapandkey //$NON-NLS-1$
                                + " TO " + newvalue); //$NON-NLS-1$
                    }

                    renameObjectInCollection(mapandkey, newvalue);
                }

                renameRequests.remove(biggestKey);
            }
        }

    }

    /**
     * Returns proposedName if no other element of the collection has that value in the same field.
     * Otherwise it tries proposedName2 through proposedName99, and then falls back to proposedName
     * followed by the current time in milliseconds. keystring has the form collection[id].field.
     * The collection's metadata kind decides between the list scan and the map scan.
     */
    public String renameNonUnique(String keystring, String proposedName)
            throws ConfigException {
        String parent = getParent(keystring);
        String collectionName = getCollectionName(parent);
        String collectionIndex = getElementID(parent);
        int lastdot = keystring.lastIndexOf("."); //$NON-NLS-1$
        String fieldName = keystring.substring(lastdot + 1);

        Key collectionkey = new Key(collectionName);
        Entry metaEntry = config().getMetadata(collectionkey);
        int kind = metaEntry.kind();

        for (int i = 1; i < 100; ++i) {
            String suggestedName = proposedName;
            if (i > 1) {
                suggestedName = proposedName + i;
            }
            boolean unique = proposedValueIsUnique(kind, collectionName,
                    collectionIndex, fieldName, suggestedName);
            if (this._debug) {
                System.out
                        .println("\n\n\n\n@@@@@@@@@@@ suggested name: " + suggestedName //$NON-NLS-1$
                                + " Unique? " + unique); //$NON-NLS-1$
            }
            if (unique) {
                return suggestedName;
            }
        }

        return proposedName + Calendar.getInstance().getTime().getTime();
    }

    /**
     * Marks the config as changed even when the value turns out to be the same. Fields whose
     * metadata flags them unique get a suffix-numbered name through renameNonUnique.
     */
    public void setValue(String keystring, String newvalue) throws Exception {
        setUnsavedChanges(true);
        Key key = new Key(keystring);
        Entry metaEntry = config().getMetadata(key);
        boolean unique = metaEntry.uniqueAttr();
        if (this._debug) {
            System.out
                    .println("\n\n\n\n@@@@@@@@@@@ " + keystring + " Unique? " + unique); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (unique) {
            newvalue = renameNonUnique(keystring, newvalue);
        }

        // If the current value cannot be read, oldvalue stays null and the new value is always
        // written.
        String oldvalue = null;
        try {
            oldvalue = config().getString(key);
        } catch (Exception e) {
            // probably doesn't exist yet
        }

        // For password-typed fields, a non-empty value that decrypt accepts is taken as already
        // encrypted and kept. Otherwise it is passed through decrypt128 when that succeeds, and
        // the result, or the original text, is encrypted with encrypt. A null or empty value is
        // stored as it is.
        if ((metaEntry.type() != null)
                && (metaEntry.type().name() != null)
                && (metaEntry.type().name()
                        .equals("password"))) { //$NON-NLS-1$
            if ((newvalue != null) && (newvalue.length() > 0)) {
                try {
                    PasswordController.decrypt(newvalue);
                } catch (RenreviaSecurityException ex) {
                    // the value is clear text and not encrypted so we
                    // encrypt it
                    // but it might be 128 encrypted??
                    try {
                        newvalue = PasswordController.decrypt128(newvalue);
                    } catch (Exception e) {
                        // ignore, newvalue was cleartext
                    }
                    newvalue = PasswordController.encrypt(newvalue);
                }
            }
            System.out.println("setValue for a password encrypted");
        }

        if ((oldvalue == null) || (!oldvalue.equals(newvalue))) {
            if (this._debug) {
                System.out.println("\n*******\nTrying to set: " + keystring //$NON-NLS-1$
                        + " \n\t  to: " + newvalue + " \n\tfrom: " + oldvalue); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The override is skipped when the new value equals the current string. The value is
            // XML-escaped before it is stored.
            String escapedValue = XMLUtil.escapeXML(newvalue);
            config().override(key, escapedValue);
        }
    }

    /**
     * Walks the node tree along a key path. The path is cut into segments at dots outside
     * brackets, so "a.b[x.y].c" gives "a", "b[x.y]" and "c". The first segment is taken to be the
     * root itself. A bracketed segment is found among the children named after the collection
     * whose name or index attribute equals the ID; a plain segment is a direct child. The walk
     * returns null as soon as a step is not found.
     */
    public Node followNodePath(Node root, String path) {
        Node node = root;
        StringTokenizer st = new StringTokenizer(path, "[].", true); //$NON-NLS-1$
        boolean first = true;
        StringBuffer buf = new StringBuffer();
        while (st.hasMoreTokens()) {
            // get to next dot or matching ]
            boolean inBracket = false;
            while (st.hasMoreTokens()) {
                String tmp = st.nextToken();
                if ((!inBracket) && (tmp.equals("."))) { //$NON-NLS-1$
                    break;
                }
                if (tmp.equals("[")) { //$NON-NLS-1$
                    inBracket = true;
                } else if (tmp.equals("]")) { //$NON-NLS-1$
                    inBracket = false;
                }
                buf.append(tmp);
            }

            String childName = buf.toString();
            // StringBuffer.delete clamps the end to the current length, so this clears the buffer
            // for the next segment.
            buf.delete(0, Integer.MAX_VALUE);
            if (first) {
                first = false;
            } else {
                if (childName.endsWith("]")) { //$NON-NLS-1$
                    String mapname = getCollectionName(childName);
                    childName = getElementID(childName);
                    List kids = node.children(mapname);
                    node = null;
                    Iterator it = kids.iterator();
                    while (it.hasNext()) {
                        Node thisChild = (Node) it.next();
                        String thisChildName = thisChild.getAttribute("name"); //$NON-NLS-1$
                        String thisChildIndex = thisChild
                                .getAttribute(INDEX_STRING);
                        if ((childName.equals(thisChildName))
                                || (childName.equals(thisChildIndex))) {
                            node = thisChild;
                            break;
                        }
                    }
                } else {
                    node = node.child(childName);
                }
            }
            if (null == node) {
                return node;
            }
        }
        return node;
    }

    /**
     * Collects the keyref attribute values of the node and all of its Node descendants, depth
     * first, in document order.
     */
    private void getAllRefs(Node node, List refs) {
        if (node == null) {
            return;
        }

        String keyref = node.getAttribute("keyref"); //$NON-NLS-1$

        if (keyref != null) {
            refs.add(keyref);
        }

        List children = node.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof Node) {
                getAllRefs((Node) o, refs);
            }
        }
    }

    /**
     * Turns an object into a reference, or removes it. A minimal XML element is built for the
     * object, and the node at its path is located inside it. A non-empty ref is set as keyref or
     * ref, and the element's id, typeref and children are removed so that only the reference
     * remains before it is merged into the config. An empty ref removes the object from the
     * config. If no node is found, nothing changes beyond the unsaved flag.
     */
    public void setReference(String object, String ref, boolean keyref)
            throws Exception {
        setUnsavedChanges(true);
        Node node = getNewMinimalNode(object);
        if (this._debug) {
            System.out.println("NODE: " + node.toString()); //$NON-NLS-1$
        }
        Node child = followNodePath(node, object);
        if (child == null) {
            if (this._debug) {
                System.out.println("FAILED TO FIND CHILD (" + object //$NON-NLS-1$
                        + ") IN NODE:" + node.toString()); //$NON-NLS-1$
            }

        } else {

            String attrName = keyref ? "keyref" : "ref"; //$NON-NLS-1$ //$NON-NLS-2$
            if (ref.length() > 0) {
                child.putAttribute(attrName, ref);
                child.removeAttribute("id"); //$NON-NLS-1$
                child.removeAttribute("typeref"); //$NON-NLS-1$
                child.removeChildren();

                Entry metaEntry = config().getMetadata(new Key(object));
                int kind = metaEntry.kind();
                // For a scalar (kind 0) the merge key becomes the parent path; for example,
                // "mail.server.host" is merged at "mail.server".
                if (kind == 0) {
                    object = getParent(object);
                }

                if (this._debug) {
                    System.out.println("MERGE KEY: " + object //$NON-NLS-1$
                            + " WITH CHILD: " + child.toString()); //$NON-NLS-1$
                }

                if (this._debug) {
                    System.out.println("MERGE KEY: " + object //$NON-NLS-1$
                            + " WITH CHILD: " + child.toString()); //$NON-NLS-1$
                }
                config().merge(new Key(object), child.toString());

            } else {
                if (this._debug) {
                    System.out.println("Removing KEY: " + object); //$NON-NLS-1$
                }

                config().remove(new Key(object));
            }
        }
    }

    /**
     * Persists the working config directly, not config(), so edits still in a temporary clone are
     * not saved until makeTempBeWorkingConfig runs. A store failure is logged and rethrown with
     * the synch point used. The unsaved flag is cleared only after both saving and applying
     * succeed.
     */
    public void save() throws Exception {
        int latestSynchPoint = -1;

        if (this._debug) {
            System.out.println("Admin.saving config for synchPoint " //$NON-NLS-1$
                    + latestSynchPoint);
        }

        checkConfigs();

        try {
            Instance.getInstance().getConfigStore()
                    .save(this._appName, this._config.getSource(), latestSynchPoint);
        } catch (Exception ex) {
            Execution.context().log().event(0,
                    "ADMIN_SAVE_ERROR", ex); //$NON-NLS-1$
            throw new ConfigSaveException("UNABLE_TO_SAVE_CONFIG", //$NON-NLS-1$
                    new Object[] { new Integer(latestSynchPoint) }, null);
        }

        try {
            // apply the saved config to the running application
            applyConfig(new Key("workclient")); //$NON-NLS-1$
            applyConfig(new Key("email")); //$NON-NLS-1$
            applyConfig(new Key("synchGroup")); //$NON-NLS-1$
            applyConfig(new Key("synchronizationdefaults")); //$NON-NLS-1$
            applyConfig(new Key("choices")); //$NON-NLS-1$
            applyConfig(new Key("cca")); //$NON-NLS-1$
            applyConfig(new Key("content")); //$NON-NLS-1$
            Application app = Instance.getInstance().getApplicationByRawName(
                    this._appName);
            Key securityServiceKey = app.getServiceKey(
                    "securityService", "."); //$NON-NLS-1$ //$NON-NLS-2$
            if (securityServiceKey != null) {
                applyConfig(securityServiceKey);
                app.invalidateService("securityService"); //$NON-NLS-1$
            }

        } catch (Exception ex) {
            throw new ConfigSaveException(ex);
        }

        setUnsavedChanges(false);
    }

    private void checkConfigs() throws Exception {
        // add code to check the configs for any type of special processing
    }

    /**
     * Serializes the subtree at key from config() and overrides the running application's config
     * at the same key with that XML.
     */
    private void applyConfig(Key key) throws Exception {
        // a key this installation's config (and metadata) has not got has nothing to apply
        if (!config().exists(key)) {
            return;
        }
        String xml = RootNodeWriter.getXML(config(), key.toString());
        Application app = Instance.getInstance().getApplicationByRawName(
                this._appName);
        app.config().overrideWithFullDataPath(key, xml);

    }

    /**
     * Text before the last delimiter, or null when the name is null or the delimiter does not
     * occur.
     */
    private static String getPrefix(String objectName, String delimiter) {
        if (objectName == null) {
            return null;
        }
        int index = objectName.lastIndexOf(delimiter);
        if (index < 0) {
            return null;
        }

        return objectName.substring(0, index);
    }

    /**
     * Everything before the last dot. For example, getParent("mail.servers[main].port") returns
     * "mail.servers[main]".
     */
    static String getParent(String objectName) {
        return getPrefix(objectName, "."); //$NON-NLS-1$
    }

    /**
     * Everything before the last opening bracket. For example,
     * getCollectionName("mail.servers[main]") returns "mail.servers", and a name without brackets
     * gives null.
     */
    static String getCollectionName(String objectName) {
        return getPrefix(objectName, "["); //$NON-NLS-1$
    }

    /**
     * Text between the last "[" and the last "]". "a[1].b[k]" gives "k". A null element gives ""
     * and a name without brackets gives null.
     */
    public static String getElementID(String element) {
        if (element == null) {
            return ""; //$NON-NLS-1$
        }

        int open = element.lastIndexOf("["); //$NON-NLS-1$
        int close = element.lastIndexOf("]"); //$NON-NLS-1$

        if ((open >= 0) && (close >= 0)) {
            return element.substring(open + 1, close);
        }
        return null;
    }

    /**
     * Adds an element to a map or list and returns its full key. A blank name becomes "New Item"
     * plus the current time in milliseconds for a map, or the current child count for a list, so a
     * list holding three children gets index "3". The new element's XML is built from the entry
     * path and merged at the root key.
     */
    public String addObjectToCollection(String collectionName,
            String newElementName) throws Exception {
        setUnsavedChanges(true);
        if ((newElementName == null) || (newElementName.trim().length() == 0)) {
            boolean isList = RootNodeWriter.isList(config(), collectionName);
            if (!isList) {
                newElementName = "New Item " //$NON-NLS-1$
                        + Calendar.getInstance().getTime().getTime();
            } else {
                Node collectionNode = getNode(collectionName);
                List children = collectionNode.getChildren();
                newElementName = Integer.toString(children.size());
            }
        }

        String entry = collectionName + "[" + newElementName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        String entryXML = RootNodeWriter.getXML(config(), entry);
        if (this._debug) {
            System.out.println("Trying to add " + entry + " with \n\t" //$NON-NLS-1$ //$NON-NLS-2$
                    + entryXML);
        }
        config().merge(new Key(""), entryXML); //$NON-NLS-1$
        return entry;
    }

    /**
     * Throws NumberFormatException for non-numeric text, for example a list index attribute that
     * is missing or not a number.
     */
    private static int parseINT(String s) {
        return Integer.parseInt(s);
    }

    /**
     * Parses the XML of the subtree at stringkey into a Node. For top-level keys the XML is
     * wrapped in a root element when it lacks one, so the parser sees a single document element. A
     * parse failure is logged and null is returned.
     */
    private Node getNode(String stringkey) throws Exception {
        String xml = RootNodeWriter.getXML(config(), stringkey);
        Key k = new Key(stringkey);
        if (k.isTopLevel()) {
            xml = xml.trim();
            if (!xml.startsWith("<root>")) { //$NON-NLS-1$
                if (this._debug) {
                    System.out.println("???adding missing root node"); //$NON-NLS-1$
                }
                xml = "<root>\n" + xml + "\n</root>"; //$NON-NLS-1$ //$NON-NLS-2$
                if (this._debug) {
                    System.out.println("XML\n[" + xml + "]"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

        }
        NodeBuilder nb = new NodeBuilder();
        Reader reader = new StringReader(xml);
        Node node = null;
        try {
            node = (Node) nb.process(reader);
        } catch (Exception ex) {
            if (this._debug) {
                System.out.println("OFFENDING XML\n[" + xml + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            Execution.context().log().event(0,
                    "ADMIN_CONFIG_EXCEPTION", ex); //$NON-NLS-1$
        }
        return node;
    }

    /**
     * Builds and parses the XML for a new minimal object at the escaped key. Unlike getNode, parse
     * failures propagate to the caller.
     */
    private Node getNewMinimalNode(String stringkey) throws Exception {
        String xml = RootNodeWriter.getNewObjectXML(config(),
                XMLUtil.escapeXML(stringkey), null, false, false);
        NodeBuilder nb = new NodeBuilder();
        Reader reader = new StringReader(xml);
        return (Node) nb.process(reader);
    }

    public void copyObjectInCollection(String elementName, String copyname)
            throws Exception {
        renameOrCopyObjectInCollection(elementName, copyname, true);
    }

    public void renameObjectInCollection(String elementName, String newname)
            throws Exception {
        renameOrCopyObjectInCollection(elementName, newname, false);
    }

    /**
     * Shallow copy: a new HashMap holding the same keys and value objects. Attribute changes on
     * the copy do not affect the original map.
     */
    private static Map clone(Map map) {
        if (map == null) {
            return null;
        }
        Map newMap = new HashMap(map.size());

        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object value = map.get(key);
            newMap.put(key, value);
        }
        return newMap;
    }

    public String getNewName(String oldFullName, String newElementName) {
        return getCollectionName(oldFullName) + "[" + newElementName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Works on the parsed collection node, then writes all of the children back with
     * overrideChildren. Lists allow only copying: a rename throws, and a copy gets the next index,
     * which is the child count before it is added, whatever newname was passed. In maps the first
     * child whose name attribute matches the ID, ignoring case, is cloned under the new name, or
     * renamed in place for a rename.
     */
    private void renameOrCopyObjectInCollection(String elementName,
            String newname, boolean copy) throws Exception {
        setUnsavedChanges(true);
        if (this._debug && copy) {

            if (this._debug) {
                System.out.println("COPYING: " + elementName + " to " + newname); //$NON-NLS-1$ //$NON-NLS-2$
            } else if (this._debug) {
                System.out.println("RENAMING: " + elementName + " to " + newname); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        String collectionName = getCollectionName(elementName);
        String elementID = getElementID(elementName);

        boolean isList = RootNodeWriter.isList(config(), collectionName);

        int indexToFind = -1;
        String attrName = NAME_STRING;
        if (isList) {
            indexToFind = parseINT(elementID);
            attrName = INDEX_STRING;
            if (!copy) {
                throw new Exception(
                        "Renaming not allowed on lists, only on maps.  Operation ignored."); //$NON-NLS-1$
            }
        }

        Node collectionNode = getNode(collectionName);
        List children = collectionNode.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            String name = child.getAttribute(attrName);
            String objectName = child.getName();

            if (isList) {
                if (indexToFind == parseINT(name)) {
                    Node clone = new Node(objectName,
                            clone(child.getAttributes()), child.getChildren());
                    newname = children.size() + "";
                    clone.putAttribute(attrName, newname);

                    // Adding to the list in the middle of iteration is safe only because the loop
                    // breaks right after.
                    children.add(clone);
                    break;
                }
            } else {
                if (elementID.equalsIgnoreCase(name)) {
                    if (copy) {
                        Node clone = new Node(objectName,
                                clone(child.getAttributes()),
                                child.getChildren());
                        clone.putAttribute(attrName, newname);

                        children.add(clone);
                    } else {
                        child.putAttribute(attrName, newname);
                    }
                    break;
                }
            }
        }
        overrideChildren(collectionName, collectionNode);
    }

    /**
     * Removes one element and writes the collection back. In a map the first child whose name
     * matches, ignoring case, is removed. In a list the matching index is removed and every higher
     * index is lowered by one, so indices 0, 1, 2, 3 with 1 deleted become 0, 1, 2.
     */
    public void deleteObjectFromCollection(String elementName) throws Exception {
        setUnsavedChanges(true);

        if (this._debug) {
            System.out.println("DELETING: " + elementName); //$NON-NLS-1$
        }
        String collectionName = getCollectionName(elementName);
        String elementID = getElementID(elementName);

        Node collectionNode = getNode(collectionName);
        List children = collectionNode.getChildren();

        boolean isList = RootNodeWriter.isList(config(), collectionName);
        if (!isList) {

            // MAPS ARE EASY. JUST FIND THE 1 THAT HAS THE SAME NAME AND REMOVE
            // IT.
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Node child = (Node) it.next();
                String name = child.getAttribute(NAME_STRING);
                if (elementID.equalsIgnoreCase(name)) {
                    it.remove();
                    break;
                }
            }
        } else {
            // collection is a list.
            int indexToFind = parseINT(elementID);
            Iterator it = children.iterator();
            while (it.hasNext()) {
                Node child = (Node) it.next();
                String index = child.getAttribute(INDEX_STRING);
                int thisIndex = parseINT(index);

                if (thisIndex == indexToFind) {
                    it.remove();
                } else if (thisIndex > indexToFind) {
                    // everything from this point on has to get renamed.
                    child.putAttribute("index", (thisIndex - 1) + ""); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        // NOW NEED TO PUSH ALL THESE CHILDREN BACK INTO THE COLLECTION AND TRY
        // TO UPDATE THE CONFIG
        overrideChildren(collectionName, collectionNode);
    }

    /**
     * Joins the children's XML, one element per line, and uses it to override the collection key.
     * A null collection name means the root key "".
     */
    private void overrideChildren(String collectionName, Node collectionNode)
            throws ConfigException {

        StringBuffer kidBuf = new StringBuffer();
        List children = collectionNode.getChildren();
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            kidBuf.append(child.toString());
            kidBuf.append('\n');
        }

        String collectionXML = kidBuf.toString();
        if (collectionName == null) {
            collectionName = ""; //$NON-NLS-1$
        }
        Key key = new Key(collectionName);
        if (this._debug) {
            System.out.println("OVERRIDE. NEW XML FOR " + collectionName //$NON-NLS-1$
                    + "\n" + collectionXML); //$NON-NLS-1$
        }

        if (this._debug) {
            System.out.println("OVERRIDE. NEW XML FOR " + collectionName //$NON-NLS-1$
                    + "\n" + collectionXML); //$NON-NLS-1$
        }
        config().override(key, collectionXML);
    }

    /**
     * Swaps the index attributes of the element and the one just above it. The node order in the
     * list stays the same; only the attributes change. Moving index 2 gives that element index 1
     * and the former index 1 element index 2. Index 0 returns at once, and the unsaved flag is set
     * only once both nodes are found.
     */
    public void moveObjectUpInList(String elementName) throws Exception {

        if (this._debug) {
            System.out.println("MOVING UP: " + elementName); //$NON-NLS-1$
        }
        String collectionName = getCollectionName(elementName);
        String elementID = getElementID(elementName);
        int indexToFind = parseINT(elementID);
        if (indexToFind == 0) {
            // top element. can't move up any more.
            return;
        }
        Node collectionNode = getNode(collectionName);
        List children = collectionNode.getChildren();

        Node nodeToFind = null;
        Node nodeAbove = null;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            String index = child.getAttribute(INDEX_STRING);
            int thisIndex = parseINT(index);
            if (thisIndex == indexToFind) {
                nodeToFind = child;
            } else if (thisIndex == (indexToFind - 1)) {
                nodeAbove = child;
            }
            if ((nodeToFind != null) && (nodeAbove != null)) {

                setUnsavedChanges(true);
                nodeToFind.putAttribute(INDEX_STRING, (indexToFind - 1) + ""); //$NON-NLS-1$
                nodeAbove.putAttribute(INDEX_STRING, indexToFind + ""); //$NON-NLS-1$
                // push the swapped children back into the collection
                overrideChildren(collectionName, collectionNode);
            }

        }
    }

    /**
     * Mirror of moveObjectUpInList. The bottom check compares against children.size() - 1, which
     * assumes the indices run from 0 to n - 1 with no gaps.
     */
    void moveObjectDownInList(String elementName) throws Exception {
        if (this._debug) {
            System.out.println("MOVING DOWN: " + elementName); //$NON-NLS-1$
        }
        String collectionName = getCollectionName(elementName);
        String elementID = getElementID(elementName);
        int indexToFind = parseINT(elementID);

        Node collectionNode = getNode(collectionName);
        List children = collectionNode.getChildren();

        if (indexToFind == (children.size() - 1)) {
            // bottom element. can't move down any more.
            return;
        }
        Node nodeToFind = null;
        Node nodeBelow = null;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Node child = (Node) it.next();
            String index = child.getAttribute(INDEX_STRING);
            int thisIndex = parseINT(index);
            if (thisIndex == indexToFind) {
                nodeToFind = child;
            } else if (thisIndex == (indexToFind + 1)) {
                nodeBelow = child;
            }
            if ((nodeToFind != null) && (nodeBelow != null)) {

                setUnsavedChanges(true);
                nodeToFind.putAttribute(INDEX_STRING, (indexToFind + 1) + ""); //$NON-NLS-1$
                nodeBelow.putAttribute(INDEX_STRING, indexToFind + ""); //$NON-NLS-1$
                overrideChildren(collectionName, collectionNode);
            }
        }

    }

    /**
     * Reads obj.property, for example "mail.name". A non-String value causes a ClassCastException.
     */
    public String getStringProperty(String obj, String property)
            throws ConfigException {
        Key key = new Key(obj + "." + property); //$NON-NLS-1$
        return (String) config().get(key);
    }

    public String getEntry(String obj) throws ConfigException {
        return getStringProperty(obj, "entry"); //$NON-NLS-1$
    }

    public String getName(String obj) throws ConfigException {
        return getStringProperty(obj, "name"); //$NON-NLS-1$
    }

    public String getObjectName(String obj) {
        return getPrintNames().getObjectName(obj);
    }

    /**
     * Chooses which field names an item. An explicit useAsName in the metadata wins. Otherwise a
     * map target, or for entries without a refKey a map entry, uses the last argument of the
     * item's resolved key, and anything else reads the item's "name" field. The named field is
     * looked up through the resolved key first and then the plain key. The item's own value comes
     * next, and finally the key itself, so the result is never null.
     */
    private String buildDisplayValue(String myindexkey, Entry metaEntry,
            String validvalues) throws ConfigException {

        String tempname = null;
        String useAsName = metaEntry.useAsName();
        if ((useAsName == null) || (useAsName.length() == 0)) {
            if ((validvalues != null) && (validvalues.length() > 0)) {
                Entry validvalueMetadata = config().getMetadata(
                        new Key(validvalues));
                if (validvalueMetadata.kind() == 1) {
                    useAsName = AGGREGATE_STRING;
                } else {
                    useAsName = NAME_STRING;
                }
            } else if (metaEntry.kind() == 1) {
                useAsName = AGGREGATE_STRING;
            } else {
                useAsName = NAME_STRING;
            }
        }
        String valuekeyName = myindexkey;

        if (useAsName.equalsIgnoreCase(AGGREGATE_STRING)) {
            Key tmpKey = new Key(myindexkey);
            Key tmpResolvedKey = config().getKey(tmpKey);
            // Only the last element of the iterator is kept.
            Iterator it = tmpResolvedKey.argsIterator();
            while (it.hasNext()) {
                tempname = (String) it.next();
            }
        } else {
            // unless the item's own value is the name, read the named field
            if (!useAsName.equalsIgnoreCase(VALUE_STRING)) {
                // append what to use as the name
                valuekeyName = valuekeyName + "." + useAsName; //$NON-NLS-1$
            }

            // try the resolved key first, then the plain key
            try {
                Key tmpKey = config().getKey(new Key(valuekeyName));
                tempname = config().getString(tmpKey);
            } catch (ConfigException ex) {
                // not much to do
            }

            if (tempname == null) {
                Key valuekey = new Key(valuekeyName);
                try {
                    tempname = config().getString(valuekey);
                } catch (ConfigException ex) {
                    // not much to do

                }
            }

        }

        if (tempname == null) {

            // fall back to the item's own value, and finally to its key
            try {
                tempname = config().getString(new Key(myindexkey));
            } catch (ConfigException ex) {
                if (this._debug) {
                    System.out.println("buildDisplayValue.getString#3 " + myindexkey + ":" //$NON-NLS-1$ //$NON-NLS-2$
                            + ex.toString());
                }
            }
        }
        if (tempname == null) {
            tempname = myindexkey;
        }

        return tempname;
    }

    /**
     * Lists each named service configuration as an option whose label is its description and whose
     * value is its key. The entry equal to activeConfiguration is marked selected. The closing tag
     * is appended in finally, so a ConfigException still returns a well-formed, possibly empty,
     * element.
     */
    String generateServiceConfigsXML(String activeConfiguration) {
        StringBuffer buf = new StringBuffer();

        try {
            buf.append("<serviceConfigs>\n"); //$NON-NLS-1$
            Map m = (Map) config().getRaw(_SERVICE_CONFIG_KEY);

            if ((m != null) && (m.size() > 0)) {
                Iterator it = m.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    String k = (String) e.getKey();
                    Map sc = (Map) e.getValue();
                    boolean selected = false;

                    if ((activeConfiguration != null)
                            && (activeConfiguration.equals(k))) {
                        selected = true;
                    }

                    buf.append("<option ") //$NON-NLS-1$
                            .append(genAttr("value", k)) //$NON-NLS-1$
                            .append(genAttr("selected", selected)) //$NON-NLS-1$
                            .append(">") //$NON-NLS-1$
                            .append(XMLUtil.escapeXML((String) sc.get(_DESCRIPTION)))
                            .append("</option>\n"); //$NON-NLS-1$
                }
            }
        } catch (ConfigException ex) {
            Execution.context().log().event(0,
                    "ADMIN_CONFIG_EXCEPTION", ex); //$NON-NLS-1$
        } finally {
            buf.append("</serviceConfigs>\n"); //$NON-NLS-1$
        }

        return buf.toString();
    }

    /**
     * Takes an XML snapshot of the subtree at key and pushes it onto the rollback stack, so
     * revertRollback can restore it after a failed edit.
     */
    void pushRollback(String key) throws Exception {
        String xml = RootNodeWriter.getXML(config(), key, false, true);
        this._rollback.push(key, xml);
    }

    /**
     * Pops the latest snapshot and overrides its key in the current config with the saved XML.
     * popRollback discards a snapshot without applying it.
     */
    void revertRollback() throws Exception {
        String[] tmp = this._rollback.pop();

        if (this._debug) {
            System.out
                    .println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"); //$NON-NLS-1$
            System.out.println("reverting " + tmp[0] + " to \n" + tmp[1]); //$NON-NLS-1$ //$NON-NLS-2$
            System.out
                    .println("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$"); //$NON-NLS-1$
        }
        config().overrideWithFullDataPath(new Key(tmp[0]), tmp[1]);
    }

    void popRollback() throws Exception {
        this._rollback.pop();
    }

    void printRollback() {
        this._rollback.print();
    }

    /**
     * Returns false when another element of the collection already has proposedValue in fieldname,
     * comparing case-sensitively. The element being edited, identified by collectionindex, is
     * skipped. In a map whose items a and b have fields "Main" and "Other", proposing "Other"
     * while editing a gives false. Kinds other than list or map count as unique, and any
     * exception, such as a missing field, also returns true.
     */
    private boolean proposedValueIsUnique(int kind, String collectionname,
            String collectionindex, String fieldname, String proposedValue) {
        try {
            if (this._debug) {
                System.out
                        .println("\n\n\n\n@@@@@@@@@@@ LIST " + collectionname //$NON-NLS-1$
                                + "KIND = " + kind); //$NON-NLS-1$
            }

            if (kind == 2) {
                if (this._debug) {
                    System.out
                            .println("\n\n\n\n@@@@@@@@@@@ LIST " + collectionname); //$NON-NLS-1$
                }

                Key listkey = new Key(collectionname);
                List list = (List) config().getRaw(listkey);
                int size = list.size();
                if (this._debug) {
                    System.out
                            .println("\n\n\n\n@@@@@@@@@@@ LIST " + collectionname //$NON-NLS-1$
                                    + " size: " + size); //$NON-NLS-1$
                }

                for (int i = 0; ((size < 0) || (i < size)); ++i) {
                    if (!Integer.toString(i).equals(collectionindex)) {
                        String keystring = collectionname + "[" + i + "]." //$NON-NLS-1$ //$NON-NLS-2$
                                + fieldname;
                        Key valuekey = new Key(keystring);
                        String thisValue = config().getString(valuekey);
                        if (this._debug) {
                            System.out
                                    .println("\n\n\n\n@@@@@@@@@@@ ITEM " + keystring //$NON-NLS-1$
                                            + " = " + thisValue //$NON-NLS-1$
                                            + " proposed value = " //$NON-NLS-1$
                                            + proposedValue);
                        }
                        if (thisValue.equals(proposedValue)) {
                            return false;
                        }
                    }
                }
                return true;
            } else if (kind == 1) {
                // map
                Key mapkey = new Key(collectionname);
                Map map = (Map) config().getRaw(mapkey);
                Iterator it = map.keySet().iterator();
                while (it.hasNext()) {
                    String thisIndex = (String) it.next();
                    if (thisIndex.equals(collectionindex)) {
                        // it's this record. don't check it.
                        continue;
                    }

                    String keystring = collectionname + "[" //$NON-NLS-1$
                            + thisIndex + "]." + fieldname; //$NON-NLS-1$
                    Key valuekey = new Key(keystring);
                    String thisValue = config().getString(valuekey);
                    if (thisValue.equals(proposedValue)) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        } catch (Exception e) {
            // No such field presumably which is fine.
            if (this._debug) {
                Execution.context().log().event(0,
                        "ADMIN_NOTHING_TO_BE_ALARMED_ABOUT", e); //$NON-NLS-1$
            }
            return true;

        }
    }

    /**
     * Manual entry point: builds a generator for the "default" application with debugging on and
     * runs init, printing any failure.
     */
    public static void main(String[] args) {
        try {
            ScreenObjectGenerator sg = new ScreenObjectGenerator("default", true); //$NON-NLS-1$

            sg.init();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
