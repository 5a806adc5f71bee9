package com.renrevia.test.runtime;

import com.renrevia.util.xml.Node;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Lightweight DOM for holding a test result
 */
class RTest implements Failable {
	Node node; 
	RTest(Node n) { node = n; }
	public String toString() { return node.getAttribute("name"); }
	public List getSteps() { return node.children("step"); }
	/**
	 * Any success value other than "false" counts as passed.
	 */
	public boolean failed() { return node.getAttribute("success").equals("false"); }
	
	/**
	 * For each step, save the failed new result to the file if it failed, or the
	 * old result if it didn't
	 */
	public void accept(File file) throws IOException {
		List steps = getSteps();
		// Rewrites the whole file, one message per step in step order, so the result can be used
		// as a response trace.
		PrintWriter pw = new PrintWriter(new FileWriter(file));
		for(int i = 0; i < steps.size(); i++) {
			Step step = new Step((Node) steps.get(i));
			// Failed steps keep the new response so accepting makes it the expected one.
			if(step.failed()) pw.println(step.getNewResult());
			else pw.println(step.getOldResult());
		}
		pw.flush(); 
		pw.close();
	}
}
