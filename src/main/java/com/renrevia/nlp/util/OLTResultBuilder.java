/*
 * Turns text into parallel arrays of tokens, stems and parts of speech by running it through an
 * analyzer that OLTEnvironmentManager builds for one fixed language. Each public method fetches
 * its own analyzer, opens and processes the string, then walks nested sentence and token iterators
 * (plus stem iterators where stems are needed), destroying each iterator after use and the
 * analyzer at the end. processSentence packs token, first-stem and part-of-speech triples into an
 * OLTResults, while getTokensFromString and getStemsFromString return flat arrays. A missing
 * analyzer is logged and rethrown as a TokenizerException or StemmerException that carries the
 * input text. main reads a file, splits it with OLTSentenceDetector and prints each token with its
 * stem and part of speech.
 */
package com.renrevia.nlp.util;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.morph.StemmerException;
import com.renrevia.nlp.sentdetect.OLTSentenceDetector;
import com.renrevia.nlp.tokenize.TokenizerException;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTAnalyzer;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTFlag;
import com.oracle.OLT.OLTLanguage;
import com.oracle.OLT.OLTSentenceIterator;
import com.oracle.OLT.OLTStem;
import com.oracle.OLT.OLTStemIterator;
import com.oracle.OLT.OLTToken;
import com.oracle.OLT.OLTTokenIterator;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Builds tokens, stems and parts of speech for text using the OLT analyzer.
 */
public class OLTResultBuilder {

    static {
        String rcsId = new String("$Id: OLTResultBuilder.java 2012.07.02 jdoe@vendor.example $");
    }

    /** Flags (STEMUNK, STEMCOMP, STEMLINK) passed when creating stem iterators. */
    private EnumSet stemFlags = null;

    /** A language with which to perform OLT specific interrogation. */
    private OLTLanguage oltLanguage = null;

    public OLTResultBuilder(OLTLanguage oltLanguage) throws OLTEnvironmentException, OLTException {
        // Every stem iterator this builder creates uses this same flag set, so changing it changes
        // the stems returned by both processSentence and getStemsFromString.
        stemFlags = EnumSet.of(OLTFlag.STEMUNK,OLTFlag.STEMCOMP,OLTFlag.STEMLINK);
        // Stored as given; each method passes it to OLTEnvironmentManager.getOLTAnalyzer, which
        // caches one configuration per language name.
        this.oltLanguage = oltLanguage;
    }

