/*
 * Serves the administration screens by turning each request into an XML response node. Every
 * request runs on a new AdminHandler, which takes a ScreenObjectGenerator cached in the session,
 * applies the request's command and field values to it, and renders the current object's screen.
 * handle calls _handle, _handle calls response, and response runs handleCommand before wrapping
 * titles, history, errors and screen XML into one response element. The breadcrumb trail and the
 * list of unvalidated objects travel in request parameters and are rebuilt each time. The
 * generator, its rollback points and the sets of changed collections live in the session. Saving
 * writes the configuration and creates a content revision for each collection whose forced-public
 * flag changed.
 */
package com.renrevia.admin;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionConfig;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.security.RenreviaAuthenticationRequiredHandlerException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.XMLUtil;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/* Admin screen requests use this convention:
  object:
  words in object are separated by periods
  if it is within a collection, the collection item must be in
  brackets for example:<br>
  <ul>
  [authentication-config]<br>
  authentication-config.authentication-source[rt]<br>
  authentication-config.authentication-source[rt].userAttribute<br>
  authentication-config.authentication-source[rt].authentication-server<br>
  authentication-config.authentication-source[rt].authentication-server.authenticationServer<br>
  authentication-config.authentication-source[rt].authorization-server<br>
  authentication-config.authentication-source[rt].authorization-server.authorizationServer<br>

  command:
  empty command is just a regular display of object
  <ul>
  <li>ok
  <li>cancel
  <li>logout
  <li>save
  <li>edit - [collection-item]<br>
  (object replaced by collection-item)<br>
  <li>delete - [collection-item]
  <li>add - [collection]
  <li>up - [collection-item]<br>
  <li>down - [collection-item]<br>
  </ul>
  command_object:
  object that command applies to (used for add, ok)
  new_name:
  new name term in add;  also old namefromparent when ok command sent
  selected_entry:
  [collection-item] in command usually
  menu-title:
  ignored
  object-title:
  ignored


*/

public class AdminHandler implements NamedHandler {

  /**
   * Request keys starting with this prefix, or with the ignore prefix below, are skipped when
   * makeObjectChanges copies parameters into the configuration.
   */
  private static final String _NEWNAME_PREFIX = "newname_";
  private static final String _IGNORE_PREFIX = "i_";
  /**
   * Keys with this prefix set a reference rather than a plain value. The rest of the key after the
   * prefix names the target, cut back to its first collection item when the key holds nested
   * items.
   */
  public static final String _REFERENCE_PREFIX = "ref-";
  private static final String _HISTORY = "history";
  private static final String _NONVALIDATEOBJECTS = "nonvalidatedobjects";
  private static final String _TEMPOBJECTS = "tempobjects";
  private static final String _ACTIVE_SERVICE_CONFIG = "i_active_service_config";
  private static final String _VIEW_ONLY = "view_only";
  
  /**
   * Crawler items named all under these three collections are refused when the ok command
   * validates them. The comparison ignores case.
   */
  public static final String DB_CONFIG_ALL = "content.db-config[all]";
  public static final String SIEBEL_CONFIG_ALL = "content.siebel-config[all]";
  public static final String CUSTOM_CONFIG_ALL = "content.custom-config[all]";
  /**
   * These are regular expressions, not literal paths, and are matched with String.matches against
   * the whole object name. For example content.db-config[web] matches DB_CONFIG. The ok command
   * uses them to decide when to track forced-public changes.
   */
  public static final String DB_CONFIG = "content\\.db-config\\[.*\\]";
  public static final String SIEBEL_CONFIG = "content\\.siebel-config\\[.*\\]";
  public static final String CUSTOM_CONFIG = "content\\.custom-config\\[.*\\]";
  public static final String CONTENT = "content";
  /**
   * Appended to an object path, this forms the parameter that renames that object.
   * makeObjectChanges compares rename keys with the current object plus this suffix to detect that
   * the displayed object itself is being renamed.
   */
  public static final String NAME_SUFFIX = ".namefromparent";
  public static final String FORCED_PUBLIC_SUFFIX = ".forcedPublic";
  public static final String SIEBEL_BATCH_COUNT_SUFFIX = ".siebelBatchCount";
  /**
   * Session keys for sets of collection names. The changing and back sets hold per-edit
   * forced-public differences, and the changed set gathers them once content is confirmed, so that
   * save can create revisions.
   */
  public static final String CHANGED_COLLECTIONS = "changedCollections";
  public static final String CHANGING_COLLECTIONS = "changingCollections";
  public static final String BACK_COLLECTIONS = "backCollections";
  public static final String HEADER_LOGO = "HeaderLogo";
  public static final String HEADER_LOGO_IMAGE = "/inquirawb/images/bwb/title_bar_logo.png";

  private static final boolean DONT_GO_TO_PARENT_IF_LEAVING_TOP_LEVEL_OBJECT = true;


  private static final String _OBJECT = "object";
  private static final String _UNSAVED_CHANGES = "unsaved-changes";
  private static final String _OBJECTTITLE = "object-title";
  private static final String _MENUTITLE = "menu-title";
  private static final String _FIRSTTIMECONFIG = "config-first-time";
  private static final String _TOP_OBJECT = "top_object";
  private static final String _RESPONSE = "response";
  private static final String _LOGGINGIN = "logging_in";
  private static final String _QUICK_SETUP = "quick_setup";
  private static final String _WELCOME = "show_welcome_page";


  private static final String _ERROR = "error";
  private static final String _WARNING = "warning";
  private static final String _INFO = "info";

  private static final String _GENERATOR_KEY = "screen_object_generator";
  private static final String _HOMESCREEN_NAME = "Administration";


  private static final String _NOPERMISSION_ERROR = "Permission denied.";

