/*
 * Command-line converter: parses a UTF-8 XML file into a Node tree with a default NodeBuilder,
 * takes the root's raw text, drops whitespace-only lines, and writes the rest as UTF-8 text.
 */
package com.renrevia.util.xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IQXMLToText {

  public IQXMLToText() {
  }

  
  private void usage() {
    System.err.println("java "+IQXMLToText.class.getName()+" <iqxml-file> <results-file>");
    System.err.println();
    System.err.println("  iqxml-file: The path to an IQXML file");
    System.err.println("  result-file: The output text file");
  }
  

  private void convert(String iqxmlFileName, String txtFileName) throws Exception {
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(iqxmlFileName),"UTF-8"));
    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(txtFileName),"UTF-8")));
    NodeBuilder nb = new NodeBuilder();
    Node n = (Node) nb.process(br);
    String s = n.getRawText();
    // remove empty lines
    Pattern p = Pattern.compile("^\\s*$\\n", Pattern.MULTILINE);
    // In multiline mode this matches a whitespace-only line plus its newline, so "a\n  \nb"
    // becomes "a\nb"; since \s also matches newlines, a run of blank lines goes in one match.
    Matcher m = p.matcher(s);
    out.println(m.replaceAll(""));
    out.close();
  }
  public static void main (String[] args) throws Exception {
    IQXMLToText iqxmlToText = new IQXMLToText();
    // Both paths are required; with fewer arguments the usage text is printed and the JVM exits
    // with status 1.
    if (args.length<2) {
      iqxmlToText.usage();
      System.exit(1);
    }
    iqxmlToText.convert(args[0], args[1]);
  }
}
