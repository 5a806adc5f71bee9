package com.renrevia.util.xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * NodeBuilder implementation using Renrevia Node objects.
 * <p>
 * Usage:
 * <code>
 * <br> NodeBuilder nb = new NodeBuilder(); [new NodeBuilder(NodeProcessor)]
 * <br> [nb.setStrict(boolean);]
 * <br> [nb.setEntityResolver(EntityResolver);]
 * <br> Node rc = (Node) nb.process(reader);
 * </code>
 *
 */
public class NodeBuilder extends AbstractNodeBuilder
{

	static
	{
		new String("$Id: NodeBuilder.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	// subclass specifics:
	private NodeProcessor processor;

	/**
	 * Set only when the processor also implements NodePreprocessor.
	 */
	private NodePreprocessor preprocessor;

	/**
     * Create a default NodeBuilder.
     *
     */
	public NodeBuilder()
	{
	}

	public NodeBuilder(NodeProcessor processor)
	{
		this();
		this.processor = processor;
		// One object can act as both processor and preprocessor.
		if (processor instanceof NodePreprocessor)
		{
			this.preprocessor = (NodePreprocessor)processor;
		}
	}

	/**
     * Preprocess the start of a Node.
     */
	@Override
	protected void preprocessNode(String nsName, Map attrs) throws Exception
	{
		// Without a preprocessor, start events are ignored.
		if (preprocessor != null)
		{
			preprocessor.preprocessNode(nsName, attrs);
		}
	}

	/**
     * Process an entire node. If there is a user defined NodeProcessor,
     * then the event is forwarded to processNode on the implementation.
     * If there is no NodeProcessor, then this assumes a default Node implementation.
     *
     */
	@Override
	protected Object processNode(String nsName, Map attrs, List children) throws Exception
	{
		Object rc = null;
		// Whatever the processor returns becomes the child object seen by the parent, so the
		// result is a Node only when no processor is set.
		if (processor != null)
		{
			rc = processor.processNode(nsName, attrs, children);
		}
		else
		{
			rc = new Node(nsName, attrs, children);
		}
		return rc;
	}

	/**
     * Post process the value after all nodes are finished.
     * Returns the value unchanged if no finishing processor is installed.
     */
	@Override
	protected Object finish(Object rc) throws NodeBuilderException
	{
		// Without a FinishingNodeProcessor, the result passes through unchanged.
		if (processor != null && processor instanceof FinishingNodeProcessor)
		{
			rc = ((FinishingNodeProcessor)processor).finish(rc);
		}
		return rc;
	}

	/**
     * The signature of the main method.
     * <br>
     * java NodeBuilder [-s|--strict] xml-file
     *
     * -s or --strict to enable strict parsing.
     * xml-file is the name of the xml file to parse into a tree.
     *
     */
	public static void main(String[] args) throws Exception
	{
		boolean strict = false;
		// process args
		int idx = 0;
		// Only leading -s/--strict flags are read; the first other argument is the file name, and
		// anything after it is ignored.
		for (; idx < args.length; idx++)
		{
			if (args[idx].equals("-s") || args[idx].equals("--strict"))
			{
				strict = true;
				continue;
			}
			break;
		}

		BufferedReader br =
			new BufferedReader(new InputStreamReader(new FileInputStream(args[idx]), "UTF-8"));

		NodeBuilder nb = new NodeBuilder();
		nb.setStrict(strict);
		// The resolver logs each request and returns null, which in SAX means the parser opens the
		// system id itself.
		nb.setEntityResolver(new EntityResolver()
		{

			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				System.out.println("resolving " + publicId + " " + systemId);
				return null;
			}
		});
		Node n = (Node)nb.process(br);
		System.out.println(n);
	}

}