  /*****************************
  COMMAND RELATED NAME DEFS
  *****************************/
  private static final String _COMMAND = "command";
  private static final String _COMMAND_OBJECT = "command_object";
  private static final String _NEW_NAME = "new_name";
  private static final String _SELECTED_ENTRY = "selected_entry";

  private static final String _SAVE_COMMAND = "save";
  private static final String _LOGOUT_COMMAND = "logout";
  private static final String _OK_COMMAND = "ok";
  private static final String _ADD_COMMAND = "add";
  private static final String _EDIT_COMMAND = "edit";
  private static final String _DELETE_COMMAND = "delete";
  private static final String _RENAME_COMMAND = "rename";
  private static final String _COPY_COMMAND = "copy";
  private static final String _UP_COMMAND = "up";
  private static final String _DOWN_COMMAND = "down";
  private static final String _CANCEL_COMMAND = "cancel";
  private static final String _REFRESH_COMMAND = "Refresh";


  private static final String _DEBUG = "debug";
  private static final String _UI_MODE = "ui_mode";
  private static final String _EDIT_MODE = "i_edit_mode";

  private static final String _MENUTITLE_SEPARATOR = " &gt; ";

  private static final String _APPLICATION = "application";

  /**
   * handle runs every request on a new instance, so these fields hold state for one request only
   * and response resets them each time. The generator itself is kept in the session.
   */
  private ScreenObjectGenerator _generator = null;
  private String _object = null;
  /**
   * Set only when makeObjectChanges renames the displayed object. It keeps the path from before
   * the rename, so later steps can match parameters and history entries that still use the old
   * path.
   */
  private String _oldObjectName = null;
  private boolean _debug = false;
  /**
   * Added as an error whenever the session's generator reports that it is no longer the current
   * configuration version.
   */
  private static final String SQUASH_MSG =
      "Another user has recently saved changes to the configuration.  " +
      "Please logout and log back in to use this new configuration.  " +
      "If you choose not to logout,  hitting 'Save' will overwrite his changes.";
  /**
   * Breadcrumb trail of visited objects, rebuilt from the history request parameter and written
   * back into the response.
   */
  private History _history = null;

  // List of objects that have been changed but haven't been validated
  private History _nonValidatedObjects = null;

  /**
   * Collects error XML fragments for the whole request. response creates it anew at its start, and
   * its contents go into the response body.
   */
  private StringBuffer _errors = null;
  /**
   * True when getGenerator had to build a new generator for this session. handleCommand then
   * treats any command or object in the request as coming from an expired session.
   */
  private boolean firstTime = false;

  public AdminHandler() {
  }


  public String getHandlerName() {
    return "Administration Tool";
  }


  /**
   * Returns the session bound to the current thread, creating and binding one if none exists, so
   * generator lookups always have a session to store into.
   */
  private Session getSession() throws SessionException {
    Session session = SessionAccess.get();
    if (session == null) {
      session = Session.createSession();
      SessionAccess.set(session);
    }
    return session;
  }


//==========================================================
//     GENERATOR METHS
//==========================================================

  private void getGenerator(String appName) throws Exception {
    // Reuses the generator stored in the session, and builds a new one only when none exists,
    // which marks this request as the first of the session. Either way init and setDebugging run
    // on every call, so the cached generator is prepared again for each request.
    Session session = getSession();
    _generator = (ScreenObjectGenerator) session.getValue(_GENERATOR_KEY);
    if (_generator == null) {
      this.firstTime = true;
      if (_debug) {
        System.out.println("GETTING A NEW GENERATOR");
      }

      // A missing or blank application name, such as a few spaces, falls back to the running
      // application's raw name. Otherwise the trimmed value is used.
      if (appName == null || (appName = appName.trim()).length() == 0) {
        // Render admin screens in the context of the current application
        appName = Instance.getInstance().getApplication().getRawName();
      }
      _generator = new ScreenObjectGenerator(appName, _debug);

      session.setValue(_GENERATOR_KEY, _generator);
    }
    else {
      this.firstTime = false;
    }
    _generator.init();
    _generator.setDebugging(_debug);
  }


  /**
   * Removing the generator from the session makes the next getGenerator call build a fresh one and
   * set firstTime. The _generator field itself still holds its reference.
   */
  private void loseGenerator() throws SessionException {
    Session session = getSession();
    session.removeValue(_GENERATOR_KEY);
  }



  /**
   * Users without the admin tool permission still get screens, but view_only is forced to true in
   * the request. Errors from the logout step are swallowed so that rendering continues. Each
   * request is then processed by a new AdminHandler.
   */
  public RequestContext handle(RequestContext rc) throws HandlerException {
    // Render a view-only version of the admin tool
    // if the user has insufficient privileges.
    if (!Execution.context().hasAccess("ADMIN_TOOL_PERMISSION")) {
      try {
        Properties params = rc.getUserAgentRequestParameters();
        logout(params, "ERROR", "INSUFFICIENT_PRIVILEGES");
      }
      catch (Exception ex) {
        // ignored
      }

      // Render the admin tool as view-only.
      rc.getRequest().addUserAgentRequestParameter(_VIEW_ONLY, "true");
    }

    return new AdminHandler()._handle(rc);
  }


