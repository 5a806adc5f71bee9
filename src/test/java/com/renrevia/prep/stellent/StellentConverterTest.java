/*
 * Each test builds a StellentConverter whose configured executable is a shell script that runs
 * com.stellent.export.StellentServer on this JVM's class path, starts it with assureServer and
 * converts the sample PDF over the socket. The exported XML is then fed to FLEXIONConverter, with
 * and without a reject-pattern. One test shuts the server down through its own protocol to check
 * that assureServer starts a new one. destroy runs in finally blocks so the server process ends
 * with each test.
 */
package com.renrevia.prep.stellent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.Document;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.prep.pdf.FLEXIONConverter;
import com.renrevia.util.i18n.Language;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * StellentConverter starts the export server (here the stand-in stubs/com/stellent/export), talks
 * to it over its socket protocol and gets the export XML of the example PDF, which
 * FLEXIONConverter turns into IQXML sentences.
 */
public class StellentConverterTest {

    /** A converter that starts the stand-in server, as the example configures it. */
    private static StellentConverter standInConverter() throws Exception {
        Execution.context(); // boots the instance
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        tmp.mkdirs();
        // the executable the converter starts: the stand-in server with this test's class path
        File exe = new File(tmp, "stellentserver");
        FileWriter w = new FileWriter(exe);
        // exec makes the Java process replace the shell, "$@" passes on the converter's arguments,
        // and the single quotes keep spaces in the paths intact.
        w.write("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
            + System.getProperty("java.class.path") + "' com.stellent.export.StellentServer \"$@\"\n");
        w.close();
        // Without the execute bit the converter could not start the script.
        exe.setExecutable(true);
        // the converter's host override; the server listens on 127.0.0.1 only
        System.setProperty("ipv6.address", "127.0.0.1");

        StellentConverter converter = new StellentConverter();
        Map config = new HashMap();
        // The executable's path is the only setting given to config.
        config.put("server.filepath-to-exe", exe.getAbsolutePath());
        converter.config(config);
        return converter;
    }

    @Test
    public void exportsPdfOverSocketThenFlexionConvertsIt() throws Exception {
        File example = ExampleInstallation.use();
        StellentConverter converter = standInConverter();
        File pdf = new File(example, "samples/battery-care.pdf");
        Document doc = new Document();
        doc.setFetchURL(pdf.toURI().toString());
        doc.setDocSizeK(1);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        try {
            converter.assureServer();
            // convert takes the host, port and key the converter holds after assureServer; 0 is
            // the expected return value.
            assertEquals(0, converter.convert(doc, converter.host, converter.port, converter.key,
                new FileInputStream(pdf), exported));
        } finally {
            converter.destroy();
        }
        String xml = exported.toString("UTF-8");
        // The export must carry the PDF's title as a doc_property.
        assertTrue(xml, xml.indexOf("<doc_property name=\"title\">Battery care guide</doc_property>") >= 0);

        ByteArrayOutputStream iqxml = new ByteArrayOutputStream();
        // translate reads the exported bytes from a new stream and writes IQXML into iqxml.
        new FLEXIONConverter().translate(doc, new ByteArrayInputStream(exported.toByteArray()), iqxml,
            null, null, "PDF", Language.EN_US());
        String out = iqxml.toString("UTF-8");
        assertTrue(out, out.indexOf("Charge the battery fully before the first use.") >= 0);
        assertTrue(out, out.indexOf("Replace the battery after about 500 charge cycles.") >= 0);
    }

    @Test
    public void flexionWithoutMaxSentencesStillTakesTheRejectPattern() throws Exception {
        File example = ExampleInstallation.use();
        StellentConverter converter = standInConverter();
        File pdf = new File(example, "samples/battery-care.pdf");
        Document doc = new Document();
        doc.setFetchURL(pdf.toURI().toString());
        doc.setDocSizeK(1);
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        try {
            converter.assureServer();
            assertEquals(0, converter.convert(doc, converter.host, converter.port, converter.key,
                new FileInputStream(pdf), exported));
        } finally {
            converter.destroy();
        }
        final Map config = new HashMap();
        config.put("reject-pattern", "Battery care guide");
        ByteArrayOutputStream iqxml = new ByteArrayOutputStream();
        // The initializer of the anonymous subclass calls config with only reject-pattern, and no
        // sentence limit, before translate runs.
        new FLEXIONConverter() { { config(config); } }.translate(doc,
            new ByteArrayInputStream(exported.toByteArray()), iqxml, null, null, "PDF", Language.EN_US());
        // the PDF's own title is rejected, so the next candidate, the file name, is the title
        String out = iqxml.toString("UTF-8").replaceAll("\\s+", " ");
        assertTrue(out, out.indexOf("<title> battery-care.pdf </title>") >= 0);
    }

    @Test
    public void serverThatExitedBetweenDocumentsIsStartedAgain() throws Exception {
        File example = ExampleInstallation.use();
        StellentConverter converter = standInConverter();
        File pdf = new File(example, "samples/battery-care.pdf");
        Document doc = new Document();
        doc.setFetchURL(pdf.toURI().toString());
        doc.setDocSizeK(1);
        try {
            converter.assureServer();
            assertEquals(0, converter.convert(doc, converter.host, converter.port, converter.key,
                new FileInputStream(pdf), new ByteArrayOutputStream()));
            // the server exits on its own before the next document (its shutdown request)
            StellentConverter.ServerThread first = converter.serverThread;
            Socket s = new Socket(converter.host, converter.port);
            // The server is sent the key first and must echo it back before it takes the shutdown
            // message.
            converter.sendMessage(s.getOutputStream(), converter.key);
            assertEquals(converter.key, converter.readMessage(s.getInputStream()));
            converter.sendMessage(s.getOutputStream(), StellentConverter.SHUTDOWN);
            s.close();
            // join waits at most 30 seconds, and the thread must have ended by then.
            first.join(30000);
            assertFalse(first.isAlive());

            // assureServer must notice that the old server ended and start a new one; otherwise
            // the second convert can't reach a server.
            converter.assureServer();
            ByteArrayOutputStream exported = new ByteArrayOutputStream();
            assertEquals(0, converter.convert(doc, converter.host, converter.port, converter.key,
                new FileInputStream(pdf), exported));
            assertTrue(exported.toString("UTF-8").indexOf("Battery care guide") >= 0);
        } finally {
            converter.destroy();
        }
    }
}
