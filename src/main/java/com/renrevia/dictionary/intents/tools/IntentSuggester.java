/*
 * Turns clusters of user questions into intent suggestions. The public suggest clusters the
 * questions from a DataAccessor with a batch clusterer taken from config. For each cluster it
 * matches the cluster label against every rule. With no matching intent it proposes a new intent.
 * Otherwise it picks the highest-scoring intent, pulls concept values for that intent's
 * parameters, and may test whether the cluster is a sub-intent. Suggestions are dropped when
 * existing answers for that intent already cover the case, unless always-suggest is set; main
 * drives the same flow from command-line options.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.config.Key;
import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.Matcher;
import com.renrevia.match.Range;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.cluster.Cluster;
import com.renrevia.nlp.cluster.batch.BatchClusterer;
import com.renrevia.util.GroupMap;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Utility class for suggesting intents based on clusters.
 */
public class IntentSuggester
{
    private static final String __ident = "$Revision: 1.2 $";
    private static final String CLUSTERER_KEY = "nlp.clustering.batch";
    private static final String DEFAULT_CLUSTERER = "default";
    /**
     * Default sub-intent threshold: a cluster holding under 20% of an intent's known questions is
     * proposed as a sub-intent.
     */
    private static final double DEFAULT_MIN_OVERLAP = 0.2;
    private static final boolean DEFAULT_ALWAYS_SUGGEST = false;

    /**
     * Same as the full overload with the default clusterer, the 0.2 overlap threshold and
     * always-suggest off.
     */
    public List suggest(DataAccessor argData) throws IntentException
    {
        return suggest(argData, DEFAULT_CLUSTERER, DEFAULT_MIN_OVERLAP, DEFAULT_ALWAYS_SUGGEST);
    }

    /**
     * Returns at most one IntentSuggestion per cluster, in the clusterer's order; an argMinOverlap
     * of 1.0 or more disables sub-intent testing.
     */
    public List suggest(DataAccessor argData, String argClusterer, double argMinOverlap, boolean argAlwaysSuggest) throws IntentException
    {


        // The clusterer is looked up in config under a key like "nlp.clustering.batch[default]";
        // any RenreviaException from lookup, clustering or matching is rethrown as an
        // IntentException.
        try
        {
            // Get clusterer, cluster the questions
            BatchClusterer bc =
                (BatchClusterer)Execution.context().config().get(
                    new Key(CLUSTERER_KEY + "[" + argClusterer + "]"));

            System.err.println("Clustering the questions...");
            List clusters = bc.run(argData.getQuestions());

            // Get the questions of each intent (not needed if sub-intent testing is off)
            System.err.println("Getting intents for questions...");
            // Leaving the map null makes testSubIntent answer false, so no cluster is marked as a
            // sub-intent and the intent questions are never fetched.
            Map intentQuestions = (argMinOverlap < 1.0) ? argData.getIntentQuestions() : null;

            System.err.println("Generating suggestions...");
            List suggestions = new ArrayList();
            for (int i=0; i<clusters.size(); i++)
            {
                Cluster cluster = (Cluster)clusters.get(i);
                // A null result means the cluster's best intent is already answered, so the
                // cluster is left out of the output.
                IntentSuggestion suggestion = suggest(cluster, intentQuestions, argMinOverlap, argAlwaysSuggest);
                if (suggestion != null)
                {
                    suggestions.add(suggestion);
                }
            }

            return suggestions;
        }
        catch (RenreviaException e)
        {
            if (e instanceof IntentException)
            {
                throw (IntentException)e;
            }
            else
            {
                throw new IntentException(e);
            }
        }
    }

    /**
     * Returns null only when always-suggest is off, the cluster is not a sub-intent, answers exist
     * for its best intent, and either no parameters were found or some answer for that intent
     * already carries parameter values.
     */
    private IntentSuggestion suggest(Cluster argCluster, Map argIntentQuestions, double argMinOverlap, boolean argAlwaysSuggest) throws RenreviaException
    {
        // Get applicable intents and variable instantiations
        List intents = new ArrayList();
        List vis = new ArrayList();
        GroupMap answerIntents = new GroupMap();
        // getIntents fills these in parallel: intents and vis share indexes, and answerIntents
        // groups matching answers under the intent names they serve.
        Sentence sentence = getIntents(argCluster, intents, vis, answerIntents);

        // If no intents, just suggest a new one
        if (intents.size() == 0)
        {
            IntentSuggestion suggestion = new IntentSuggestion(argCluster);
            suggestion.setNewIntent(true);
            return suggestion;
        }

        // Get the best intent
        int pos = getBestIntent(intents);
        Intent intent = (Intent)intents.get(pos);
        String intentName = intent.getName();
        VariableInstantiation vi = (VariableInstantiation)vis.get(pos);
        // Maps parameter IDs to sets of concept names found in the cluster label; parameters with
        // no match are absent, so an empty map means nothing was found.
        Map parameters = getParameters(sentence, intent.getParameters());

        // If no parameters identified, test sub-intent.
        // Unless always suggesting, give up if it is not a sub-intent
        // and answers for the current intent already exist.
        // Otherwise proceed to make suggestion.
        boolean subIntent =
            parameters.size() == 0 &&
            testSubIntent(argCluster, argIntentQuestions, intentName, argMinOverlap);
        if (!argAlwaysSuggest &&
            !subIntent &&
            answerIntents.containsKey(intentName))
        {
            // Answers already exist and no parameter was found in the cluster, so the cluster adds
            // nothing new.
            if (parameters.size() == 0)
            {
                return null;
            }
            // With parameters found, the suggestion survives only if no existing answer for this
            // intent has any parameter values.
            boolean answerHasParams = false;
            Collection answers = (Collection)answerIntents.get(intentName);
            for (Iterator i=answers.iterator(); i.hasNext(); )
            {
                Answer answer = (Answer)i.next();
                Map paramValues = answer.getParameterValues();
                if (paramValues != null &&
                    paramValues.size() > 0)
                {
                    answerHasParams = true;
                    break;
                }
            }

            if (answerHasParams)
            {
                return null;
            }
        }

        // Generate suggestion
        IntentSuggestion suggestion = new IntentSuggestion(argCluster);
        suggestion.setIntent(intentName);
        suggestion.setParameters(parameters);
        suggestion.setSubIntent(subIntent);
        return suggestion;
    }