  /**
   * Builds the response text, parses it into a Node tree with NodeBuilder and stores it on the
   * request context. Handler exceptions propagate. Any other failure is printed and logged as
   * ERROR_IN_ADMIN_HANDLER, and the context is returned without a response node.
   */
  protected RequestContext _handle(RequestContext rc) throws HandlerException {
    if (rc == null) {
      return rc;
    }

    if (_generator != null) {
      if (_debug) {
        _generator.printRollback();
      }
    }

    String responsetext = null;

    try {
      Properties params = rc.getUserAgentRequestParameters();
      Properties headers = rc.getUserAgentRequestHeaders();

      // Debug output is on only when the debug parameter equals true, ignoring case.
      _debug = "true".equalsIgnoreCase(params.getProperty("debug"));

      // Drop the command if the user has insufficient privileges.
      if (!Execution.context().hasAccess("ADMIN_TOOL_PERMISSION")) {
        // logout removes the command parameter, so for a user without permission response sees no
        // command and only displays.
        logout(params, "ERROR", "INSUFFICIENT_PRIVILEGES");
      }

      responsetext = response(params, headers, rc);

      NodeBuilder nb = new NodeBuilder();
      Reader reader = new StringReader(responsetext);
      // The response string must be well-formed XML. A parse failure falls into the general catch
      // below and leaves the context without a response node.
      Node response = (Node) nb.process(reader);


      if (_debug) {
        System.out.println("ADMIN RESPONSE: \n******\n" + response.toString() + "\n******\n");
      }
      else if (_errors.length() > 0) {
        System.out.println("ERRORS: " + _errors.toString());
      }
      rc.setResponseNode(response);
    }
    catch (HandlerException he) {
      throw he;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println(responsetext);
      Execution.context().log().event("ERROR_IN_ADMIN_HANDLER", e);

      return rc;
    }
    finally {
      if (_generator != null) {
        // Runs on success and failure alike, so the generator's temporary storage does not carry
        // over to the next request in the same session.
        _generator.clearStorage();

      }
    }

    return rc;
  }

  /**
   * Process the request and generate a response XML document from the values
   * in the request parameters.
   *
   * @param params       java.util.Properties
   * @param headers      java.util.Properties
   * @param rc           RequestContext
   * @return String
   * @exception IOException
   * @exception HandlerException
   */
  private String response(Properties params, Properties headers,
                          RequestContext rc) throws IOException, HandlerException {
    String wrapper = null;
    String text = null;
    String queryResult = null;
    String xmlResult = null;
    try {
      // The first phase resets per-request state and runs the command. Any exception other than a
      // handler exception becomes an escaped error element, so the second phase still renders a
      // page.
      _errors = new StringBuffer();

      getGenerator(params.getProperty("application"));


      _object = nullify(params.getProperty(_OBJECT));
      _oldObjectName = null;
      // The trail and the unvalidated list are rebuilt from the round-tripped parameters, after
      // nullify turns empty strings into null.
      this._history = new History(nullify(params.getProperty(_HISTORY)));
      this._nonValidatedObjects = new History(nullify(params.getProperty(_NONVALIDATEOBJECTS)));


      if (_debug) {
        System.out.println("Input: object = \"" + _object + "\"");
      }

      queryResult = handleCommand(params, rc);

      // The object chosen by the command, possibly changed by edit, add, ok or cancel, is pushed
      // onto the trail after the command has run.
      this._history.pushObject(this._object, false);

      if (_debug) {
        System.out.println("Ouput: object = \"" + _object + "\"");
      }
    }
    catch (HandlerException he) {
      throw he;
    }
    catch (Exception e) {
      e.printStackTrace();
      String errorText = ScreenObjectGenerator.getErrorMessage(e);
      errorText = XMLUtil.escapeXML(errorText);
      _errors.append(wrapXML(_ERROR, errorText));
    }

    try {
      wrapper = _RESPONSE;

      String objecttitle = _generator.getObjectName(_object);
      String menutitle = this._history.toString(_MENUTITLE_SEPARATOR);
      // With an empty trail the menu title falls back to Administration.
      if (menutitle == null) {
        menutitle = _HOMESCREEN_NAME;

      }
      if (!_generator.isCurrentVersion()) {
        _errors.append(wrapXML(_ERROR, AdminHandler.SQUASH_MSG));
      }

      // Warns about objects still awaiting validation that are not on the current trail. For
      // example, unvalidated [a, b] with trail [a] gives a warning naming b. The names come out in
      // HashSet order.
      List unsavedobjs = this._nonValidatedObjects.getHistory();
      if (unsavedobjs != null) {
        List backobjs = this._history.getHistory();

        StringBuffer buf = new StringBuffer();
        HashSet unsavedNotBack = new HashSet(unsavedobjs);
        if (backobjs != null) {
          unsavedNotBack.removeAll(backobjs);
        }
        Iterator it = unsavedNotBack.iterator();
        while (it.hasNext()) {
          if (buf.length() > 0) {
            buf.append(", ");
          }
          buf.append(it.next());
        }
        if (buf.length() > 0) {
          _errors.append(wrapXML(_ERROR,
                                 "You currently have unvalidated changes to " +
                                 XMLUtil.escapeXML(buf.toString()) +
                                 ".  If you do not return to editing and successfully " +
                                 "OK'ing those changes without errors, those changes will be lost."));
        }
      }


      // The advanced flag is kept in the generator. An explicit i_show_advanced parameter
      // overrides it and stores the new value, and the value in effect is echoed back into the
      // request parameters.
      boolean advanced = _generator.showAdvanced();
      String tmp = params.getProperty("i_show_advanced");
      if (tmp != null) {
        advanced = Boolean.valueOf(tmp).booleanValue();
        _generator.setShowAdvanced(advanced);
      }
      rc.setUserAgentRequestParameter("i_show_advanced", Boolean.toString(advanced));


      // The response body holds, in order: titles, object, history, unvalidated list, the two
      // flags, errors, then the command's screen XML.
      text = wrapParam(_MENUTITLE, XMLUtil.escapeXML(menutitle)) +
          wrapParam(_OBJECTTITLE, XMLUtil.escapeXML(objecttitle)) +
          wrapParam(_OBJECT, XMLUtil.escapeXML(_object)) +
          wrapParam(_HISTORY, this._history.toString()) +
          wrapParam(_NONVALIDATEOBJECTS, this._nonValidatedObjects.toString()) +
          wrapParam(_UNSAVED_CHANGES, Boolean.toString(_generator.unsavedChanges())) +
          wrapParam(_FIRSTTIMECONFIG, Boolean.toString(_generator.createdNewFileSource())) +
          _errors.toString() +
          queryResult;

      // wrap stuff in appropriate xml and write it back

      xmlResult = wrapXML(wrapper, text);
    }
    catch (Exception e) {
      e.printStackTrace();
      // If assembling the body fails, an unable-to-respond error element is appended to xmlResult.
      xmlResult = xmlResult +
          "<error>" + "Unable to respond." + "</error>";
    }

    return xmlResult;
  }

