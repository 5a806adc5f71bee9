/*
 * Re-grades a CSV gold standard of query/intent pairs against the intent rules that the current
 * dictionary actually matches, and writes the result as two CSV files. The constructor logs in,
 * fixes the language and optional domain list and reads the spellcheck threshold. main then calls
 * LoadGoldStandard, EvaluateQueries, CreateNewGoldStandard, WriteNewGoldStandard and
 * PrintEndMessage in that order, because each step reads maps or lists filled by the one before.
 * All maps are keyed by the spellchecked query and hold sets of intent names, so gold rows and
 * matcher results join on that string. New entries follow the old ones' order, each followed by
 * any overmatches newly found for its query.
 */
package com.renrevia.util.nlp;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.security.FieldValue;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.match.MatchException;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.LanguageAnalysisException;
import com.renrevia.nlp.LanguageAnalysisService;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * This class looks for overmatches and undermatches in the gold standard data,
 * and creates a new gold standard, using the intents that actually match
 * each query to determine whether an entry should be Overmatch, Correct,
 * Improvement or Undermatch.  Since it can change the status of a line of a
 * gold standard, its results should be reviewed.
 * 
 * Gold standard data is from a CSV file specified in the constructor.  The 
 * possible values for the Status field of each entry is defined in the 
 * GoldStandardEntry class. The output files are written to the directory specified
 * in the constructor of the IntentChecker object, and there are two files:
 * AllMatches.csv and GoldStandardComparison.csv.  The first
 * file is the entire result of running the algorithm on all gold standard data,
 * and the second file is only those lines that have a different status from
 * the gold standard data presented, including newly added overmatches.
 *
 */
public class IntentChecker {
	//key is query, value is collection of string intent names
	private Map _QueryToIntentActual = new THashMap();
	private Map _QueryToIntentGS = new THashMap();
	/**
	 * Intents that matched a query but are not expected for it; CreateNewGoldStandard removes each
	 * query once it has emitted its entries.
	 */
	private Map _OvermatchesActual = new THashMap();
	/**
	 * Intents already recorded in O rows for each query, used so the same overmatch is not added
	 * again.
	 */
	private Map _OvermatchesHistoric = new THashMap();
	/**
	 * Entries as read, in file order.
	 */
	private List _GSEntriesOld = new ArrayList();
	/**
	 * Entries to be written, in the order CreateNewGoldStandard produces them.
	 */
	private List _GSEntriesNew = new ArrayList();
	private String _GSFile;
	private String _OutDir;
	private LanguageAnalysis _LLLA = null;
	private Language _Language = null;
	/**
	 * Null until the constructor reads the spellcheck config; LoadGoldStandard unboxes it for
	 * every row.
	 */
	private Integer _AutoCorrectThreshold = null;
	private String _DictionaryUserName = "Administrator";
	private String _DictionaryPassword = "Administrator";
	
	
	/**
	 * Sets up the shared execution context in this order: output directory, login, runtime
	 * language, default domain lists on rules, intents, ontology and language analysis, then the
	 * spellcheck threshold. A login failure only prints a stack trace, and setup goes on without
	 * calling setUser.
	 */
	IntentChecker(String gsfile, String out, String language, String domainList, String dictUser, String password){
		_GSFile = gsfile;
		_OutDir = out;
		// mkdir returns false both when the directory exists and when it cannot be created; either
		// way only a warning is printed.
		boolean directoryCreated = (new File(_OutDir)).mkdir();
		if(!directoryCreated)
			System.err.println("Warning: directory " + _OutDir + " already exists.");
		
		// login
		if (dictUser != null){
		    _DictionaryUserName  = dictUser;
            _DictionaryPassword = password;
		}
		FieldValue[] values =
                new FieldValue[] { new FieldValue("USER_ID",
                                                  _DictionaryUserName),
                                   new FieldValue("PASSWORD",
                                                  _DictionaryPassword) };
        try {
            IUser user = ArchExecution.context().aas().login(values);
            ArchExecution.context().setUser(user);
            ArchExecution.context().setExecutionMode(ExecutionMode.LANGUAGE_DEVELOPMENT);
        } catch (RenreviaSecurityException e1) {
            e1.printStackTrace();
        } catch (TransportException e) {
            e.printStackTrace();
        }
        
		// An explicit language must decode to a known Language or the program exits; with none
		// given, the context's current language is used. Either way it becomes the runtime
		// language for later sentence analysis.
		if(language != null){
		   _Language = Language.decode(language);
		   if(_Language == null){
		       System.err.println("\nInvalid language " + language + " was supplied to IntentChecker utility.\n");
		       System.exit(0);
		   }
		}else{
		    _Language = Execution.context().language();
		}
		System.out.println("Using language: " + _Language.getLabel());
		ArchExecution.context().setRuntimeLanguage(_Language);
        
        if (domainList != null){
            Execution context = Execution.context();
            try {
                // Becomes true only when the named list is found; a lookup that throws or returns
                // null makes the program exit after the defaults above were already set.
                boolean domainListSet = false;
                context.rules().setDefaultDomainList(domainList);
                context.intents().setDefaultDomainList(domainList);
                context.ontology().setDefaultDomainList(domainList);
                ((LanguageAnalysisService)context.languageanalysis()).setDefaultDomainList(domainList);
                try {
                    if (context.domainDataService().getDomainListByName(domainList) != null){
                        System.out.println("Using domainlist: " + domainList);
                        domainListSet = true;
                    }
                } catch (UserDataException e) {
                    e.printStackTrace();
                }
                if (!domainListSet){
                        System.out.println("\nSorry -- " + domainList + " appears to be an invalid domain list!\n");
                        System.exit(0);
                }
            } catch (DictionaryException e) {
                e.printStackTrace();
            } catch (OntologyException e) {
                e.printStackTrace();
            } catch (LanguageAnalysisException e) {
                e.printStackTrace();
            }
        }
		
		try {
			_LLLA = ArchExecution.assureContext().languageanalysis();
			// The threshold comes from the automatedThreshold entry of the spellcheck config map;
			// when that entry is absent it stays at Integer.MIN_VALUE. The value is passed to
			// every GoldStandardEntry as it is built.
			Map spellcheck =
			    (Map) Execution.context().config().get(new Key("analysis.rulesengine.spellcheck"));
			String aThresh = "automatedThreshold";
			_AutoCorrectThreshold = new Integer(Integer.MIN_VALUE);
			if (spellcheck.containsKey(aThresh))
			    _AutoCorrectThreshold = (Integer)spellcheck.get(aThresh);
		} catch (LanguageAnalysisException e) {
			e.printStackTrace();
		} catch (ConfigException e) {
			e.printStackTrace();
		}
		
	} //Constructor()
	
