/*
 * Registers a VIL macro named word through a configuration file written beside java.io.tmpdir. It
 * then checks the expansion through VILParser.parse and VILMacro.expand, and the lookup through
 * VILMacro.getMacro.
 */
package com.renrevia.match.vil.macro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A VIL macro of the test's own config (vil.macro[word]) expands before the VIL is parsed; an
 * unknown name has no macro (the Workbench's Validate reports it as UNKNOWN VIL MACRO).
 */
public class VILMacroTest {

    @BeforeClass
    public static void macroOfOurOwn() throws Exception {
        ExampleInstallation.use();
        // The file sits beside the temp folder under its name plus a suffix, and the system
        // property points the configuration at it.
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File override = new File(tmp.getParentFile(), tmp.getName() + "-vilmacro.xml");
        // The target quotes $1, so word:refund expands to "refund"->STRING(); &gt; is the
        // XML-escaped > of the arrow.
        Files.write(override.toPath(), ("<root><vil><macro name=\"word\"><target>\"$1\"-&gt;STRING()</target>"
            + "</macro></vil></root>").getBytes("UTF-8"));
        override.deleteOnExit();
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
    }

    @Test
    public void aMacroExpandsWithItsArguments() throws Exception {
        Object[] parsed = VILParser.parse("word:refund");
        // After expansion the subject is a VILData whose first string value is the macro argument.
        assertEquals("refund", ((VILData) parsed[0]).getFirstStringValue());
        assertEquals("string", ((com.renrevia.match.vil.VILExpression) parsed[1]).getName());
    }

    @Test
    public void aDollarSignInAnArgumentIsKeptAsWritten() throws Exception {
        // The $5 inside the argument is not read as a macro argument reference.
        assertEquals("\"US$5\"->STRING()", VILMacro.expand("word:US$5", null));
    }

    @Test
    public void anUnknownNameHasNoMacro() throws Exception {
        assertNotNull(VILMacro.getMacro("word"));
        assertNull(VILMacro.getMacro("nosuch"));
    }
}