  // replace empty Strings with null
  // helps with Properties class and it's rarely a good idea to
  // deal with empty strings
  private static String nullify(String text) {
    // Whitespace-only text is kept as it is; only a zero-length string becomes null.
    if (text != null) {
      if (text.length() == 0) {
        text = null;
      }
    }
    return text;
  }


  private String generateLoginScreen() throws RenreviaSecurityException, HandlerException {

      throw new RenreviaAuthenticationRequiredHandlerException("Admin");
  }

  private void gotoParent() {
    // Needs at least two trail entries; with fewer the current object stays. The first pop drops
    // the current object and the value returned by the second pop becomes current. response pushes
    // that value back onto the trail once the command finishes.
    List history = this._history.getHistory();
    if (history == null || history.size() < 2) {
      return;

    }
    this._history.popObject();
    this._object = this._history.popObject();
  }

//==========================================================
//   XML MANIP
//==========================================================

  /**
   * Wrap a parameter name and data in XML.
   *
   * @param name  String
   * @param value String
   * @return String
   */
  public static String wrapParam(String name, String value) {
    // A null or empty value gives a self-closing param element. Other values are inserted as they
    // are, so callers escape them beforehand.
    if (value == null || value.length() == 0) {
      return "<param name=\"" + name + "\"/>\n";
    }

    return "<param name=\"" + name + "\">" + value + "</param>\n";
  }


  /**
   * Wrap data in an XML tag.
   *
   * @param tag   String
   * @param value String
   * @return String
   */
  public static String wrapXML(String tag, String value) {
    if (value == null || value.length() == 0) {
      return "<" + tag + "/>";
    }

    // A tag that carries attributes is closed with its first word only. For example,
    // wrapXML("error type=x", "m") gives <error type=x>m</error>. An empty value gives a
    // self-closing tag that keeps the attributes.
    String finalTag = tag;
    int space = finalTag.indexOf(" ");
    if (space > 0) {
      finalTag = finalTag.substring(0, space);
    }

    return "<" + tag + ">" + value + "</" + finalTag + ">\n";
  }

