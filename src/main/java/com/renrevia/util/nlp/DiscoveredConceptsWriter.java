package com.renrevia.util.nlp;

import au.com.bytecode.opencsv.CSVWriter;

import com.renrevia.infra.Execution;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * Writes discovered concepts to a specific format!
 *
 */

public class DiscoveredConceptsWriter {

	//The format that files will be written in
	static String _Format = "mld";
	
	//Folder that files will be written to.
	private String _Out = null;
	
	//FileWriter for writing data.
	FileWriter _Conceptsfw = null;
	/**
	 * The CSVWriter wraps the BufferedWriter, which wraps the FileWriter; all three refer to the
	 * same file.
	 */
	BufferedWriter _Conceptsbw = null;
	CSVWriter _ConceptsWriter = null;
	
	//The format this instance was opened with and will write in.
	private String _WriteFormat = null;
	
	//FileWriter for writing synonyms.
	FileWriter _Synonymsfw = null;
	BufferedWriter _Synonymsbw = null;
	CSVWriter _SynonymsWriter = null;
	
	/**
	 * DiscoveredConceptsWriter
	 * Constructor for writing discovered concepts with a specific format.
	 * @param out directory (mld) or file (pre-mld) that will be written
	 * @param format output format
	 */
	DiscoveredConceptsWriter(String out, String format) {
		// _Format is static, so this constructor changes the default format for instances
		// constructed later.
		_Format = format;
		initialize(out);
	}
	
	DiscoveredConceptsWriter(String out) {
		initialize(out);
	}
	
	private void initialize(String out) {
		_WriteFormat = _Format;
		if (!validFormat(_Format)) {
			System.err.println("Unsupported output format: " + _Format);
			// An invalid format ends the process with a nonzero exit status.
			System.exit(1);
		} else if (_Format.equalsIgnoreCase("pre-mld")) {
			InitializePreMLD(out);
		} else {
			InitializeMLD(out);
		}		
		// _Out is set only after the files are opened, and a failure to open a file has already
		// exited the process.
		_Out = out;
	}
	
