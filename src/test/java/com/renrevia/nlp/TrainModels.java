/*
 * Trains three OpenNLP models in order: a part-of-speech tagger, a chunker and a sentence
 * detector. Each one learns from a UTF-8 training file read line by line. Each model goes through
 * write as a gzipped binary GIS file into the main resources tree, where the runtime classes load
 * it. Paths resolve against the project directory given as the first argument, or the working
 * directory.
 */
package com.renrevia.nlp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import opennlp.maxent.io.BinaryGISModelWriter;
import opennlp.model.AbstractModel;
import opennlp.tools.chunker.ChunkSampleStream;
import opennlp.tools.chunker.ChunkerME;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;
import opennlp.tools.util.model.ModelType;

/**
 * Trains the small English models the code loads (EnglishPOS.bin.gz and EnglishChunk.bin.gz next
 * to com.renrevia.nlp.grok, EnglishSD.bin.gz next to com.renrevia.nlp.sentdetect) with OpenNLP's
 * own trainers from the text under src/test/resources/com/renrevia/nlp/training, and writes them
 * in the gzipped binary GIS format BinaryGISModelReader reads.
 * <p>
 * Usage: java com.renrevia.nlp.TrainModels [projectDirectory]
 */
public class TrainModels {

    public static void main(String[] args) throws IOException {
        // With no argument, the relative paths depend on the directory the JVM was started in.
        File root = new File(args.length > 0 ? args[0] : ".");
        File training = new File(root, "src/test/resources/com/renrevia/nlp/training");
        File resources = new File(root, "src/main/resources/com/renrevia/nlp");

        // These arguments are: maxent model, no tag dictionary, no n-gram dictionary, a feature
        // cutoff of 2 and 100 training iterations.
        AbstractModel pos = POSTaggerME.train("en",
            new WordTagSampleStream(new PlainTextByLineStream(new FileInputStream(new File(training, "en-pos.train")), "UTF-8")),
            ModelType.MAXENT, null, null, 2, 100).getPosModel();
        write(pos, new File(resources, "grok/EnglishPOS.bin.gz"));

        // Chunker training uses a cutoff of 3 and 100 iterations.
        AbstractModel chunk = ChunkerME.train("en",
            new ChunkSampleStream(new PlainTextByLineStream(new FileInputStream(new File(training, "en-chunk.train")), "UTF-8")),
            3, 100).getChunkerModel();
        write(chunk, new File(resources, "grok/EnglishChunk.bin.gz"));

        // The cutoff is lowered to 1 so that features seen only once in the small training text
        // are kept rather than dropped.
        TrainingParameters params = TrainingParameters.defaultParams();
        params.put(TrainingParameters.CUTOFF_PARAM, "1");
        // true has the detector also use token ends as candidates. null gives no abbreviation
        // dictionary.
        AbstractModel sd = SentenceDetectorME.train("en",
            new SentenceSampleStream(new PlainTextByLineStream(new FileInputStream(new File(training, "en-sent.train")), "UTF-8")),
            true, null, params).getMaxentModel();
        write(sd, new File(resources, "sentdetect/EnglishSD.bin.gz"));
    }

    private static void write(AbstractModel model, File file) throws IOException {
        // Creates the grok or sentdetect directory if it is absent, since FileOutputStream does
        // not create parent directories.
        file.getParentFile().mkdirs();
        // The stream chain gzips the binary model bytes on their way to the file. The size printed
        // next shows whether anything was written.
        new BinaryGISModelWriter(model, new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))).persist();
        System.out.println("wrote " + file + " (" + file.length() + " bytes)");
    }
}