    /**
     * 
     * Gets a data set of tokens, stems and poses for a
     * given sentence. Only tokens with at least one stem are included.
     * @param sentence
     * @return
     * @throws OLTException
     * @throws TokenizerException
     * @throws OLTEnvironmentException 
     */
    public OLTResults processSentence(String sentence) throws OLTException, TokenizerException, OLTEnvironmentException {
    	OLTResults data = null;
    	// Each entry is a triple of {original token text, lower-cased first stem, part-of-speech
    	// string}, in sentence and token order.
    	List<String[]> resultList = new ArrayList<String[]>(); // data list collected
        OLTAnalyzer oltAnalyzer = null;
        try {
            try {
                oltAnalyzer = OLTEnvironmentManager.getOLTAnalyzer(oltLanguage);
            } catch (OLTEnvironmentException oee) {
                Execution.context().log().event(4,"OLTRESULTBUILDER_UNABLE_TO_GET_ANALYZER");
            }

            // getOLTAnalyzer catches its own environment failures and returns null, so this null
            // check, not the catch above, is the usual way a missing environment surfaces.
            if (oltAnalyzer == null) {
                Execution.context().log().event(0, "Failed to fetch OLT Analyzer");
                throw new TokenizerException("OLT_Tokenizer_UNABLE_TO_FETCH_ANALYZER", new Object[]{sentence});
            }

            // The string must be opened and processed before any iterator is created, because the
            // iterators read what process() produced.
            oltAnalyzer.openString(sentence);
            oltAnalyzer.process();

            OLTSentenceIterator sentIter = oltAnalyzer.createSentenceIterator();
            if (sentIter != null) {
                while (!sentIter.done()) {
                    OLTTokenIterator tokIter = sentIter.createTokenIterator();
                    if (tokIter != null) {
                        while(!tokIter.done()) {

                            // process the current token
                            OLTToken tok = tokIter.get();

                            // handle stems for the current token
                            OLTStemIterator stemIter = tokIter.createStemIterator(stemFlags);
                            if (stemIter != null) {
                                // Only the first stem is kept, so a token with two stems still
                                // yields one row, and a token with no stem adds no row at all.
                                if (!stemIter.done()) {
                                    OLTStem oltStem = stemIter.get();
                                    resultList.add(new String[] { tok.getOriginalText() , oltStem.getString().toLowerCase(), oltStem.getPartOfSpeechString() });
                                }
                            } else {
                                if (Execution.context().log().severity() == 4) {
                                    Execution.context().log().event(4,
                                            "Failed to obtain OLT stem iterator.");
                                }
                            }
                            // The stem iterator is destroyed on every token, whether or not it
                            // gave a stem, before the token iterator moves on.
                            if (stemIter != null) {
                                stemIter.destroy();
                            }
                            tokIter.increment();
                        }
                    } else {
                        if (Execution.context().log().severity() == 4) {
                            Execution.context().log()
                                    .event(4,
                                            "Failed to obtain OLT token iterator.");
                        }
                    }
                    if (tokIter != null) {
                        tokIter.destroy();
                    }
                    sentIter.increment();
                }
            } else {
                if (Execution.context().log().severity() == 4) {
                    Execution.context().log()
                            .event(4,
                                    "Failed to obtain OLT sentence iterator.");
                }
            }
            if (sentIter != null) {
                sentIter.destroy();
            }
            // On success the analyzer is destroyed here, so a builder holds no analyzer between
            // calls and the next call fetches a new one.
            oltAnalyzer.destroy();

            // create the token, stem, pose data objects and place the values into them 
            int size = resultList.size();
            // Example: five tokens of which four have stems give size 4, so all three column
            // arrays have length 4; the setters replace three of the four rows OLTResults
            // allocates.
            data = new OLTResults(size);
            
            String[] tokens = new String[size]; 
            String[] stems = new String[size]; 
            String[] poses = new String[size]; 
            // Splitting the triples into columns keeps index i aligned, so tokens[i], stems[i] and
            // poses[i] always describe the same token.
            for(int i=0; i<size; i++){
            	
            	tokens[i] = resultList.get(i)[0];
            	stems[i] = resultList.get(i)[1];
            	poses[i] = resultList.get(i)[2];
            }
            
           
            data.setTokens(tokens);
            data.setStems(stems);
            data.setPOSes(poses); 
            
        } catch (OLTException e) {
            Execution.context().log().event(0, "Failed to tokenize sentence");
            // The analyzer is destroyed only if one was obtained, and the OLTException is kept as
            // the cause of the TokenizerException.
            if (oltAnalyzer != null) oltAnalyzer.destroy();
            throw new TokenizerException("OLT_RESULTBUILDER_UNABLE_TO_PROCESS_SENTENCE", new Object[]{sentence}, e);
        }
        
        // Non-null on success even for input with no stemmed tokens, in which case every column
        // has length 0.
        return data;
    }

    
    /**
     * Returns the tokens generated by the OLT analyzer for the given phrase, or null
     * if no sentence iterator could be obtained. A tokenizer exception is thrown if
     * no analyzer or token iterator can be obtained.
     * @param phrase
     * @return
     * @throws OLTException 
     * @throws TokenizerException 
     * @throws OLTEnvironmentException 
     */
    public String[] getTokensFromString(String phrase) throws OLTException, TokenizerException, OLTEnvironmentException {
        
        // Holds the original text of every token across all sentences, in order; no token is
        // dropped, unlike in processSentence.
        List<String>resultList = new ArrayList<String>();
        String[] tokens = null;
        
        try {
            OLTAnalyzer oltAnalyzer = null;
            try {
                oltAnalyzer = OLTEnvironmentManager.getOLTAnalyzer(oltLanguage);
            } catch (OLTEnvironmentException oee) {
                Execution.context().log().event(4,"OLTSENTENCE_DETECTOR_UNABLE_TO_GET_ANALYZER");
            }

            if (oltAnalyzer == null) {
                Execution.context().log().event(0, "Failed to fetch OLT Analyzer");
                throw new TokenizerException("OLT_TOKENIZER_UNABLE_TO_FETCH_ANALYZER", new Object[]{phrase});
            }

            oltAnalyzer.openString(phrase);
            oltAnalyzer.process();

            OLTSentenceIterator sentIter = oltAnalyzer.createSentenceIterator();
            if (sentIter != null) {
                while (!sentIter.done()) {
                    OLTTokenIterator tokIter = sentIter.createTokenIterator();
                    // Unlike processSentence, a missing token iterator aborts the whole call
                    // instead of skipping the sentence.
                    if (tokIter == null) {
                        Execution.context().log().event(0, "Failed to fetch OLT Tokenizer");
                        throw new TokenizerException("FAILED_TO_CREATE_OLT_TOKENIZER", new Object[]{phrase});
                    }

                    while (!tokIter.done()) {
                        OLTToken tok = tokIter.get();
                        resultList.add(tok.getOriginalText());
                        tokIter.increment();
                    }
                    tokIter.destroy();
                    sentIter.increment();
                }

                // The array is built only when a sentence iterator exists; otherwise tokens stays
                // null, so callers can get null rather than an empty array.
                tokens = resultList.toArray(new String[resultList.size()]);
            } else {
                if (Execution.context().log().severity() == 4) {
                    Execution.context().log()
                            .event(4,
                                    "Failed to obtain OLT sentence iterator.");
                }
            }
            if (sentIter != null) {
                sentIter.destroy();
            }
            oltAnalyzer.destroy();
        } catch (OLTException e) {
            Execution.context().log().event(0, "Failed to tokenize sentence");
            // The OLTException is kept as the cause, and the phrase is passed as the message
            // argument.
            throw new TokenizerException("OLT_RESULTBUILDER_UNABLE_TO_PROCESS_SENTENCE", new Object[]{phrase}, e);
        }

        return tokens;
    }