    /**
     * For each intent parameter, finds the LABEL annotations whose value equals the parameter's
     * variable name with its first character dropped. For each such span it takes the first SYNSET
     * annotation starting at the span start, and keeps its concept name only if that annotation
     * ends exactly where the span ends. Example: a label covering positions 2 to 4 yields a
     * concept only from a synset covering 2 to 4, not 2 to 3.
     */
    private Map getParameters(Sentence argSentence, List argParams) throws RenreviaException
    {
        Map parameterValues = new HashMap();
        HashSet ranges = new HashSet();
        for (int i=0; i<argParams.size(); i++)
        {
            // The set is reused for every parameter, so it must be emptied first or spans from
            // earlier parameters would leak in.
            ranges.clear();

            Intent.Parameter p = (Intent.Parameter)argParams.get(i);

            String label = p.getVariable().substring(1);
            List values = argSentence.get(argSentence.type("LABEL"));
            for (int j=0; j<values.size(); j++)
            {
                Annotation a = (Annotation)values.get(j);
                if (a.value.equals(label))
                {
                    ranges.add(new SimpleRange(a.getStart(), a.getEnd()));
                }
            }

            if (ranges != null && ranges.size() > 0)
            {
                HashSet concepts = new HashSet();
                Iterator rangeIterator = ranges.iterator();
                while (rangeIterator.hasNext())
                {
                    Range range = (Range)rangeIterator.next();
                    List annotations = argSentence.get(
                            argSentence.type("SYNSET"),
                            range.start());
                    if (annotations != null)
                    {
                        Annotation a = (Annotation)annotations.get(0);
                        Concept concept = (Concept)a.value;
                        if (a.getEnd() == range.end())
                        {
                            concepts.add(concept.getName());
                        }
                    }
                }
                if (concepts.size() > 0)
                {
                    // The value is a set, so one parameter can receive several concept names from
                    // different spans.
                    parameterValues.put(p.getID(), concepts);
                }
            }
        }
        return parameterValues;
    }

