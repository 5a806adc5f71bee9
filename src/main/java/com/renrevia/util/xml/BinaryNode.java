package com.renrevia.util.xml;

import com.renrevia.infra.RenreviaRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

/**
 * Holds its content either as a decoded object in value or as encoded text in xmlValue, and
 * derives one from the other only when it is asked for.
 */
public class BinaryNode extends Node implements INameConstants {
/*
     * Extension of the generic Node with support for encoding/decoding of values as Base64 deflated streams
     *
     * Nodes of this type are of the form:
     * <tagname binary="true">base64encoding</tagname>
     */

    static {
        new String("$Id: BinaryNode.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    // Support unique object serialization across version
    private static final long serialVersionUID = 8100L;

    Object value;

    /**
     * Transient, so it is not serialized; it is rebuilt from value on demand and cleared by set
     * and invalidate.
     */
    private transient String xmlValue;

    /**
     * Construct a simple BinaryNode. BinaryNodes have
     * no children, but do have an xml representation.
     * Used for serialization as deflate+base64.
     */
    protected BinaryNode(String name) {
        super(name, new HashMap(4), new ArrayList(1));
        // Every instance carries binary="true", so the written element always marks its body as
        // encoded.
        putAttribute("binary", "true");
    }
/**
 * Construct a BinaryNode holding the given value.
 * The value is serialized as deflate+base64.
 */
    public BinaryNode(String name, Object o) throws NodeEncodingException {
        this(name);
        // Encoding is deferred until the text or XML is requested, so this constructor never
        // encodes.
        value = o;
    }

/**
 * Returns the "raw" Object value of this node.
 */
@Override
public Object getRaw()
    throws NodeDecodingException {
  return get();
}
/**
 * Returns the decoded Object value of this node.
 */
protected Object get()
    throws NodeDecodingException {
  // Once decoded, the object is cached and the text is not read again.
  if (value != null) return value;
  String tmp = getText();
  if (tmp != null)
  {
    tmp = tmp.trim();
    // Empty or whitespace-only text leaves value null, and null is returned.
    if (tmp.length()>0) // maybe empty for queries
    {
      // spaces stand in for line breaks of the encoded text
      tmp = tmp.replace(' ','\n');
      value = decode(tmp);
    }
  }
  return value;
}
/**
 * Set the decoded Object value of this node.
 */
protected void set(Object o) {
  value = o;
  xmlValue = null;
}

/**
 * Encode a java Object as a Base64-deflated string.
 */
protected String encode(Object o)
    throws NodeEncodingException {
  try {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    OutputStream b64os = MimeUtility.encode(baos, "base64");
    // The write chain is object, then deflate at best speed, then base64, then ASCII bytes.
    DeflaterOutputStream gos = new DeflaterOutputStream(b64os, new Deflater(Deflater.BEST_SPEED));
    ObjectOutputStream dos = new ObjectOutputStream(gos);
    //
    dos.writeObject(o);
    //
    dos.flush();
    gos.finish();
    baos.flush();
    // Closing the outer stream closes the whole chain, which flushes the base64 encoder's last
    // partial group; toString must come after this.
    dos.close();
    //
    xmlValue = baos.toString("US-ASCII");
    return xmlValue;
  } catch (IOException ex) {
    throw new NodeEncodingException(getClass().getName(), ex);
  } catch (MessagingException ex) {
    throw new NodeEncodingException(getClass().getName(), ex);
  } catch (RuntimeException ex) {
    // Unchecked failures are wrapped too, so callers only see NodeEncodingException.
    throw new NodeEncodingException(getClass().getName(), ex);
  }
}
/**
 * Decode a java Object from a Base64-deflated string.
 */
protected Object decode(String tmp)
    throws NodeDecodingException {
  try {
    ByteArrayInputStream bais = new ByteArrayInputStream(tmp.getBytes("US-ASCII"));
    // Reverses encode: base64, then inflate, then object stream.
    InputStream b64is = MimeUtility.decode(bais, "base64");
    InflaterInputStream gis = new InflaterInputStream(b64is);
    ObjectInputStream ois = new ObjectInputStream(gis);
    //
    Object rc = ois.readObject();
    ois.close();
    return rc;
  } catch (IOException ex) {
    throw new NodeDecodingException(getClass().getName(), ex);
  } catch (ClassNotFoundException ex) {
    throw new NodeDecodingException(getClass().getName(), ex);
  } catch (MessagingException ex) {
    throw new NodeDecodingException(getClass().getName(), ex);
  } catch (RuntimeException ex) {
    throw new NodeDecodingException(getClass().getName(), ex);
  }
}
/**
 * Static method to decode a java Object from a Base64-deflated string.
 * @param tmp The Base64-deflated string.
 */
public static Object valueOf(String tmp)
    throws NodeDecodingException {
  // Same steps as decode, but needs no node; errors are reported under the BinaryNode class name.
  try {
    ByteArrayInputStream bais = new ByteArrayInputStream(tmp.getBytes("US-ASCII"));
    InputStream b64is = MimeUtility.decode(bais, "base64");
    InflaterInputStream gis = new InflaterInputStream(b64is);
    ObjectInputStream ois = new ObjectInputStream(gis);
    //
    Object rc = ois.readObject();
    ois.close();
    return rc;
  } catch (IOException ex) {
    throw new NodeDecodingException(BinaryNode.class.getName(), ex);
  } catch (ClassNotFoundException ex) {
    throw new NodeDecodingException(BinaryNode.class.getName(), ex);
  } catch (MessagingException ex) {
    throw new NodeDecodingException(BinaryNode.class.getName(), ex);
  } catch (RuntimeException ex) {
    throw new NodeDecodingException(BinaryNode.class.getName(), ex);
  }
}
/**
 * Build the XML for the node with indentation.
 */
@Override
public void buildXML(StringBuffer sb, int depth) {
  buildXML(sb, depth, false);
}
@Override
public void buildXML(StringBuffer sb, int depth, boolean trim) {
  // Attributes are written in map iteration order; entries with a null key or value are skipped.
  indent(sb, depth);
  sb.append('<');
  sb.append(name);
  // attrs
  if (attrs != null) {
    Iterator it = attrs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      if ((e != null)&&(e.getKey() != null)&&(e.getValue() != null)) {
        sb.append(' ');
        sb.append(e.getKey());
        sb.append('=');
        sb.append('"');
        sb.append(XMLUtil.escapeXML(e.getValue().toString()));
        sb.append('"');
      }
    }
  }
  sb.append('>');
  try {
    // The cached text is preferred, then a fresh encoding of value, then the node's own text.
    if (xmlValue != null)
        sb.append(xmlValue);
    else if (value != null)
        sb.append(encode(value));
    else
        sb.append(getNodeText());
  } catch (NodeEncodingException ex) {
    // On an encoding failure the trace is printed and the element is still closed, with an empty
    // body.
    ex.printStackTrace();
  }
  sb.append('<');
  sb.append('/');
  sb.append(name);
  sb.append('>');
  sb.append('\n');
}
/**
 * Any time a component of the datatype
 * is changed, the xml snippet needs to be
 * removed.
 */
public void invalidate() {
  xmlValue = null;
}
protected String getNodeText() {
  return super.getText();
}
/**
 * All subclasses mantain
 * a private instance of the xml snippet.
 * Retains all special character escapes for output.
 */
@Override
public String getText() {
  // Text from the base Node is cached here, so later changes to it are seen only after invalidate.
  if (xmlValue == null) {
    if (value != null) {
      try {
        encode(value);
      } catch (NodeEncodingException ex) {
        throw new RenreviaRuntimeException(ex);
      }
    } else
        xmlValue = super.getText();
  }
  return xmlValue;
}
@Override
public void setText(String text) {
  // The given text is taken as the encoded form; dropping value makes the next get decode this
  // text.
  xmlValue = text;
  value = null;
}

}
