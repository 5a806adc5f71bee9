package com.renrevia.prep.html;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.cyberneko.html.HTMLEntities;
import org.w3c.dom.Node;

/**
 * Class IQXMLBuilder writes an IQXML document to a writer. It keeps track of
 * the open IQXML elements, inserting or closing containers as needed, and
 * encodes text and entities.
 * 
 */

public class IQXMLBuilder 
{
  static 
  {
    new String ("$Id: IQXMLBuilder.java 62804 2014-07-21 17:13:35Z dev.alpha@corp.example $");
  } 

  private Map      keepEntities = new HashMap();
  private Writer     writer  = null;
  /**
   * Open elements in start order; the last entry is the innermost element, which decides where new
   * content may go.
   */
  private Vector   elementStack = new Vector();
  /**
   * Cached P element, used to test whether a paragraph can be inserted between the current element
   * and a new inline child.
   */
  private final IQXMLElements.Element pElement = IQXMLElements.getElement(IQXMLElements.P);

 /** 
  * Creates a builder with no keep entities and an empty element stack. 
  */
  public IQXMLBuilder()
  {
    keepEntities = new HashMap();
    elementStack = new Vector();
  }

/** 
  * Adding keep entity element 
  * 
  * @param name key as entity name
  * @param entity name value as entity value should have & e.g &nbsp;
  */
   public void addKeepEntity(String name, String entity)
   {
    // Null names or values are ignored, so a kept entity never maps to null.
    if (name != null  && entity != null)
      keepEntities.put(name, entity);
  }
  

 /**
  * Reset all attributes. Basically elements and its state 
  *
  */
  public void reset()
  {
    // The writer is dropped and must be set again through build before any output call.
    writer = null;
    elementStack.clear();
  }
  
 /** 
  * Processing of Text stream we will encode this data as required
  * 
  * @exception IOException on I/O error.
  */
  private void processText(String sInput) throws IOException 
  {
    if (sInput != null)
    {
      // Each markup-significant character goes through processEntity, so it is written as a kept
      // entity when one is registered and as a space otherwise.
      for (int i =0; i < sInput.length(); ++i)
      {
        char c = sInput.charAt(i);
        if ('<' == c) 
        {
          processEntity("lt");
        }
        else if ('>' == c) 
        {
          processEntity("gt");
        }
        else if ('&' == c) 
        {
          processEntity("amp");
        }
        else if ('"' == c) 
        {
          processEntity("quot");
        }
        else if ('\'' == c) 
        {
          processEntity("apos");
        }
        else if (c >= 32 && c <= 127) //printable ASCII characters.
        {
          writer.write (c);
        }
        else if ( c == '\r' || c == '\n')
        {
          writer.write (c);
        }
        else if ('\uFEFF' == c) //Byte order mark
        {
        }
        else if (c >= Integer.MAX_VALUE)
        {
          writer.write ("&#");
          writer.write (c);
          writer.write (';');
        }
        else if (c > 127) //keep Unicode characters above 127.
        {
          writer.write (c);
        }
      }
    }
  }

 /** 
  * Processing of Entities.
  * 
  * @param entityName name of entity
  * @exception IOException on I/O error.
  */
  private void processEntity(String entityName) throws IOException 
  {
    boolean hasKeepEntity = false;
    String entity = null;
    int entityCode = -1;
    
    if (entityName != null)
    {
      // A kept entity wins, even for a numeric name such as "#160".
      entity = (String)keepEntities.get(entityName);
      if (entity != null)
      {
        writer.write(entity);
        hasKeepEntity =true;
      }
      else if (! entityName.equals("#65279") && entityName.startsWith("#"))
      {
        //Attempt to determine if the value is a character reference
        //or built in entity reference
        try
        {
          // Only decimal references parse; a hex form such as "#xA0" throws and falls through to a
          // space.
          entityCode = Integer.parseInt(entityName.substring(1));
          // A code that has no named HTML entity is written as that single character, e.g. "#8364"
          // writes char 8364. A code with a named entity but no kept entry becomes a space.
          if (HTMLEntities.get(entityCode) == null)
          {
            // Codes above 0xFFFF are written as a surrogate pair, so the intended character comes
            // out.
            writer.write(Character.toChars(entityCode));
            hasKeepEntity =true;
          }
        }
        catch (Exception ignore)
        {
        }
      }
      //write a space in place of an entity that is not kept
      if (!hasKeepEntity)
      {
        writer.write(' ');
      }
    }
  }

 /** 
  * Return last element of the Vector
  * 
  * @return Element last element of the vector containing all 
  * generated IQXML elements.
  */
   private IQXMLElements.Element getLastElement()
  {
    int size = elementStack.size();
    if (size > 0)
      return (IQXMLElements.Element)elementStack.get(size-1);
    return null;
  }
  
 
 /** 
  * Maps a section element to the section or subsection element to write,
  * depending on whether the current element is a section.
  * 
  * @param element <code>IQXMLElements.Element</code> to be written.
  * @return Element the element to write.
  */
  private IQXMLElements.Element getDisplayElement(IQXMLElements.Element element)
  {
    // A section opened inside another section is written as a subsection; any deeper nesting still
    // writes "subsection".
    if (element != null && element.isSection())
    {
      IQXMLElements.Element lastElement = getLastElement();
      if (lastElement != null && lastElement.isSection())
        return IQXMLElements.getElement(IQXMLElements.SUBSECTION);
      else
        return IQXMLElements.getElement(IQXMLElements.SECTION);
    }
    // Non-section elements are written under their own name.
    return element;
  }
  
