/*
 * Converts CMS XML documents into IQ-XML. The raw content is parsed into a node tree, its root is
 * renamed iqxml, and the tree is walked so that each richtext element of type HTML is written to a
 * temporary HTML file, run through the inherited HTML conversion, and spliced back in as
 * acceptable nodes or subsections. convert reads the document's stored raw content and chain reads
 * a file from an earlier converter; both funnel into process, which calls recurse and then writes
 * the tree's document child to a UTF-8 output file. The same infile and outfile serve as scratch
 * files for every rich text block, and preserveInputFile, set by config, decides whether infile is
 * deleted at the end.
 */
package com.renrevia.prep.cms;

import com.renrevia.content.ContentStoreException;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.html.HTMLConverter;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class CMSConverter extends HTMLConverter {

   static {
      new String("$Id: CMSConverter.java 42649 2012-06-18 16:26:55Z builder@build.example $"); //$NON-NLS-1$
   }

   /**
    * Entry point when an earlier converter already produced infile: it is read as UTF-8 and then
    * reused as the scratch file that recurse overwrites for each rich text block.
    */
   public File chain(Document d, File infile, DocumentType type) throws ConverterException {
      File rc = null;

      Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { name, infile }); //$NON-NLS-1$
      Reader r = null;
      try {
         r = new BufferedReader(new InputStreamReader(new FileInputStream(infile), Charset.forName("UTF-8")));
         rc = process(d, r, infile, type);
      } catch (IOException ex) {
         // Only IOExceptions from opening or reading infile are wrapped here; a ConverterException
         // thrown by process propagates unchanged.
         throw new ConverterException("CMS_PREP_CHAIN_DATA_IO_ERROR", new Object[] { name, d.getUUID(), infile.getAbsolutePath(), ex }); //$NON-NLS-1$
      } finally {
         if (r != null)
            try {
               r.close();
            } catch (IOException ex) {
               // ignored
            }
      }
      return rc;
   }

   /**
    * Entry point for the document's stored content; the scratch input file is named for CMS_HTML
    * and any stale copy is removed, while the document's own type is passed on to choose the
    * output type.
    */
   public File convert(Document d) throws ConverterException {
      File rc = null;
      Reader r = null;

      DocumentType type = d.getDocType();
      File infile = getTempInputFile(d, DocumentType.CMS_HTML);
      if (infile.exists())
         infile.delete();
      Execution.context().log().event(4, "PREP_TEMP_INPUTFILE", new Object[] { name, infile }); //$NON-NLS-1$

      try {
         r = d.getRawContentReader();
         rc = process(d, r, infile, type);
      } catch (ContentStoreException ex) {
         throw new ConverterException("CMS_PREP_DATA_IO_ERROR", new Object[] { name, d.getUUID(), ex }); //$NON-NLS-1$
      } finally {
         // The reader is closed even when process throws, and close failures are ignored so they
         // do not replace the original exception.
         if (r != null)
            try {
               r.close();
            } catch (IOException ex) {
               // ignored
            }
      }
      return rc;
   }

   protected File process(Document d, Reader r, File infile, DocumentType type) throws ConverterException {
      String typeName = type.getName();

      Node root = null;
      // Parse failures are split: I/O problems become CMS_PREP_DATA_IO_ERROR and malformed input
      // becomes CMS_PREP_BAD_INPUT.
      try {
         root = (Node) nb.process(r);
         // The parsed root is replaced by an iqxml node built from its children, so the original
         // root element name is discarded while its content is kept.
         root = new Node("iqxml", root.getChildren());
      } catch (IOException ex) {
         throw new ConverterException("CMS_PREP_DATA_IO_ERROR", new Object[] { name, d.getUUID(), ex }); //$NON-NLS-1$
      } catch (NodeBuilderException ex) {
         throw new ConverterException("CMS_PREP_BAD_INPUT", new Object[] { name, d.getUUID(), ex }); //$NON-NLS-1$
      }

      // The output file is named for the type that returns maps the input type to, and an existing
      // copy is removed before any conversion runs.
      DocumentType returnType = returns(type);
      File outfile = getTempOutputFile(d, returnType);
      Execution.context().log().event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { name, outfile }); //$NON-NLS-1$

      if (outfile.exists())
         outfile.delete();

      // recurse edits root in place and uses outfile as scratch output for each rich text block,
      // so the write below must follow it and overwrites whatever the last block left there.
      recurse(d, root, typeName, infile, outfile);

      BufferedWriter bw = null;
      try {
         bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outfile), "UTF-8"));
         // Only the document child of the iqxml root is serialized; any other top-level children
         // are left out of the output.
         bw.write(root.child("document").toString());
      } catch (IOException ex) {
         throw new ConverterException("CMS_PREP_WRITE_ERROR", new Object[] { name, d.getUUID(), ex });
      } finally {
         if (bw != null)
            try {
               bw.close();
            } catch (IOException ex) {
               // ignored
            }
      }

      // An empty output is reported to the caller as null instead of as an empty file.
      if (outfile.exists() && outfile.length() == 0) {
         outfile.delete();
         outfile = null;
      }

      // Unless preserveInputFile is set, the scratch input (the last rich text HTML, or the
      // chained input) is deleted.
      if (!preserveInputFile) {
         infile.delete();
         infile = null;
      }

      return outfile;
   }

   /**
    * Recursively search through the parsed tree for section tags and rich text blocks. When a rich text block
    * is encountered, it is extracted to an input file that is then passed to the external convertor to be
    * converted to IQ-XML. If it exists in the converter chain, the result it turned into a content DOM and
    * merged into the main content. Although the rich text blocks will almost surely be under section nodes,
    * this is not necessarily a given. The recurse method takes a semi-blind search for rich text nodes at any
    * level of the document tree, but under section levels in the converted IQ-XML.
    * 
    * @param d
    * @param node
    * @param typeName
    * @param infile
    * @param outfile
    * @throws ConverterException
    */
   protected void recurse(Document d, Node node, String typeName, File infile, File outfile) throws ConverterException {
      // Children are edited in place while being iterated, so i is adjusted after every removal or
      // insertion to land on the next unvisited sibling.
      List children = node.getChildren();
      Object item;

      for (int i = 0; i < children.size(); i++) {
         item = children.get(i);
         if (!(item instanceof Node))
            continue;
         final Node n = (Node) item;
         if (n.getName().equals(ICMSXMLConstants.CMS_RICH_TEXT_TAG)) {
            final String type = n.getAttribute(ICMSXMLConstants.CMS_RICH_TEXT_TYPE_ATTR);
            // Only rich text typed as HTML is converted; a missing or other type drops the element
            // and is logged as fatal, and i -= 1 offsets the removal so the next sibling is not
            // skipped.
            if (type == null || !type.equals(DocumentType.HTML.getName())) {
               children.remove(i);
               i -= 1;
               // NOTE: Should we log the content here?
               Execution.context().log().event(LOG_FATAL, "CMS_PREP_UNSUPPORTED_TYPE", new Object[] { name, d.getUUID(), node.toString() });
               continue;
            }
            BufferedWriter bw = null;
            BufferedReader br = null;
            try {
               // The block's trimmed text is wrapped in an HTML and BODY envelope and written to
               // infile, overwriting the previous block; the writer is closed and nulled before
               // conversion so the file is complete and the finally block does not close it again.
               bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(infile), "UTF-8"));
               bw.write("<HTML>");
               bw.write("<BODY>");
               bw.write(n.getText().trim());
               bw.write("</BODY>");
               bw.write("</HTML>");
               bw.close();
               bw = null;

               List grantNodes = n.children("grant");
               if (grantNodes.size() > 0) {
                  Execution.context().log().event(4, "CMS_PREP_FOUND_GRANT_TAGS", grantNodes);
               }

               // Facet nodes are put ahead of grant nodes in one list, so for example 1 grant and
               // 2 facets give grantCount 3 with the two facets first.
               List facetNodes = n.children("facet");
               if (facetNodes.size() > 0) {
                  Execution.context().log().event(4, "CMS_PREP_FOUND_FACET_TAGS", facetNodes);

                  if (grantNodes == null) {
                     grantNodes = facetNodes;
                  } else {
                     grantNodes.addAll(0, facetNodes);
                  }
               }

               int grantCount = grantNodes.size();

               // The inherited HTML conversion is given outfile, and the converted result is then
               // read back from outfile itself rather than from the returned file.
               File outHtmlFile = process(d, new FileInputStream(infile), outfile, DocumentType.CMS_HTML, "UTF-8");
               // A null result means the HTML conversion produced nothing; the rich text node is
               // then dropped and the loop moves on to its siblings.
               if (outHtmlFile == null) {
                  children.remove(i);
                  i -= 1;
                  continue;
               }

               br = new BufferedReader(new InputStreamReader(new FileInputStream(outfile), "UTF-8"));
               Node htmlNode = (Node) nb.process(br);

               // The rich text node is removed and its replacements are inserted starting at index
               // i, keeping document order.
               children.remove(i);
               List originalChildren = children;

               final List htmlChildren = htmlNode.getChildren();
               Node cn, scn, subsectionNode, gn;
               List sectionChildren;
               boolean insertSubsection;
               int idx = 0;

               // With grants or facets present, a new subsection at position i receives them first
               // and the converted content is appended into that subsection instead of the parent;
               // originalChildren lets the parent list be restored afterwards.
               if (grantCount > 0) {
                  subsectionNode = new Node("subsection");
                  children.add(i, subsectionNode);
                  for (int m = 0; m < grantCount; m++) {
                     gn = (Node) grantNodes.get(m);
                     subsectionNode.addChild(gn);
                  }
                  children = subsectionNode.getChildren();
                  // idx is chosen so that i + idx equals grantCount, the slot just after the
                  // copied grant and facet nodes; for example i = 4 and grantCount 2 give idx -2,
                  // so the first insert lands at 2.
                  idx = -i + grantCount;
               }

               // Each converted child is kept if acceptable; a section is flattened into its
               // acceptable children, or wrapped in a new subsection when its first child is a
               // title with text; anything else is dropped.
               for (int k = 0; k < htmlChildren.size(); k++) {
                  item = htmlChildren.get(k);
                  if (!(item instanceof Node))
                     continue;
                  cn = (Node) item;
                  if (isAcceptableNode(cn)) {
                     children.add(i + idx, cn);
                     idx++;
                  } else if (cn.getName().equals("section")) {
                     sectionChildren = cn.getChildren();
                     insertSubsection = false;
                     if (sectionChildren.size() > 0) {
                        item = sectionChildren.get(0);
                        if (item instanceof Node) {
                           final Node testNode = (Node) item;
                           if (testNode.getName().equals("title") && testNode.getText().length() > 0) {
                              insertSubsection = true;
                           }
                        }
                     }
                     if (!insertSubsection) {
                        for (int m = 0; m < sectionChildren.size(); m++) {
                           item = sectionChildren.get(m);
                           if (!(item instanceof Node))
                              continue;
                           scn = (Node) item;
                           if (isAcceptableNode(scn)) {
                              children.add(i + idx, scn);
                              idx++;
                           }
                        }
                     } else {
                        subsectionNode = new Node("subsection");
                        children.add(i + idx, subsectionNode);
                        idx++;
                        for (int m = 0; m < sectionChildren.size(); m++) {
                           item = sectionChildren.get(m);
                           if (!(item instanceof Node))
                              continue;
                           scn = (Node) item;
                           if (isAcceptableNode(scn)) {
                              subsectionNode.addChild(scn);
                           }
                        }
                     }
                  }
               }
               // With grants the parent list is restored; otherwise i moves to the last inserted
               // node so the loop resumes after it: 3 insertions at i = 2 give i = 4 and the next
               // visit is 5, while none give i = 1 so index 2, now the next sibling, is visited.
               if (grantCount > 0) {
                  children = originalChildren;
               } else if (idx > 1) {
                  i += idx - 1;
               } else if (idx == 0) {
                  i -= 1;
               }
            } catch (IOException ex) {
               throw new ConverterException("CMS_PREP_HTML_CONVERSTION_ERROR", new Object[] { name, d.getUUID(), ex }); //$NON-NLS-1$
            } catch (NodeBuilderException ex) {
               throw new ConverterException("CMS_PREP_HTML_CONVERSTION_ERROR", new Object[] { name, d.getUUID(), ex }); //$NON-NLS-1$
            } finally {
               if (bw != null)
                  try {
                     bw.close();
                  } catch (IOException ex) {
                     // ignored
                  }
               if (br != null)
                  try {
                     br.close();
                  } catch (IOException ex) {
                     // ignored
                  }
            }
         } else {
            // Any other element is searched recursively, so rich text at any depth is found;
            // inserted content is not revisited because i has moved past it.
            recurse(d, n, typeName, infile, outfile);
         }
      }
   }

   /**
    * Decides which converted nodes survive: title and s only when they have text, while p,
    * subsection, link, a and embed are kept even when empty.
    */
   protected boolean isAcceptableNode(Node n) {
      String name = n.getName();
      boolean hasText = n.getText().length() > 0;

      return ((name.equals("title") && hasText) || name.equals("p")
            || name.equals("subsection") || name.equals("link") || 
            name.equals("a") || name.equals("embed") || (name.equals("s") && hasText));
   }

   /**
    * Set from the preserveInputFile config entry and false unless configured.
    */
   protected boolean preserveInputFile;

   @SuppressWarnings("rawtypes")
   protected void config(Map config) throws Exception {
      super.config(config);
      // The field is set under the instance lock; an absent entry leaves the current value, and
      // any text other than true, case ignored, yields false.
      synchronized (this) {
         String preserveInputFileStr = (String) config.get("preserveInputFile");
         if (preserveInputFileStr != null) {
            Boolean b = Boolean.valueOf(preserveInputFileStr);
            preserveInputFile = b.booleanValue();
            Execution.context().log().event(LOG_EVENT, "PREP_CONFIG_VALUE", new Object[] { "preserveInputFile", b });//$NON-NLS-1$
         }
      }
   }

   /**
    * One parser instance serves every parse in process and recurse.
    */
   protected NodeBuilder nb = new NodeBuilder();
}