  private String handleCommand(Properties params, RequestContext rc) throws Exception, HandlerException {

    String command = params.getProperty(_COMMAND);
    String command_object = params.getProperty(_COMMAND_OBJECT);
    String new_name = params.getProperty(_NEW_NAME);
    String selected_entry = params.getProperty(_SELECTED_ENTRY);
    String editMode = params.getProperty(_EDIT_MODE);
    String object = params.getProperty(_OBJECT);
    if (_debug) {
      System.out.println("command = \"" + command + "\"");
      System.out.println("command_object = \"" + command_object + "\"");
      System.out.println("new_name = \"" + new_name + "\"");
      System.out.println("selected_entry = \"" + selected_entry + "\"");
      System.out.println("i_edit_mode = \"" + editMode + "\"");
      System.out.println("object = \"" + object + "\"");

    }
    try {
      // In an expired session, or on a generator new to this session, any command other than
      // logout, or any object, discards the generator and the command. The default screen is then
      // rendered, and firstTime decides whether the frame flag is added.
      if ((rc.hasSessionExpired() || this.firstTime) &&
          ((command != null && !(command.equalsIgnoreCase(_LOGOUT_COMMAND))) ||
           (object != null || command_object != null))) {
        loseGenerator();
        this._object = null;
        logout(params, "MESSAGE", "ADMIN_SESSION_EXPIRATION");
        command = null;
      }

      // With no command the current object is simply displayed.
      if (command == null) {
        return generateObjectXML(rc, this.firstTime);
      }
      // Brackets in the new name become braces and an empty name becomes unnamed before any
      // command uses it.
      new_name = cleanupName(new_name);
      Map renameRequests = null;

      if (_debug) {
        System.out.println("command = \"" + command + "\"");
        System.out.println("command_object = \"" + command_object + "\"");
        System.out.println("new_name = \"" + new_name + "\"");
        System.out.println("selected_entry = \"" + selected_entry + "\"");
        System.out.println("i_edit_mode = \"" + editMode + "\"");

      }
      // Every command other than logout, cancel and Refresh first switches to the temporary
      // config, records a rollback point when editing, and applies the submitted fields.
      if (!command.equalsIgnoreCase(_LOGOUT_COMMAND) &&
          !command.equalsIgnoreCase(_CANCEL_COMMAND) &&
          !command.equalsIgnoreCase(_REFRESH_COMMAND)) {
        // make temp be working before making changes
        if (_generator.usingWorkingConfig()) {
          _generator.useTempConfig(_object);
        }


        boolean okcommand = command.equalsIgnoreCase(_OK_COMMAND);
        boolean savecommand = command.equalsIgnoreCase(_SAVE_COMMAND);
        if (!okcommand && !savecommand) {
          // A rollback point is pushed only in edit mode, and not for ok or save. It is taken for
          // the command object if one was given, otherwise for the displayed object. cancel later
          // reverts to it and ok pops it.
          if (editMode != null && editMode.equals("true")) {
            if (command_object != null && command_object.length() > 0) {
              _generator.pushRollback(command_object);
            }
            else {
              _generator.pushRollback(_object);
            }
          }
        }
        // The result is non-null only when the displayed object itself was renamed. In that case
        // every name still using the old path is rewritten under the new one, history entries
        // included.
        renameRequests = makeObjectChanges(params);
        if (renameRequests != null) {
          System.out.println("OLD NAME : " + _oldObjectName);
          System.out.println("NEW NAME : " + _object);

          command_object = correctParentName(_oldObjectName, _object, command_object);
          selected_entry = correctParentName(_oldObjectName, _object, selected_entry);
          new_name = correctParentName(_oldObjectName, _object, new_name);

          _history.replaceValue(_oldObjectName, _object);
          _nonValidatedObjects.replaceValue(_oldObjectName, _object);

          System.out.println("command_object : " + command_object);
          System.out.println("selected_entry : " + selected_entry);
          System.out.println("new_name : " + new_name);
        }

        // The displayed object counts as changed but unvalidated until an ok on it succeeds.
        _nonValidatedObjects.pushObject(_object, false);
      }

      // Save writes the configuration and then swaps in a fresh generator, as after a new login.
      // params is cleared so the rest of this request sees none of the submitted values.
      if (command.equalsIgnoreCase(_SAVE_COMMAND)) {
        _generator.save();
        loseGenerator();
        getGenerator(params.getProperty(_APPLICATION));

        // save this kind of like a logout and then back in
        // so just clear out params
        params.clear();

        // JUST SAVED THE CONFIGURATION SO UPDATE THE REVISIONS

        Session session = getSession();

        // Each collection gathered by earlier ok commands on content gets its own revision, and
        // then the set is dropped from the session.
        HashSet changedCollections =
            (HashSet)session.getValue(CHANGED_COLLECTIONS);

        if (changedCollections != null) {
          for (Iterator it = changedCollections.iterator(); it.hasNext(); ) {
            AdminHandler.updateCollectionRevision(it.next().toString());

          }
          session.removeValue(CHANGED_COLLECTIONS);
        }
      }
      else if (command.equalsIgnoreCase(_LOGOUT_COMMAND)) {
        // Logout drops the generator and the displayed object and returns before any object screen
        // is rendered.
        loseGenerator();
        this._object = null;
        logout(params);
        return null;
      }
      else if (command.equalsIgnoreCase(_OK_COMMAND)) {
        try {

          String problem = null;


          if (_debug) {
            System.out.println("IN HANDLE WITH OBJECT = " + this._object);
          }

          // Validation applies one of three checks. Crawler items named all are refused. Items
          // matching the batch-count pattern need a positive count. Everything else goes to the
          // generator's own check. A non-numeric count throws NumberFormatException, which the
          // catch below reports as an error.
          if (this._object != null) {
            if (AdminHandler.DB_CONFIG_ALL.equalsIgnoreCase(this._object)
                || AdminHandler.SIEBEL_CONFIG_ALL.equalsIgnoreCase(this._object)
                || AdminHandler.CUSTOM_CONFIG_ALL.equalsIgnoreCase(this._object)) {
              problem =
                  "Crawler name can not be \"ALL\". Please fill in another value.";
            }
            else if (this._object.matches(AdminHandler.SIEBEL_CONFIG)) {
              // After a rename the count field is still keyed by the old path, so the old path
              // plus the batch-count suffix is looked up when there is one.
              String siebelBatchCount =
                  this._oldObjectName != null ?
                  params.getProperty(this._oldObjectName +
                                     AdminHandler.SIEBEL_BATCH_COUNT_SUFFIX) :
                  params.getProperty(this._object +
                                     AdminHandler.SIEBEL_BATCH_COUNT_SUFFIX);
              if (siebelBatchCount != null &&
                  Integer.valueOf(siebelBatchCount).intValue() <= 0) {
                problem =
                    "The siebelBatchCount must be a positive number. Cause: " +
                    siebelBatchCount;
              }
            }
            else {
              problem = _generator.problemWithObject(this._object);
            }
          }


          if (null != problem) {
            _errors.append(wrapXML(_ERROR, XMLUtil.escapeXML(problem)));
          }
          else {
            // When validation passes, forced-public tracking runs first. Confirming a crawler item
            // compares its submitted flag with the stored config, and confirming content folds the
            // pending differences into the changed set.
            Session session = getSession();
            HashSet changingCollections = (HashSet) session.getValue(CHANGING_COLLECTIONS);
            HashSet changedCollections = (HashSet) session.getValue(CHANGED_COLLECTIONS);
            HashSet backCollections = (HashSet) session.getValue(BACK_COLLECTIONS);
            if (this._object != null) {
              if (this._object.matches(AdminHandler.DB_CONFIG) ||
                  this._object.matches(AdminHandler.SIEBEL_CONFIG) ||
                  this._object.matches(AdminHandler.CUSTOM_CONFIG)) {
                // handle forcedPublic change, collection was edited before
                if (this._oldObjectName == null) {

                  // this._object should be the name of crawler after edit
                  CollectionConfig cc =
                      (CollectionConfig) Execution.context().config().get(new
                      Key(this._object));
                  // Only items not renamed in this request are compared, using the config stored
                  // under the item's path, and a missing flag parameter reads as false. A changed
                  // flag moves the collection into changing; an unchanged one moves it into back.
                  // For example, stored false and submitted true adds the collection to changing
                  // and removes it from back.
                  if (cc != null) {
                    String collectionName = cc.getCollectionName();
                    Boolean forcedPublic =
                        Boolean.valueOf(params.getProperty(this._object +
                        AdminHandler.
                        FORCED_PUBLIC_SUFFIX));

                    if (changingCollections == null) {
                      changingCollections = new HashSet();
                    }
                    if (backCollections == null) {
                      backCollections = new HashSet();
                    }
                    if (cc.isForcedPublic() != forcedPublic.booleanValue()) {
                      changingCollections.add(collectionName);
                      backCollections.remove(collectionName); // remove if exists
                    }
                    else {
                      changingCollections.remove(collectionName);
                      backCollections.add(collectionName);
                    }
                    session.setValue(CHANGING_COLLECTIONS, changingCollections);
                    session.setValue(BACK_COLLECTIONS, backCollections);
                  }
                }
              }
              else if (AdminHandler.CONTENT.equals(this._object)) {
                // Confirming content applies the pending sets. Collections in changing are added
                // to changed, those in back are removed from it, and both pending sets are
                // cleared.
                if (changedCollections == null) {
                  changedCollections = new HashSet();
                }

                Iterator it = null;
                if (changingCollections != null && !changingCollections.isEmpty()) {
                  it = changingCollections.iterator();
                  while (it.hasNext()) {
                    changedCollections.add(it.next().toString());
                  }
                }
                if (backCollections != null && !backCollections.isEmpty()) {
                  it = backCollections.iterator();
                  while (it.hasNext()) {
                    changedCollections.remove(it.next().toString());
                  }
                }
                session.setValue(CHANGED_COLLECTIONS, changedCollections);
                session.removeValue(CHANGING_COLLECTIONS);
                session.removeValue(BACK_COLLECTIONS);
              }
            }
            else {
              // With no displayed object, the pending forced-public sets are discarded.
              session.removeValue(CHANGING_COLLECTIONS);
              session.removeValue(BACK_COLLECTIONS);
            }
            try {
              _generator.popRollback();
            }
            catch (ConfigException ex) {
              // this can occur when the editing the object is entirely cancelled
              // as no rollback was recorded in this case as no change to the object was made
              System.err.println("Unable to pop object from rollback: " +
                                 ex.toString());
            }
            // The confirmed object and its pre-rename path are removed from the list returned by
            // getHistory. When that list is empty, the temporary config becomes the working
            // config.
            List objs = this._nonValidatedObjects.getHistory();
            if (objs != null) {
              if (objs.contains(this._object)) {
                objs.remove(this._object);
              }
              if (this._oldObjectName != null && objs.contains(_oldObjectName)) {
                objs.remove(_oldObjectName);
              }
            }

            if (objs == null || objs.size() == 0) {
              _generator.makeTempBeWorkingConfig();
            }

            // A successful ok returns to the parent screen. A failed validation stays on the
            // object and shows the error.
            gotoParent();
          }
        }
        catch (Exception e) {
          // Errors raised while confirming are logged under ADMIN_ERROR and shown as escaped error
          // elements. The request then carries on to render the object.
          Execution.context().log().event(0, "ADMIN_ERROR", new Object[] {command, e});
          e.printStackTrace();
          String errorText = ScreenObjectGenerator.getErrorMessage(e);
          System.out.println("ERROR: " + errorText);
          errorText = XMLUtil.escapeXML(errorText);
          _errors.append(wrapXML(_ERROR, errorText));
        }
      }
      else if (command.equalsIgnoreCase(_CANCEL_COMMAND)) {
        if (_debug) {
          System.out.println("\nROLLING BACK");
        }
        try {
          // Cancel restores the last rollback point and removes the object from the unvalidated
          // list. It falls back to the working config if no unvalidated objects remain, then moves
          // to the parent.
          _generator.revertRollback();
        }
        catch (ConfigException ex) {
          // this can occur when the editing the object is entirely cancelled
          // as no rollback was recorded in this case as no change to the object was made
          System.err.println("Unable to pop object from rollback: " +
                             ex.toString());
        }
        List objs = this._nonValidatedObjects.getHistory();
        if (objs != null && objs.contains(this._object)) {
          objs.remove(this._object);
        }
        if (objs == null || objs.size() == 0) {
          _generator.useWorkingConfig();
        }
        gotoParent();
      }

      else if (command.equalsIgnoreCase(_ADD_COMMAND)) {
        // Add makes the new collection item, created under the cleaned name, the displayed object.
        this._object = _generator.addObjectToCollection(command_object, new_name);
      }

      else if (command.equalsIgnoreCase(_RENAME_COMMAND)) {
        // Rename and copy act only when both a name and a selected entry were sent; otherwise they
        // do nothing.
        if (null != new_name && null != selected_entry) {
          _generator.renameObjectInCollection(selected_entry, new_name);
        }

      }

      else if (command.equalsIgnoreCase(_COPY_COMMAND)) {
        if (null != new_name && null != selected_entry) {
          _generator.copyObjectInCollection(selected_entry, new_name);
        }

      }

      else if (null != selected_entry) {
        // Edit, delete, up and down need a selected entry. Edit only moves to it; the others
        // change the collection. An unknown command falls through and the object is re-rendered.
        if (command.equalsIgnoreCase(_EDIT_COMMAND)) {
          this._object = selected_entry;
        }
        else if (command.equalsIgnoreCase(_DELETE_COMMAND)) {
          _generator.deleteObjectFromCollection(selected_entry);
        }
        else if (command.equalsIgnoreCase(_UP_COMMAND)) {
          _generator.moveObjectUpInList(selected_entry);
        }
        else if (command.equalsIgnoreCase(_DOWN_COMMAND)) {
          _generator.moveObjectDownInList(selected_entry);
        }
      }
    }
    catch (RenreviaAuthenticationRequiredHandlerException ex) {
      // authentication exceptions are passed on to the caller
      throw ex;
    }
    catch (Throwable e) {
      // Any other throwable is logged and shown as an error, and the current object is still
      // rendered below.
      Execution.context().log().event(0, "ADMIN_ERROR", new Object[] {command, e});
      e.printStackTrace();
      String errorText = ScreenObjectGenerator.getErrorMessage(e);
      errorText = XMLUtil.escapeXML(errorText);
      _errors.append(wrapXML(_ERROR, errorText));
    }

    // Rendered without the frame flag, for the object as the command left it.
    return generateObjectXML(rc, false);
  }


