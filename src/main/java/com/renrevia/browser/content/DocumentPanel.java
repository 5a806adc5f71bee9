/*
 * Shows one Document in a Swing panel: a header with icon and fetch URL above six tabs
 * (Attributes, IQXML, IQXML2, Raw Data, Scopes, Render). setDocument stores the current document
 * and fills the header, attribute table and scope tree at once. The IQXML text, raw text, IQXML
 * tree and rendered view are built only when their buttons are pressed, and those handlers read
 * the stored document field. Failures are caught, and are either printed to System.err or shown as
 * stack-trace text in the text area that was being filled. The XML browser panels, the PDF viewer
 * and the copy buffer are static, so every DocumentPanel instance shares them.
 */
package com.renrevia.browser.content;

import com.adobe.acrobat.Viewer;
import com.renrevia.browser.Browser;
import com.renrevia.browser.BrowserUtils;
import com.renrevia.browser.DocumentIcons;
import com.renrevia.browser.index.ScopeTreePanel;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.util.ExceptionUtil;
import com.renrevia.workbench.util.BrowserControl;
import com.renrevia.workbench.xmlbrowser.XmlBrowserPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public class DocumentPanel extends JPanel 
{
	private static final long serialVersionUID = 8100L;

	/**
	 * The document that every button handler reads; it is null until a document is set, and
	 * setDocument(null) returns it to null.
	 */
	private Document document;
	
    /** Creates a new, empty document panel. */
    public DocumentPanel() 
    {
        initComponents();
        // Passing null leaves the panel empty: the "Document URL" placeholder that initComponents
        // sets is replaced by "", and the icon and scope tree are cleared.
        setDocument(null);
    }
    
    /** Creates a new document panel showing the given document. */
    public DocumentPanel(Document document)
        throws Exception
    {
        // The components must exist before setDocument runs, because it writes into attributes,
        // documentURL, documentICON and scopeTreePanel.
        initComponents();
        setDocument(document);
    }

    
    /**
     * Only the header, attributes and scopes follow the new document here; text already loaded
     * into the IQXML and Raw Data tabs stays until its Load button is pressed again.
     */
    public void setDocument(Document document)
    {
        this.document = document;
        if (document != null) {
            // The old attribute panel is removed before the new one is added.
            attributes.removeAll();
            // The attribute map is rebuilt into a fresh panel and placed in the centre of the
            // attributes tab.
            attributes.add(BrowserUtils.createPanel(ContentUtils.createAttributeMap(document)),BorderLayout.CENTER);
            documentURL.setText(document.getFetchURL());
            documentICON.setIcon(DocumentIcons.getIcon(document));
            try{
	            // The same unique id is used to fetch the structure and is handed to the scope
	            // tree with it.
	            int id=document.getUniqueId();
	            DocumentStructure dss = Execution.context().getUDS().getDocumentStructure(id);
	            scopeTreePanel.setDocumentStructure(dss,id);
            }catch(Exception e){
            	// On a lookup failure the tree is cleared, so it does not keep showing the
            	// previous document's scopes.
            	scopeTreePanel.clear();
            	e.printStackTrace(System.err);
            }
            
        }
        else {
            
            scopeTreePanel.clear();
            
            attributes.removeAll();
            documentURL.setText("");
            documentICON.setIcon(null);
        }
        
        
        repaint();
    }
    
    
    private void displayIQXML()
    {
        try {
            // The IQXML component is read as a whole string and replaces the text area's contents.
            String iqxml = ContentUtils.getData(document,DataComponent.IQXML);
            this.iqxml.setText(iqxml);
        }
        catch(Exception e) {
            try {
                // The error's stack trace takes the place of the data, so the failure is visible
                // in the tab itself.
                iqxml.setText(ExceptionUtil.getStackTrace(e));
            }
            catch(IOException ioe) { ioe.printStackTrace(System.err);}
        }
    }

    /**
     * A Swing component has only one parent, so adding this shared instance to one panel's IQXML2
     * tab removes it from any other panel that held it.
     */
    static XmlBrowserPanel iqxmlBrowser = new XmlBrowserPanel();
    
    /**
     * get iqxml inputstream and render document from inputstream.
     */
    private void displayIQXMLStructured()
    {
        try {
        	
            // The tree is placed in the centre of the IQXML2 tab, below the Render IQXML button,
            // and is reloaded on each press.
            iqxmlTab2.add(iqxmlBrowser,BorderLayout.CENTER);
            iqxmlBrowser.loadXmlBrowserFromInputStream(document.getInputStream(DataComponent.IQXML));
            iqxmlBrowser.invalidate();
            
        }catch (Exception e){
        	System.err.println("Error displaying IQXML structured.");
        	e.printStackTrace(System.err);
        }
    }

    
    private void displayRawText()
    {
        try {
            // Same pattern as displayIQXML, but for the RAW component and the Raw Data text area.
            String raw = ContentUtils.getData(document,DataComponent.RAW);
            rawText.setText(raw);
        }
        catch(Exception e) {
            try {
                rawText.setText(ExceptionUtil.getStackTrace(e));
            }
            catch(IOException ioe) { ioe.printStackTrace(System.err);}
        }
    }

    /**
     * Dispatches on document type; other types are only reported on System.out. Does nothing
     * when no document is set.
     */
    private void renderDocument()
    {
        if (document == null)
            return;
        DocumentType type = document.getDocType();
        if (type.equals(DocumentType.PDF))
            renderDocumentPDF();
        else if (type.equals(DocumentType.HTML))
            renderDocumentHTML();
        else if (type.equals(DocumentType.XML))
            renderDocumentXML();
        else
            System.out.println("No rendering support implemented for document type " + type);
    }

    /**
     * Created lazily on the first PDF render and reused for every later PDF in any panel.
     */
    static Viewer viewer = null;
    
    /**
     * Chunk size in bytes for copyStream; with 100000, a 250000-byte stream is copied as chunks of
     * 100000, 100000 and 50000.
     */
    static final int BUFF_SIZE = 100000;
    
    /**
     * render document on pdf viewer
     */
    private void renderDocumentPDF()
    {
        try{

            if (viewer == null){
            	viewer = new Viewer();
            }

            // The raw bytes are streamed into the viewer instead of being read into a string
            // first.
            InputStream is = document.getInputStream(DataComponent.RAW);
            viewer.setDocumentInputStream(is);

            // The viewer fills the centre of the Render tab, under the Render button.
            renderTab.add(viewer,BorderLayout.CENTER);
            viewer.activate();
        
        }catch (Exception e){
        	System.err.println("Error rendering PDF data.");
        	e.printStackTrace(System.err);
        }
    }
    
    /**
     * One buffer serves all instances and threads, which is why copyStream locks it.
     */
    final static byte buffer[] = new byte[BUFF_SIZE];

  // The shared buffer is locked per chunk; the streams are not closed.
  void copyStream(InputStream in,OutputStream out)
      throws IOException
  {
      while (true) {
          synchronized (buffer) {
              // The lock covers both the read and the write, so another caller cannot overwrite
              // the buffer between filling it and writing it out.
              int amountRead = in.read(buffer);
              // A read of -1 means end of stream; a short read writes only the amountRead bytes
              // that are valid.
              if (amountRead != -1) {
                  out.write(buffer,0,amountRead);
                  continue;
              }
          }
          // Reached only after end of stream, once the lock has been released.
          return;
      }
  }

    
  /**
   * Writes the stream to a temporary HTML file, closes the stream
   * and returns the file.
   */
  private File writeToTempFile(InputStream in)
      throws IOException
  {
      // The file gets a generated unique name ending in .html in the default temporary directory,
      // and nothing here deletes it.
      File tmp = File.createTempFile("ServiceBrowserHTMLRender",".html");
      OutputStream out = new FileOutputStream(tmp);
      copyStream(in, out); 
      // The output is closed before the file is returned, so all written bytes are flushed to
      // disk.
      out.close();
      in.close();
      return tmp;
  } 
  
  
    
  /**
   * render document from html.
   */
  private void renderDocumentHTML()
  {
      try {
          // The raw data is passed to BrowserControl as an HTML string, so the page is shown
          // outside this panel.
          String html = ContentUtils.getData(document,DataComponent.RAW);
          BrowserControl.displayHTML(html);	
      }catch (Exception e){
      	System.err.println("Error rendering HTML data.");
      	e.printStackTrace(System.err);
      }

  }

  /**
   * Shared by every panel, like iqxmlBrowser, so adding it to one container moves it out of
   * another.
   */
  static XmlBrowserPanel xmlBrowser = new XmlBrowserPanel();

  /**
   * render document from xml.
   */
  private void renderDocumentXML()
  {
      try {
    	  
          // The XML tree goes into the IQXML2 tab's centre, not the Render tab, and is built from
          // the RAW component rather than IQXML.
          iqxmlTab2.add(xmlBrowser,BorderLayout.CENTER);
          xmlBrowser.loadXmlBrowserFromInputStream(document.getInputStream(DataComponent.RAW));
          xmlBrowser.invalidate();
          
      }catch (Exception e){
      	System.err.println("Error rendering XML data");
      	e.printStackTrace(System.err);
      }

  }
  


    //UI COMPONENT VARIABLE DECLARATIONS;
    private JPanel attributes;
    private JLabel documentICON;
    private JLabel documentURL;
    private JTextArea iqxml;
    private JPanel iqxmlTab;
    private JPanel iqxmlTab2;
    private JLabel viewAsLabel;
    private JPanel headerPanel;
    private JPanel iqxmlButtonPanel;
    private JPanel rawButtonPanel;
    private JPanel renderButtonPanel;
    private JPanel iqxml2ButtonPanel;
    private JRadioButton viewAsTextButton;
    private JRadioButton viewAsTreeButton;
    private JScrollPane iqxmlScroller;
    private JScrollPane rawTextScroller;
    private JTabbedPane documentTabs;
    private JButton loadIQXMLButton;
    private JButton loadRawTextButton;
    private JPanel rawTab;
    private JTextArea rawText;
    private JButton renderDocumentButton;
    private JButton renderIQXMLButton;
    private JPanel renderTab;
    private JButton saveIQXMLButton;
    private JButton saveRawButton;
    private ScopeTreePanel scopeTreePanel;
    private JPanel scopesTab;
    private ButtonGroup viewAsButtonGroup;
    // End of variables declaration
    

    private void initComponents()
    {//GEN-BEGIN:initComponents
        // Makes the Text and Tree radio buttons mutually exclusive.
        viewAsButtonGroup = new ButtonGroup();
        headerPanel = new JPanel();
        documentICON = new JLabel();
        documentURL = new JLabel();
        documentTabs = new JTabbedPane();
        attributes = new JPanel();
        iqxmlTab = new JPanel();
        iqxmlButtonPanel = new JPanel();
        loadIQXMLButton = new JButton();
        saveIQXMLButton = new JButton();
        viewAsLabel = new JLabel();
        viewAsTextButton = new JRadioButton();
        viewAsTreeButton = new JRadioButton();
        iqxmlScroller = new JScrollPane();
        iqxml = new JTextArea();
        iqxmlTab2 = new JPanel();
        iqxml2ButtonPanel = new JPanel();
        renderIQXMLButton = new JButton();
        rawTab = new JPanel();
        rawButtonPanel = new JPanel();
        loadRawTextButton = new JButton();
        saveRawButton = new JButton();
        rawTextScroller = new JScrollPane();
        rawText = new JTextArea();
        scopesTab = new JPanel();
        scopeTreePanel = new ScopeTreePanel();
        renderTab = new JPanel();
        renderButtonPanel = new JPanel();
        renderDocumentButton = new JButton();

        setLayout(new BorderLayout());

        headerPanel.setLayout(new GridBagLayout());

        // Four spaces give the icon label some width before any icon is set.
        documentICON.setText("    ");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        headerPanel.add(documentICON, gridBagConstraints1);

        documentURL.setFont(new Font("Dialog", Font.BOLD, 14));
        documentURL.setForeground(new Color(102, 102, 102));
        documentURL.setText("Document URL");
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(4, 0, 4, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        // The URL label takes all extra horizontal space, while the icon keeps its own size on the
        // left.
        gridBagConstraints1.weightx = 1.0;
        headerPanel.add(documentURL, gridBagConstraints1);

        add(headerPanel, BorderLayout.NORTH);

        attributes.setLayout(new BorderLayout());

        // Tabs are added in display order: Attributes, IQXML, IQXML2, Raw Data, Scopes, Render.
        documentTabs.addTab("Attributes", attributes);

        iqxmlTab.setLayout(new BorderLayout());

        iqxmlButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        loadIQXMLButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        loadIQXMLButton.setMnemonic('L');
        loadIQXMLButton.setText("Load");
        // A fixed 74x23 size keeps the Load button from resizing, because FlowLayout lays out by
        // preferred size.
        loadIQXMLButton.setMinimumSize(new Dimension(74, 23));
        loadIQXMLButton.setPreferredSize(new Dimension(74, 23));
        loadIQXMLButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadIQXMLButtonActionPerformed(evt);
            }
        });

        iqxmlButtonPanel.add(loadIQXMLButton);

        saveIQXMLButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        saveIQXMLButton.setText("Export...");
        saveIQXMLButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveIQXMLButtonActionPerformed(evt);
            }
        });

        iqxmlButtonPanel.add(saveIQXMLButton);

        viewAsLabel.setText("View As:");
        // The View As label and both radio buttons are disabled, so Text stays the only selection
        // and none of them has a listener.
        viewAsLabel.setEnabled(false);
        iqxmlButtonPanel.add(viewAsLabel);

        viewAsTextButton.setSelected(true);
        viewAsTextButton.setText("Text");
        viewAsButtonGroup.add(viewAsTextButton);
        viewAsTextButton.setEnabled(false);
        iqxmlButtonPanel.add(viewAsTextButton);

        viewAsTreeButton.setText("Tree");
        viewAsButtonGroup.add(viewAsTreeButton);
        viewAsTreeButton.setEnabled(false);
        iqxmlButtonPanel.add(viewAsTreeButton);

        iqxmlTab.add(iqxmlButtonPanel, BorderLayout.NORTH);

        iqxml.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Long lines wrap inside the viewport, so the IQXML text needs no horizontal scrolling.
        iqxml.setLineWrap(true);
        iqxml.setTabSize(4);
        iqxml.setMargin(new Insets(2, 2, 2, 2));
        iqxmlScroller.setViewportView(iqxml);

        iqxmlTab.add(iqxmlScroller, BorderLayout.CENTER);

        documentTabs.addTab("IQXML", iqxmlTab);

        iqxmlTab2.setLayout(new BorderLayout());

        iqxml2ButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        renderIQXMLButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        renderIQXMLButton.setMnemonic('R');
        renderIQXMLButton.setText("Render IQXML");
        renderIQXMLButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renderIQXMLButtonActionPerformed(evt);
            }
        });

        iqxml2ButtonPanel.add(renderIQXMLButton);

        iqxmlTab2.add(iqxml2ButtonPanel, BorderLayout.NORTH);

        documentTabs.addTab("IQXML2", iqxmlTab2);

        rawTab.setLayout(new BorderLayout());

        rawButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        loadRawTextButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        loadRawTextButton.setMnemonic('L');
        loadRawTextButton.setText("Load");
        loadRawTextButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadRawTextButtonActionPerformed(evt);
            }
        });

        rawButtonPanel.add(loadRawTextButton);

        saveRawButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        saveRawButton.setText("Save to file...");
        saveRawButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveRawButtonActionPerformed(evt);
            }
        });

        rawButtonPanel.add(saveRawButton);

        rawTab.add(rawButtonPanel, BorderLayout.NORTH);

        // Set up the same way as the IQXML text area: monospaced 11pt font, wrapping, tab size 4.
        rawText.setFont(new Font("Monospaced", Font.PLAIN, 11));
        rawText.setLineWrap(true);
        rawText.setTabSize(4);
        rawText.setMargin(new Insets(2, 2, 2, 2));
        rawTextScroller.setViewportView(rawText);

        rawTab.add(rawTextScroller, BorderLayout.CENTER);

        documentTabs.addTab("Raw Data", rawTab);

        scopesTab.setLayout(new BorderLayout());

        // The scope tree fills its tab and is refreshed by setDocument, not by a button.
        scopesTab.add(scopeTreePanel, BorderLayout.CENTER);

        documentTabs.addTab("Scopes", scopesTab);

        renderTab.setLayout(new BorderLayout());

        renderButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        renderDocumentButton.setFont(new Font("Dialog", Font.PLAIN, 11));
        renderDocumentButton.setMnemonic('R');
        renderDocumentButton.setText("Render");
        renderDocumentButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renderDocumentButtonActionPerformed(evt);
            }
        });

        renderButtonPanel.add(renderDocumentButton);

        renderTab.add(renderButtonPanel, BorderLayout.NORTH);

        documentTabs.addTab("Render", null, renderTab, "null");

        add(documentTabs, BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void saveRawButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_saveRawButtonActionPerformed
    {//GEN-HEADEREND:event_saveRawButtonActionPerformed
    	// A null result means no file was chosen, and the action ends without writing.
    	File file = Browser.getInstance().chooseSaveFile(this);
        if (file==null) return;
        
        try {
            // Errors are only printed to System.err; the panel shows the user no message.
            ContentUtils.writeDataToFile(file,document,DataComponent.RAW);
        }catch (Exception e){
            e.printStackTrace(System.err);
        }
    }//GEN-LAST:event_saveRawButtonActionPerformed

    private void saveIQXMLButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_saveIQXMLButtonActionPerformed
    {//GEN-HEADEREND:event_saveIQXMLButtonActionPerformed
    	// Same flow as the raw save, but it writes the IQXML component.
    	File file = Browser.getInstance().chooseSaveFile(this);
        if (file==null) return;
        
        try {
            ContentUtils.writeDataToFile(file,document,DataComponent.IQXML);
        }catch (Exception e){
            e.printStackTrace(System.err);
        }
    }//GEN-LAST:event_saveIQXMLButtonActionPerformed

    private void renderIQXMLButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_renderIQXMLButtonActionPerformed
    {//GEN-HEADEREND:event_renderIQXMLButtonActionPerformed
        // Each press reparses the current document's IQXML into the shared tree panel.
        displayIQXMLStructured();
    }//GEN-LAST:event_renderIQXMLButtonActionPerformed

    private void renderDocumentButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_renderDocumentButtonActionPerformed
    {//GEN-HEADEREND:event_renderDocumentButtonActionPerformed
        // Dispatches on the current document's type; with no document set, nothing happens.
        renderDocument();
    }//GEN-LAST:event_renderDocumentButtonActionPerformed

    private void loadRawTextButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadRawTextButtonActionPerformed
    {//GEN-HEADEREND:event_loadRawTextButtonActionPerformed
        // Reloads from the current document, replacing any text loaded earlier.
        displayRawText();
    }//GEN-LAST:event_loadRawTextButtonActionPerformed

    private void loadIQXMLButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_loadIQXMLButtonActionPerformed
    {//GEN-HEADEREND:event_loadIQXMLButtonActionPerformed
        // Reloads the IQXML text for whichever document is current when the button is pressed.
        displayIQXML();
    }//GEN-LAST:event_loadIQXMLButtonActionPerformed
     
    
    
}
