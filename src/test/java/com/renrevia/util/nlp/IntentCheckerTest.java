package com.renrevia.util.nlp;

import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What IntentChecker -g gold.csv -o dir writes: the gold standard compared with the intents the
 * example dictionary's rules match now (questions spell-corrected first).
 */
public class IntentCheckerTest {

    private static File dir;

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        dir = new File(IsolatedInstance.boot(), "intents");
        dir.mkdirs();
        // without -u the tool runs in the default mode, on the runtime revision of the dictionary
        ArchExecution.context().setExecutionMode(ExecutionMode.DEFAULT);
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void comparesTheGoldStandardWithTheMatchedIntents() throws Exception {
        File gold = new File(dir, "gold.csv");
        FileOutputStream out = new FileOutputStream(gold);
        // The header names the gold file's columns; the second row's status is U.
        out.write(("Query,Intent,Status,Issue,Notes,Translation\n"
            + "how do I reset my pasword,Reset password,,,,\n"
            + "when are you open,Business hours,U,,not matched before,\n"
            + "how do I call you,Reset password,,,,\n").getBytes("UTF-8"));
        out.close();
        File result = new File(dir, "out");
        IntentChecker ic = new IntentChecker(gold.getPath(), result.getPath(), null, null, null, null);
        // Steps run in this order: load, evaluate, build the new gold standard, write it.
        ic.LoadGoldStandard();
        ic.EvaluateQueries();
        ic.CreateNewGoldStandard();
        ic.WriteNewGoldStandard();
        // AllMatches.csv lists each question with the intent matched now and its status.
        String all = FileUtils.readFileIntoString(new File(result, "AllMatches.csv"));
        // the misspelt question still matches its intent; the undermatch is matched now
        assertTrue(all, all.contains("\"how do I reset my pasword\",\"Reset password\",\"\""));
        assertTrue(all, all.contains("\"when are you open\",\"Business hours\",\"I\""));
        String comparison = FileUtils.readFileIntoString(new File(result, "GoldStandardComparison.csv"));
        // A gold row whose intent the rules no longer match is marked U, as the second row was
        // before.
        assertTrue(comparison, comparison.contains("\"how do I call you\",\"Reset password\",\"U\""));
    }
}
