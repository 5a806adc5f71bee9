/*
 * Shows dictionary objects found by a search in a sortable table, and lets the user open, compare,
 * diff, revert, log, rename, enable, flag, delete and export the selected rows. mFoundItemsList
 * and the table model mModel hold the same FoundItems in the same order, and a TableSorter maps
 * the rows the user sees onto model indices. The popup-menu actions find their objects through
 * getItemForRowIndex, which uses that mapping. A refresh reruns the stored search through
 * SearchFrame.runSearch and rebuilds both lists together, and the static refreshRosters methods
 * pass a change on to every roster frame on the desktop. Export writes XML or line-based files per
 * object, or CSV files for concepts, clusters and synsets.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.impl.ProcessWizardDictionaryAnswer;
import com.renrevia.dictionary.intents.impl.TemplateDictionaryAnswer;
import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.ontology.userdata.OntologyDataEntity;
import com.renrevia.dictionary.ontology.userdata.SynsetData;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.spellcheck.SpellCheckList;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainAttributes;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.domain.SimpleDomainDataObject;
import com.renrevia.userdata.domain.SubjectMap;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.userdata.vc.VCConflict;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.AliasListFrame;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.intents.IntentFrame;
import com.renrevia.workbench.language.intents.ProfileFrame;
import com.renrevia.workbench.language.intents.TemplateFrame;
import com.renrevia.workbench.language.ontology.ConceptFrame;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.language.ontology.OntologyViewer;
import com.renrevia.workbench.language.rule.ActionFrame;
import com.renrevia.workbench.language.rule.actions.SuppressRulesPanel;
import com.renrevia.workbench.language.versioning.ConflictFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import org.tmatesoft.svn.core.SVNLogEntry;

/*
 * This is the component that displays a sorted list of found
 * dictionary objects of possibly multiple types.
 */
public class Roster extends JPanel {
  // Column headers for exported CSV concepts (semicolon separated lists)
  public static final String CONCEPTS_EXPORT_COLUMN_HEADERS =
    "ConceptName,Domain,PartOfSpeech,Score,Enabled,Author,DateLastModified,IsTypeOf,IsPartOf,Meaning,Notes,Flags\n";

  // Column headers for exported CSV clusters (semicolon separated lists)
  public static final String CLUSTERS_EXPORT_COLUMN_HEADERS =
    "ClusterName,Domain,Enabled,Author,DateLastModified,Clustermates\n";

  // Column headers for exported CSV synsets (semicolon separated lists)
  public static final String SYNSETS_EXPORT_COLUMN_HEADERS =
    "ConceptName,Language,Enabled,Author,DateLastModified,Synonyms,IML,Preferred,PrefAbbrev\n";

  /**
   * Header of column 0, where getRowArrayForFoundItem puts " *" for a disabled object. The status
   * and icon columns that follow have blank headers.
   */
  public static final String DISABLED_COLUMN =
    "*";
  public static final String STATUS_COLUMN =
    "";
  public static final String ICON_COLUMN =
    "";
  /**
   * Localized headers. setCellRenderers looks up the name and date columns by these header values,
   * so each of them must stay distinct from the other headers.
   */
  public static final String NAME_COLUMN =
    Resources.get("ROSTER_NAME_COLUMN");
  public static final String AUTHOR_COLUMN =
    Resources.get("ROSTER_AUTHOR_COLUMN");
  public static final String DATE_COLUMN =
    Resources.get("ROSTER_DATE_COLUMN");
  public static final String DOMAIN_COLUMN =
    Resources.get("ROSTER_DOMAIN_COLUMN");
  /**
   * Index 3 of sColumnNames is NAME_COLUMN. Every re-sort falls back to the name column when the
   * sorter reports no last sorted column, that is, a value of 0 or below.
   */
  public static final int DEFAULT_SORT_COLUMN =
    3;

  // Actions for handling referenced objects during deletion
  public static final int PROMPT_USER = 0;
  /**
   * These values travel between deleteItems and deleteItem as the rule for referenced objects.
   * PROMPT_USER asks about each object. CANCEL_DELETE keeps referenced objects without asking.
   * DO_DELETE records that the user answered yes to deleting all remaining referenced objects.
   * DELETE_CANCELLED and DELETE_OKED are what deleteItem returns after the user declined or
   * approved one referenced object.
   */
  public static final int CANCEL_DELETE = 1;
  public static final int DO_DELETE = 2;
  public static final int DELETE_CANCELLED = 3;
  public static final int DELETE_OKED = 4;

  /**
   * The column order fixes the layout of each row built by getRowArrayForFoundItem and the column
   * classes set in createModel: 0 disabled mark, 1 status code, 2 icon, 3 name label, 4 author, 5
   * date, 6 domain.
   */
  private static final Object sColumnNames[] =
    new Object[] {
      DISABLED_COLUMN, STATUS_COLUMN, ICON_COLUMN,
       NAME_COLUMN, AUTHOR_COLUMN, DATE_COLUMN, DOMAIN_COLUMN        
    };

   // last export directory
  private static Preferences sPrefs =
    Preferences.userNodeForPackage(DictionaryManager.class) ;
  
  // character set for exported files
  private static String sCharsetName = CharacterEncoding.UTF_8().getName();
   
  // This flag is set during deletion of intent objects. It is used
  // to refresh the Intent Hierarchy tree when we are finished.
  private boolean mRefreshIntentHierarchies;
   
  /*************************************************************************************************/
   public static void refreshRosters(Object pChangedObject) throws Exception {
      // Wraps the single object in a list for the list variant. refreshRoster(List) only tests the
      // list for null, so its contents do not limit what gets refreshed.
      List changedObjectsList = new ArrayList();
      changedObjectsList.add(pChangedObject);
      refreshRosters(changedObjectsList);
   }
   /*************************************************************************************************/
   public static void refreshRosters(List pChangedObjects) throws Exception {
      // With no desktop no frame can be open, so nothing is done. Only RosterFrame windows are
      // refreshed here; the suppress-rule rosters inside ActionFrames are reached only by the
      // no-argument variant below.
      if (LEKSKit.DESKTOP != null) {
         JInternalFrame [] allFrames = LEKSKit.DESKTOP.getAllFrames();
         for (int i = 0; i < allFrames.length; i++) {
            JInternalFrame frame = allFrames[i];
            if (frame instanceof RosterFrame) {
               ((RosterFrame) frame).getRoster().refreshRoster(pChangedObjects);
            }
         }
      }
   }
   /*************************************************************************************************/
   public static void refreshRosters() throws Exception {
      // Reruns the search of every open RosterFrame and reloads the rule list of every open
      // ActionFrame that has a suppress-rules panel. enableItems and the concept flag setters call
      // this after changes whose effect on any search result cannot be known.
      if (LEKSKit.DESKTOP != null) {
         JInternalFrame [] allFrames = LEKSKit.DESKTOP.getAllFrames();
         for (int i = 0; i < allFrames.length; i++) {
            JInternalFrame frame = allFrames[i];
         
            if (frame instanceof RosterFrame) {
            	Roster roster = ((RosterFrame)frame).getRoster();
            	roster.refreshRoster();
            } else if (frame instanceof ActionFrame) {
                SuppressRulesPanel suppressRulesPanel = ((ActionFrame)frame).getSuppressRulesPanel();
                if (suppressRulesPanel != null) {
                	Roster roster = suppressRulesPanel.getRoster();
                	roster.refreshSuppressRulesList();
                }
            }
         }
      }
   }
   /*************************************************************************************************/
   public static void exportDictionaryObject(DomainDataObject pObject, File pExportDir) {
      // Writes one object into pExportDir. An XML object becomes <uuid>.xml after text rewrites
      // that replace internal IDs with readable names and drop empty or default entries. Any other
      // object becomes a file named by its uuid alone, with one value per line. A null object is
      // ignored. Exceptions go to Kit.handleProgramException, so one failing object does not stop
      // the loop in exportDictionary.
      if (pObject != null) {
        String xml = null;
        if (pObject instanceof XMLDomainDataObject) {
          XMLDomainDataObject xddo = (XMLDomainDataObject) pObject;
          try {
            // Add version information
            xml = xddo.toXML();
            // Adds a version entry right after the opening UserDataObject map when the serialized
            // object has none. The contains test stops an object that already carries one from
            // getting a second entry.
            if (!xml.contains("<key type=\"string\">version</key>")) {    	  
               xml = xml.replaceAll("<UserDataObject type=\"map\">","<UserDataObject type=\"map\">\n" + 
               "   <key type=\"string\">version</key>\n" +
               "   <value type=\"string\">8.5</value>");
            }
            // Remove carriage returns
		    xml = xml.replaceAll("\r", "");
		    
            // Remove any domain reference IDs
            Domain objDomain = pObject.getDomain();
            // An object without a domain is exported under the fixed name given here, so the
            // Domain entry always holds a readable name rather than an ID.
            String domainName = objDomain != null ? objDomain.getName() : "Default Customer Domain";
            // Drops the integer domains reference completely, then rewrites the value of the
            // Domain entry to the domain name. Because '.' does not match a line break, '.*'
            // reaches only the last </value> on the same line as the Domain value.
            xml = xml.replaceAll("<key type=\"string\">domains</key>\\s*<value type=\"integer\">\\d*</value>", "");
            xml = xml.replaceAll("<key type=\"string\">Domain</key>\\s*<value " +
                "type=\"string\">.*</value>", "<key type=\"string\">Domain</key>\n   <value " +
                "type=\"string\">" + domainName + "</value>");
			// Each map value is loaded as a DomainList and written back as its key plus the list's
			// name. Entries whose list cannot be loaded are left out. The pattern swallows the old
			// DomainList map up to the closing </value> that follows it, and mapBuffer supplies
			// the new entries. For example, key billing with a list named Billing yields a key
			// billing and a value Billing.
			if (pObject instanceof SubjectMap) {
				SubjectMap subjectMap = (SubjectMap) pObject;
				Map domainListMap = subjectMap.getMap();
				Set keySet = domainListMap.keySet();
				StringBuffer mapBuffer = new StringBuffer();
				Iterator it = keySet.iterator();
				while (it.hasNext()) {
					String mapKey = (String) it.next();
					String mapValue = (String) domainListMap.get(mapKey);
					DomainList domainList = SubjectMap.loadDomainList(mapValue);
					if (domainList != null) {
						mapBuffer.append("      <key type=\"string\">"+mapKey+"</key>\n");
						mapBuffer.append("      <value type=\"string\">"+domainList.getName()+"</value>\n");
					}

				}
				// Closes the map that the replacement string below opens, so the element count
				// stays balanced.
				mapBuffer.append("   </value>\n");
	            xml = xml.replaceAll("<key type=\"string\">DomainList</key>\\s*<value type=\"map\">[a-zA-Z0-9_.<>/=\"\\-\\s]*</value>\\s*</value>",
	            "<key type=\"string\">DomainList</key>\n   <value type=\"map\">\n" + mapBuffer.toString());				
			} 
			else if (pObject instanceof AliasList) {
				// No further processing is needed
			}
			else if (pObject instanceof Intent) {
				// Remove vacant PARAMETER values
                xml = xml.replaceAll("\\s*<key type=\"string\">PARAMETERS</key>\\s*<value type=\"list\">\\s*</value>", "");
                // Each of these patterns only matches an entry whose content is empty, such as an
                // en-US description with no text or en-US example lists with no items. Filled-in
                // descriptions and examples stay in the export.
                xml = xml.replaceAll("\\s*<key type=\"string\">LANG_DESCRIPTION</key>\\s*"+
                  "<value type=\"map\">\\s*<key type=\"string\">en-US</key>\\s*<value " +
                  "type=\"string\"></value>\\s*</value>", "");
                xml = xml.replaceAll("\\s*<key type=\"string\">MATCHING_EXAMPLES</key>\\s*"+
                  "<value type=\"map\">\\s*<key type=\"string\">en-US</key>\\s*<value " +
                  "type=\"list\"></value>\\s*</value>", "");
                xml = xml.replaceAll("\\s*<key type=\"string\">NON_MATCHING_EXAMPLES</key>\\s"+
                  "*<value type=\"map\">\\s*<key type=\"string\">en-US</key>\\s*<value " +
                  "type=\"list\">\\s*</value>\\s*</value>", "");
			}
            else if (pObject instanceof GenericAnswer) {
               // Replaces the profile IDs inside the PROFILES set with the names from
               // answer.getProfiles(). With profiles A and B the set becomes two string values, A
               // and B. The character class keeps the match inside the set's own content, up to
               // the next pair of closing </value> tags.
               GenericAnswer answer = (GenericAnswer) pObject;
               // Replace Profile IDs with Profile names
               Set profiles = answer.getProfiles();
               if (profiles != null && profiles.size() > 0) {
                  StringBuffer profileBuf = new StringBuffer();
                  for (Iterator pi = profiles.iterator(); pi.hasNext();) {
                     Profile profile = (Profile) pi.next();
                     profileBuf.append("      <value type=\"string\">");
                     profileBuf.append(profile.getName());
                     profileBuf.append("</value>\n");
                  }
                  profileBuf.append("   </value>");
                  xml = xml.replaceAll("<key type=\"string\">PROFILES</key>\\s*<value " +
                     "type=\"set\">[ a-zA-Z0-9_.<>/=\"\\-\\s]*</value>\\s*</value>",
                     "<key type=\"string\">PROFILES</key>\n   <value type=\"set\">\n" + profileBuf.toString());
               }
                  
               // Process wizard answers need no template rewrite. A template answer has its
               // TEMPLATE ID replaced by the template's name, but only when a template is set.
               if (pObject instanceof ProcessWizardDictionaryAnswer) {
				  // Nothing left to do
		       }
			   else if (pObject instanceof TemplateDictionaryAnswer) {
			      // Replace Template ID with Template name
                  Template responseTemplate = ((TemplateDictionaryAnswer) pObject).getTemplate();
                  if (responseTemplate != null) {
                     String templateName = responseTemplate.getName();
                     xml = xml.replaceAll("<key type=\"string\">TEMPLATE</key>\\s*<value " +
                        "type=\"string\">.*</value>",
                        "<key type=\"string\">TEMPLATE</key>\n   <value " +
                        "type=\"string\">" + templateName + "</value>");
				  }
			   }
               // Remove vacant attributes from the generic answer
               xml = xml.replaceAll("\\s*<key type=\"string\">PROFILES</key>\\s*<value type=\"set\">\\s*</value>", "");
               // Removes entries that hold only nothing or a default: an empty PROFILES set, an
               // empty PARAMETER_VALUES map, and DISABLE_INHERIT or DISABLE_SEARCH set to false.
               // The first of these runs only after the profile rewrite above, so an answer
               // without profiles loses the entry.
               xml = xml.replaceAll("\\s*<key type=\"string\">PARAMETER_VALUES</key>\\s*<value type=\"map\">\\s*</value>", "");
               xml = xml.replaceAll("\\s*<key type=\"string\">DISABLE_INHERIT</key>\\s*<value type=\"boolean\">false</value>", "");
               xml = xml.replaceAll("\\s*<key type=\"string\">DISABLE_SEARCH</key>\\s*<value type=\"boolean\">false</value>", "");
            }
			else if (pObject instanceof Hierarchy) {
			   // No further processing is needed
			}
			else if (pObject instanceof ActionRule) {
			   // Replace rule UUIDs with domain:name of suppressed rules.
			   ActionRule rule = (ActionRule) pObject;
			   // Each suppressed ID is looked up as a RULE in the domain data service. A found
			   // rule's value becomes domain:name; for example, a rule named Greet in domain Sales
			   // gives Sales:Greet.
			   Set suppressedIDs = rule.getSuppressedIDs();
			   if (suppressedIDs != null && suppressedIDs.size() > 0) {
				   DomainDataService dds = Execution.context().domainDataService();
				   for (Iterator i = suppressedIDs.iterator(); i.hasNext();) {
					   String ruleUuid = (String) i.next();
					   ActionRule suppressedRule = (ActionRule)dds.get("RULE",ruleUuid);
					   if (suppressedRule != null) {
						   xml = xml.replaceAll("<value type=\"string\">"+ruleUuid+"</value>",
					        "<value type=\"string\">"+suppressedRule.getDomain().getName()+":"+suppressedRule.getName()+"</value>");
					   }
					   else {
						   // Unknown suppressed rule: drop its ID from the export and
						   // report it on the console.
						   xml = xml.replaceAll("<value type=\"string\">"+ruleUuid+"</value>","");
						   System.err.println("*** UNKNOWN SUPPRESSED RULE (ID="+ruleUuid+") IGNORED in exported Rule "+rule.getName()+"!");
					   }
				   } 
			   }
			   // Remove empty suppressed_ids and content_restriction attributes
               xml = xml.replaceAll("\\s*<key type=\"string\">suppressed_ids</key>\\s*<value type=\"set\">\\s*</value>", "");
               // Removes both forms of an empty suppressed_ids set: the one with opening and
               // closing tags, and the self-closing one.
               xml = xml.replaceAll("\\s*<key type=\"string\">suppressed_ids</key>\\s*<value type=\"set\"/>", "");
               xml = xml.replaceAll("\\s*<key type=\"string\">content_restriction</key>", "");
			}
			else if (pObject instanceof Profile) {
				// No further processing is needed
			}
			// Write the generated XML to a file
            File exportFile = new File(pExportDir,pObject.getUuid()+".xml");
            // The file is named by the object's uuid, so exporting the same object twice into one
            // directory replaces the earlier file.
            OutputStreamWriter exportOut = 
               new OutputStreamWriter(new FileOutputStream(exportFile),sCharsetName);
            exportOut.write(xml);
            exportOut.flush();
            exportOut.close();
          } catch (Exception ex) {
             Kit.handleProgramException(ex);
          }
      	}
		// Get properly formatted non-XML representation of the object
		else if (pObject instanceof DomainDataObject) {
  		   // Any non-XML object is written as plain lines. The first line is an optional '*' for a
  		   // disabled object followed by the uuid. The next lines are the name, the domain uuid (a
  		   // blank line if there is none), the author, the last-modified date, and the notes and
  		   // description with their newlines escaped. Extra lines follow for domains and domain
  		   // lists.
  		   try {
  		     // Output an export file with the object uuid as the name,
		     // one attribute value per line.
  		     File exportFile = new File(pExportDir,pObject.getUuid());
    
             OutputStreamWriter exportOut = 
               new OutputStreamWriter(new FileOutputStream(exportFile),sCharsetName);
			 PrintWriter pw = new PrintWriter(exportOut);
    		
	         // Write attribute values:
   	     	   // First column:  * character indicates disabled
		       if (!pObject.isEnabled()) {
     	        pw.print("*");
		       }
		       // Next, uuid (no escape)
		       pw.print(pObject.getUuid()+'\n');
		   
		       // Next, name (no escape)
		       pw.print(pObject.getName()+'\n');
		
	           // Next, domain uuid (no escape)
		       if (pObject.getDomain() != null) {
  		         pw.print(pObject.getDomain().getUuid()+'\n');
			   }
			   else {
				 pw.print("\n");   
			   }
		   
		       // Next, author (no escape)
		       pw.print(pObject.getAuthor()+'\n');
		   
		       // Next, date (no escape)
		       Date d = pObject.getDate();
	           // A missing date is written as the moment of export, so the date line is never
	           // empty.
	           if (d == null) {
				 d = new Date();   
			   }
  		       pw.print(DomainAttributes.LAST_MODIFIED.valueToString(d) + '\n');

		       // Next, notes (escape new lines)
		       String notes = pObject.getNotes();
		       // Next, description (escape new lines)
		       String description = pObject.getDescription();
		       // A null value still writes an empty line, so the lines after it keep their
		       // positions in the file.
		       pw.print(notes == null ? "\n" : SimpleDomainDataObject.escapeNewLines(notes)+'\n');
		       pw.print(description == null ? "\n" : SimpleDomainDataObject.escapeNewLines(description)+'\n');
			
			   // A Domain adds one line with its layer. A DomainList adds its language and its
			   // member domains.
			   if (pObject instanceof Domain) {
				 Domain domain = (Domain) pObject;
				 // Next, layer
				 pw.print(domain.getLayer() + '\n');
			   }
			   else if (pObject instanceof DomainList) {
				 DomainList domainList = (DomainList) pObject;
			
				 // Get language name
				 Language language = domainList.getLanguage();
				 if (language == null) {
   		           pw.print('\n');
				 }
				 else {
				   // Write the language name
		           pw.print(language.getName()+'\n');
				 }
			
				 // After the language name (a blank line if unset) come the number of member
				 // domains and then one domain name per line. A list holding domains A and B
				 // writes 2, A, B. Each ID is resolved through the DOMAIN data service.
				 DomainDataService dds = DictionaryUtilities.getDomainDataService("DOMAIN");
                 List domainIDs = domainList.getDomainIDs();
                 int domainCount = domainIDs.size();
			
				 // Write domain list sub-domain count and names (no escape)
                 pw.print(domainCount);
                 pw.print('\n');
                 for (int i = 0; i < domainCount; ++i) {
                   String domainID = (String) domainIDs.get(i);
				   Domain domain = (Domain) dds.get("DOMAIN",domainID);
				   pw.print(domain.getName());
                   pw.print('\n');
			     }
  		       }
			   pw.flush();
               pw.close();
  		   } catch (Exception ex) {
			 Kit.handleProgramException(ex);
       	   }
         }
      }
   }
   /*************************************************************************************************/