	public void InitializeMLD(String directoryName) {
		//Create the directory. Print out a warning if not created
		boolean directoryCreated = (new File(directoryName)).mkdir();
		if (!directoryCreated) {
			System.err.println("Warning: directory " + directoryName + " already exists.");
		}
		
		//creates and initializes csv writer for concepts
		String conceptsFilename = directoryName + "/" + "concepts.csv";
		try {
			_Conceptsfw = new FileWriter(conceptsFilename);
			_Conceptsbw = new BufferedWriter(_Conceptsfw);
			_ConceptsWriter = new CSVWriter(_Conceptsbw);
		} catch (IOException e) {
			System.err.println("Error: unable to create output file: " + conceptsFilename);
			e.printStackTrace();
			System.exit(1);
		}
		
		//creates and initializes csv writer for synonyms
		String synonymsFilename = directoryName + "/" + "synsets.csv";
		try {
			_Synonymsfw = new FileWriter(synonymsFilename);
			_Synonymsbw = new BufferedWriter(_Synonymsfw);
			_SynonymsWriter = new CSVWriter(_Synonymsbw);
		} catch (IOException e) {
			System.err.println("Error: unable to create output file: " + synonymsFilename);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public void InitializePreMLD(String fileName) {
		//creates and initializes csv writer for concepts
		try {
			_Conceptsfw = new FileWriter(fileName);
			_Conceptsbw = new BufferedWriter(_Conceptsfw);
			_ConceptsWriter = new CSVWriter(_Conceptsbw);
		} catch (IOException e) {
			System.err.println("Error: unable to create output file: " + fileName);
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static String getFormat() {
		return _Format;
	}
	
	public static void setFormat(String f) {
		_Format = f;
	}
	
	public static boolean validFormat(String f) {
		if (f == null)
			return false;
		else return (f.equalsIgnoreCase("mld") || f.equalsIgnoreCase("pre-mld"));
	}
	
	public String getOutLocation() {
		return _Out;
	}
	
	/**
	 * Writes the information in the current format (mld or pre-mld). The discoveredConcepts list contains all
	 * DiscoveredConceptData objects that have information about the discovered concept such as name and number
	 * of occurrences.
	 * @param discoveredConcepts List of DiscoveredConceptData objects
	 */
	public void write(List discoveredConcepts) {
		// The format this instance was opened with is checked again before writing.
		if (!validFormat(_WriteFormat)) {
			System.err.println("Format is now invalid: " + _WriteFormat);
			System.exit(1);
		}
		
		//call the proper helper method based on format
		if (_WriteFormat.equalsIgnoreCase("mld")) {
			writeMLD(discoveredConcepts);
		} else {
			writePreMLD(discoveredConcepts);
		}
	}
	
	//writes discovered concepts into the MLD format
	private void writeMLD(List discoveredConcepts) {
		try {
			//write the header line
			_ConceptsWriter.writeNext(getCSVFirstRowConceptsMLD());
			_SynonymsWriter.writeNext(getCSVFirstRowSynonymsMLD());
						
			//write a line for each discoveredConcept
			Iterator i = discoveredConcepts.iterator();
			while (i.hasNext()) {
				DiscoveredConceptData dcd = (DiscoveredConceptData)i.next();
				String conceptName = dcd.getName();
				
				//write the concept data
				String[] writeableConcept = getWriteableConceptMLD(conceptName, dcd);
				_ConceptsWriter.writeNext(writeableConcept);
				
				//write the synonyms
				String[] writeableSynonyms = getWriteableSynonymsMLD(conceptName, dcd);
				_SynonymsWriter.writeNext(writeableSynonyms);
			}
			
			// The streams are closed after one write, so the instance supports writing only once.
			_Conceptsbw.close();
			_ConceptsWriter.close();
			
			_Synonymsbw.close();
			_SynonymsWriter.close();
		} catch (IOException e) {
			System.err.println("Error: unable to write to ouput file.");
			e.printStackTrace();
		}
	}
	
	//writes discovered concepts into the PreMLD format
	private void writePreMLD(List discoveredConcepts) {
		try {
			//write the header line
			_ConceptsWriter.writeNext(getCSVFirstRowConceptsPreMLD());
						
			//write a line for each discoveredConcept
			Iterator i = discoveredConcepts.iterator();
			while (i.hasNext()) {
				DiscoveredConceptData dcd = (DiscoveredConceptData)i.next();
				String conceptName = dcd.getName();				
				
				//write the concept
				String[] writeableConcept = getWriteableConceptPreMLD(conceptName, dcd);
				_ConceptsWriter.writeNext(writeableConcept);
			}
			
			_Conceptsbw.close();
			_ConceptsWriter.close();
		} catch (IOException e) {
			System.err.println("Error: unable to write to ouput file.");
			e.printStackTrace();
		}
	}

	/*
	 * Methods for building and filling string arrays that will be written to a CSV file. 
	 */
	String[] getCSVFirstRowConceptsMLD() {
		return new String[] {"ConceptName", "Domain", "PartOfSpeech", "Score", "Enabled", "Author", "DateLastModified", "IsTypeOf", "IsPartOf", "Meaning", "Notes", "Total Occurrences", "Document Occurrences", "Title Occurrences", "Entire Sentence Occurrences", "Capitalized Occurrences", "New Concept", "Discovery Importance"};
	}
	
	String[] getWriteableConceptMLD(String name, DiscoveredConceptData dcd) {
		// Must match the 18-column MLD header above, in the same column order.
		String[] writeable = new String[18];
		
		//calls specific methods to determine the information corresponding
		//to the appropriate column value.
		int totalOccurrences = dcd.getTotalOccurrences();
		int docOccurrences = dcd.getDocOccurrences();
		int score = dcd.getScore();
		long lastModifiedTime = dcd.getLastModifiedTime();
		String type = dcd.getType();
		String context = dcd.getContext();
		String notes = dcd.getNotes();
		int titleOccs = dcd.getTitleOccurences();
		int ESOccs = dcd.getEntireSentenceOccurrences();
		int CapOccs = dcd.getCapitalizedOccurrences();
		boolean newConcept = dcd.isNew();
		double discoveryImportance = dcd.getDiscoveryImportance();
		
		//sets the data in the correct postion in the string array
		int p=0;

		writeable[p++] = name;
		writeable[p++] = "Discovered Concepts";
		writeable[p++] = "any";
		writeable[p++] = String.valueOf(score);
		writeable[p++] = "TRUE";
		writeable[p++] = "Otto";
		writeable[p++] = String.valueOf(lastModifiedTime);
		// The concept type fills the IsTypeOf column and the context fills Meaning; the IsPartOf
		// column is left blank.
		writeable[p++] = type;
		writeable[p++] = "";
		writeable[p++] = context;
		writeable[p++] = notes;
		writeable[p++] = String.valueOf(totalOccurrences);
		writeable[p++] = String.valueOf(docOccurrences);
		writeable[p++] = String.valueOf(titleOccs);
		writeable[p++] = String.valueOf(ESOccs);
		writeable[p++] = String.valueOf(CapOccs);
		writeable[p++] = String.valueOf(newConcept);
		writeable[p++] = String.valueOf(discoveryImportance);
		
		return writeable;
	}
	
	String[] getCSVFirstRowSynonymsMLD() {
		return new String[] {"ConceptName", "Language", "Enabled", "Author", "DateLastModified", "Synonyms", "IML"};
	}
	
	String[] getWriteableSynonymsMLD(String name, DiscoveredConceptData dcd) {
		String[] writeable = new String[7];
		
		//calls specific methods to determine the information corresponding
		//to the appropriate column value.
		long lastModifiedTime = dcd.getLastModifiedTime();
		// The synonyms are joined with ";" into one cell.
		String synonyms = getWriteableSynonymsString(dcd);
		
		//sets the data in the correct postion in the string array
		int p=0;
		writeable[p++] = name;
		writeable[p++] = "English";
		writeable[p++] = "TRUE";
		writeable[p++] = "Otto";
		writeable[p++] = String.valueOf(lastModifiedTime);
		writeable[p++] = synonyms;
		writeable[p++] = "";
		
		return writeable;
	}
	
	/*
	 * Takes the synonyms for this discovered concept, and sets them in a string
	 * seperated by ";"
	 */
	private String getWriteableSynonymsString(DiscoveredConceptData dcd) {
		// The order follows the set's iteration order, which is not sorted. An empty set gives an
		// empty cell.
		String writeableSynonyms = new String();
		
		Set syns = dcd.getSynonyms();
		boolean firstSynonym = true;
		Iterator it = syns.iterator();
		while (it.hasNext()) {
			String synonym = (String)it.next();
			//add the string of synonyms seperated by ";"
			if (!firstSynonym) {
				writeableSynonyms += ";";
			}
			
			writeableSynonyms += synonym;
			firstSynonym = false;
		}
		
		return writeableSynonyms;
	}
	
	//header for the CSV file containing PreMLD concepts
	String[] getCSVFirstRowConceptsPreMLD() {
		return new String[] {"ConceptName", "PartOfSpeech", "Synonyms", "Clustermates", "Parents", "Children", 
				             "Score", "Preferred", "Domain", "Language", "Meaning", "Total Occurrences", 
							 "Document Occurrences", "Title Occurrences", "Entire Sentence Occurrences", 
							 "Capitalized Occurrences", "New Concept", "Discovery Importance"};
	}
	
	//transforms the information for the PreMLD format
	String[] getWriteableConceptPreMLD(String name, DiscoveredConceptData dcd) {
		// Must match the 18-column PreMLD header, in the same column order.
		String[] writeable = new String[18];
		
		//calls specific methods to determine the information corresponding
		//to the appropriate column value.
		int totalOccurrences = dcd.getTotalOccurrences();
		int docOccurrences = dcd.getDocOccurrences();
		int score = dcd.getScore();
		String synonyms = getWriteableSynonymsString(dcd);
		// The language comes from the current execution context; the MLD synonym rows always write
		// "English" instead.
		String language = Execution.context().language().getName();
		String context = dcd.getContext();
		int titleOccs = dcd.getTitleOccurences();
		int ESOccs = dcd.getEntireSentenceOccurrences();
		int CapOccs = dcd.getCapitalizedOccurrences();
		boolean newConcept = dcd.isNew();
		double discoveryImportance = dcd.getDiscoveryImportance();
		
		//sets the data in the correct postion in the string array
		int p=0;

		writeable[p++] = name;
		writeable[p++] = "NOUN";
		writeable[p++] = synonyms;
		writeable[p++] = "";
		writeable[p++] = "";
		writeable[p++] = "";
		writeable[p++] = String.valueOf(score);
		writeable[p++] = "TRUE";
		writeable[p++] = "Discovered Concepts";
		writeable[p++] = language;
		writeable[p++] = context;
		writeable[p++] = String.valueOf(totalOccurrences);
		writeable[p++] = String.valueOf(docOccurrences);
		writeable[p++] = String.valueOf(titleOccs);
		writeable[p++] = String.valueOf(ESOccs);
		writeable[p++] = String.valueOf(CapOccs);
		writeable[p++] = String.valueOf(newConcept);
		writeable[p++] = String.valueOf(discoveryImportance);
		
		return writeable;
	}
}