  private String generateObjectXML(RequestContext rc, boolean showFrame) throws
      ConfigException {
    // The service config XML, chosen by the active service config in the request context, is
    // always included, after the object's screen when there is one. A null screen is taken as no
    // permission: an error is added and only the service configs are returned.
    String result = "";
    String object =
        _object;

    String tmp =
        _generator.generateServiceConfigsXML((String) rc.get(_ACTIVE_SERVICE_CONFIG));

    if (object != null) {
      result = _generator.generateScreenXML(object, null, true, _errors);
      if (result == null) {
        _errors.append(wrapXML(_ERROR, "Page " + XMLUtil.escapeXML(object) + " " +
                               AdminHandler._NOPERMISSION_ERROR));
        result = tmp;
      }
      else {
        result += tmp;
      }
    }
    else {
      result = tmp;
    }

    if (showFrame) {
      result += wrapParam("i_show_frame", "true");
    }

    return result;
  }


  private Map makeObjectChanges(Properties params) throws Exception {
    // Walks every request parameter. Reference keys set references, bookkeeping keys are skipped,
    // rename keys are collected, and every other key sets a value. A failure on one key is
    // reported as an error and the walk continues.
    Set processedMultipleRefKeys = new HashSet();
    Map renameRequests = new HashMap();
    String newObjectName = null;

    for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
      String key = (String) it.next();
      // Placeholder that appears in the error text if reading the value itself fails.
      String value = "unable to get value";
      if (key.trim().length() > 0) {
        try {
          value = params.getProperty(key);

          if (key.startsWith(_REFERENCE_PREFIX)) {
            String name = key.substring(_REFERENCE_PREFIX.length());

            // if name includes name of a collection and is not the last collection
            // make sure the name of that collection is the same as processedMultiRefKey

            if (name.indexOf("][") > 0) {
              // For nested items only the first collection item is kept, so ref-a[x][y].b becomes
              // a[x]. Each such prefix is set once. An empty value is replaced by the first
              // non-empty value among other keys that start with the same prefix.
              name = name.substring(0, name.indexOf("][") + 1);
              if (processedMultipleRefKeys.contains(name)) {
                if (_debug) {
                  System.out.println("Already process multipleRefKey field " +
                                     name);
                }
                continue;
              }
              Iterator it2 = params.keySet().iterator();
              while ( (value == null || value.length() == 0) && it2.hasNext()) {
                String otherKey = (String) it2.next();
                if (otherKey.indexOf(name) == _REFERENCE_PREFIX.length()) {
                  String otherName =
                      otherKey.substring(_REFERENCE_PREFIX.length(),
                                     otherKey.indexOf("][") + 1);
                  if (otherName.equals(name)) {
                    value = params.getProperty(otherKey);
                  }
                }
              }
              processedMultipleRefKeys.add(name);
            }
            if (_debug) {
              System.out.println("\nTrying to set: " + name +
                                 " to reference " + value);
            }
            _generator.setReference(name, value, true);
          }
          else if (key.startsWith(_NEWNAME_PREFIX) ||
                   key.startsWith(_IGNORE_PREFIX) ||
                   key.equalsIgnoreCase(_DEBUG) ||
                   key.equalsIgnoreCase(_COMMAND) ||
                   key.equalsIgnoreCase(_COMMAND_OBJECT) ||
                   key.equalsIgnoreCase(_NEW_NAME) ||
                   key.equalsIgnoreCase(_SELECTED_ENTRY) ||
                   key.equalsIgnoreCase(_WELCOME) ||
                   key.equalsIgnoreCase(_OBJECTTITLE) ||
                   key.equalsIgnoreCase(_MENUTITLE) ||
                   key.equalsIgnoreCase(_HISTORY) ||
                   key.equalsIgnoreCase(_NONVALIDATEOBJECTS) ||
                   key.equalsIgnoreCase(_TEMPOBJECTS) ||
                   key.equalsIgnoreCase(_UNSAVED_CHANGES) ||
                   key.equalsIgnoreCase(_UI_MODE) ||
                   key.equalsIgnoreCase(_OBJECT) ||
                   key.equalsIgnoreCase(_FIRSTTIMECONFIG) ||
                   key.equalsIgnoreCase(_TOP_OBJECT) ||
                   key.equalsIgnoreCase(_LOGGINGIN) ||
                   key.equalsIgnoreCase(_QUICK_SETUP)
              ) {
// DO NOTHING
          }
          else if (ScreenObjectGenerator.isRenameRequest(key)) {
            // Rename values are cleaned first, and a value equal to the current name is ignored.
            value = cleanupName(value);
            String oldname = ScreenObjectGenerator.getElementID(key);
            if (value.equals(oldname)) {
              if (_debug) {
                System.out.println(
                    "%%% RENAME REQUEST IGNORED IF NAME IS SAME: " +
                    value);
              }
              continue;
            }

            if (_debug) {
              System.out.println("%%% RENAME REQUEST FOR " + key + " FROM " +
                                 oldname + " TO " +
                                 value + " OBJECT = " + this._object);
            }

            // The name is made unique before it is recorded. When the key renames the displayed
            // object, its new name is also kept for later.
            String uniqueValue = renameNonUnique(key, value);
            renameRequests.put(key, uniqueValue);
            if (key.equals(this._object + NAME_SUFFIX)) {
              newObjectName = uniqueValue;

            }
            if (_debug) {
              System.out.println("%%% RENAME REQUEST ON OBJECT = " +
                                 this._object +
                                 " UNIQUE = " + uniqueValue);
            }
          }
          else {
            _generator.setValue(key, value);
          }
        }
        catch (Exception e) {
          String errorText = "Unable to set " + key + " to \"" +
              value + "\".  " + ScreenObjectGenerator.getErrorMessage(e);
          e.printStackTrace();
          errorText = XMLUtil.escapeXML(errorText);
          _errors.append(wrapXML(_ERROR, errorText));
        }
      }
    }