   private List mFoundItemsList = new ArrayList();
   private String mSearchDescription;
   private JTextArea mDescPane; // for description of search above header row            
   private RosterTable mTable;               
   private DefaultTableModel mModel;
   private int mSearchType;
   private JInternalFrame mParentFrame;
   private JScrollPane mScrollPane;
   private TableSorter mSorter;
   private List mMatchRules;
   private JPanel mNoResultsPanel = new JPanel();
   private JFileChooser mFileChooser;
   private List mDeletedObjects;
   private JLabel mStatusLegend;
   private JLabel mFoundCount;
   private DomainList mDomainList;
   private Object mOpenLock = new String("OpenLock");
   /*************************************************************************************************/
   public Roster(String pTitle,List pObjList,int pSearchType,List pMatchRules,String pSearchDescription,
     JInternalFrame pParentFrame,DomainList pDomainList) {
      // Constructor for searched objects
      mParentFrame = pParentFrame;
      // Wraps each search result in a FoundItem, then sorts mFoundItemsList by FoundItem's natural
      // order before the model is built from it. This keeps model row i and list item i the same
      // object.
      createFoundItemArray(pObjList);
      mMatchRules = pMatchRules;
      mSearchDescription = pSearchDescription;
      mSearchType = pSearchType;
      mDomainList = pDomainList;

      Collections.sort(mFoundItemsList);
        
      // Shown instead of the table when the search found nothing. setVisibility and the refresh
      // methods decide which of the two is visible.
      JLabel no_results_label = new JLabel(Resources.get("NO_RESULTS_FOUND"));
      no_results_label.setFont(Kit.PLAIN_FONT_12);
      mNoResultsPanel.add(no_results_label);
      mNoResultsPanel.setBorder(null);
      mModel = createModel();
      // The sorter sits between the model and the table. After a sort the rows the user sees no
      // longer line up with model rows, which is why the handlers map indices through
      // getItemForRowIndex.
      mSorter = new TableSorter(mModel);            
      mTable = new RosterTable(mSorter,this);
      mSorter.addMouseListenerToHeaderInTable(mTable);
      setCellRenderers(mTable);
      // A double click opens every selected row. Press and release both test isPopupTrigger
      // because, in Swing, platforms differ in which of the two events reports the popup gesture.
      mTable.addMouseListener(new MouseListener() {
          @Override
           public void mouseClicked(MouseEvent pMouseEvent) {
               try {
                  if (pMouseEvent.getClickCount() == 2) {
                     // Double click opens all selected rows
                     int [] rows = mTable.getSelectedRows();
                     if (rows != null) {
                        for (int i=0; i<rows.length; ++i) {
                           FoundItem foundItem = getItemForRowIndex(rows[i]);
                           if (foundItem != null) {				
                              openItem(foundItem);
                           }
                        }
                     }
                  }
               } catch (Exception ex) {
                  Kit.handleProgramException(ex);
               }            
           }

          @Override
           public void mouseReleased(MouseEvent pMouseEvent) {
              // For row, display action options
              if (pMouseEvent.isPopupTrigger()) {
                 // A popup trigger that is part of a double click is ignored, which leaves that
                 // gesture to mouseClicked.
                 if (pMouseEvent.getClickCount() != 2) {
                     if (mTable.getSelectedRows() != null) {
                        reactToRightClick(pMouseEvent);
                     }
                 }
              }
           }

          @Override
           public void mousePressed(MouseEvent pMouseEvent) {
              // Make sure selection includes row over which right click occurs
              java.awt.Point point = pMouseEvent.getPoint();
              // If the pressed row is not already selected, the selection is replaced by that row
              // alone (no toggle, no extend), so a right click acts on the row under the pointer.
              // A press inside an existing multi-row selection keeps the whole selection.
              int row = mTable.rowAtPoint(point);
              int column = mTable.columnAtPoint(point);
              int [] selectedRows = mTable.getSelectedRows();
              if (selectedRows != null) {
                 boolean selectRow = true;
                 for (int i=0; i<selectedRows.length; ++i) {
                    if (selectedRows[i] == row) {
                       selectRow = false;
                       break;
                    }
                 }
                 if (selectRow) {
                    mTable.changeSelection(row,column,false,false);
                 }
              }
              // Checked again here for platforms that report the popup trigger on press rather
              // than on release.
              if (pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2) {
                 if (mTable.getSelectedRows() != null) {
                     reactToRightClick(pMouseEvent);
                 }
              } 	
           }

          @Override
          public void mouseEntered(MouseEvent pMouseEvent) {}

          @Override
          public void mouseExited(MouseEvent pMouseEvent) {}
        });
      mStatusLegend = new WLabel(Resources.get("ROSTER_STATUS_LEGEND"));
      // Counts pObjList, which has exactly one FoundItem per entry in mFoundItemsList.
      mFoundCount = new WLabel(pObjList.size() + " " + Resources.get("ROSTER_FOUND_LEGEND"));
      mScrollPane = new JScrollPane(mTable);
      
      // A read-only, transparent, word-wrapped text area that shows the search description above
      // the table.
      mDescPane = new JTextArea();
      mDescPane.setOpaque(false);
      mDescPane.setLineWrap(true);
      mDescPane.setWrapStyleWord(true);
      mDescPane.setFont(Kit.PLAIN_FONT_12);
      mDescPane.setEditable(false);
      mDescPane.setForeground(Color.blue.darker());
      mDescPane.setText(mSearchDescription);

      JPanel panel = new JPanel();
      GridBagConstraints constraints = new GridBagConstraints();
      GridBagLayout gridbag = new GridBagLayout();
      // GridBagLayout rows: the description pane (its gridy left at the default), the table at
      // gridy 2, the no-results panel at gridy 3, then the legend and the found count side by side
      // on the next row at gridx 1 and 2. Only the table gets weighty 1, so any extra height goes
      // to the table.
      setLayout(gridbag);

      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.gridx = 1;

      gridbag.setConstraints(mDescPane,constraints);
      add(mDescPane);  

      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridy = 2;
      gridbag.setConstraints(mScrollPane,constraints);
      add(mScrollPane);

      constraints.weightx = 1;
      constraints.weighty = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.gridy = 3;
      gridbag.setConstraints(mNoResultsPanel,constraints);
      add(mNoResultsPanel);
	
      constraints.gridwidth = 1;
      // gridy moves from 3 to 4, and gridwidth drops to 1 so the legend and the count each take a
      // single column.
      constraints.gridy++;
      constraints.weighty = 0;
      constraints.insets = new Insets(0,5,0,5);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      gridbag.setConstraints(mStatusLegend,constraints);
      add(mStatusLegend);

      constraints.gridx++;
      constraints.weighty = 0;
      constraints.insets = new Insets(0,5,0,5);
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.EAST;
      gridbag.setConstraints(mFoundCount,constraints);
      add(mFoundCount);
      // Called last, once every component exists, because it toggles the scroll pane and the
      // no-results panel.
      setVisibility();
   }
   /*************************************************************************************************/
   public int getDescriptionWidth() {
     // Falls back to 600 when there is no description pane. Otherwise it returns the pixel width
     // of the whole description laid out on one line in PLAIN_FONT_12.
     int descriptionWidth = 600;
   	 if (mDescPane != null) {
       descriptionWidth = mDescPane.getFontMetrics(Kit.PLAIN_FONT_12).stringWidth(mDescPane.getText());
   	 }
   	 return descriptionWidth;
   }	 
   /*************************************************************************************************/
   private void setVisibility() {
      // Inside an ActionFrame the roster is a suppress-rules list, so the table stays visible even
      // when empty and the no-results panel never appears. Everywhere else exactly one of the two
      // is visible.
      if (!(mParentFrame instanceof ActionFrame)) {
         int foundItemCount = mFoundItemsList.size();
         mScrollPane.setVisible(foundItemCount > 0);
         mNoResultsPanel.setVisible(foundItemCount == 0);
      } else {           	
         mNoResultsPanel.setVisible(false);
      }
   }
   /*************************************************************************************************/
   public DefaultTableModel getModel() {
      return mModel;
   }
   /*************************************************************************************************/
   public JInternalFrame getParentFrame() {
      return mParentFrame;
   }
   /*************************************************************************************************/
   public RosterTable getTable() {
      return mTable;
   }
   /*************************************************************************************************/
   public Object [] getColumnNames() {
      // Returns the shared static array itself, not a copy, so every roster sees any change made
      // to it.
      return sColumnNames;
   }
   /*************************************************************************************************/
   public List getItemList() {
      // The live list. Its order matches the model rows, so it should only change through addItem,
      // addItems, removeItem or clearItems, which update both.
      return mFoundItemsList;
   }
   /*************************************************************************************************/
   public String getSearchDescription() {
      return mSearchDescription;
   }
   /*************************************************************************************************/
   public void openItem(final FoundItem pFoundItem) throws Exception {
      // Runs inside a StatusTask and holds mOpenLock, the same lock displayItems takes, so two
      // open requests never build frames at once. A conflicted object gets a ConflictFrame for its
      // VCConflict, or nothing when the service returns no conflict. Every other object opens
      // through FoundItem.createFrame.
      StatusTask task = new StatusTask(LEKSKit.STATUS) {
           @Override
           public void task() {
              synchronized(mOpenLock) {
                 setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		   
                 // Open the conflict frame for objects in conflict (status 1),
                 // otherwise the object's own frame
                 int objStatus = pFoundItem.getStatus();
                 if (objStatus == UserDataStore.VC_STATUS_CONFLICT) {
                    try {
                       DomainDataObject localObject = (DomainDataObject) pFoundItem.getDataObject();				
                       DomainDataService dds = DictionaryUtilities.getDomainDataService(localObject);				 
                       VCConflict conflict = dds.vcGetConflict(localObject);
                       if (conflict != null) {
                          JInternalFrame frame = ConflictFrame.createFrame(conflict);
                          if (frame != null) {
                             frame.show();
                          }
                       }
                    } catch (Exception ex) {
                       Kit.handleProgramException(ex);
                    }
                 } else {
                    pFoundItem.createFrame();				
                 }
                 setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }   
           }            
        };
      task.go();
   }
   /*************************************************************************************************/
   public void reactToRightClick(MouseEvent pMouseEvent) {
      // Scans the selection once to decide which menu entries apply. allConcepts stays true only
      // if every found row is a concept. allOntology and ontExportable stay true only if every row
      // is a concept or cluster. allExportable stays true only if no row is a concept or cluster.
      // renameOK turns false for exclusion and spell-check lists. With no found rows, all flags
      // keep their starting values.
      boolean allConcepts = true;
      boolean allOntology = true;
      boolean oneConcept = false;
      boolean ontExportable = true;
      boolean allExportable = true;
      boolean firstConcept = true;
      boolean renameOK = true;
      boolean twoSameObjects = false;
      int foundCount = 0;
      int [] rows = mTable.getSelectedRows();
      for (int i=0; i<rows.length; ++i) {
         FoundItem foundItem = getItemForRowIndex(rows[i]);
         if (foundItem != null) {
            DomainDataObject foundObj = (DomainDataObject) foundItem.getDataObject();
            ++foundCount;
            // oneConcept turns true at the first concept and false at any later concept, cluster
            // or other object. It therefore ends true when exactly one concept is selected and
            // nothing follows it in selection order.
            if (foundObj instanceof ConceptData) {
               if (firstConcept) {
                  firstConcept = false;
                  oneConcept = true;
               } else {
                  oneConcept = false;
               }
               allExportable = false;
            } else if (foundObj instanceof ClusterData) {
               oneConcept = false;
               allConcepts = false;
               allExportable = false;
            } else {
               ontExportable = false;
               allConcepts = false;
               allOntology = false;
               oneConcept = false;
               if (foundObj instanceof ExclusionList ||
                   foundObj instanceof SpellCheckList) {
                  renameOK = false;
               }
            }
         }
      }
      // Compare needs exactly two selected rows whose FoundItem types are equal, for example two
      // intents. A concept and a cluster do not qualify.
      if (rows.length == 2) {
         // Compare is offered for two objects of the same type
         FoundItem firstFoundItem = getItemForRowIndex(rows[0]);
         FoundItem secondFoundItem = getItemForRowIndex(rows[1]);
         if (firstFoundItem.getType() == secondFoundItem.getType()) {
            twoSameObjects = true;
         }
      }
      // Counts only rows that resolved to a FoundItem, not raw selected rows.
      boolean oneItem = (foundCount == 1);
      Action display_action =
         new AbstractAction(Resources.get("BUTTON_OPEN")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    displayItems();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      // The wait cursor and the status text are posted to the event thread with invokeLater, while
      // deleteItems runs in the StatusTask. Because deleteItems' exceptions are caught just above,
      // the status is cleared and both cursors are reset even after a failure.
      Action delete_action =
         new AbstractAction(Resources.get("BUTTON_DELETE")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    StatusTask task = new StatusTask(LEKSKit.STATUS,false) {
                          @Override
                          public void task() throws Exception {
                             try {
                                SwingUtilities.invokeLater(new Runnable() {
                                      @Override
                                      public void run() {
                                         Container window =
                                            DictionaryManager.getInstance().getContentPane();
						
                                         window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                         LEKSKit.STATUS.set("Deleting Selected Items");
                                      }
                                   });
                             } catch (Exception ex) {
                                Kit.handleProgramException(ex);
                             }				
                             try {
                                deleteItems();
                             } catch (Exception ex) {
                                Kit.handleProgramException(ex);
                             }				
                             LEKSKit.STATUS.clear();
                             Container window =
                                DictionaryManager.getInstance().getContentPane();
				
                             window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                             setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                          }
                       };
                    task.go();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action diff_action =
         new AbstractAction(Resources.get("BUTTON_DIFF")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    diffItems();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      // Built the same way as the delete action, with revertItems in place of deleteItems.
      Action revert_action =
         new AbstractAction(Resources.get("BUTTON_REVERT")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    StatusTask task = new StatusTask(LEKSKit.STATUS,false) {
                          @Override
                          public void task() throws Exception {
                             try {
                                SwingUtilities.invokeLater(new Runnable() {
                                      @Override
                                      public void run() {
                                         Container window =
                                            DictionaryManager.getInstance().getContentPane();
						
                                         window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                         LEKSKit.STATUS.set("Reverting Selected Items");
                                      }
                                   });
                             } catch (Exception ex) {
                                Kit.handleProgramException(ex);
                             }				
                             try {
                                revertItems();
                             } catch (Exception ex) {
                                Kit.handleProgramException(ex);
                             }				
                             LEKSKit.STATUS.clear();
                             Container window =
                                DictionaryManager.getInstance().getContentPane();
				
                             window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                             setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                          }
                       };
                    task.go();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action log_action =
         new AbstractAction(Resources.get("BUTTON_LOG")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    logItems();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action rename_action =
         new AbstractAction(Resources.get("BUTTON_RENAME")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    renameItem();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action export_ontology_action =
         new AbstractAction(Resources.get("BUTTON_EXPORT")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    exportOntology();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action export_synonyms_action =
         new AbstractAction(Resources.get("BUTTON_EXPORT_SYNONYMS")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    exportSynonyms();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action export_dictionary_action =
         new AbstractAction(Resources.get("BUTTON_EXPORT")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    exportDictionary();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action disable_action =
         new AbstractAction(Resources.get("BUTTON_DISABLE")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    enableItems(false);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action enable_action =
         new AbstractAction(Resources.get("BUTTON_ENABLE")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    enableItems(true);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action unset_indexed_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_UNSET_INDEXED_CONCEPT")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setIndexedForConcepts(false);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action set_indexed_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_SET_INDEXED_CONCEPT")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setIndexedForConcepts(true);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action unset_openclass_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_UNSET_OPENCLASS")) {
             @Override
             public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setOpenclassForConcepts(false);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action set_openclass_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_SET_OPENCLASS")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setOpenclassForConcepts(true);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action unset_subsumes_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_UNSET_SUBSUMES")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setSubsumesForConcepts(false);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action set_subsumes_action =
         new AbstractAction(Resources.get("ROSTER_ACTION_SET_SUBSUMES")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    setSubsumesForConcepts(true);
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action graph_action =
         new AbstractAction(Resources.get("BUTTON_GRAPH")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    graphConcept();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      Action compare_action =
         new AbstractAction(Resources.get("BUTTON_COMPARE")) {
              @Override
              public void actionPerformed(ActionEvent pEvent) {
                 try {
                    compareObjects();
                 } catch (Exception ex) {
                    Kit.handleProgramException(ex);
                 }
              }
           };
      // Only rosters inside an ActionFrame get this entry. It takes rows out of the suppress list
      // without deleting any rule.
      Action remove_precs_action = null;
      if (mParentFrame instanceof ActionFrame) {
         remove_precs_action =
            new AbstractAction(Resources.get("ROSTER_ACTION_REMOVE")) {
                 @Override
                 public void actionPerformed(ActionEvent pEvent) {
                    try {
                       removeSuppressRuleItems();
                    } catch (Exception ex) {
                       Kit.handleProgramException(ex);
                    }
                 }
              };         
      }

      // Open is always offered. Outside an ActionFrame the menu also offers: log when some row is
      // not an ontology object; rename for one renameable item; dictionary export when no concept
      // or cluster is selected, or else ontology and synonym export when all rows are ontology
      // objects; concept flag toggles when every row is a concept; and graph for a single concept.
      // Inside an ActionFrame only Remove follows Open.
      JPopupMenu popup = new JPopupMenu();
      popup.add(display_action);
      if (!(mParentFrame instanceof ActionFrame)) {
         popup.add(disable_action);
         popup.add(enable_action);
         popup.add(delete_action);
         popup.add(diff_action);
         if (twoSameObjects) {
            popup.add(compare_action);
         }
         popup.add(revert_action);
         if (!allOntology) {
         	popup.add(log_action);
         }
         if (oneItem && renameOK) {
         	popup.add(rename_action);
         }
         if (allExportable) {
            popup.add(export_dictionary_action);
         } else if (ontExportable) {
            popup.add(export_ontology_action);
            popup.add(export_synonyms_action);
         }
         if (allConcepts) {
            popup.add(set_indexed_action);
            popup.add(set_openclass_action);
            popup.add(set_subsumes_action);
            popup.add(unset_openclass_action);
            popup.add(unset_indexed_action);
            popup.add(unset_subsumes_action);
         }
         if (oneConcept) {
            popup.add(graph_action);
         }
      } else {
          if (remove_precs_action != null) {
             popup.add(remove_precs_action);	
          }	
      }
      // Shows the menu 10 pixels right of and below the click point.
      popup.show(pMouseEvent.getComponent(),pMouseEvent.getX()+10,
         pMouseEvent.getY()+10);
   }
   /*************************************************************************************************/
   public void compareObjects() {
      // The two rows are sorted so the upper one becomes the first object of the ConflictFrame.
      // This is reached only from the menu entry offered when exactly two rows of the same type
      // are selected. Errors are printed to the console rather than passed to Kit.
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      FoundItem foundItem1 = getItemForRowIndex(selectedRows[0]);
      FoundItem foundItem2 = getItemForRowIndex(selectedRows[1]);
      if (foundItem1 != null && foundItem2 != null) {
         try {
            DomainDataObject firstObject = (DomainDataObject) foundItem1.getDataObject();
            DomainDataObject secondObject = (DomainDataObject) foundItem2.getDataObject();
            String objName = foundItem1.getName();
            int objType = foundItem1.getType();
            String typeTitle = DisplayTypes.getTitle(objType);
            int objStatus = foundItem1.getStatus();
               
            ConflictFrame frame = new ConflictFrame(firstObject,secondObject);
            if (frame != null) {
               LEKSKit.DESKTOP.add(frame);
               frame.compareConflicts();
               frame.setVisible(true);
               LEKSKit.center(frame);
            }
         } catch (Exception ex) {
           ex.printStackTrace();
         }
      }
   }		
   /*************************************************************************************************/
   public void createFoundItemArray(List pObjList) {
      // Appends to mFoundItemsList without clearing it first. An empty list adds nothing.
      int item_count = pObjList.size();
      if (item_count > 0) {
         for (int i = 0; i < item_count; ++i) {
            Object foundItem = pObjList.get(i);
            mFoundItemsList.add(new FoundItem(foundItem));
         }
      }
   }
   /*************************************************************************************************/
   private FoundItem getItemForRowIndex(int pRowIndex) {
      // Maps a view row to a model index through the sorter and returns the FoundItem at that
      // index. A result of -1, or an index past the end of the list, gives null.
      FoundItem item = null;
      int modelIndex = mSorter.getModelIndex(pRowIndex);
      if (modelIndex != -1) {
         if (mFoundItemsList.size() > modelIndex) {
            item = (FoundItem) mFoundItemsList.get(modelIndex);
         }
      }
      return item;
   }
   /*************************************************************************************************/
   private int getRowIndexForItem(FoundItem pItem) {
	   // The reverse mapping. It scans view rows from the top and returns the first row whose item
	   // is equal to pItem by FoundItem.equals, or -1 when pItem is null or absent. Selection can
	   // therefore be restored after a refresh, when the item objects are new but equal.
	   int rowIndex = -1;
	   if (pItem != null) {
	     int rowCount = mTable.getRowCount();
	     for (int row=0; row<rowCount; row++) {
	    	 int modelIndex = mSorter.getModelIndex(row);
	 	     if (modelIndex != -1) {
	 		   if (mFoundItemsList.size() > modelIndex) {
		         FoundItem item = (FoundItem) mFoundItemsList.get(modelIndex);
		         if (item.equals(pItem)) {
		        	 rowIndex = row;
		        	 break;
		         }
	 		   }
	 	     }
	     }
	   }
	   return rowIndex;
   }
   /*************************************************************************************************/
   protected synchronized void displayItems() throws Exception {
      // Synchronized on the roster, and the task also takes mOpenLock. It first collects one frame
      // for every selected row (a conflict frame for a conflicted object, FoundItem.getFrame
      // otherwise), then places the frames, then shows them.
      StatusTask task = new StatusTask(LEKSKit.STATUS) {
           @Override
           public void task() {
              synchronized (mOpenLock) {
                 ArrayList createdFrames = new ArrayList();
                 int [] rows = mTable.getSelectedRows();
                 for (int i=0; i<rows.length; ++i) {
                    JInternalFrame frame;
                    FoundItem foundItem = getItemForRowIndex(rows[i]);
                    if (foundItem != null) {				
                       // Objects in conflict (status 1) get the conflict frame,
                       // all others their own frame
                       int objStatus = foundItem.getStatus();
                       if (objStatus == UserDataStore.VC_STATUS_CONFLICT) {
                          try {
                    		 DomainDataObject localObject = (DomainDataObject) foundItem.getDataObject();				
                    		 DomainDataService dds = DictionaryUtilities.getDomainDataService(localObject);				 
                    		 VCConflict conflict = dds.vcGetConflict(localObject);
                    		 if (conflict != null) {
                                frame = ConflictFrame.createFrame(conflict);
                            } else {
                               frame = null;
                            }
                         } catch (Exception ex) {
                           Kit.handleProgramException(ex);
                           frame = null;
                         }
					  } else {
                         frame = foundItem.getFrame();
					  }
                      if (frame != null) { 
                         createdFrames.add(frame);
                      }   
                    }
                 }
                 Point point = null;
                 // Frames cascade. The first is centred when fewer than six are opened, and
                 // otherwise placed at (200, 50). Each later frame moves 10 right and 20 down, is
                 // passed through LEKSKit.tile, and wraps to y 0 once it reaches 200 pixels above
                 // the desktop bottom, or to x 0 when it would cross the right edge. On a
                 // 1000-pixel-high desktop maxY is 800.
                 int maxY = LEKSKit.DESKTOP.getHeight() - 200;
                 int dtWidth = LEKSKit.DESKTOP.getWidth();
                 int frameCount = createdFrames.size();
                 for (int j=0; j<frameCount; j++) {
				   JInternalFrame frame = (JInternalFrame) createdFrames.get(j);
				   if (frame != null) {
                      if (j == 0) {
                         if (frameCount < 6) {
                            LEKSKit.center(frame);
                            point = frame.getLocation();
                         } else {
                            point = new Point(200, 50);
                            frame.setLocation(point);
                         }
                      } else {
                         // point carries over between iterations, so each frame is offset from the
                         // previous frame's final position.
                         point.move((int) (point.getX() + 10), (int) (point.getY() + 20));
                         point = LEKSKit.tile(point);
                         if (point.getY() >= maxY) {
                            point.setLocation(point.getX(), 0);
                         }
                         if (point.getX() >= dtWidth - frame.getWidth()) {
                            point.setLocation(0, point.getY());
                         }
                         frame.setLocation(point);
                      }
                   }
                 }

                 // A set of the frames already on the desktop tells reused frames from new ones.
                 // New frames are added and packed; existing ones are de-iconified, and a veto
                 // thrown by setIcon is ignored.
                 HashSet currentFramesSet = new HashSet();
                 JInternalFrame [] currentFrames = LEKSKit.DESKTOP.getAllFrames();
                 for (int x=0; x<currentFrames.length; x++) {
                	 currentFramesSet.add(currentFrames[x]);
                 }
                 
                 for (int k=0; k<createdFrames.size(); k++) {
                    JInternalFrame frame = (JInternalFrame) createdFrames.get(k);

                    if (!currentFramesSet.contains(frame)) {
                       LEKSKit.DESKTOP.add(frame);
                       frame.pack();
                    } else {
                       try {
                          frame.setIcon(false);
                       } catch (Exception ex) {
                       }
                    }

                    frame.setVisible(true);
                 }
              }
           }
        };
      task.go();
   }
   /*************************************************************************************************/
   protected void removeSuppressRuleItems() throws Exception {
      // After confirmation, the selected rows are sorted and removed from last to first, so each
      // removal happens below the rows still to be visited. A table emptied this way makes the
      // suppress panel show its blank row again.
      if (LEKSKit.confirmed(Resources.get("ROSTER_REMOVE_RULES_MSG"),Resources.get("ROSTER_REMOVE_RULES_TITLE"))) {
         int [] selected_rows = mTable.getSelectedRows();
         Arrays.sort(selected_rows);
         StringBuffer sb = new StringBuffer();
         for (int i = selected_rows.length - 1; i >= 0; --i) {
            removeSuppressRuleItem(selected_rows[i]);
         }
         if (mTable.getRowCount() == 0)  {
            ActionFrame ruleFrame = (ActionFrame) mParentFrame;
            SuppressRulesPanel suppressRulesPanel = ruleFrame.getSuppressRulesPanel();
            if (suppressRulesPanel != null) {
               suppressRulesPanel.showBlankRow(true);                    	
            }
         }
      }
   }
   /*************************************************************************************************/
   protected void removeSuppressRuleItem(int pRowIndex) throws Exception {
      // Takes the row out of both the model and the list, then refreshes the other rosters with
      // the object. The rule itself is not deleted.
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         Object obj = foundItem.getDataObject();

         int model_index = mSorter.getModelIndex(pRowIndex);
         mModel.removeRow(model_index);
         mFoundItemsList.remove(foundItem);
         refreshRosters(obj);
      }
   }
   /*************************************************************************************************/
   protected void deleteItems() throws Exception {
      // After confirmation, resets mRefreshIntentHierarchies and opens mDeletedObjects, which
      // deleteItem fills. Rows are handled from the last selected to the first, and the
      // referenced-object action is carried from one deleteItem call to the next.
      if (LEKSKit.confirmed(Resources.get("ROSTER_DELETE_DEFS_MSG"),Resources.get("ROSTER_DELETE_DEFS_TITLE"),
         GUIKit.icon("DELETE_BIG"))) {
    	 mRefreshIntentHierarchies = false;  
         int [] selectedRows = mTable.getSelectedRows();
         Arrays.sort(selectedRows);
         // If any objects are ontology objects, clear the cached result for
         // isKindOf() before proceeding in case we have to verify if an ontology 
         // object has "used" parents.  Note: We don't know whether we will need to
         // verify/abort deletion of each selected item, but we clear just in case we
         // do.
         OntologyKit.resetTypeCache();
         // Delete items per user verification/request
         mDeletedObjects = new ArrayList();
         StringBuffer sb = new StringBuffer();
         // Starts at PROMPT_USER, so the first referenced object always asks the user.
         int isReferencedAction = PROMPT_USER;
         for (int i = selectedRows.length - 1; i >= 0; --i) {
            isReferencedAction = deleteItem(sb,selectedRows[i],isReferencedAction);
            if (i > 0) {
               // If this is not the last deletion, ask whether the remaining referenced
               // objects should all be kept or all be deleted.
               if (isReferencedAction == DELETE_CANCELLED) {
                  // Example: three referenced concepts are selected. The user declines the first,
                  // then answers yes to keep all, which sets CANCEL_DELETE, so the other two are
                  // kept without further dialogs. Answering no returns to asking about each
                  // object.
                  int doDeletes = JOptionPane.showConfirmDialog(this,
                             Resources.get("KEEP_ALL_REFERENCED_MSG"),Resources.get("KEEP_ALL_REFERENCED_TITLE"),
                             JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                  if (doDeletes == JOptionPane.YES_OPTION) {
                     isReferencedAction = CANCEL_DELETE;
                  } else {
                     isReferencedAction = PROMPT_USER;
                  }
               } else if (isReferencedAction == DELETE_OKED) {
                  // Approving one referenced deletion and then answering yes here sets DO_DELETE
                  // for the rest of the batch.
                  int cancelDeletes = JOptionPane.showConfirmDialog(this,
                             Resources.get("DELETE_ALL_REFERENCED_MSG"),Resources.get("DELETE_ALL_REFERENCED_TITLE"),
                             JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                  if (cancelDeletes == JOptionPane.YES_OPTION) {
                     isReferencedAction = DO_DELETE;
                  } else {
                     isReferencedAction = PROMPT_USER;
                  }
               }
            }
         }
		 // Refresh all other rosters that are open
  		 int deleteCount = mDeletedObjects.size();
  		 if (deleteCount > 0) {
		    // Rosters are refreshed once, with every object deleted in this batch. mDeletedObjects
		    // then goes back to null, so later deleteItem calls, such as the one from revertItem,
		    // do not collect objects.
		    refreshRosters(mDeletedObjects);   
		 }
		 mDeletedObjects = null;
         // The reasons gathered for rows that could not be deleted are shown together in one
         // dialog.
         String message = sb.toString();
         if (!message.equals("")) {            
            JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
               Resources.get("ROSTER_DELETE_ERRS_MSG",new String [] {message}),
               Resources.get("ROSTER_DELETE_ERRS_TITLE"),JOptionPane.INFORMATION_MESSAGE);
         }
         // Set by deleteItem when an intent was handled, so open hierarchy frames are refreshed
         // once per batch rather than once per intent.
         if (mRefreshIntentHierarchies) {
           IntentFrame.refreshHierarchyFrames();
         }
      }
   }
   /*************************************************************************************************/
   protected int deleteItem(StringBuffer pMsgBuffer,int pRowIndex,int pIsReferencedAction) throws Exception {
      // Returns the action to carry to the next row. That is the incoming action unchanged when
      // nothing was asked, DELETE_CANCELLED when the user kept a referenced object, and
      // DELETE_OKED when the user approved one. When a referenced object meets an incoming action
      // other than PROMPT_USER, that action is returned at once and the object stays. For clusters
      // and concepts, DO_DELETE skips the reference lookup entirely.
      int referencedAction = pIsReferencedAction;
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         Object deleteTarget = foundItem.getDataObject();
         
         String errorMsg = null;
         int itemType = foundItem.getType();
         // Don't allow deletion of the glossary
         if (itemType == DisplayTypes.ALIASLIST && foundItem.getName().equals("glossary")) {
        	// The alias list named exactly glossary is refused in every domain, and the message
        	// names the row's domain.
        	errorMsg = Resources.get("ROSTER_CANT_DELETE_GLOSSARY_MSG",new String [] {foundItem.getDomainString()});
         } else if (deleteTarget instanceof AliasList) {
         	AliasList pAliasList= (AliasList) deleteTarget;
         	// A non-null string means other objects reference this alias list. Its text goes into
         	// the warning dialog.
         	String namesOfReferences = AliasListFrame.getNamesOfAliasListReferences(pAliasList);
         	if (namesOfReferences != null) {
         		if (pIsReferencedAction != PROMPT_USER) {
         			return pIsReferencedAction;
         		}
         		String msg = "Alias List is referenced by\n"+namesOfReferences+"\n"+
                              "Do you still want to delete";
                int deleteAliasList = JOptionPane.showConfirmDialog(this, msg, 
                    "ALIASLIST_DELETE_WARNING_TITLE", JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                if (deleteAliasList != JOptionPane.YES_OPTION) {
                   return DELETE_CANCELLED;
                }
                else {
                   referencedAction = DELETE_OKED;
                }
         	}
         }
         else if (deleteTarget instanceof ClusterData) {
            // Warn before deleting referenced clusters
            ClusterData cluster = (ClusterData) deleteTarget;
            String clusterName = cluster.getName();
            // Skip the reference check once all referenced deletions were approved
            if (pIsReferencedAction != DO_DELETE) {
            	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // A null result means nothing refers to the cluster. Otherwise the returned text
                // is shown in the warning. The wait cursor covers only this lookup.
                String refMsgs = (String) OntologyKit.getReferencesForCluster(clusterName,true);                
            	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if (refMsgs != null) {
                   if (pIsReferencedAction != PROMPT_USER) {
                      return pIsReferencedAction;
                   }
                   int deleteConcept = JOptionPane.showConfirmDialog(this,
                             Resources.get("SHOULDNT_DELETE_USED_OBJECT_MSG",new String [] {"Cluster",clusterName,refMsgs}),
                             Resources.get("SHOULDNT_DELETE_OBJECT_TITLE",new String [] {"Cluster"}),
                             JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                   if (deleteConcept != JOptionPane.YES_OPTION) {
                      return DELETE_CANCELLED;
                   }
                   referencedAction = DELETE_OKED;
                }            	
            }
         }
         else if (deleteTarget instanceof ConceptData) {
            // Warn before deleting referenced concepts
            ConceptData concept = (ConceptData) deleteTarget;
            String conceptName = concept.getName();
            // Skip the reference check once all referenced deletions were approved
            if (pIsReferencedAction != DO_DELETE) {
               setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               // Works like the cluster lookup: null means the concept is unused, and a string
               // lists its users for the warning.
               String refMsgs = (String) OntologyKit.getReferencesForConcept(conceptName, true);
               setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               if (refMsgs != null) {
                  if (pIsReferencedAction != PROMPT_USER) {
                     return pIsReferencedAction;
                  }
                  int deleteConcept = JOptionPane.showConfirmDialog(this,
                     Resources.get("SHOULDNT_DELETE_USED_OBJECT_MSG",new String [] {"Concept",conceptName,refMsgs}),
                     Resources.get("SHOULDNT_DELETE_OBJECT_TITLE",new String [] {"Concept"}),
                     JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
                  if (deleteConcept != JOptionPane.YES_OPTION) {
                     return DELETE_CANCELLED;
                  }
                  referencedAction = DELETE_OKED;
               }
            }
         }
         else if (deleteTarget instanceof Intent) {
            // Warn before deleting referenced intents
            Intent intent = (Intent) deleteTarget;
        	String namesOfReferences = IntentFrame.getNamesOfIntentReferences(intent);
        	if (namesOfReferences != null) {
        	   if (pIsReferencedAction != PROMPT_USER) {
        		  return pIsReferencedAction;
        	   }
        	   String msg = Resources.get("INTENT_DELETE_WARNING",new String[] {intent.getName(),namesOfReferences});
               int deleteIntent = JOptionPane.showConfirmDialog(this, msg, 
                  Resources.get("INTENT_DELETE_WARNING_TITLE"), JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
               if (deleteIntent != JOptionPane.YES_OPTION) {
                  return DELETE_CANCELLED;
               }
               else {
                  referencedAction = DELETE_OKED;
               }
            }
        	// Set for every intent that gets past the reference prompt, whether or not okToDelete
        	// later allows the deletion.
        	mRefreshIntentHierarchies = true;        		
         }
         else if (itemType == DisplayTypes.PROFILE) {
            // Warn before deleting referenced profiles
            Profile profile = (Profile) deleteTarget;
            // A profile counts as referenced when ProfileFrame returns a non-null set of answers.
            // The set's toString lists them in the warning.
            Set responseSet = ProfileFrame.getResponsesForProfile(profile);
            if (responseSet != null) {
               if (pIsReferencedAction != PROMPT_USER) {
            	  return pIsReferencedAction;
          	   }
               String msg = Resources.get("PROFILE_DELETE_WARNING",new String[] {profile.getName(),responseSet.toString()});
               int deleteProfile = JOptionPane.showConfirmDialog(this, msg, 
                  Resources.get("PROFILE_DELETE_WARNING_TITLE"), JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
               if (deleteProfile != JOptionPane.YES_OPTION) {
            	  return DELETE_CANCELLED;
               }
               else {
                  referencedAction = DELETE_OKED;
               }
            }
         }
         else if (itemType == DisplayTypes.TEMPLATE) {
            // Prevent deletion of referenced templates
            Template template = (Template) deleteTarget;
            // A template in use is never deleted and no prompt is shown. The answers that use it
            // go into the error message instead.
            Set responseSet = TemplateFrame.getAnswersForTemplate(template);
            if (responseSet != null) {
               errorMsg = Resources.get("TEMPLATE_CANT_DELETE_MSG",new String [] {template.getName(),responseSet.toString()});
            }
         }
         if (errorMsg == null && !okToDelete(deleteTarget)) {
             // Prevent deletion of objects outside the permitted layers, whatever their type
             errorMsg = Resources.get("ROSTER_CANT_DELETE_READONLY_MSG",new String [] {
                     DisplayTypes.getTitle(foundItem.getType()),foundItem.getName()});
         }
         if (errorMsg != null) {
            // A refused row is deselected, so it no longer counts as part of the selection, and
            // its reason joins the batch message.
            mTable.removeRowSelectionInterval(pRowIndex,pRowIndex);
            pMsgBuffer.append(errorMsg);
         }
         else if (deleteTarget != null) {
            // Deletes through the FoundItem, then removes the model row (mapped from the view row)
            // and the list entry, keeping the two in step.
            foundItem.deleteObject();
            int modelIndex = mSorter.getModelIndex(pRowIndex);
            mModel.removeRow(modelIndex);
            mFoundItemsList.remove(foundItem);
            // This list is open only during deleteItems. The deleted object's type cache is then
            // cleared under the type name plus '/', for example RULE/ for type RULE.
            if (mDeletedObjects != null) {
               mDeletedObjects.add(deleteTarget);
               if (deleteTarget instanceof DomainDataObject) {
                  String typeName = ((DomainDataObject) deleteTarget).getType();
  			      DictionaryUtilities.getDomainDataService(typeName).clearCache(typeName + "/");
               }
		    }
         }
      }
      return referencedAction;
   }
   
   /*************************************************************************************************/
   private boolean okToDelete(Object pObj) {
      // Users with TOP_LAYERS_PERMISSION may delete anything. Everyone else may delete only
      // objects whose domain layer equals COMPANY.
      if (Execution.context().hasAccess("TOP_LAYERS_PERMISSION")) {
         return true;
      } else {
         DomainDataObject dictobj = (DomainDataObject) pObj;
         Domain domain = dictobj.getDomain();
       
         return ((domain.getLayer()).equals("COMPANY"));
	  }
   }
	
   /*************************************************************************************************/
   protected void diffItems() throws Exception {
      // Rows are handled from last to first. Rows that cannot be diffed are deselected, and their
      // reasons are shown together.
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      StringBuffer sb = new StringBuffer();
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         diffItem(sb,selectedRows[i]);
      }
      String message = sb.toString();
      if (!message.equals("")) {
         JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
            Resources.get("ROSTER_DIFF_ERRS_MSG",new String [] {message}),
            Resources.get("ROSTER_DIFF_ERRS_TITLE"),JOptionPane.INFORMATION_MESSAGE);
      }
   }
   /*************************************************************************************************/
   protected void diffItem(StringBuffer pMsgBuffer,int pRowIndex) throws Exception {
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {				
         DomainDataObject localObject = (DomainDataObject) foundItem.getDataObject();
         DomainDataService dds = DictionaryUtilities.getDomainDataService(localObject);
         String errorMsg = null;
         ConflictFrame frame = null;
         String objName = foundItem.getName();
         int objType = foundItem.getType();
         String typeTitle = DisplayTypes.getTitle(objType);
         int objStatus = foundItem.getStatus();
		
         // Status: 1 conflict, 0 modified, 3 new
         if (objStatus == UserDataStore.VC_STATUS_CONFLICT) {
        	    // A conflicted object compares the two sides of its VCConflict. A modified object
        	    // is compared with its repository version, which is passed first.
        	    VCConflict conflict = dds.vcGetConflict(localObject);
                if (conflict != null) {
                   frame = new ConflictFrame(conflict);
                }
         }
         else if (objStatus == UserDataStore.VC_STATUS_MODIFIED) {
 	       DomainDataObject centralObject = (DomainDataObject) dds.vcGetRepositoryVersion(localObject);
	         // Create comparison frame
	       frame = new ConflictFrame(centralObject, localObject);
		   }
   	     else if (objStatus == UserDataStore.VC_STATUS_ADDED) {
            // An added object has no repository copy to compare with. Every other status,
            // including deleted, is reported as unchanged.
            errorMsg = Resources.get("ROSTER_CANT_DIFF_NEW",new String [] {typeTitle,objName});
         }
   	     else {
	        errorMsg = Resources.get("ROSTER_CANT_DIFF_NOCHANGE",new String [] {typeTitle,objName});
         }
         if (errorMsg != null) {
            mTable.removeRowSelectionInterval(pRowIndex,pRowIndex);
            pMsgBuffer.append(errorMsg);
		 }
		 else if (frame != null) {
			// Add and display comparison frame			
			LEKSKit.DESKTOP.add(frame);
			// The frame is added to the desktop before compareConflicts runs and the frame is
			// centred.
			frame.compareConflicts();
			frame.setVisible(true);
			LEKSKit.center(frame);
			frame.show();
		 }
      }
   }
   /*************************************************************************************************/
   protected void revertItems() throws Exception {
      // Reverted objects reach refreshRosters in batches. The list is flushed once it holds three,
      // and any remainder goes out after the loop. With seven reverted objects, rosters refresh
      // after the third, the sixth and the seventh.
      if (LEKSKit.confirmed(Resources.get("ROSTER_REVERT_DEFS_MSG"),Resources.get("ROSTER_REVERT_DEFS_TITLE"))) {
         int [] selectedRows = mTable.getSelectedRows();
         Arrays.sort(selectedRows);
         List revertedList = new ArrayList();
         StringBuffer sb = new StringBuffer();
         for (int i = selectedRows.length - 1; i >= 0; --i) {
            Object revertedObj = revertItem(sb,selectedRows[i]);
            if (revertedObj != null) {
               revertedList.add(revertedObj);
               if (revertedList.size() > 2) {
            	  refreshRosters(revertedList);
          		  revertedList.clear();
               }
            }
         }
      	 if (revertedList.size() > 0) {
           refreshRosters(revertedList);
		 }
         String message = sb.toString();
         if (!message.equals("")) {
            JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
               Resources.get("ROSTER_REVERT_ERRS_MSG",new String [] {message}),
               Resources.get("ROSTER_REVERT_ERRS_TITLE"),JOptionPane.INFORMATION_MESSAGE);
         }
      }
   }
   /*************************************************************************************************/
   protected Object revertItem(StringBuffer pMsgBuffer,int pRowIndex) throws Exception {
      // Returns the object to refresh rosters with, or null when nothing should join the batch.
      // Clusters refresh rosters themselves, added objects are deleted instead, and unchanged
      // objects only add a message.
      Object revertedObj = null;		
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {				
         DomainDataObject revertObj = (DomainDataObject) foundItem.getDataObject();
         DomainDataService dds = DictionaryUtilities.getDomainDataService(revertObj);
         String errorMsg = null;
		 
    	 String objName = foundItem.getName();
         int objType = foundItem.getType();
         String typeTitle = DisplayTypes.getTitle(objType);
         int objStatus = foundItem.getStatus();
		 
         // Status: 1 conflict, 0 modified, 2 removed, 3 new
         if (objStatus == UserDataStore.VC_STATUS_CONFLICT ||
		     objStatus == UserDataStore.VC_STATUS_MODIFIED ||
		     objStatus == UserDataStore.VC_STATUS_DELETED) {
        	// After vcRevert, the name on the row's object is compared with the repository
        	// version's name. When the two differ, references are renamed from the first to the
        	// second.
        	dds.vcRevert(revertObj);
        	if (revertObj instanceof ConceptData) {
        	  DomainDataObject repositoryObj = dds.getRepositoryVersion("CONCEPT",revertObj.getUuid());
        	  String oldName = revertObj.getName();
        	  String newName = repositoryObj.getName();
        	  if (!oldName.equals(newName)) {
                OntologyKit.renameConceptReferences((ConceptData) revertObj, oldName, newName, 
                  ((ConceptData) revertObj).getHasTypes(), ((ConceptData) revertObj).getHasParts(), mParentFrame);
              }
        	  // The concept is reloaded by uuid, so the batch carries the object as it stands
        	  // after the revert.
        	  revertedObj = dds.get("CONCEPT",revertObj.getUuid());
        	}
        	else if (revertObj instanceof ClusterData) {
            	DomainDataObject repositoryObj = 
                dds.getRepositoryVersion("CLUSTER",revertObj.getUuid());
            	String oldName = revertObj.getName();
            	String newName = repositoryObj.getName();
            	if (!oldName.equals(newName)) {
                  OntologyKit.renameClusterReferences((ClusterData) revertObj, oldName, newName, mParentFrame);
            	}
            	// Clusters refresh rosters here directly and return null, so they never join the
            	// batch.
            	refreshRosters(dds.get("CLUSTER",revertObj.getUuid()));
        	}
        	else if (revertObj instanceof Intent) {
             	DomainDataObject repositoryObj = dds.getRepositoryVersion("RULE/INTENT",revertObj.getUuid());
                String oldName = revertObj.getName();
                String newName = repositoryObj.getName();     	         
             	// The intent is looked up by its repository name, and that instance is both passed
             	// to renameIntentReferences and returned.
             	Intent intent = (Intent)DictionaryUtilities.getObjectByName("RULE/INTENT", newName);
                if (!oldName.equals(newName)) {
                   IntentFrame.renameIntentReferences(intent, oldName, newName, this);
                }
                revertedObj = intent;
        	}
        	else {
               revertedObj = dds.vcGetRepositoryVersion(revertObj);
            }
         } else if (objStatus == UserDataStore.VC_STATUS_ADDED) {					
        	 // An added object has no repository version, so reverting it means deleting it. 0 is
        	 // PROMPT_USER, so a referenced object still asks. mDeletedObjects is null here, so
        	 // the object is not collected and no cache is cleared.
        	 deleteItem(pMsgBuffer,pRowIndex,0);
         } else {
            errorMsg = Resources.get("ROSTER_CANT_REVERT_NOCHANGE",new String [] {typeTitle,objName});
         }
         if (errorMsg != null) {
            pMsgBuffer.append(errorMsg);
         }
      }
      return revertedObj;
   }   
   /*************************************************************************************************/
   protected void logItems() throws Exception {
      // Each logItem call either appends a reason to sb or shows its own log dialog. The reasons
      // are shown together at the end.
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      StringBuffer sb = new StringBuffer();
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         logItem(sb,selectedRows[i]);
      }
      String message = sb.toString();
      if (!message.equals("")) {
          JOptionPane.showMessageDialog(DictionaryManager.getInstance(),
                  Resources.get("ROSTER_LOG_ERRS_MSG",new String [] {message}),
                  Resources.get("ROSTER_LOG_ERRS_TITLE"),JOptionPane.INFORMATION_MESSAGE);
      }
   }
   /*************************************************************************************************/
   protected void logItem(StringBuffer pMsgBuffer,int pRowIndex) throws Exception {
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {				
         // Get version control log
         DomainDataObject logObject = (DomainDataObject) foundItem.getDataObject();
         String objName = foundItem.getName();
         int objType = foundItem.getType();
         int objStatus = foundItem.getStatus();
         String typeTitle = DisplayTypes.getTitle(objType);
                 
         // Status 3: new object
  	     if (objStatus == UserDataStore.VC_STATUS_ADDED) {
		   // New objects have no history yet, and ontology objects are refused below, so both only
		   // add a message line.
		   pMsgBuffer.append(typeTitle);
		   pMsgBuffer.append(" '");
		   pMsgBuffer.append(objName);
		   pMsgBuffer.append("' -- new object -- no log\n");		 
         } else if (logObject instanceof OntologyDataEntity) {
            pMsgBuffer.append(typeTitle);
            pMsgBuffer.append(" '");
            pMsgBuffer.append(objName);
            pMsgBuffer.append("' -- log of Ontology objects not supported\n");		 
         }
         else {
            // vcGetLog returns SVNLogEntry objects. Entries without a message are skipped, and
            // each of the others becomes a line of date and message in one dialog per object. A
            // null log shows nothing.
            List log = DictionaryUtilities.getDomainDataService(logObject).vcGetLog(logObject);
            if (log != null) {
               StringBuffer sb = new StringBuffer();
               sb.append("Change Log for ");
               sb.append(typeTitle);
               sb.append(" '");
               sb.append(objName);
               sb.append("':\n\n");
               for (Iterator i = log.iterator(); i.hasNext();) {
                   SVNLogEntry logEntry = (SVNLogEntry) i.next();
                   String message = logEntry.getMessage();
                   if (message != null) {
                      sb.append(logEntry.getDate());
                      sb.append(" ");
                      sb.append(message);
                      sb.append("\n");
                   }
               }
               JOptionPane.showMessageDialog(DictionaryManager.getInstance(),sb.toString(),
                   Resources.get("ROSTER_CHANGE_LOG_TITLE"),JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }      
   }   
   /*************************************************************************************************/
   protected void enableItems(boolean pEnable) throws Exception {
      // Rows are changed one at a time, then every roster and suppress list reruns through
      // refreshRosters().
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         enableItem(selectedRows[i],pEnable);
      }	
      refreshRosters();
   }
   /*************************************************************************************************/
   protected void enableItem(int pRowIndex,boolean pEnable) throws Exception {
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         DomainDataService dds = Execution.context().domainDataService();
         DomainDataObject object = (DomainDataObject) foundItem.getDataObject();
         // An object already in the requested state is not touched, so its author and date stay. A
         // change stamps the current login and time and saves. For a concept it also copies the
         // flag to every synset, and an open editor frame is updated.
         if (object.isEnabled() != pEnable) {
            object.setEnabled(pEnable);
            object.setAuthor(Kit.getUser().getLoginId());
            object.setDate(new Date());
            object.save();
            if (object instanceof ConceptData) {
               // Force synsets to same enabled/disabled status
               ConceptData concept = (ConceptData) object;
               // Each synset is saved on its own after taking the concept's enabled flag.
               for (Iterator i = concept.getSynsets(); i.hasNext();) {
                  SynsetData synset = (SynsetData)i.next();
                  synset.setEnabled(pEnable);
                  synset.save();
               }
            }
            DomainDataObjectFrame objFrame = DomainDataObjectFrame.findObjectFrame(object.getUuid());
            if (objFrame != null) {
               objFrame.setEnabled(pEnable);
            }
         }
      }      
   }
   /*************************************************************************************************/
   protected void setIndexedForConcepts(boolean pIndexedConcept) throws Exception {
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         setIndexedForConcept(selectedRows[i],pIndexedConcept);
      }
      refreshRosters();
   }
   /*************************************************************************************************/
   protected void setIndexedForConcept(int pRowIndex,boolean pIndexedConcept) throws Exception {
      // Unlike enableItem, this always saves, even when the flag already has the requested value,
      // and leaves author and date unchanged. The cast expects a concept; the menu offers these
      // entries only when every selected row is one.
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         DomainDataService dds = Execution.context().domainDataService();
         ConceptData concept = (ConceptData) foundItem.getDataObject();
         concept.setIndexed(pIndexedConcept);
         concept.save();
         // Keep open object frame in sync
         ConceptFrame conceptFrame = 
            (ConceptFrame) DomainDataObjectFrame.findObjectFrame(concept.getUuid());
         if (conceptFrame != null) {
         	conceptFrame.setIndexedConcept(pIndexedConcept);
         }
      }      
   }
   /*************************************************************************************************/
   protected void setOpenclassForConcepts(boolean pOpenclass) throws Exception {
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         setOpenclassForConcept(selectedRows[i],pOpenclass);
      }
      refreshRosters();
   }
   /*************************************************************************************************/
   protected void setOpenclassForConcept(int pRowIndex,boolean pOpenclass) throws Exception {
      // Follows the same steps as setIndexedForConcept for the openclass flag, including the
      // update of an open ConceptFrame.
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         DomainDataService dds = Execution.context().domainDataService();
         ConceptData concept = (ConceptData) foundItem.getDataObject();
         concept.setOpenclass(pOpenclass);
         concept.save();
         // Keep open object frame in sync
         ConceptFrame conceptFrame = 
            (ConceptFrame) DomainDataObjectFrame.findObjectFrame(concept.getUuid());
         if (conceptFrame != null) {
         	conceptFrame.setOpenclass(pOpenclass);
         }
      }      
   }
   /*************************************************************************************************/
   protected void setSubsumesForConcepts(boolean pSubsumes) throws Exception {
      int [] selectedRows = mTable.getSelectedRows();
      Arrays.sort(selectedRows);
      for (int i = selectedRows.length - 1; i >= 0; --i) {
         setSubsumesForConcept(selectedRows[i],pSubsumes);
      }
      refreshRosters();
   }
   /*************************************************************************************************/
   protected void setSubsumesForConcept(int pRowIndex,boolean pSubsumes) throws Exception {
      // Follows the same steps as setIndexedForConcept for the subsuming flag.
      FoundItem foundItem = getItemForRowIndex(pRowIndex);
      if (foundItem != null) {
         DomainDataService dds = Execution.context().domainDataService();
         ConceptData concept = (ConceptData) foundItem.getDataObject();
         concept.setSubsuming(pSubsumes);
         concept.save();
         // Keep open object frame in sync
         ConceptFrame conceptFrame = 
            (ConceptFrame) DomainDataObjectFrame.findObjectFrame(concept.getUuid());
         if (conceptFrame != null) {
         	conceptFrame.setSubsumes(pSubsumes);
         }
      }      
   }
   /*************************************************************************************************/
   protected void exportDictionary() throws Exception {
      // Asks for a directory and remembers it under MLD_dictionary_export_dir. It then exports
      // each selected row into a subdirectory per object type, inside a StatusTask. The chooser
      // loop runs once: cancelling returns, and approving creates the directory when it is
      // missing.
      int [] selectedRows = mTable.getSelectedRows();
      // Prevent unnecessary work and feedback
      if (selectedRows != null && selectedRows.length > 0) {
         // Lazy initialization
         if (mFileChooser == null) {
            mFileChooser = new JFileChooser();
         }	
         mFileChooser.setDialogTitle("Export Selected Objects");
         mFileChooser.setFileFilter(null);
         // Remember the last directory
         String exportDirPath = sPrefs.get("MLD_dictionary_export_dir",null);
         if (exportDirPath != null) {
            File exportDir = new File(exportDirPath);
            mFileChooser.setCurrentDirectory(exportDir);
         }
         // The suggested name. With DIRECTORIES_ONLY the chosen entry becomes the export directory
         // itself.
         File defaultFile = new File("selectedObjects");
         mFileChooser.setSelectedFile(defaultFile);
         mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         File selectedDirectory = null;
         boolean needDirectory = true;
         do {
            int returnVal = mFileChooser.showDialog(this,Resources.get("BUTTON_EXPORT"));
            if (returnVal != JFileChooser.APPROVE_OPTION) {
               return;
            }
            selectedDirectory = mFileChooser.getSelectedFile();
            selectedDirectory.mkdirs();
            needDirectory = false;
         } while (needDirectory);
         if (selectedDirectory != null) {
            // The anonymous task can only see final locals, so the directory and the sorted rows
            // are copied into final variables.
            final File exportDirectory = selectedDirectory;
    		// Save the current directory
    		sPrefs.put("MLD_dictionary_export_dir",exportDirectory.getAbsolutePath());
            Arrays.sort(selectedRows);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            LEKSKit.STATUS.set("Exporting selected objects...");              
            LEKSKit.STATUS.showProgress(true);
            final int [] rows = selectedRows;
            StatusTask task = new StatusTask(LEKSKit.STATUS) {
               @Override
            public void task() throws Exception {
                 try {
            	   File aliasListDir = null;
                   File exceptionListDir = null;
            	   File spellCheckListDir = null;
                   File ruleDir = null;
                   File hierarchyDir = null;
                   File intentDir = null;
                   File responseDir = null;
                   File profileDir = null;
                   File templateDir = null;
                   // A subdirectory is made when the first object of its type arrives, so no empty
                   // type directory is created. Objects of types not listed here, such as
                   // concepts, get no directory and are skipped. The order of the instanceof tests
                   // decides the folder for an object that matches more than one type.
                   for (int i = rows.length - 1; i >= 0; --i) {
                      FoundItem foundItem = getItemForRowIndex(rows[i]);
                      if (foundItem != null) {
                         File exportDir = null;
                         Object exportTarget = foundItem.getDataObject();
                         if (exportTarget instanceof AliasList) {
			                // Create directory when first alias list exported
		                 	if (aliasListDir == null) {
		                 	  aliasListDir = new File(exportDirectory,"ALIAS_LIST");
		                 	  aliasListDir.mkdirs();
                            }
                        	exportDir = aliasListDir;
		                 }
	                     else if (exportTarget instanceof ExclusionList) {
	                        // Create directory when first exception list exported
	                        if (exceptionListDir == null) {
	                           exceptionListDir = new File(exportDirectory,"EXCEPTION_LIST");
	                           exceptionListDir.mkdirs();
	                        }
	                        exportDir = exceptionListDir;
	                     }
                         else if (exportTarget instanceof SpellCheckList) {
                             // Create directory when first spelling list exported
                             if (spellCheckListDir == null) {
                                spellCheckListDir = new File(exportDirectory,"SPELLCHECK_LIST");
                                spellCheckListDir.mkdirs();
                             }
                             exportDir = spellCheckListDir;
                          }
                         else if (exportTarget instanceof Intent) {
                             // Create directory when first intent exported
                             if (intentDir == null) {
                                intentDir = new File(exportDirectory,"INTENT");
                                intentDir.mkdirs();
                             }
                             exportDir = intentDir;
		                 }
                         else if (exportTarget instanceof GenericAnswer) {
                             // Create directory when first response exported
                             if (responseDir == null) {
                                responseDir = new File(exportDirectory,"ANSWER");
                                responseDir.mkdirs();
                             }
                             exportDir = responseDir;
		                 }
                         else if (exportTarget instanceof Hierarchy) {
                            // Create directory when first hierarchy exported
                            if (hierarchyDir == null) {
                       	 	   hierarchyDir = new File(exportDirectory,"HIERARCHY");
                       	 	    hierarchyDir.mkdirs();
                            }
                            exportDir = hierarchyDir;
		                 }
                         else if (exportTarget instanceof ActionRule) {
                            // Create directory when first rule exported
                            if (ruleDir == null) {
                       	 	   ruleDir = new File(exportDirectory,"RULE");
                       	       ruleDir.mkdirs();
                            }
                            exportDir = ruleDir;
		                 }
  	                     else if (exportTarget instanceof Profile) {
  	                        // Create directory when first profile exported
  	                        if (profileDir == null) {
  	                           profileDir = new File(exportDirectory,"PROFILE");
  	                           profileDir.mkdirs();
  	                        }
  	                        exportDir = profileDir;
  	                     }
                         else if (exportTarget instanceof Template) {
                           // Create directory when first template exported
                           if (templateDir == null) {
                             templateDir = new File(exportDirectory,"TEMPLATE");
                             templateDir.mkdirs();
                           }
                           exportDir = templateDir;
                         }
                         // Only rows that got a directory are written. Each write is guarded
                         // inside exportDictionaryObject.
                         if (exportDir != null) {
		                    exportDictionaryObject((DomainDataObject) exportTarget,exportDir);
                          }
                       }
                   }
                   LEKSKit.STATUS.showProgress(false);         	
                   LEKSKit.STATUS.clear();
			  } catch (Exception ex) {
				 Kit.handleProgramException(ex);
		 	    } finally {
           	     // The finally block restores the cursor even when the export fails. The status
           	     // line is cleared only on success.
           	     setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    }
            }            
            };
            task.go();
         }
      }
   }
/*************************************************************************************************/
  protected void exportOntology() throws Exception {
    // Writes concepts.csv together with synsets.csv, and clusters.csv, into a chosen directory. An
    // existing directory is used only after confirmation, which first deletes the three CSV files;
    // declining shows the chooser again. A new directory is created.
    int [] selectedRows = mTable.getSelectedRows();
    // Prevent unnecessary work and feedback
    if (selectedRows != null && selectedRows.length > 0) {
        // Lazy initialization
        if (mFileChooser == null) {
           mFileChooser = new JFileChooser();
        }	
        mFileChooser.setDialogTitle("Export Selected Concepts");
        mFileChooser.setFileFilter(null);
        // Remember the last directory
        String exportDirPath = sPrefs.get("CWB_concepts_export_dir",null);
        if (exportDirPath != null) {
           File exportDir = new File(exportDirPath);
           mFileChooser.setCurrentDirectory(exportDir);
        }
        File defaultFile = new File("selectedConcepts");
        mFileChooser.setSelectedFile(defaultFile);
        mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        File selectedDirectory = null;
        boolean needDirectory = true;
        do {
           int returnVal = mFileChooser.showDialog(this,Resources.get("BUTTON_EXPORT"));
           if (returnVal != JFileChooser.APPROVE_OPTION) {
              return;
           }
           selectedDirectory = mFileChooser.getSelectedFile();
           // Only an existing directory needs confirmation. A missing one is created and the loop
           // ends.
           if (selectedDirectory.exists()) {
             if (LEKSKit.confirmed(this,Resources.get("ROSTER_EXPORT_DIR_EXISTS_MSG"),Resources.get("ROSTER_EXPORT_DIR_EXISTS_TITLE"))) {
               // Overwrite existing files
               File conceptsFile = new File(selectedDirectory,"concepts.csv");
               File clustersFile = new File(selectedDirectory,"clusters.csv");
               File synsetsFile = new File(selectedDirectory,"synsets.csv");
               if (conceptsFile.exists()) {
                 conceptsFile.delete();	 
               }
               if (clustersFile.exists()) {
                 clustersFile.delete();	 
               }
               if (synsetsFile.exists()) {
                 synsetsFile.delete();	 
               }
               needDirectory = false;
             }
           }
           else {
             selectedDirectory.mkdirs();
             needDirectory = false;
           }
        } while (needDirectory);
        if (selectedDirectory != null) {
          // The parent of the chosen directory is remembered, so the next chooser opens beside it
          // rather than inside it.
          final File exportDirectory = selectedDirectory;
          // Save the current directory
          sPrefs.put("CWB_concepts_export_dir",exportDirectory.getParentFile().getAbsolutePath());
          Arrays.sort(selectedRows);
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          LEKSKit.STATUS.set("Exporting concepts...");              
          LEKSKit.STATUS.showProgress(true);
          final int [] rows = selectedRows;
          StatusTask task = new StatusTask(LEKSKit.STATUS) {
             @Override
          public void task() throws Exception {
        	  try {
                 File conceptsFile = new File(exportDirectory,"concepts.csv");
                 File clustersFile = new File(exportDirectory,"clusters.csv");
                 File synsetsFile = new File(exportDirectory,"synsets.csv");
                 OutputStreamWriter conceptsOut = null;
                 OutputStreamWriter synsetsOut = null;
                 OutputStreamWriter clustersOut = null;
                 Map lastModifiedDates = new HashMap();
                 StringBuffer messages = new StringBuffer();
                 for (int i = rows.length - 1; i >= 0; --i) {
                    FoundItem foundItem = getItemForRowIndex(rows[i]);
                    if (foundItem != null) {
                       Object exportTarget = foundItem.getDataObject();
                       if (exportTarget instanceof ConceptData) {
                          // concepts.csv and synsets.csv are opened together at the first concept,
                          // each starting with its header row. clusters.csv is opened at the first
                          // cluster. A file with no matching rows is never created, and because
                          // old copies were deleted, it stays absent.
                          if (conceptsOut == null) {
                       	    conceptsOut = 
                       		  new OutputStreamWriter(new FileOutputStream(conceptsFile),sCharsetName);
                            synsetsOut = 
                            	   new OutputStreamWriter(new FileOutputStream(synsetsFile),sCharsetName);
                       	    conceptsOut.write(CONCEPTS_EXPORT_COLUMN_HEADERS);
                       	    synsetsOut.write(SYNSETS_EXPORT_COLUMN_HEADERS);                       	                         
                          }                       	
                          exportConcept((ConceptData)exportTarget,conceptsOut,synsetsOut,messages);
                       }
                       else if (exportTarget instanceof ClusterData) {
                          if (clustersOut == null) {
                       		clustersOut = new OutputStreamWriter(new FileOutputStream(clustersFile),sCharsetName);
                       		clustersOut.write(CLUSTERS_EXPORT_COLUMN_HEADERS);
                          }                       	
                          exportCluster((ClusterData)exportTarget,clustersOut,messages);
                       }                       
                    }
                 }
                 // synsetsOut is opened exactly when conceptsOut is, so one null test covers both
                 // writers.
                 if (conceptsOut != null) {
                    conceptsOut.close();
                    synsetsOut.close();
                 }
                 if (clustersOut != null) {
                    clustersOut.close();
                 }
                 LEKSKit.STATUS.showProgress(false);         	
                 LEKSKit.STATUS.clear();
                 setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        	  } catch (Exception ex) {
             	Kit.handleProgramException(ex);			
              }
          }            
          };
          task.go();
       }
    }
 }
  /*************************************************************************************************/
  protected void exportSynonyms() throws Exception {
    // Asks for a language first, then for a directory. Only synsets.csv is written, with at most
    // one synset per concept. The report counts the concepts that had a synset in the chosen
    // language.
    int [] selectedRows = mTable.getSelectedRows();
    // Prevent unnecessary work and feedback
    if (selectedRows != null && selectedRows.length > 0) {
       // Prompt user for language
       LanguageSelectionPanel languageSelectionPanel = new LanguageSelectionPanel(null);
       int option = JOptionPane.showConfirmDialog(this, languageSelectionPanel, Resources.get("ROSTER_SELECT_EXPORT_LANGUAGE"), JOptionPane.OK_CANCEL_OPTION);
       if (option != JOptionPane.OK_OPTION) {
          return;	   
       }
       // This label is compared with the last dot-separated part of each synset's domain name in
       // exportSynset. For example, French matches a domain name ending in .French.
       final String exportLanguageLabel = languageSelectionPanel.getSelectedLanguage().getLabel();
          
       // Lazy initialization
       if (mFileChooser == null) {
          mFileChooser = new JFileChooser();
       }	
       mFileChooser.setDialogTitle(Resources.get("ROSTER_EXPORT_SYNONYMS_TITLE"));
       mFileChooser.setFileFilter(null);
       // Remember the last directory
       String exportDirPath = sPrefs.get("CWB_concepts_export_dir",null);
       if (exportDirPath != null) {
          File exportDir = new File(exportDirPath);
          mFileChooser.setCurrentDirectory(exportDir);
       }
       File defaultFile = new File("selectedConcepts");
       mFileChooser.setSelectedFile(defaultFile);
       mFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
       File selectedDirectory = null;
       boolean needDirectory = true;
       do {
          int returnVal = mFileChooser.showDialog(this,Resources.get("BUTTON_EXPORT"));
          if (returnVal != JFileChooser.APPROVE_OPTION) {
             return;
          }
          selectedDirectory = mFileChooser.getSelectedFile();
          if (selectedDirectory.exists()) {
            if (LEKSKit.confirmed(this,Resources.get("ROSTER_EXPORT_DIR_EXISTS_MSG"),Resources.get("ROSTER_EXPORT_DIR_EXISTS_TITLE"))) {
              // Overwrite existing file
              File synsetsFile = new File(selectedDirectory,"synsets.csv");
              if (synsetsFile.exists()) {
                synsetsFile.delete();	 
              }
              needDirectory = false;
            }
          }
          else {
            selectedDirectory.mkdirs();
            needDirectory = false;
          }
       } while (needDirectory);
       if (selectedDirectory != null) {
         final File exportDirectory = selectedDirectory;
         // Save the current directory
         sPrefs.put("CWB_concepts_export_dir",exportDirectory.getParentFile().getAbsolutePath());
         Arrays.sort(selectedRows);
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         LEKSKit.STATUS.set(Resources.get("ROSTER_EXPORTING_SYNONYMS_STATUS"));              
         LEKSKit.STATUS.showProgress(true);
         final int [] rows = selectedRows;
         StatusTask task = new StatusTask(LEKSKit.STATUS) {
            @Override
         public void task() throws Exception {
         	try {
                File synsetsFile = new File(exportDirectory,"synsets.csv");
                OutputStreamWriter synsetsOut = null;
                int exportedSynsetCount = 0;
                Map lastModifiedDates = new HashMap();
                StringBuffer messages = new StringBuffer();
                for (int i = rows.length - 1; i >= 0; --i) {
                   FoundItem foundItem = getItemForRowIndex(rows[i]);
                   if (foundItem != null) {
                      Object exportTarget = foundItem.getDataObject();
                      if (exportTarget instanceof ConceptData) {
                         if (synsetsOut == null) {
                           synsetsOut = 
                          	   new OutputStreamWriter(new FileOutputStream(synsetsFile),sCharsetName);
                           synsetsOut.write(SYNSETS_EXPORT_COLUMN_HEADERS);                       	                         
                         }                       	
                         if (exportSynset((ConceptData)exportTarget,exportLanguageLabel,synsetsOut,messages)) {                  
                           ++exportedSynsetCount;
                         }
                      }
                   }
                }
                if (synsetsOut != null) {
                   synsetsOut.close();
                }
                LEKSKit.STATUS.showProgress(false);         	
                LEKSKit.STATUS.clear();
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                JOptionPane.showMessageDialog(Roster.this,
                  Resources.get("ROSTER_EXPORT_SYNONYMS_REPORT",new String [] {Integer.toString(exportedSynsetCount), exportLanguageLabel}) +
                    synsetsFile.getPath(),
                  Resources.get("ROSTER_EXPORT_SYNONYMS_SUMMARY"),JOptionPane.WARNING_MESSAGE);                
         	} catch (Exception ex) {
             	Kit.handleProgramException(ex);					
            }
         }            
         };
         task.go();
      }
   }
}
/*************************************************************************************************/
   private void exportConcept(ConceptData pConcept,OutputStreamWriter pConceptsOut,
                              OutputStreamWriter pSynsetsOut,StringBuffer pMessages) {
     // Builds one concepts.csv row, plus one synsets.csv row per qualifying synset. Failures go to
     // Kit.handleProgramException, so one bad concept does not stop the export.
     String pos;
     String meaning;
     String notes;
     String flags;
     String author;
     try {
        String conceptName = pConcept.getName();                       
        String domainName = pConcept.getDomain().getName();                       
        int score = pConcept.getScore();                       
        boolean enabled = pConcept.isEnabled();                       
        pos = pConcept.getPOS();
        // A missing or empty part of speech is written as any.
        pos = (pos != null && pos.length() > 0) ? pos : "any";             
        meaning = pConcept.getGloss();                       
        meaning = (meaning != null && meaning.length() > 0) ? csvEncodeString(meaning) : "";             
        notes = pConcept.getNotes();                       
        notes = (notes != null && notes.length() > 0) ? csvEncodeString(notes) : "";                       
        // Process flags        
        flags = "";
        boolean first = true;
        boolean isOpenclass = pConcept.isOpenclass();
        boolean isSubsuming = pConcept.isSubsuming();
        boolean isIndexed = pConcept.isIndexed();
        // Flags keep the fixed order indexed, openclass, subsuming, joined by ';'. A concept that
        // is indexed and subsuming gets indexed;subsuming. Flags contain no commas or quotes, so
        // they are written unquoted.
        if (isOpenclass || isSubsuming || isIndexed) {
          StringBuffer flagBuffer = new StringBuffer();
          if (isIndexed) {
            flagBuffer.append("indexed");
            first = false;
          }
          if (isOpenclass) {
            if (!first) {
              flagBuffer.append(';');
            }	
            flagBuffer.append("openclass");
            first = false;
          }
          if (isSubsuming) {
            if (!first) {
              flagBuffer.append(';');
            }	
            flagBuffer.append("subsuming");
          }
          flags = flagBuffer.toString();         
        }
        author = pConcept.getAuthor();                       
        author = (author != null) ? author : "";             
        String date = "";
        Date conceptDate = pConcept.getDate();
        if (conceptDate != null) {
          // Dates go out as milliseconds since the epoch, and as an empty field when unset.
          date = Long.toString(conceptDate.getTime());
        }
        String typeOfParents = "";
        StringBuffer typeOfBuffer = new StringBuffer();
        boolean firstTypeOf = true;
        // Parent names are joined with ';' and quoted as one CSV field, so parents A and B give
        // "A;B". The part-of parents below follow the same rule.
        Collection typeOfColl = pConcept.getTypesOf();
        if (typeOfColl !=  null && typeOfColl.size() > 0) {
          for (Iterator i=typeOfColl.iterator(); i.hasNext();) {
            if (firstTypeOf) {
              firstTypeOf = false;
            }
            else {
              typeOfBuffer.append(';');
            }
            typeOfBuffer.append(i.next());
          }
          if (typeOfBuffer.length() > 0) {
            typeOfParents = csvEncodeString(typeOfBuffer.toString());
          }
        }
        String partOfParents = "";
        StringBuffer partOfBuffer = new StringBuffer();
        boolean firstPartOf = true;
        Collection partOfColl = pConcept.getPartsOf();
        if (partOfColl !=  null && partOfColl.size() > 0) {
          for (Iterator i=partOfColl.iterator(); i.hasNext();) {
          if (firstPartOf) {
            firstPartOf = false;
          }
          else {
            partOfBuffer.append(';');
          }
          partOfBuffer.append(i.next());
          }
          if (partOfBuffer.length() > 0) {
            partOfParents = csvEncodeString(partOfBuffer.toString());
          }
        }
          
        // Assemble concept string and write to file
        StringBuffer conceptBuffer = new StringBuffer();
        // Fields follow CONCEPTS_EXPORT_COLUMN_HEADERS. Name, domain, part of speech and author
        // are written without quoting.
        conceptBuffer.append(conceptName);
        conceptBuffer.append(',');
        conceptBuffer.append(domainName);
        conceptBuffer.append(',');
        conceptBuffer.append(pos);
        conceptBuffer.append(',');
        conceptBuffer.append(score);
        conceptBuffer.append(',');
        conceptBuffer.append(enabled);
        conceptBuffer.append(',');
        conceptBuffer.append(author);
        conceptBuffer.append(',');
        conceptBuffer.append(date);
        conceptBuffer.append(',');
        conceptBuffer.append(typeOfParents);
        conceptBuffer.append(',');
        conceptBuffer.append(partOfParents);
        conceptBuffer.append(',');
        conceptBuffer.append(meaning);
        conceptBuffer.append(',');
        conceptBuffer.append(notes);                       
        conceptBuffer.append(',');
        conceptBuffer.append(flags);                       
        conceptBuffer.append('\n');
        pConceptsOut.write(conceptBuffer.toString());
          
        // Assemble synsets strings and write to file
        Iterator synsets = pConcept.getSynsets();
        if (synsets != null) {
          while (synsets.hasNext()) {
             SynsetData synset = (SynsetData) synsets.next();
             String synsetDomainName = synset.getDomain().getName();
             // The language is the part after the last dot of the synset's domain name. A name
             // with no dot, or with its only dot at position 0, counts as English. For example,
             // Default.French gives French.
             int dotIndex = synsetDomainName.lastIndexOf('.');
             String languageName = (dotIndex > 0) ? 
                synsetDomainName.substring(dotIndex+1) : "English";
                String synonyms = "";                       
                String synsetIML = synset.getIML();
                String preferred = synset.getPreferredSynonym();	
                String preferredAbbrev = synset.getPreferredAbbreviation();
                Collection synonymList = synset.getSynonyms();
                if (synonymList !=  null && synonymList.size() > 0) {
                  boolean firstSynonym = true;
                  StringBuffer synonymBuffer = new StringBuffer();
                  for (Iterator si=synonymList.iterator(); si.hasNext();) {
                     String synonym = (String) si.next();
                     if (firstSynonym) {
                        firstSynonym = false;
                     } else {
                        synonymBuffer.append(';');
                     }
                     synonymBuffer.append(synonym);
                  }
                  if (synonymBuffer.length() > 0) {
                    synonyms = csvEncodeString(synonymBuffer.toString());                       
                  }
            	}
            	// A synset is written only when it has synonyms or a non-null IML. Its enabled,
            	// author and date columns repeat the concept's values.
            	if (synonyms.length() > 0 || synsetIML != null) {
                  // Assemble synset string and write to file			
                  StringBuffer synsetBuffer = new StringBuffer();
                  synsetBuffer.append(conceptName);
                  synsetBuffer.append(',');
                  synsetBuffer.append(languageName);
                  synsetBuffer.append(',');
                  synsetBuffer.append(enabled);
                  synsetBuffer.append(',');
                  synsetBuffer.append(author);
                  synsetBuffer.append(',');
                  synsetBuffer.append(date);
                  synsetBuffer.append(',');
                  synsetBuffer.append(synonyms);
                  synsetBuffer.append(',');
                  if (synsetIML != null && synsetIML.length() > 0) {
                    synsetBuffer.append(csvEncodeString(synsetIML));
                  }
                  synsetBuffer.append(',');
                  if (preferred != null && preferred.length() > 0) {
                    synsetBuffer.append(csvEncodeString(preferred));
                  }
                  synsetBuffer.append(',');
                  if (preferredAbbrev != null && preferredAbbrev.length() > 0) {
                    synsetBuffer.append(csvEncodeString(preferredAbbrev));
                  }
                  synsetBuffer.append('\n');
                  pSynsetsOut.write(synsetBuffer.toString());
                } 
            }
         }
        } catch (Exception ex) {
           Kit.handleProgramException(ex);			
        }
   }
   /*************************************************************************************************/
   // Returns true if the concept has a synset in the given language; otherwise false
   private boolean exportSynset(ConceptData pConcept,String pExportLanguageName,
                                OutputStreamWriter pSynsetsOut,StringBuffer pMessages) {
     // Builds the same synset row as exportConcept, restricted to one language. The concept's
     // name, enabled flag, author and date are read once for every synset.
     String author;
     try {
        String conceptName = pConcept.getName();                       
        String domainName = pConcept.getDomain().getName();                       
        boolean enabled = pConcept.isEnabled();
        author = pConcept.getAuthor();                       
        author = (author != null) ? author : "";             
        String date = "";
        Date conceptDate = pConcept.getDate();
        if (conceptDate != null) {
          date = Long.toString(conceptDate.getTime());
        }
          
        Iterator synsets = pConcept.getSynsets();
        if (synsets != null) {
          while (synsets.hasNext()) {
             SynsetData synset = (SynsetData) synsets.next();
             String synsetDomainName = synset.getDomain().getName();
             int dotIndex = synsetDomainName.lastIndexOf('.');
             String languageName = (dotIndex > 0) ? 
                synsetDomainName.substring(dotIndex+1) : "English";
             // Only the first synset in the requested language is used. true is returned as soon
             // as one matches, even when it had neither synonyms nor IML and so produced no row.
             if (languageName.equals(pExportLanguageName)) {
                String synonyms = "";                       
                String synsetIML = synset.getIML();
                String preferred = synset.getPreferredSynonym();	
                String preferredAbbrev = synset.getPreferredAbbreviation();
                Collection synonymList = synset.getSynonyms();
                if (synonymList !=  null && synonymList.size() > 0) {
                  boolean firstSynonym = true;
                  StringBuffer synonymBuffer = new StringBuffer();
                  for (Iterator si=synonymList.iterator(); si.hasNext();) {
                     String synonym = (String) si.next();
                     if (firstSynonym) {
                        firstSynonym = false;
                     } else {
                        synonymBuffer.append(';');
                     }
                     synonymBuffer.append(synonym);
                  }
                  if (synonymBuffer.length() > 0) {
                    synonyms = csvEncodeString(synonymBuffer.toString());                       
                  }
            	}
            	if (synonyms.length() > 0 || synsetIML != null) {
                  // Assemble synset string and write to file			
                  StringBuffer synsetBuffer = new StringBuffer();
                  synsetBuffer.append(conceptName);
                  synsetBuffer.append(',');
                  synsetBuffer.append(languageName);
                  synsetBuffer.append(',');
                  synsetBuffer.append(enabled);
                  synsetBuffer.append(',');
                  synsetBuffer.append(author);
                  synsetBuffer.append(',');
                  synsetBuffer.append(date);
                  synsetBuffer.append(',');
                  synsetBuffer.append(synonyms);
                  synsetBuffer.append(',');
                  if (synsetIML != null && synsetIML.length() > 0) {
                    synsetBuffer.append(csvEncodeString(synsetIML));
                  }
                  synsetBuffer.append(',');
                  if (preferred != null && preferred.length() > 0) {
                    synsetBuffer.append(csvEncodeString(preferred));
                  }
                  synsetBuffer.append(',');
                  if (preferredAbbrev != null && preferredAbbrev.length() > 0) {
                    synsetBuffer.append(csvEncodeString(preferredAbbrev));
                  }
                  synsetBuffer.append('\n');
                  pSynsetsOut.write(synsetBuffer.toString());
                } 
             	return true;
             }
          }
        }
     } catch (Exception ex) {
         Kit.handleProgramException(ex);			
     }
     return false;
   }
   /*************************************************************************************************/
   private void exportCluster(ClusterData pCluster,OutputStreamWriter pClustersOut,StringBuffer pMessages) {
      // A cluster without member concepts produces no row. Members are joined with ';' and quoted,
      // matching CLUSTERS_EXPORT_COLUMN_HEADERS.
      String author;
      try {
         String clusterName = pCluster.getName();                       
         String domainName = pCluster.getDomain().getName();                       
         author = pCluster.getAuthor();                       
         author = (author != null) ? author : "";             
         String date = "";
         Date clusterDate = pCluster.getDate();
         if (clusterDate != null) {
           date = Long.toString(clusterDate.getTime());
         }
         boolean enabled = pCluster.isEnabled();
         String clustermates = "";
         StringBuffer clusterBuffer = new StringBuffer();
         boolean firstMate = true;
         Collection clusterConceptNames = pCluster.getConcepts();
         if (clusterConceptNames!=  null && clusterConceptNames.size() > 0) {
           for (Iterator i=clusterConceptNames.iterator(); i.hasNext();) {
             if (firstMate) {
               firstMate = false;
             }
             else {
               clusterBuffer.append(';');
             }
             clusterBuffer.append(i.next());
           }
           if (clusterBuffer.length() > 0) {
              clustermates = csvEncodeString(clusterBuffer.toString());                       
           }
         }
          
         // Assemble cluster string and write to file
         if (clustermates.length() > 0) {
            // A fresh buffer is needed because clusterBuffer held the joined member names.
            clusterBuffer = new StringBuffer();
            clusterBuffer.append(clusterName);
            clusterBuffer.append(',');
            clusterBuffer.append(domainName);
            clusterBuffer.append(',');
            clusterBuffer.append(enabled);
            clusterBuffer.append(',');
            clusterBuffer.append(author);
            clusterBuffer.append(',');
            clusterBuffer.append(date);
            clusterBuffer.append(',');
            clusterBuffer.append(clustermates);
            clusterBuffer.append('\n');
            pClustersOut.write(clusterBuffer.toString());
         }
      } catch (Exception ex) {
        Kit.handleProgramException(ex);			
      }
   }
   /*************************************************************************************************/
	/**
	* Renames the single selected object and updates references to it.
	* Objects that are open in a frame cannot be renamed.
	**/
   protected void renameItem() throws Exception {
     // Acts only when exactly one row is selected and it holds a DomainDataObject.
     int [] selectedRows = mTable.getSelectedRows();
     // Prevent unnecessary work and feedback
     if (selectedRows != null && selectedRows.length == 1) {
        FoundItem foundItem = getItemForRowIndex(selectedRows[0]);
        if (foundItem != null) {
      	  Object selectedObject = foundItem.getDataObject();
          if (selectedObject instanceof DomainDataObject) {
        	DomainDataObject ddo = (DomainDataObject) selectedObject;
        	DomainDataObjectFrame ddoFrame = DomainDataObjectFrame.findObjectFrame(ddo.getUuid());
        	String oldName = ddo.getName();
        	if (ddoFrame != null) {
               JOptionPane.showMessageDialog(this,Resources.get("CANT_RENAME_OPEN_OBJECT_MSG",new String[] {oldName}),
                 Resources.get("CANT_RENAME_TITLE"),JOptionPane.WARNING_MESSAGE);
               return;
            }
          	
     	    // Concepts and clusters are also refused when OntologyKit finds related objects or
     	    // references open. The type cache is reset first, as in deleteItems.
     	    if (ddo instanceof ConceptData) {
              Container window = DictionaryManager.getInstance().getContentPane();
            	window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            	LEKSKit.STATUS.set(Resources.get("CHECKING_FOR_OPEN_REFS_MSG"));
    	        if (OntologyKit.areConceptRelativesOpen((ConceptData)ddo,"rename",mParentFrame)) {
    	            return;
            	}
            	OntologyKit.resetTypeCache();
                if (OntologyKit.areConceptReferencesOpen((ConceptData)ddo,"rename",mParentFrame)) {
                   return;
                }
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                LEKSKit.STATUS.clear();
            } else if (ddo instanceof ClusterData) {
                Container window = DictionaryManager.getInstance().getContentPane();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set(Resources.get("CHECKING_FOR_OPEN_REFS_MSG"));
                OntologyKit.resetTypeCache();
                if (OntologyKit.areClusterReferencesOpen((ClusterData)ddo,"rename",mParentFrame)) {
                   return;
                }
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                LEKSKit.STATUS.clear();
            }
        	String typeName = ddo.getType();
            int typeCode = DisplayTypes.getTypeCode(typeName);
        	// getNewName asks for the new name. null means the user cancelled, and nothing
        	// changes.
        	String newName = DomainDataObjectFrame.getNewName(typeCode,oldName,
     		  ddo.getDomain(),"rename",mParentFrame);
        	if (newName != null) {
        		Container window =
        		   DictionaryManager.getInstance().getContentPane();
                window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                LEKSKit.STATUS.set(Resources.get("PROGRESS_RENAME_MSG",
                   new String [] {DisplayTypes.getTitle(typeCode),
                          oldName,newName}));
                if (ddo instanceof ClusterData) {
                   ClusterData cluster = (ClusterData) ddo;
                   cluster.setName(newName);
                   cluster.setDate(new Date());
                   cluster.save();	
                   OntologyKit.renameClusterReferences(cluster,oldName,newName,mParentFrame);
                } else if (ddo instanceof ConceptData) {
               	   ConceptData concept = (ConceptData) ddo;
               	   // hasTypes and hasParts are read before setName and save, then passed to
               	   // renameConceptReferences together with the old and new names.
               	   Collection hasTypes = concept.getHasTypes();
               	   Collection hasParts = concept.getHasParts();
                   concept.setName(newName);
                   concept.setDate(new Date());
                   concept.save();	                        	
                   OntologyKit.renameConceptReferences(concept, oldName, newName, hasTypes, hasParts, mParentFrame);
                } else {
                   ddo.setName(newName);
                   ddo.setDate(new Date());
                   ddo.save();	
                   if (ddo instanceof Intent) {
                   	  Intent intent = (Intent) ddo;
                   	  IntentFrame.renameIntentReferences(intent, oldName, newName, this);
                   }
                }
                // The type's cache is cleared under typeName plus '/' before rosters rerun their
                // searches.
                DictionaryUtilities.getDomainDataService(typeName).clearCache(typeName + "/");
                refreshRosters(ddo);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                LEKSKit.STATUS.clear();
    	   }
          }
        }
     }
   }
   /*************************************************************************************************/
   protected void graphConcept() throws Exception {
      // Hands a single selected concept to the shared OntologyViewer. Any other selection does
      // nothing.
      int [] selectedRows = mTable.getSelectedRows();
      // Prevent unnecessary work and feedback
      if (selectedRows != null && selectedRows.length == 1) {
        FoundItem foundItem = getItemForRowIndex(selectedRows[0]);
        if (foundItem != null) {
      	   Object selectedObject = foundItem.getDataObject();
           if (selectedObject instanceof ConceptData) {
        	  final ConceptData concept = (ConceptData) selectedObject;
       	      OntologyViewer.getInstance().setSelectedConcept(concept);
       	   }
        }
     }
   }
   /*************************************************************************************************/
   private String csvEncodeString(String pString) {
     // Wraps the value in quotes and doubles any quote inside it, so a"b becomes "a""b".
     return '"' + pString.replaceAll("\"", "\"\"") + '"';
   }
	
   /*************************************************************************************************/
   public void setCellRenderers(JTable pTable) {
      // Looks columns up by their header values rather than by position.
      pTable.getColumn(NAME_COLUMN).setCellRenderer(new ColorTextRenderer());
      pTable.getColumn(DATE_COLUMN).setCellRenderer(new DateRenderer());
   }
   /*************************************************************************************************/
   public DefaultTableModel createModel() {
      // Builds one row per FoundItem in list order, so model row i is item i of mFoundItemsList.
      Object [] column_names = getColumnNames();
      Object [] [] data = new Object[mFoundItemsList.size()][column_names.length];
      for (int i = 0; i < mFoundItemsList.size(); ++i) {
         FoundItem foundItem = (FoundItem) mFoundItemsList.get(i);
         data[i] = getRowArrayForFoundItem(foundItem);
      }
      DefaultTableModel model =
         new DefaultTableModel(data,column_names) {
                @Override
             public Class getColumnClass(int column) {
                   Class columnClass = super.getColumnClass(column);
                   // Reports String for columns 0 and 1, ImageIcon for the icon, JLabel for the
                   // name and Date for column 5. Author and domain fall back to
                   // DefaultTableModel's Object.
                   if (column == 0) {
                      columnClass = String.class;
                   } else if (column == 1) {
                      columnClass = String.class;
                   } else if (column == 2) {
                      columnClass = ImageIcon.class;
                   } else if (column == 3) {
                      columnClass = JLabel.class;
                   } else if (column == 5) {
                      columnClass = Date.class;
                   }
                   return columnClass;
                }
             };
      return model;
   }
   /*************************************************************************************************/
   protected List fitsSearch(List pTestObjectList,List pFoundItemsList) throws Exception {
      // Returns FoundItems built from the test objects that are contained in pFoundItemsList by
      // FoundItem equality. It returns null when either list is null, when pFoundItemsList is
      // empty, or when nothing matches.
      List matchedList = null;	
      if (pTestObjectList != null && pFoundItemsList != null && pFoundItemsList.size() > 0) {	
         for (Iterator i=pTestObjectList.iterator(); i.hasNext();) {
            Object testObject = i.next();
            FoundItem testItem = new FoundItem(testObject);
            if (pFoundItemsList.contains(testItem)) {
               if (matchedList == null) {
                  matchedList = new ArrayList();	   
               }
               matchedList.add(testItem);
            }
         }
      }
      return matchedList;
   }
   /*************************************************************************************************/
   public void refreshSuppressRulesList() throws Exception {
      // Remove rules that no longer exist and refresh the others
      for (int j = 0; j < mFoundItemsList.size(); j++) {
         // Each rule is reloaded by uuid from the RULE service. A missing rule is removed; any
         // other gets the fresh object and a rebuilt row with blank disabled and status columns.
         // List index j doubles as the model row.
         FoundItem foundItem = (FoundItem) mFoundItemsList.get(j);
         DomainDataObject obj =  Execution.context().domainDataService()
            .get("RULE",((DomainDataObject)foundItem.getDataObject()).getUuid());
         if (obj == null) {
            removeItem(j);
            // The next item has moved into this index
            j--;
         } else {
            // Rows here never show a disabled mark or a status code, unlike rows from
            // getRowArrayForFoundItem.
            foundItem.setDataObject(obj);
            String name = foundItem.getName();
            JLabel nameLabel = new JLabel(name);
            Object [] newRow =
               new Object [] {"", "", foundItem.getIcon(),
                   nameLabel, foundItem.getAuthor(), foundItem.getDate(), 
                   foundItem.getDomainString()
                   }; 	
            mModel.removeRow(j);
            mModel.insertRow(j,newRow);        
        }
      }
      // The table is re-sorted once after the loop by the last sorted column, or by name when
      // there is none.
      int lastSortedColumn = mSorter.getLastSortedColumn();
      if (lastSortedColumn <= 0) {
         lastSortedColumn = DEFAULT_SORT_COLUMN;
      }
      boolean ascending = mSorter.getAscending();
      mSorter.sortByColumn(lastSortedColumn,ascending);      	   
   }   
   /*************************************************************************************************/
   public void refreshSuppressRulesList(ActionRule pObj) throws Exception {
      // Finds the row equal to pObj by FoundItem equality. The row is removed when the RULE
      // service no longer has the rule; otherwise pObj is stored, the row rebuilt and the table
      // re-sorted. The loop stops at the first match, and a rule not in the list is ignored.
      FoundItem changedItem = new FoundItem(pObj);
      boolean in_list_already = false;
      // Remove the changed rule if it no longer exists, otherwise refresh its row
      for (int j = 0; j < mFoundItemsList.size(); j++) {
         FoundItem foundItem = (FoundItem) mFoundItemsList.get(j);
         if (foundItem.equals(changedItem)) {
            DomainDataService dds = Execution.context().domainDataService();
            // Verify that this rule still exists
            DomainDataObject obj =  dds.get("RULE",pObj.getUuid());
            if (obj == null) {
               removeItem(j);
            } else {
               foundItem.setDataObject(pObj);
               String name = foundItem.getName();
               JLabel nameLabel = new JLabel(name);
               Object [] newRow =
                  new Object [] {"", "", foundItem.getIcon(),
                      nameLabel, foundItem.getAuthor(), foundItem.getDate(), 
                      foundItem.getDomainString()
                      }; 	
               mModel.removeRow(j);
               mModel.insertRow(j,newRow);
               int lastSortedColumn = mSorter.getLastSortedColumn();
               if (lastSortedColumn <= 0) {
                  lastSortedColumn = DEFAULT_SORT_COLUMN;
               }
               boolean ascending = mSorter.getAscending();
               mSorter.sortByColumn(lastSortedColumn,ascending);      	   
            }
            break;
         }
      }
   }
   /*************************************************************************************************/
   private List getNewFoundItemsList() throws Exception {
      // Reruns the stored search with the constructor's type, rules and domain list, and wraps
      // each result in a new FoundItem. No sorting happens here; the sorter orders the view
      // afterwards.
      List foundObjectsList = new ArrayList();
      SearchFrame.runSearch(foundObjectsList,mSearchType,mMatchRules,true,mDomainList);
      ArrayList foundItemsList = new ArrayList();
      int listSize = foundObjectsList.size();
      for (int i = 0; i < listSize; ++i) {
         Object foundObject = foundObjectsList.get(i);
         foundItemsList.add(new FoundItem(foundObject));
      }	   
      return foundItemsList;     
   }	
   /*************************************************************************************************/
   public void refreshRoster() throws Exception {
      refreshRoster2(null);
   }		
   /*************************************************************************************************/
   private void refreshRoster2(List pNewFoundItemsList) throws Exception {
      // A null argument reruns the search. Listeners of the model and the sorter are detached, and
      // the sorter made immutable, while every row is cleared and re-added, so no listener reacts
      // row by row. Afterwards they are restored, the view is re-sorted, and visibility, the count
      // label and the frame height are updated.
      List foundItemsList = pNewFoundItemsList;
      if (foundItemsList == null) {
         foundItemsList = getNewFoundItemsList();
      }
      TableModelListener [] mlisteners = mModel.getTableModelListeners();
      int mlistenerCount = mlisteners.length;
      for (int i=0; i<mlistenerCount; i++) {
    	 mModel.removeTableModelListener(mlisteners[i]);
      }
      TableModelListener [] listeners = mSorter.getTableModelListeners();
      int listenerCount = listeners.length;
      for (int i=0; i<listenerCount; i++) {
    	 mSorter.removeTableModelListener(listeners[i]);
	  }
      // Immutable only between the clear and the re-add, so the sorter's mapping does not change
      // while the rows are swapped.
      mSorter.setImmutable(true);
      clearItems();
      addItems(foundItemsList);
      mSorter.setImmutable(false);
      for (int i=0; i<listenerCount; i++) {
     	 mSorter.addTableModelListener(listeners[i]);
      }
      for (int i=0; i<mlistenerCount; i++) {
         mModel.addTableModelListener(mlisteners[i]);
      }	
      // A value of 0 or below falls back to the name column.
      int lastSortedColumn = mSorter.getLastSortedColumn();
      if (lastSortedColumn <= 0) {
         lastSortedColumn = DEFAULT_SORT_COLUMN;
      }
      mSorter.sortByColumn(lastSortedColumn,mSorter.getAscending());      	   
      int newItemCount = mFoundItemsList.size();
      mScrollPane.setVisible(newItemCount > 0);  
      mNoResultsPanel.setVisible(newItemCount == 0);
      mFoundCount.setText(newItemCount + " " + Resources.get("ROSTER_FOUND_LEGEND"));
      adjustSize();
   }	
   /*************************************************************************************************/
   public void refreshRoster(Object pChangedObject) throws Exception {
      List testObjectList = new ArrayList(); 
      testObjectList.add(pChangedObject);
      refreshRoster(testObjectList);
   }	
   /*************************************************************************************************/
   public void refreshRoster(List pChangedObjects) throws Exception {
      // The changed objects serve only as a non-null trigger, and the whole search is rerun. A
      // single selected row is remembered and selected again afterwards by FoundItem equality.
      if (pChangedObjects != null) {
         FoundItem selectedItem = null;
         int [] selectedIndices = mTable.getSelectedRows();
         // Only a single-row selection is restored. Multi-row selections are dropped by the
         // refresh.
         if (selectedIndices.length == 1) {
        	 selectedItem = getItemForRowIndex(selectedIndices[0]);
         }
         List newFoundItemsList = getNewFoundItemsList();
         refreshRoster2(newFoundItemsList);
         // Restore selection
         if (selectedItem != null) {
            int selectedRow = getRowIndexForItem(selectedItem);
            if (selectedRow >= 0) {
               mTable.setRowSelectionInterval(selectedRow,selectedRow);
            }	
         }
         
         int newItemCount = mFoundItemsList.size();
         mScrollPane.setVisible(newItemCount > 0);  
         mNoResultsPanel.setVisible(newItemCount == 0);
         adjustSize();
      }
   }
   /*************************************************************************************************/
   private Object [] getRowArrayForFoundItem(FoundItem pFoundItem) {
      // Builds the row in sColumnNames order. The name label carries a status colour and the
      // status column a short code, so a conflicted object gets a red name and " ?". Any other
      // status keeps the default colour and a single space.
      JLabel nameLabel = new JLabel(pFoundItem.getName());
      Color foreground = null;
      String statusCode = " ";
      int objStatus = pFoundItem.getStatus();
      // Status: 1 conflict, 0 modified, 3 new, 2 removed
      if (objStatus == UserDataStore.VC_STATUS_CONFLICT) {
         foreground = Color.red;			
         statusCode = " ?";
      } else if (objStatus == UserDataStore.VC_STATUS_MODIFIED) {
         foreground = Color.magenta.darker();
         statusCode = " ~";			
      } else if (objStatus == UserDataStore.VC_STATUS_ADDED) {
         foreground = Color.green.darker().darker();
         statusCode = " +";			
      } else if (objStatus == UserDataStore.VC_STATUS_DELETED) {
         foreground = Color.gray;		
         statusCode = " -";			
      }
      if (foreground != null) {
         nameLabel.setForeground(foreground);			
      }      
      // " *" marks a disabled object in column 0.
      String disabled = (pFoundItem.isEnabled()) ? " " : " *";
      Object [] rowArray =
         new Object [] {disabled, statusCode, pFoundItem.getIcon(),
             nameLabel, pFoundItem.getAuthor(), pFoundItem.getDate(), 
             pFoundItem.getDomainString()};
      return rowArray;
   }
   /*************************************************************************************************/
   public void removeItem(int pRowIndex) {
      // pRowIndex is used as both the model index and the list index, so it must be a model row,
      // not a view row.
      mModel.removeRow(pRowIndex);
      mFoundItemsList.remove(pRowIndex);        
      if (!(mParentFrame instanceof ActionFrame)) {
         // Outside an ActionFrame the frame shrinks by one row height so it keeps fitting the
         // list.
         double listHeight = mParentFrame.getSize().getHeight() - mTable.getRowHeight();
         mParentFrame.setSize(getWidth(), (int) listHeight);
      }
   }
   /*************************************************************************************************/
   public void clearItems() {
      // Removes rows from the top until none remain, after the list has been emptied.
      mFoundItemsList.clear();
      while (mModel.getRowCount() > 0) {
         mModel.removeRow(0);
      }
   }
   /*************************************************************************************************/
   public void addItems(List pNewObjects) {           
      // Appends to the list and the model in the same order. Unlike addItem, there is no duplicate
      // check and no re-sort here.
      mFoundItemsList.addAll(pNewObjects);      
      for (int i=0; i<pNewObjects.size(); i++) {
         FoundItem foundItem = (FoundItem) pNewObjects.get(i);
         mModel.addRow(getRowArrayForFoundItem(foundItem));         
      }
   }
   /*************************************************************************************************/
   public void addItem(FoundItem pFoundItem) {
      // Ignores an item already present by FoundItem equality. Otherwise it appends the item,
      // hides the blank row of an ActionFrame's suppress panel, and re-sorts the table.
      if (!mFoundItemsList.contains(pFoundItem)) {
         mFoundItemsList.add(pFoundItem);
         mModel.addRow(getRowArrayForFoundItem(pFoundItem));       
         if (mParentFrame instanceof ActionFrame) {
            ActionFrame ruleFrame = (ActionFrame) mParentFrame;
            SuppressRulesPanel suppressRulesPanel = ruleFrame.getSuppressRulesPanel();
            if (suppressRulesPanel != null) {
               suppressRulesPanel.showBlankRow(false);                    	
            }
         }
		 int lastSortedColumn = mSorter.getLastSortedColumn();
		 if (lastSortedColumn <= 0) {
			lastSortedColumn = DEFAULT_SORT_COLUMN;
		 }
         boolean ascending = mSorter.getAscending();
         mSorter.sortByColumn(lastSortedColumn,ascending);      	
         if (!(mParentFrame instanceof ActionFrame)) {
            double listHeight = mParentFrame.getSize().getHeight() + mTable.getRowHeight();
            // The frame grows by one row height but never beyond the desktop height below this
            // roster's y.
            double availHeight = LEKSKit.DESKTOP.getSize().getHeight() - getY();
            if (listHeight > availHeight) {
               listHeight = (int) availHeight;
            }	
            mParentFrame.setSize(mParentFrame.getWidth(), (int) listHeight);
         }            	
      }
   }	
   /*************************************************************************************************/
   public void adjustSize() {              
     // Sizes the frame to fit every row. The height is the title part (frame height minus roster
     // height), plus description, header, rows times row height, legend and 4. For example, title
     // 30, description 20, header 18, ten rows of 16 and legend 16 give 248.
     int current_frameHeight = mParentFrame.getHeight();
     int rosterHeight = getHeight();
     int descHeight = mDescPane.getHeight();
     int legendHeight = mStatusLegend.getHeight();
     // The difference between frame and roster height is taken as the title bar and frame insets.
     int frametitleHeight = current_frameHeight - rosterHeight;
     int tableheaderHeight = mTable.getTableHeader().getHeight();
     int rowHeight = mTable.getRowHeight();
     int table_rows = mTable.getRowCount();
     int rowsHeight = table_rows * rowHeight;
     int bordersHeight = 4;
     int frameHeight = frametitleHeight + descHeight + tableheaderHeight + rowsHeight + legendHeight + bordersHeight;
    
     // The height is capped at the desktop height below the frame's top edge, so the frame never
     // extends past the bottom.
     int availHeight = ((int) LEKSKit.DESKTOP.getSize().getHeight()) - ((int) mParentFrame.getLocation().getY());
     if (frameHeight > availHeight) {
        frameHeight = availHeight;
     }

     mParentFrame.setSize((int) mParentFrame.getSize().getWidth(), frameHeight);
   }
   /*************************************************************************************************/
   class ColorTextRenderer extends JLabel implements TableCellRenderer {
         @Override
      public Component getTableCellRendererComponent(JTable pTable,Object pValue,
                 boolean pSelected,boolean pHasFocus,int pRow,int pColumn) {
         // Creates a new label on every call. A JLabel value gives its text and colour, a String
         // only its text, and anything else yields a blank. One leading space pads the text.
         JLabel label = new JLabel();
         String labelText;
         if (pValue instanceof JLabel) {
            JLabel input = (JLabel) pValue;
            labelText = " " + input.getText();
            label.setForeground(input.getForeground());	
         }
         else {
         	if (pValue instanceof String) {
         		labelText = " " + (String) pValue;
         	}
         	else {
         		labelText = " ";	
         	}
         }
         label.setText(labelText);
         // Colours are compared with equals, so only exact Color.blue, red, green or magenta take
         // the special paths.
         if (pSelected) {
            // Foreground is updated with a light "contrasting" color when
            // foreground color is blue or red
            label.setBackground(pTable.getSelectionBackground());
            Color foreground = label.getForeground();
            if (foreground.equals(Color.blue)) {
               label.setForeground(GUIKit.lightblue);
            } 
            else if (foreground.equals(Color.red)) {
               label.setForeground(GUIKit.lightorange);
            } 
            else if (foreground.equals(Color.green) ||
                foreground.equals(Color.magenta)) {
               // Leave green and magenta unchanged
            }
            else {
               label.setForeground(pTable.getSelectionForeground());	
            }
         } else {
            label.setBackground(pTable.getBackground());
         }
         label.setOpaque(true);
         return label;
      }
   }
   /*************************************************************************************************/
   class DateRenderer extends Date implements TableCellRenderer {
         @Override
      public Component getTableCellRendererComponent(JTable pTable,Object pValue,
         boolean pSelected,boolean pHasFocus,int pRow,int pColumn) {
         // Formats Date values with the DATE_FORMAT_ROSTER pattern from Resources, using a new
         // SimpleDateFormat on each call. Strings are shown as given, and null leaves the cell
         // blank. All text gets one leading space.
         JLabel label = new JLabel();
         if (pValue != null) {
            String dateString;
            if (pValue instanceof Date) {
               Date date = (Date) pValue;
               SimpleDateFormat df = new SimpleDateFormat(Resources.get("DATE_FORMAT_ROSTER"));
               dateString = " " + df.format(date);
            }
            else { 
            	dateString = (pValue instanceof String) ? (" " + (String) pValue) : " ";	
            }
            label.setText(dateString);
         }
         if (pSelected) {
            label.setBackground(pTable.getSelectionBackground());
            label.setForeground(pTable.getSelectionForeground());
         } else {
            label.setBackground(pTable.getBackground());
         }
         label.setOpaque(true);
         return label;
      }
   }
   /*************************************************************************************************/
   public class CsvFilter extends FileFilter {
         @Override
      public boolean accept(File pFile) {
            // Directories always pass, so the user can browse into them. Files pass only when
            // Kit.getExtension returns exactly csv.
            if (pFile.isDirectory()) {
                return true;
            }
            String extension = Kit.getExtension(pFile);
            if (extension != null) {
                if (extension.equals("csv")) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
         }

         @Override
      public String getDescription() {
            return "Comma-separated Values Files";
         }
   }
}