    /**
     * Returns the lower-cased first stem of each token of the given phrase.
     * @param phrase
     * @return
     * @throws OLTException 
     * @throws StemmerException
     * @throws OLTEnvironmentException
     */
    public String[] getStemsFromString(String phrase) throws OLTException, StemmerException, OLTEnvironmentException {

        String[] stems = null;
        // Gets one lower-cased first stem for each token that has at least one stem.
        List<String>resultList = new ArrayList<String>();

        OLTAnalyzer oltAnalyzer = null;
        try {
            // open it, read it, and close it
            try {
                oltAnalyzer = OLTEnvironmentManager.getOLTAnalyzer(oltLanguage);
            } catch (OLTEnvironmentException oee) {
                Execution.context().log().event(4,"OLTSENTENCE_DETECTOR_UNABLE_TO_GET_ANALYZER");
            }

            if (oltAnalyzer == null) {
                Execution.context().log().event(0, "Failed to fetch OLT Analyzer");
                throw new StemmerException("OLT_RESULTBUILDER_UNABLE_TO_FETCH_ANALYZER", new Object[]{phrase});
            }

            oltAnalyzer.openString(phrase);
            oltAnalyzer.process();

            OLTSentenceIterator sentIter = oltAnalyzer.createSentenceIterator();
            if (sentIter != null) {
                while (!sentIter.done()) {
                    OLTTokenIterator tokIter = sentIter.createTokenIterator();
                    if (tokIter != null) {
                        while(!tokIter.done()) {
                            // handle stems for the current token
                            OLTStemIterator stemIter = tokIter.createStemIterator(stemFlags);
                            // A missing stem iterator for any token aborts the call with a
                            // StemmerException, which is stricter than processSentence's
                            // log-and-continue.
                            if (stemIter == null) {
                                Execution.context().log().event(0, "Failed to fetch OLT Stem Iterator for stemming.");
                                throw new StemmerException("FAILED_TO_CREATE_OLT_STEMMER", new Object[]{phrase});
                            }

                            // Tokens without stems add nothing, so for the same phrase this array
                            // can be shorter than the one from getTokensFromString, and indexes
                            // need not line up.
                            if (!stemIter.done()) {
                                OLTStem oltStem = stemIter.get();
                                resultList.add(oltStem.getString().toLowerCase());
                            }
                            stemIter.destroy();
                            tokIter.increment();
                        }
                    } else {
                        if (Execution.context().log().severity() == 4) {
                            Execution.context()
                                    .log()
                                    .event(4,
                                            "Failed to obtain OLT Token iterator for stemming");
                        }
                    }
                    if (tokIter != null) {
                        tokIter.destroy();
                    }
                    sentIter.increment();
                }
            } else {
                if (Execution.context().log().severity() == 4) {
                    Execution.context()
                            .log()
                            .event(4,
                                    "Failed to obtain OLT Sentence Iterator for stemming.");
                }
            }
            if (sentIter != null) {
                sentIter.destroy();
            }

            // Converted even when no sentence iterator was obtained, so this method returns an
            // empty array in that case, not null.
            stems =resultList.toArray(new String[resultList.size()]);
            oltAnalyzer.destroy();

        } catch (OLTException e) {
            Execution.context().log().event(0, "Failed to tokenize sentence");
            if (oltAnalyzer != null) oltAnalyzer.destroy();
            throw new StemmerException("OLT_STEMMER_UNABLE_TO_PROCESS_PHRASE", new Object[]{phrase}, e);
        }
        
        return stems;
    }
    