 /** 
  * Method for printing element / Tag.
  * 
  * @param element <code>IQXMLElements.Element</code> containing all 
  * generated IQXML elements.
  * @exception IOException on I/O error.
  */
 
  private void startElementInternal (IQXMLElements.Element element) throws IOException 
  {
    startElementInternal (element, (String)null, (String)null);
  }
  
 /** 
  * Method for printing element / Tag and its Attribute.
  * 
  * @param element <code>IQXMLElements.Element</code> containing all 
  * generated IQXML elements.
  * @param attrName name of the attribute for the tag e.g ID = I9878 
  * @param attrValue value of the attribute.
  * @exception IOException on I/O error.
  */ 
  private void startElementInternal (IQXMLElements.Element element, String attrName, String attrValue) throws IOException 
  {
    IQXMLElements.Element displayElement = getDisplayElement(element);
    // Elements with a null name, such as SECTION1 to SECTION6, write no tag and are never pushed
    // onto the stack.
    if (displayElement != null && displayElement.getName() != null)
    {
      writer.write ('<');
      writer.write (displayElement.getName());
      // The given attribute is written only when it is the element's declared attribute name.
      if (attrName != null && displayElement.validateAttribute(attrName))
      {
        writer.write (' ');
        writer.write (attrName); //Attribute name
        writer.write ('=');
        writer.write ('"');
        processText (attrValue); //Attribute value
        writer.write ('"');
      }
      String requiredAttrName = displayElement.getRequiredAttribute();
      // A required attribute that was not given by name still gets written, using attrValue. When
      // attrValue is null, processText writes nothing, which gives an empty value.
      if (requiredAttrName != null && ! requiredAttrName.equals(attrName))
      {
        //If the element has a required attribute and it is not specified
        //in above, then add it with the given attribute value.
        writer.write (' ');
        writer.write (requiredAttrName); //Required attribute
        writer.write ('=');
        writer.write ('"');
        processText (attrValue); //Attribute value
        writer.write ('"');
      }
      writer.write ('>');
      // The stack holds the requested element, not the display element, so the end tag is mapped
      // again through getDisplayElement.
      elementStack.add(element);
    }
  }
  
/**
 * Method to end IQXML Element / container.
 * 
 * @param element <code>IQXMLElements.Element</code> containing all 
 * generated IQXML elements.
 * @exception IOException on I/O error.
 */
  private void endElementInternal (IQXMLElements.Element element) throws IOException 
  {
    // The name is mapped against the current stack top, which must match the mapping made at start
    // time. Callers remove the element from the stack before calling this, so the mapping sees its
    // parent.
    IQXMLElements.Element displayElement = getDisplayElement(element);
    if (displayElement != null && displayElement.getName() != null)
    {
      writer.write ('<');
      writer.write ('/');
      writer.write (displayElement.getName());
      writer.write ('>');
    }
  }
  
  /**
   * Method to remove element / container from element stack.
   * 
   * @return Element - Element containing all generated 
   * IQXML elements.
   */
  private IQXMLElements.Element removeLastElement()
  {
    int stackSize = elementStack.size();
    if (stackSize > 0)
      return (IQXMLElements.Element)elementStack.remove(stackSize-1);
    return null;
  }

  public void startDocument () throws IOException 
  {
    startElementInternal (IQXMLElements.getElement(IQXMLElements.DOCUMENT));
  }

  /**
  * Finish ending of document with its children, containers.
  * 
  * @exception IOException on I/O error.
  */
  public void endDocument () throws IOException 
  {
    IQXMLElements.Element lastElement = null;
    // Closes every open element, innermost first, so the output stays well formed.
    while((lastElement = removeLastElement()) != null)
    {
      endElementInternal(lastElement);
    }
  }

 /**
  * Re-viewing of element / container with childs.
  *
  * @param elementCode short code corresponding to element type.
  * @exception IOException on I/O error.
  */
  public void startElement (short elementCode) throws IOException 
  {
    startElement (elementCode, (String)null, (String)null);
  }

