/*
 * Stores facet labels for a fixed list of languages plus an optional description, saves and loads
 * them as a UTF-8 CSV file, and applies them to facets. Each key maps to a row array: slot 0 holds
 * the key, slots 1 to languageCount hold labels in language order, and the last slot holds the
 * description. The file's header row lists the languages, so load rebuilds the language order from
 * it. addFacetLabels merges a row into a facet's LANG_DESCRIPTION setting.
 */
package com.renrevia.navigate;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.infra.Execution;
import com.renrevia.util.LanguageLabelMap;
import com.renrevia.util.i18n.Language;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SimpleLanguageLabel implements Serializable {

	static {
		new String("$Id: SimpleLanguageLabel.java 60671 2014-05-02 07:01:35Z author1@vendor.example $");
	}
	
	private static final long serialVersionUID = 8100l;
	private Language[] languages;
	private int languageCount;
	/**
	 * Maps each Language to its position in languages; a row slot is that position plus 1.
	 */
	private Map language2IndexMap = new HashMap();	
	private Map keyMap = new HashMap();
	private Map descMap  = new HashMap();
	private static final String DESC = "DESC";

	public SimpleLanguageLabel(Language language) {
		this(new Language[] { language});
	}
	/**
	 * If a language appears twice, the later index replaces the earlier one in the map, so
	 * setLabel only ever fills the later slot.
	 */
	public SimpleLanguageLabel(Language[] languages) {
		languageCount = languages.length;
		this.languages = languages;
		for (int i = 0; i < languages.length; i++) {
			language2IndexMap.put(languages[i], new Integer(i));
		}		
	}	
	/**
	 * Used by load: the maps built from the file replace the empty ones created by the delegated
	 * constructor.
	 */
	protected SimpleLanguageLabel(List languageList, Map keyMap, Map descMap) {
		this((Language[]) languageList.toArray(new Language[0]));		
		this.keyMap  = keyMap;
		this.descMap = descMap;
	}
	/**
	 * A language not given to the constructor is silently ignored. Example with EN_US and DE_DE: a
	 * DE_DE label has index 1 and goes into labels[2], in a row of 4 slots.
	 */
	public void setLabel(String key, Language lang, String label) {
		Integer languageIndex = (Integer) language2IndexMap.get(lang);
		if (languageIndex != null) {
			String[] labels = (String[]) keyMap.get(key);
			if (labels == null) {
				labels = new String[languageCount + 2];
				labels[0] = key;
				keyMap.put(key, labels);
			}
			labels[languageIndex.intValue() + 1] = label;			
		}
	}
	/**
	 * The description goes into descMap and into the row's last slot, so save writes it out as the
	 * DESC column.
	 */
	public void setDesc(String key, String desc) {
		descMap.put(key, desc);

		String[] labels = (String[]) keyMap.get(key);
		if (labels == null) {
			labels = new String[languageCount + 2];
			labels[0] = key;
			keyMap.put(key, labels);
		}
		labels[labels.length - 1] = desc;
	}
	/**
	 * Applies the stored language labels and description to the given facet.
	 * 
	 * @param facet Facet object we want to add labels for.
	 */
	public void addFacetLabels(Facet facet) {
		String key = facet.getFullName();
		// The description is looked up by the facet's original name, and the facet's own
		// description is used when none is stored or the stored one is empty.
		String desc  = (String) descMap.get(Facet.getOriginalName(key));
		if(desc == null || "".equals(desc)){
			desc = facet.getDescription();
		}
		LanguageLabelMap result = new LanguageLabelMap();
		
		boolean facetLabelUseDefaultLocalLabelNotRefKey = false;
		// If the parameters cannot be read, the event is logged and the stored labels are applied
		// as usual.
		try {
			facetLabelUseDefaultLocalLabelNotRefKey = Execution.context().navigation().getParameters().facetLabelUseDefaultLocalLabelNotRefKey();
		}
		catch(NavigationException e) {
		    Execution.context().log().event(1, "FacetLabelUseDefaultLocalLabelNotRefKey_NOT_FOUND", e);
		}
		
		// In this mode the facet gets the description and an empty label map, so any labels it
		// already had are replaced.
		if(facetLabelUseDefaultLocalLabelNotRefKey){
			facet.setDescription(desc);
			facet.setSetting("LANG_DESCRIPTION", result);
			return;
		}
	
		String[] labels  = (String[]) keyMap.get(Facet.getOriginalName(key));
		if (labels != null && labels.length > 1) {
			LanguageLabelMap existLabel = (LanguageLabelMap)facet.getSetting("LANG_DESCRIPTION");
			
			LanguageLabelMap imLabel = new LanguageLabelMap();
			
			// Only non-empty labels are added, keyed by each language's label.
			for (int i = 0; i < languageCount; i++) {
				String label = labels[i + 1];
				if (label != null && !"".equals(label)) {
					imLabel.put(languages[i].getLabel(), label);
				}
			}
			
			// putAll lets the later map win. A root facet keeps its stored labels over its
			// existing ones only when imTakeEffectOnDefintion is true, and only then is its
			// description replaced. A child facet gets only the stored labels.
			if(facet.getParent() == null){
				if(facet.imTakeEffectOnDefintion()){
					result.putAll(existLabel);
					result.putAll(imLabel);
					facet.setDescription(desc);
				}else {
					result.putAll(imLabel);
					result.putAll(existLabel);
				}
			}else {
				result.putAll(imLabel);
				facet.setDescription(desc);
			}
			
				facet.setSetting("LANG_DESCRIPTION", result);
		}
	}
	/**
	 * Writes a header row of "Languages:", each language's name and DESC, then one row per key.
	 * Errors are logged and not thrown.
	 */
	public void save(File file) {
		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), CharacterEncoding.UTF_8()
							.getName()));
			CSVWriter writer = new CSVWriter(bw, ',');

			String[] firstRow = new String[languageCount + 2];
			firstRow[languageCount + 1] = DESC;
			firstRow[0] = "Languages:";
			for (int i = 0; i < languageCount; i++) {
				firstRow[i + 1] = languages[i].getName();
			}
			writer.writeNext(firstRow);
			ArrayList keys = new ArrayList(keyMap.keySet());
			// Keys are sorted so the file has the same row order each time it is saved.
			Collections.sort(keys);
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				String[] labels = (String[]) keyMap.get(key);
				writer.writeNext(labels);
			}
			writer.close();
		} catch (Exception e) {
			Execution.context()
					.log()
					.event(1,
							"Error: unable to create output file: "
									+ file.getName(), e);
		}
	}
	public void dump() {
		StringBuffer sb = new StringBuffer();
		sb.append("Language:");
		for (int i=0; i<languageCount; i++) {
			sb.append(" ").append(languages[i].getName());
		}
		sb.append(" ").append(DESC);
		System.out.println(sb.toString());
		
		// Empties the buffer so it can be reused for each key line.
		sb.delete(0, Integer.MAX_VALUE);
		for (Iterator it = keyMap.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			sb.append(key).append(" ->");
			String[] labels = (String[]) keyMap.get(key);
			for (int i=1; i<labels.length; i++) {
				sb.append(" ").append(labels[i]);
			}
			System.out.println(sb.toString());
			sb.delete(0, Integer.MAX_VALUE);
		}		
	}
	/**
	 * Returns null when the file is empty, when the header names fewer than one language, or when
	 * reading fails.
	 */
	public static SimpleLanguageLabel load(File file) {
		SimpleLanguageLabel rc = null;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), CharacterEncoding.UTF_8().getName()));
			CSVReader reader = new CSVReader(br);

			List entries = reader.readAll();
			reader.close();
			if (entries.size() > 0 ) {
				String[] languageLabels = (String[]) entries.get(0);
				int languageCount = languageLabels.length - 1;
				// Example: the header "Languages:,en_US,de_DE,DESC" has 4 cells and contains DESC,
				// so languageCount is 2. Without DESC it would have 3 cells, giving 2 as well.
				if(Arrays.asList(languageLabels).contains(DESC)){
					languageCount = languageLabels.length - 2;
				}
				if (languageCount < 1) {
					Execution.context().log().event(1,
							"not enough language labels defined");
				} else {
					Language language = null;
					ArrayList languages = new ArrayList(languageCount);
					for (int i=0; i<languageCount; i++) {
						// Names that Language.decode returns null for are left out of the language
						// list.
						language = Language.decode(languageLabels[i+1]);
						if (language != null) {
							languages.add(language);
						}
					}
					HashMap keyMap = new HashMap();
					HashMap descMap = new HashMap();
					for (int i=1; i<entries.size(); i++) {
						String[] labels = (String[]) entries.get(i);
						
						// Only when DESC is present is the last cell taken as the description;
						// the label row keeps it in its last slot.
						if(languageCount == (languageLabels.length - 2)){
							String desc = labels[labels.length - 1];
							descMap.put(labels[0], desc);
							String[] label = new String[labels.length];
							for(int l =0 ; l < label.length ;l++){
								label[l] = labels[l];
							}
							keyMap.put(labels[0], label);
						}else {
							// Without a DESC column the row is stored as it was read, and descMap
							// stays empty.
							keyMap.put(labels[0], labels);
						}
					}
					rc = new SimpleLanguageLabel(languages, keyMap, descMap);
				}
			}
		} catch (Exception e) {
			Execution.context()
					.log()
					.event(1,
							"Error: unable to load input file: "
									+ file.getName(), e);
		}
		return rc;
	}
	/**
	 * Runs both round trips. Each one writes a .dat file in the working directory, loads it back
	 * and dumps both copies to standard output.
	 */
	public static void main(String[] args) {
		test1();
		test2();
	}
	public static void test1() {
		Language lang = Language.EN_US();
		SimpleLanguageLabel ll = new SimpleLanguageLabel(lang);
		ll.setLabel("ABC", lang, "abc");
		ll.setLabel("DEF", lang, "def");
		ll.save(new File("labels-1.dat"));
		ll.dump();
		SimpleLanguageLabel ll2 = load(new File("labels-1.dat"));
		ll2.dump();
	}
	public static void test2() {
		Language lang1 = Language.EN_US();
		Language lang2 = Language.DE_DE();
		SimpleLanguageLabel ll = new SimpleLanguageLabel(new Language[] { lang1,
				lang2});
		ll.setLabel("ABC", lang1, "abc");
		ll.setLabel("ABC", lang2, "lang2too");
		ll.setLabel("DEF", lang1, "def");
		// XYZ has only a second-language label, so its first label slot stays null.
		ll.setLabel("XYZ", lang2, "lang2only");
		ll.save(new File("labels-2.dat"));
		ll.dump();		
		SimpleLanguageLabel ll2 = load(new File("labels-2.dat"));
		ll2.dump();

	}
}