	/**
	 * Execution mechanism of the tokenization
	 */
	public static void main(String[] args) {
		// Expects the text file path, the IQ language name and the OLT language name, in that
		// order.
		if (args.length < 3) {
			System.out
					.println("USAGE: run.sh/bat com.renrevia.nlp.util.OLTResultBuilder <FILEPATH> <IQ_LanguageName> <OLT_LanguageName>");
			System.exit(1);
		}

		try {

			String iqLangName = args[1];
			String oltLangName = args[2];
			FileInputStream fstream = new FileInputStream(args[0]);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String txt = new String();
			String buffer;
			// Each line is appended with "\n", so line endings in the result are always single
			// newlines and the text ends with one.
			while ((buffer = br.readLine()) != null) {
				txt += buffer + "\n";
			}
			// An unknown OLT name makes this throw OLTException, which the outer catch prints
			// before main ends.
			OLTLanguage oltLang = OLTEnvironmentManager
					.getOLTLanguageByOLTName(oltLangName);
			List<String> aliases = new ArrayList<String>();
			aliases.add(oltLangName);
			aliases.add(iqLangName);
			// The OLT name comes first in the aliases, so an alias-by-alias lookup such as
			// OLTEnvironmentManager.getOLTLanguage tries it before the IQ name.
			Language iqLang = new Language(iqLangName, aliases, null,
					iqLangName, true, -1);

			OLTSentenceDetector detector = new OLTSentenceDetector(iqLang);
			String[] sentences = detector.detectSentences(txt);
			// The clock starts after sentence detection, so the printed time covers only
			// per-sentence result building.
			long start = System.currentTimeMillis();
			for (int i = 0; i < sentences.length; i++) {
				// A new builder per sentence costs little: each processSentence call fetches and
				// destroys its own analyzer anyway, and configuration reuse comes from the
				// manager's cache.
				OLTResultBuilder rb = new OLTResultBuilder(oltLang);
				OLTResults res = rb.processSentence(sentences[i]);
				String[] tokens = res.getTokens();
				String[] stems = res.getStems();
				String[] poses = res.getPOSes();

				System.out.println("\nSENTENCE: " + sentences[i]);
				// processSentence builds the three arrays with the same length, so index k is
				// valid for tokens, stems and poses alike.
				for (int k = 0; k < tokens.length; k++) {
					System.out.println("\t" + tokens[k] + "\t" + stems[k]
							+ "\t" + poses[k]);
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("\n\nTotal time for sentence processing = "
					+ (end - start) + "ms.");

		} catch (Exception ex) {
			// Any failure, including a missing file or unresolved language, is only printed; main
			// then returns normally instead of exiting with status 1.
			ex.printStackTrace();
		}
	}
}