    // All renames are applied in one call after the values are set. The map is returned only when
    // the displayed object was among them; _object then moves to its new path and _oldObjectName
    // keeps the old one.
    if (renameRequests.size() > 0) {
      _generator.renameObjects(renameRequests);
      if (newObjectName != null) {
        if (_debug) {
          System.out.println(" RENAMING " + this._object + " to " + newObjectName);
        }
        this._oldObjectName = this._object;
        this._object = _generator.getNewName(this._object, newObjectName);
        return renameRequests;
      }
    }

    return null;

  }



  private void logout(Properties params) throws SessionException, HandlerException, RenreviaSecurityException {
    logout(params, "MESSAGE", "LOGOUT_COMPLETE");
  }

  private void logout(Properties params, String fieldName, String fieldValue) throws SessionException, HandlerException, RenreviaSecurityException {
    // Removing the command parameter is what stops later command handling after a permission
    // failure. The call also makes sure a session exists.
    params.remove(_COMMAND);

    getSession();

  }


  private String renameNonUnique(String collectionItem, String newname) throws
      ConfigException {
    // Tries the name itself, then the name with 2 through 99 appended, and returns the first one
    // whose item path is absent from the rollback. For example, if foo exists, foo2 is tried next.
    // After 99 tries the current time in milliseconds is appended.
    for (int i = 1; i < 100; i++) {
      String suggestedName = newname;
      if (i > 1) {
        suggestedName += i;

      }
      String suggestedItemName = _generator.getNewItemName(collectionItem,
          suggestedName);
      boolean exists = false;
      // only make sure name unique in rollback

      exists = _generator.existsInRollback(suggestedItemName);

      if (!exists) {
        return suggestedName;
      }
    }
    return newname + Calendar.getInstance().getTime().getTime();
  }

  private static String cleanupName(String name) {
    if (name != null) {


      int len = name.length();
      // An empty name becomes unnamed and null stays null. Brackets turn into braces so a name
      // cannot read as a collection item in paths; for example, a[1] becomes a{1}.
      if (len == 0) {
        name = "unnamed";

      }
      else {
        char[] chars = name.toCharArray();
        boolean replaced = false;
        for (int i = 0; i < len; i++) {
          char ch = chars[i];
          if (ch == '[') {
            chars[i] = '{';
            replaced = true;
          }
          else if (ch == ']') {
            chars[i] = '}';
            replaced = true;
          }
        }
        if (replaced) {
          name = new String(chars);
        }
      }
    }
    return name;
  }

  private static String correctParentName(String oldParent, String newParent, String child) {
    // Replaces the first oldParent.length() characters of child with newParent. For example, old
    // content.x[a], new content.x[b] and child content.x[a].y give content.x[b].y. A null
    // argument, equal parents or a child shorter than the old path return child unchanged.
    if (oldParent == null || newParent == null || child == null ||
        newParent.equals(oldParent) ||
        child.length() < oldParent.length()) {
      return child;
    }

    int parLen = oldParent.length();
    child = newParent + child.substring(parLen);

    return child;
  }


  public static void updateCollectionRevision(String collectionName) throws
      TransportException, RevisionException {
    // Opens a revision in content-update mode, adds a Crawler entry at the collection's config
    // path, and marks the revision complete. It then reloads so the new revision becomes the
    // current version.
    ArchExecution context = ArchExecution.context();
    RevisionManager rm = context.revisionManager(ExecutionMode.CONTENT_UPDATE);

    String comment = "Create revision for collection configuration change.";

    rm.createRevision(comment);

    String path = ContentFileStorage.buildRevisionCollectionConfigPath(
        collectionName);
    rm.create("Crawler", path, comment, true);

    rm.markComplete("Revision created successfully.");

    // Update the revision version, since we've made the revision current

    rm.reload();
  }

  public static String getHeaderLogo() {
    // Reads the logo from configuration and swallows any lookup error. A null or blank result
    // falls back to the bundled image path.
    String logo = null;
    try {
      logo = (String) ArchExecution.assureContext().config().get(new Key(HEADER_LOGO));
    }
    catch (Exception e) {

    }

    if (logo == null || "".equals(logo.trim())) {
      logo = HEADER_LOGO_IMAGE;
    }
    return logo;
  }



  public static void main(String[] args) {
    // Exercises a generator for the default application from the command line. It validates
    // content, pushes a rollback point, adds an item to a collection, reverts, and validates
    // again, printing both results.
    AdminHandler handler = new AdminHandler();

    try {
      handler.getGenerator("default");
      ScreenObjectGenerator generator = handler._generator;

      String problem = generator.problemWithObject("content");
      System.out.println("problem = " + problem);

      generator.pushRollback("content");
      generator.addObjectToCollection("content.http-config", "unnamed");
      generator.revertRollback();

      problem = generator.problemWithObject("content");
      System.out.println("problem = " + problem);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
