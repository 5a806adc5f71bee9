package com.renrevia.nlp.tokenize;

import com.renrevia.nlp.Sentence;
import com.renrevia.util.io.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import opennlp.model.AbstractModel;
import opennlp.maxent.io.BinaryGISModelReader;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * Java Tokenizer using max entropy models for Thai. Implements the {@link Tokenizer} interface
 * using the openNLP maxent Thai tokenizer.
 */
public class ThaiTokenizerME extends NonEnglishTokenizer implements Tokenizer
{
    /**
     * Loaded as a classpath resource next to this class and read as a gzip-compressed binary GIS
     * model.
     */
    private static final String MODEL = "Thai.bin.gz";
    TokenizerME _tokenizer = null;

    public ThaiTokenizerME()
    {
        this(null);
    }

    /**
     * Get a tokenizer using the TokenizerME algorithm and the gzipped model resource
     * bundled next to this class.
     */
    public ThaiTokenizerME(Map config)
    {
        super(config);
        try
        {
            AbstractModel model = new BinaryGISModelReader(new DataInputStream(new GZIPInputStream(
                    ThaiTokenizerME.class.getResourceAsStream(MODEL)))).getModel();
            // The Thai tokenizer from OpenNLP is stored under its TokenizerME type.
            _tokenizer = new TokenizerME(new TokenizerModel("th", model, false));
        }
        catch (Exception e)
        {
            // Any failure to load the model makes construction fail unchecked, so no instance
            // exists without a model.
            throw new RuntimeException(e);
        }
    }

    /**
     * Tokenizes the sentence. Just a wrapper around the openNLP tokenizer.
     * 
     * @see Tokenizer#tokenize(String)
     */
    public String[] tokenize(String aSentence) throws TokenizerException
    {
        return _tokenizer.tokenize(aSentence);
    }

	/**
	 * The Sentence object is ignored; no separators are set here.
	 */
	String[] tokenize(String aSentence, Sentence aSentenceObj) throws TokenizerException
	{
        return tokenize(aSentence);
	}
	public static void main(String[] args) {
        try {
            // Tokenizes a whole file at once, taking its path as the first argument.
            String data = FileUtils.readFileIntoString(new File(args[0]));
            Tokenizer t = new ThaiTokenizerME();
            String[] toks = t.tokenize(data);
            for (int i = 0; i < toks.length; i++) {
                System.out.println(i + ": " + toks[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
}
