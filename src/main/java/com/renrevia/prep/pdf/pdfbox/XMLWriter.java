/*
 * Streams XML to an output stream, keeping a stack of open elements so each start tag's '>' is
 * written only when needed. begin opens a tag with attributes, the write methods and writeln first
 * close any pending start tag, and end emits "/>" or a full closing tag. Calls to begin and end
 * must nest in matching pairs.
 */
package com.renrevia.prep.pdf.pdfbox;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class XMLWriter
{
	// holds, per open element, a flag telling whether its start tag is still unclosed, followed by the tag name
	List stack = new ArrayList();
	OutputStream os;

	XMLWriter(OutputStream os)
	{
		this.os = os;
	}

	void begin(String tag) throws IOException
	{
		begin(tag, new Object[] {});
	}

	void trail() throws IOException
	{
		if (stack.size() == 0)
			return;
		// Index 0 holds the innermost element's flag, because begin pushes the name and then the
		// flag at the front.
		if (((Boolean) stack.get(0)).booleanValue())
		{
			stack.set(0, Boolean.FALSE);
			os.write('>');
			os.write('\n');
		}
	}

	void begin(String tag, Object[] content) throws IOException
	{
		trail();
		os.write('<');
		os.write(tag.getBytes());
		// content alternates attribute names and values, so each pass consumes two entries; {"id",
		// 3} writes id="3".
		for (int i = 0; i < content.length;)
		{
			os.write(' ');
			os.write(content[i++].toString().getBytes());
			os.write('=');
			os.write('"');
			os.write(content[i++].toString().getBytes());
			os.write('"');
		}
		stack.add(0, tag);
		stack.add(0, Boolean.TRUE);
	}

	void write(int i) throws IOException
	{
		trail();
		os.write(i);
	}

	void write(Object object) throws IOException
	{
		trail();
		os.write(object.toString().getBytes());
	}

	void write(byte[] bytes, int off, int len) throws IOException
	{
		trail();
		os.write(bytes, off, len);
	}

	void writeln() throws IOException
	{
		trail();
		os.write('\n');
	}

	void end() throws IOException
	{
		boolean empty = ((Boolean) stack.remove(0)).booleanValue();
		String tag = (String) stack.remove(0);
		// A flag still TRUE means nothing was written inside the element, so it self-closes.
		if (empty)
		{
			os.write('/');
			os.write('>');
			os.write('\n');
		}
		else
		{
			os.write('\n');
			os.write('<');
			os.write('/');
			os.write(tag.getBytes());
			os.write('>');
			os.write('\n');
		}
	}
}