	/**
	 * Reads the UTF-8 CSV gold standard and drops its first row as a header. Each row becomes a
	 * GoldStandardEntry, whose constructor spellchecks the original query and exits the program on
	 * a row with fewer than two fields. Rows whose status is O, in any case, go into the historic
	 * overmatch map and all others into the expected-intent map, both keyed by the spellchecked
	 * query.
	 */
	public void LoadGoldStandard(){
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(_GSFile), "UTF-8"));
			CSVReader reader = new CSVReader(br);
			String[] line;
			line = reader.readNext(); //throw away header
			for(line = reader.readNext(); line != null; line = reader.readNext()){
				GoldStandardEntry gse = new GoldStandardEntry(line, _LLLA, _Language, _AutoCorrectThreshold.intValue());
				_GSEntriesOld.add(gse);
				String query = gse.getSpellcheckedQuery();
				String intent = gse.getIntent();
				if (gse.isOvermatch())
					addIntentMatch(query, intent, _OvermatchesHistoric);
				else
					addIntentMatch(query, intent, _QueryToIntentGS);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} //LoadGoldStandard()
	
	/**
	 * Runs each old entry's spellchecked query through every rule from the context, recording only
	 * matches from rules that are Intents. Each matched intent goes into the actual map and, when
	 * it is missing from the expected set for that query or the query has no set, into the actual
	 * overmatch map. Example: expected {A}, matched A and B gives actual {A, B} and overmatch {B}.
	 * A query repeated on several rows is evaluated once per row, and the sets absorb the repeats.
	 * An exception skips only the remaining rules for that entry.
	 */
	public void EvaluateQueries(){
		for(int i = 0; i < _GSEntriesOld.size(); i++){
			GoldStandardEntry gse = (GoldStandardEntry)_GSEntriesOld.get(i);
			String query = gse.getSpellcheckedQuery();
			try {
				Sentence s = _LLLA.newSentence(query, _Language);
				SentenceMatcher matcher = new SentenceMatcher(s);
				Iterator ruleIt = Execution.context().rules().getRules();
				while(ruleIt.hasNext()){
					ActionRule rule = (ActionRule)ruleIt.next();
					IMLExpression iml = rule.getParsedSentenceCondition();
					VariableInstantiation vi = matcher.match(iml, rule.getNumMatchedResults());
					if(vi != null){ //it's a match
						if(rule instanceof Intent){
						    String intent = rule.getName();
						    addIntentMatch(query, intent, _QueryToIntentActual);
						    boolean overmatch = false;
						    Set desiredIntents = (Set)_QueryToIntentGS.get(query);
						    if (desiredIntents == null)
						        overmatch = true;
						    else
						        if (!desiredIntents.contains(intent))
						            overmatch = true;
						    if (overmatch)
						    	addIntentMatch(query, intent, _OvermatchesActual);
						}
					} //if(vi != null)
				}
			} catch (SentenceException e) {
				e.printStackTrace();
			} catch (MatchException e) {
				e.printStackTrace();
			} catch (DictionaryException e) {
				e.printStackTrace();
			}
		}
	} //EvaluateQueries()
	
	public void CreateNewGoldStandard(){
		for(int i = 0; i < _GSEntriesOld.size(); i++){
			GoldStandardEntry gseNew = null;
			GoldStandardEntry gseOld = (GoldStandardEntry)_GSEntriesOld.get(i);
			String query = gseOld.getSpellcheckedQuery();
			String intent = gseOld.getIntent();
			if (gseOld.getStatus().equalsIgnoreCase(GoldStandardEntry.IMPROVEMENT))
				gseOld.setStatus(GoldStandardEntry.NOT_SET);

			// A historic O row is copied unchanged only while its intent still matches; once it
			// stops matching it is dropped from the output.
			if (gseOld.isOvermatch()){
				if (matchesIntent(query, intent, _QueryToIntentActual)){
					gseNew = new GoldStandardEntry(gseOld);
					_GSEntriesNew.add(gseNew);
				}
			}else{
				// A matching U row turns into I, which marks it changed; any other matching row is
				// copied unchanged.
				if (matchesIntent(query, intent, _QueryToIntentActual)){
					if (gseOld.isUnderMatch()){
				    	gseNew = new GoldStandardEntry(gseOld);
				    	gseNew.setStatus(GoldStandardEntry.IMPROVEMENT);
						_GSEntriesNew.add(gseNew);
				    } else {
						gseNew = new GoldStandardEntry(gseOld);
						_GSEntriesNew.add(gseNew);
				    }
				}else{
					// A non-matching U row stays U; any other non-matching row becomes U and is
					// marked changed, for example a Not Set row whose intent no longer fires.
					if (gseOld.isUnderMatch()){
				    	gseNew = new GoldStandardEntry(gseOld);
						_GSEntriesNew.add(gseNew);
					} else {
						gseNew = new GoldStandardEntry(gseOld);
				    	gseNew.setStatus(GoldStandardEntry.UNDERMATCH);
				    	_GSEntriesNew.add(gseNew);
					}
				}
			} //if (gseOld.isOvermatch()) .. else
			// Each new overmatch for this query that is not already an O row becomes an entry with
			// status O, empty issue and notes, and the old entry's original query and translation.
			// The seven-argument constructor marks it changed, so it also reaches the comparison
			// file.
			Set overmatches = (Set)_OvermatchesActual.get(query);
			if (overmatches != null){
			    Iterator it = overmatches.iterator();
			    while(it.hasNext()){
			        intent = (String)it.next();
			        // if the historic overmatches have a match for the query and intent,
			        // then don't bother adding it to the gold standard.
			        if (!matchesIntent(query, intent, _OvermatchesHistoric)){
			        	// the next line is how the original query gets paired with the spellchecked query
			        	gseNew = new GoldStandardEntry(gseOld.getOriginalQuery(), query, intent, GoldStandardEntry.OVERMATCH, "", "", gseOld.getTranslation());            
			        	_GSEntriesNew.add(gseNew);
			        }
			    }
			    // Removing the query means that when several old rows share it, only the first of
			    // them emits its new overmatch entries.
			    _OvermatchesActual.remove(query);
			}
		} //for(int i = 0; i < _GSEntriesOld.size(); i++)
	} //CreateNewGoldStandard()
	
	/**
	 * Writes every new entry, in order and behind the same header, to AllMatches.csv, and only
	 * those whose changedStatus is true to GoldStandardComparison.csv, both UTF-8 under the output
	 * directory.
	 */
	public void WriteNewGoldStandard(){
		try {
			BufferedWriter allMatchesBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_OutDir + "/AllMatches.csv"), "UTF-8"));
			CSVWriter allMatchesWriter = new CSVWriter(allMatchesBW);
			BufferedWriter comparisonBW = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(_OutDir + "/GoldStandardComparison.csv"), "UTF-8"));
			CSVWriter comparisonWriter = new CSVWriter(comparisonBW);

			String[] headers = {"Query", "Intent", "O/U/I", "Issue", "Notes", "Translation"};
			allMatchesWriter.writeNext(headers);
			comparisonWriter.writeNext(headers);
			for (int i = 0; i < _GSEntriesNew.size(); i++){
				GoldStandardEntry gse = (GoldStandardEntry)_GSEntriesNew.get(i);
				String[] line = gse.getWriteable();
				allMatchesWriter.writeNext(line);
				if (gse.changedStatus())
					comparisonWriter.writeNext(line);
			} //for (int i = 0; i < _GSEntriesNew.size(); i++)

			comparisonWriter.close();
			allMatchesWriter.close();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	} //WriteNewGoldStandard()
	
	public void PrintEndMessage(){
		try {
			System.out.println("\n\nIntent Check is complete.  Go to directory: ");
			File current = new File( "." );
			String currentDir = current.getCanonicalPath();
			// The directory is joined with a backslash, whatever the platform's separator is.
			System.out.println(currentDir + "\\" + _OutDir);
			System.out.println("to see the output files.\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	} //PrintEndMessage()
	
	/**
	 * Adds intent to the set stored under query, creating the set on first use; a repeated intent
	 * is absorbed by the set.
	 */
	private void addIntentMatch(String query, String intent, Map qiMap){
	    Set intentMatches = (Set)qiMap.get(query); //THashSet
	    if (intentMatches == null){
	    	intentMatches = new THashSet();
	    	intentMatches.add(intent);
	    }else{
	    	intentMatches.add(intent);
	    }
	    qiMap.put(query, intentMatches);
	}
	
	/**
	 * False when the query has no set at all, otherwise whether its set holds the intent.
	 */
	private boolean matchesIntent(String query, String intent, Map qiMap){
	    Set intentMatches = (Set)qiMap.get(query); //THashSet
	    if (intentMatches == null){
	    	return false;
	    }else{
	    	return (intentMatches.contains(intent));
	    }
	}
	
	public static void main(String[] args){
		Options options = new Options( );
        options.addOption( "h", "help", false, "Prints this help message" );
        options.addOption( "o", "output", true, "Output file or directory" );
        options.addOption( "g", "goldstandard", true, "Input file in gold standard format" );
        options.addOption( "d", "domainlist", true, "Set the domainlist explicitly" );
        options.addOption( "l", "language", true, "Set the language explicitly" );
        options.addOption( "u", "username", true, "Set the dictionary user" );
        options.addOption( "p", "password", true, "Set the dictionary user's password" );

        
        // With fewer than two arguments only the help is printed and the program exits.
        if (args.length < 2){
            HelpFormatter formatter = new HelpFormatter( );
            formatter.printHelp( "IntentChecker", options );
            System.exit(0);
        }
        
        
        String gsfile = null;
        String out = null;
        String domainList = null;
        String language = null;
        String dictUser = null;
        String password = null;
        try{
            CommandLineParser parser = new PosixParser( );
            CommandLine cmd = parser.parse( options, args );
            if( cmd.hasOption( "h" ) ){
                HelpFormatter formatter = new HelpFormatter( );
                formatter.printHelp( "IntentChecker", options );
                System.exit(0);
            }
            // The -g and -o options are required, and -u and -p must be given together, or the
            // program exits.
            if( cmd.hasOption( "g" ) ){
                gsfile = cmd.getOptionValue( "g" );
                System.out.println("IntentChecker: using gold standard file: " + gsfile);
            } else {
                System.err.println("Error: -g option is required for original gold standard file.\n");
                HelpFormatter formatter = new HelpFormatter( );
                formatter.printHelp( "IntentChecker", options );
                System.exit(0);
            }
            if( cmd.hasOption( "l" ) ){
                language = cmd.getOptionValue( "l" );
            }
            if( cmd.hasOption( "o" ) ){
                out = cmd.getOptionValue( "o" );
            } else {
                System.err.println("Error: -o option is required for output file or directory.\n");
                HelpFormatter formatter = new HelpFormatter( );
                formatter.printHelp( "IntentChecker", options );
                System.exit(0);
            }
            if( cmd.hasOption( "d" ) ){
                domainList = cmd.getOptionValue( "d" );
            }
            if( cmd.hasOption( "u" ) ){
                dictUser = cmd.getOptionValue( "u" );
                if(!cmd.hasOption( "p" )){
                    System.err.println("If you specify a user, you must also specify a password!");
                    System.exit(0);

                }
            }
            if( cmd.hasOption( "p" ) ){
                password = cmd.getOptionValue( "p" );
                if(!cmd.hasOption( "u" )){
                    System.err.println("If you specify a password, you must also specify a user.");
                    System.exit(0);
                }
            }
        }catch( Exception e ){
            
            HelpFormatter formatter = new HelpFormatter( );
            formatter.printHelp( "IntentChecker", options );
        }
        IntentChecker ic = new IntentChecker(gsfile, out, language, domainList, dictUser, password);
        ic.LoadGoldStandard();
        ic.EvaluateQueries();
        ic.CreateNewGoldStandard();
        ic.WriteNewGoldStandard();
        ic.PrintEndMessage();
	} //main()
	
}//IntentChecker
