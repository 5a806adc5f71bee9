/*
 * Reads questions, one per line, from the file named by the first argument and times how long each
 * rule from the execution context takes to match against a SentenceMatcher built for that
 * question. Every per-rule time goes into the shared static matchTimes buffer, which orders
 * entries slowest first. Once the input is exhausted, main prints at most 20 of those entries and
 * then the overall timer statistics, so all matching finishes before that printing.
 */
package com.renrevia.match;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.LanguageAnalysis;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.perf.Timer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.buffer.PriorityBuffer;

public class MatchTest {
    /**
     * The 20 is only the buffer's initial capacity; every rule timing is kept, and only the print
     * loop in main stops at 20.
     */
    private static PriorityBuffer matchTimes = new PriorityBuffer(20);

    static class MatchTime implements Comparable {
        IMLExpression expr;
        String rule;
        String question;
        long time;

        MatchTime(String r, IMLExpression e, String q, long t) {
            rule = r;
            expr = e;
            question = q;
            time = t;
        }

        /**
         * The order is reversed: this entry at 50 ms against another at 10 ms gives -40, so the
         * slower entry sorts first and the buffer's remove returns it first.
         */
        public int compareTo(java.lang.Object o) {
            return (int) (((MatchTime) o).time - time);
        }

        public String toString() {
            return "Match:\n   Question: " + question + "\n   Time    : " + time 
                    + "\n   Rule    : " + rule + "\n   IML     : " + expr + "\n";
        }
    }

    /**
     * Each rule's parsed condition is matched with that rule's own result count, and its
     * wall-clock milliseconds are recorded; results come back in rule order.
     */
    private static List match(String question, Matcher matcher) throws Exception {
        ArrayList results = new ArrayList();
        Iterator i = Execution.context().rules().getRules();
        while (i.hasNext()) {
            ActionRule rule = (ActionRule) i.next();
            IMLExpression iml = rule.getParsedSentenceCondition();
            long start = System.currentTimeMillis();
            results.add(matcher.match(iml, rule.getNumMatchedResults()));
            long end = System.currentTimeMillis();
            long total = end - start;
            matchTimes.add(new MatchTime(rule.getName(), iml, question, total));
        }
        return results;
    }

    public static void main(String[] args) throws Exception {
        Timer timer = Timer.getInstance();
        long start = 0, end = 0;

        LanguageAnalysis languageAnalysis = Execution.context().languageanalysis();
        Language language = Execution.context().language();

        BufferedReader reader = new BufferedReader(new FileReader(args[0]));

        String question = null;
        while ((question = reader.readLine()) != null) {
            System.out.println(question);
            // The matcher is built, and the timed span below encloses matching every rule against
            // it.
            SentenceMatcher matcher = new SentenceMatcher(languageAnalysis.newSentence(question, language));
            start = timer.time();
            match(question, matcher);
            end = timer.time();
            timer.add("Match", end - start);
        }
        int count = 0;
        while (!matchTimes.isEmpty() && count++ < 20)
            System.out.println(matchTimes.remove());
        timer.printStats();
    }
}