    /**
     * Returns true when the cluster covers less than argMinOverlap of the question IDs known for
     * the intent. For example, 2 of an intent's 20 questions gives 0.1, under the default 0.2, so
     * the cluster is a sub-intent. A null map or an unknown intent name gives false.
     */
    private boolean testSubIntent(Cluster argCluster, Map argIntentQuestions, String argIntentName, double argMinOverlap)
    {
        if (argIntentQuestions != null && argIntentQuestions.containsKey(argIntentName))
        {
            TIntHashSet intentIDs = (TIntHashSet)argIntentQuestions.get(argIntentName);
            TIntArrayList clusterIDs = argCluster.getIDs();
            // The set is cloned so that retainAll does not shrink the set stored in the shared
            // intent-questions map.
            TIntHashSet overlap = (TIntHashSet)intentIDs.clone();
            overlap.retainAll(clusterIDs.toNativeArray());

            // For an intent with no questions the ratio is 0/0, which is NaN and compares false,
            // so no sub-intent is suggested.
            if (((double)overlap.size() / (double)intentIDs.size()) < argMinOverlap)
            {
                // Suggest a new sub intent
                return true;
            }
            else
            {
                // Give up
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first intent with the highest score; the strict comparison keeps
     * the earlier intent on ties.
     */
    private int getBestIntent(List argIntents) throws RenreviaException
    {
        double maxScore = -1.0;
        int id = -1;
        for (int i=0; i<argIntents.size(); i++)
        {
            Intent intent = (Intent)argIntents.get(i);
            double score = intent.getScore();
            String name = intent.getName();
            if (score > maxScore)
            {
                maxScore = intent.getScore();
                id = i;
            }
        }
        return id;
    }
    
    /**
     * This method takes the passed in cluster and collects all of the
     * intents that are applicable to it, along with their variable
     * instantiations and the answers for each intent.
     *
     * @param   argCluster  the Cluster to get intents for
     *
     * @return  the sentence built from the cluster label
     */
    public Sentence getIntents(Cluster argCluster, List argIntents, List argVIs, GroupMap argAnswerIntents) throws RenreviaException
    {
        LanguageAnalysis la = Execution.context().languageanalysis();
        Iterator iter = Execution.context().rules().getRules();
        
        // Every rule from the execution context is matched against this one sentence built from
        // the cluster label.
        Sentence sentence = la.newSentence( argCluster.getLabel() );
        Matcher matcher = new SentenceMatcher(sentence);
        
        while (iter.hasNext())
        {
            ActionRule rule = (ActionRule)iter.next();
            IMLExpression iml = rule.getParsedSentenceCondition();
            
            VariableInstantiation vi = matcher.match(iml,rule.getNumMatchedResults());
            if (vi != null)
            {
                // Matching intents go into argIntents and their instantiations into argVIs at the
                // same index; the intent named "All Questions" is excluded.
                if (rule instanceof Intent &&
                    !rule.getName().equals("All Questions"))
                {
                    argIntents.add (rule);
                    argVIs.add (vi);
                }
                else if (rule instanceof Answer)
                {
                    // A matching answer is filed under each intent name it lists, so the caller
                    // can tell which intents already have answers.
                    for (Iterator i=((Answer)rule).getIntents().iterator(); i.hasNext(); )
                    {
                        String intent = (String)i.next();
                        argAnswerIntents.put(intent, rule);
                    }
                }
            }
        }
        return sentence;
    }

    /**
     * Command-line entry point. Either -f or -l picks the question source; -l wins if both are
     * given and takes an optional numeric start id. The -o and -s options configure the writer,
     * and -c, -t and -a map to suggest's arguments. Any parse error, including a non-numeric -t or
     * -l value, prints usage and returns without output.
     */
    public static final void main(String[] args) throws Exception
    {
        Options options = new Options();
        options.addOption("h", "help", false, "Prints this message");
        options.addOption("f", "file", true, "Input file");
        options.addOption("o", "out", true, "Output file");
        options.addOption("s", "separator", true, "Output field separator");
        options.addOption("c", "clusterer", true, "Name of clusterer to use");
        options.addOption("a", "always-suggest", false, "Make suggestions regardless of whether answers exist");
        options.addOption("t", "subintent-threshold", true, "Minimum fraction of overlap between intent matches and " +
                                                            "cluster matches to suggest a subintent.  A threshold " +
                                                            "greater than one turns off subintent testing.");
        Option option = new Option("l", "analytics", true, "Get questions from analytics (optional question id argument)");
        option.setOptionalArg(true);
        options.addOption(option);

        // Defaults
        DataAccessor in = null;
        SuggestionsWriter out = null;
        double minOverlap = DEFAULT_MIN_OVERLAP;
        String clusterer = DEFAULT_CLUSTERER;
        boolean alwaysSuggest = DEFAULT_ALWAYS_SUGGEST;

        // Parse input
        try
        {
            CommandLineParser parser = new PosixParser();
            CommandLine cmd = parser.parse( options, args);

            if (cmd.hasOption("h"))
            {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("IntentSuggestor", options);
                // -h ends the process before any data is read.
                System.exit(0);
            }
            
            // Data
            if (cmd.hasOption("l"))
            {
                String opt = cmd.getOptionValue("l");
                if (opt != null && !opt.equals(""))
                {
                    in = new OdsDataAccessor(Integer.parseInt(opt));
                }
                else
                {
                    in = new OdsDataAccessor();
                }
            }
            else if (cmd.hasOption("f"))
            {
                in = new FileDataAccessor(cmd.getOptionValue("f"));
            }
            else
            {
                System.err.println("Error: -f or  -l option is required\n");
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("IntentSuggestor", options);
                return;
            }

            // Output
            String sep = ", ";
            // Fields are separated by a comma and a space unless -s is given.
            if (cmd.hasOption("s"))
            {
                sep = cmd.getOptionValue("s");
            }
            if (cmd.hasOption("o"))
            {
                out = new FileSuggestionsWriter(cmd.getOptionValue("o"), sep);
            }
            else
            {
                out = new FileSuggestionsWriter(sep);
            }

            // Clusterer
            if (cmd.hasOption("c"))
            {
                clusterer = cmd.getOptionValue("c");
            }

            // Overlap threshold for subintents
            if (cmd.hasOption("t"))
            {
                minOverlap = Double.parseDouble(cmd.getOptionValue("t"));
            }

            // Always suggest
            if (cmd.hasOption("a"))
            {
                alwaysSuggest = true;
            }
        }
        catch (Exception e)
        {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("IntentSuggestor", options);
            return;
        }

        // Get suggestions and write them out
        IntentSuggester suggester = new IntentSuggester();
        List suggestions = suggester.suggest(in, clusterer, minOverlap, alwaysSuggest);
        // The data source's notes are written before the header and the suggestion rows.
        out.write(in.getNotes());
        out.write(suggestions);
        // The writer must be closed here because write(List) does not close it.
        out.close();
    }
}