 /** 
  * Re-viewing of element / container with childs. based upon its 
  * attribute name and value verify its vailidity
  * 
  * @param elementCode short code corresponding to element type.
  * @param attrName name of the attribute for the tag e.g ID = I9878 
  * @param attrValue value of the attribute.
  * @exception IOException on I/O error.
  */
  public void startElement (short elementCode, String attrName, String attrValue) throws IOException 
  {
    IQXMLElements.Element element = IQXMLElements.getElement(elementCode);
    if (element != null)
    {
      IQXMLElements.Element lastElement = getLastElement();
      // Either the stack is empty or the new element is an allowed child; both cases go straight
      // to the final else branch.
      if (null != lastElement && ! lastElement.contains(elementCode))
      {
        // Recursion closes nested P elements one at a time until the stack top accepts the
        // element.
        if (lastElement.getCode() == IQXMLElements.P)
        {
          //The last element is P and the specified element is not a valid
          // inline element, then end the current P and start a new P
          endElementInternal(removeLastElement());
          //Start the current element after closing current P
          startElement(elementCode, attrName, attrValue);
        }
        else if (lastElement.contains(pElement.getCode()) && pElement.contains(element.getCode()))
        {
          //The last element can insert P (Document or section) and the specified element is
          // valid inline element, then insert P and start the current element
          startElementInternal(pElement);//Add P
          //Start the current element after adding P
          startElementInternal(element, attrName, attrValue);
        }
        else
        {
          // No container fits, so the element is written anyway as a child that breaks the nesting
          // rules.
          startElementInternal(element, attrName, attrValue);
        }
      }
      else
      {
        startElementInternal(element, attrName, attrValue);
      }
    }
  }

 /** 
  * Ending of element / container with childs.
  * 
  * @param elementCode short code corresponding to element type.
  * @exception IOException on I/O error.
  */
  public void endElement (short elementCode) throws IOException 
  {
    IQXMLElements.Element lastElement = getLastElement();
    if (lastElement != null)
    {
      // Matching uses the element code. A SECTION request therefore does not close a SECTION1 on
      // the stack.
      if (lastElement.getCode() == elementCode)
      {
        endElementInternal(removeLastElement());
      }
      else if (lastElement.getCode() == IQXMLElements.P || lastElement.lowerThan(elementCode))
      {
        //If the last element is P or lastElement is lower than the closing element
        //then end the last element
        endElementInternal(removeLastElement());
        //recall current endElement method to check if the previous element is
        //the one we need to close.
        endElement(elementCode);
      }
    }    
  }

 /** 
  * Makes sure the current element can hold text, starting a P if needed.
  *  
  * @return true if text can be written at the current position
  * @exception IOException on I/O error.
  */
  private boolean addTextContainer() throws IOException 
  {
    IQXMLElements.Element lastElement = getLastElement();
    if (lastElement != null)
    {
      // Text is dropped when neither the stack top nor a P started under it can hold text.
      if (lastElement.containsText())
        return true;
      else if (lastElement.contains(IQXMLElements.P))
      {
        // Starting the P goes through startElement, so the normal containment rules still apply.
        startElement(IQXMLElements.P);
        return true;
      }
    }
    return false;
  }

 /** 
  * Parsing of text with IQXML Element and further parsing of text stream.
  * 
  * @param sInput input String representing text element.
  * @exception IOException on I/O error.
  */
  public void characters(String sInput) throws IOException 
  {
    if (addTextContainer())
    {
      processText(sInput);
    }
  }

 /** 
  * Parsing of encountering entity element reference.
  * 
  * @param name String representing Name of the entity.
  * @exception IOException on I/O error.
  */
  public void entity(String name) throws IOException 
  {
    if (addTextContainer())
    {
      processEntity(name);
    }
  }
  
  /** 
   * Checks whether the builder is currently inside the document title,
   * i.e. the element stack is exactly document followed by title.
   * 
   * @return boolean true if inside the document title else false.
   */
  public boolean isDoctitle()
  {
    // True only when the title sits directly under the document, with nothing nested inside the
    // title.
    if (elementStack.size() == 2)
    {
      IQXMLElements.Element element0 = (IQXMLElements.Element)elementStack.elementAt(0);
      IQXMLElements.Element element1 = (IQXMLElements.Element)elementStack.elementAt(1);
      if (element0.getCode() == IQXMLElements.DOCUMENT && element1.getCode() == IQXMLElements.TITLE)
      {
        return true;
      }
    }
  
    return false;
  }
  
 /** 
  * Builds the IQXML document for the given node tree.
  * 
  * @param node <code>Node</code> object representing document generation.
  * @param processor <code>RuleProcessor</code> object for parsing.
  * @param writer <code>Writer</code> target writer of the generated document.
  * @exception IOException on I/O error.
  */
  public void build (Node node, RuleProcessor processor, Writer writer) throws IOException 
  {
    // The builder and processor are both reset first, so that state from an earlier build,
    // including a found doctitle, does not carry over.
    reset();
    processor.reset();
    this.writer = writer;
    // Preprocessing runs before startDocument and may detach the title node from the tree, so
    // process no longer sees it.
    processor.preprocess(node, this);
   
    startDocument();
    processor.process (node, this);

    endDocument();

  }

 /** 
  * Prepare document for building process.
  * 
  * @param writer <code>Writer</code> target writer of the generated document. 
  * @exception IOException on I/O error.
  */
  public void build (Writer writer) throws IOException 
  {
    // Sets the writer for callers that drive the start, text and end methods themselves.
    reset();
    this.writer = writer;
  }
}
