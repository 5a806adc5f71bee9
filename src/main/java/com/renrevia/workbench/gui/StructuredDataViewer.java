/*
 * Shows a sortable table of tab-separated records passed in as applet parameters, and lets the
 * user send a follow-up question to a remote script whose text reply replaces the table.
 * DBTableModel holds every parsed row but exposes only the first mViewNumber of them, a count
 * driven by the vertical slider, and DBTableSorter wraps it for the JTable. The reader methods
 * turn tab-separated lines into headers, column classes and typed rows, both in init and in
 * reloadFromText. Selecting a row opens a search URL built from that row's unique_field value, and
 * shown_so_far collects the unique values of the rows loaded so far.
 */
package com.renrevia.workbench.gui;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.swingx.sun.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class StructuredDataViewer extends JApplet {
    DBTableModel dbTableModel;
    /**
     * View column index of the unique_field header, set by initUniqueListener; it stays 0 when no
     * such header exists, and row values at this index go into shown_so_far.
     */
    int unique_column;
    String unique_field = "company";
    
    JTable table;
    String question;
    JTextField additional_question = new JTextField(20);
    TableSorter sorter;
    
    JSlider slider;
    
    /**
     * Either the new frame or the applet itself; the refine action sets the wait cursor on it and,
     * in frame mode, may set its title.
     */
    Component container;
    
    /**
     * Unique-column values of every row loaded since the last Clear; the refine action treats an
     * empty set as the cue to retitle the frame.
     */
    Set shown_so_far = new HashSet();
    
    /**
     * The search pair wraps the URL-encoded value of a selected row, and the resubmit pair wraps
     * the encoded question sent by getNewDataFromQF; applet parameters of the same names replace
     * all four.
     */
    String search_url_pre = "http://www.google.com/search?q=";
    String search_url_post = "&btnI=foo";
    
    String resubmit_url_pre = "http://qf.example/scripts/fancydatabasedemo.pl?quser=";
    String resubmit_url_post = "";
    
    /**
     * Hex strings handed to Color.decode in init, so each must be in a form that method accepts.
     */
    String background = "0xffffff";
    String foreground = "0x000000";
    
    /**
     * Table model over rows parsed from tab-separated text: mData is a list of row lists and
     * mTypes gives the Class of each column. getRowCount returns mViewNumber rather than the data
     * size, so the table shows only a prefix of the rows.
     */
    class DBTableModel extends AbstractTableModel {
        ArrayList mHeaders;
        ArrayList mData;
        ArrayList mTypes;
        int mViewNumber;
        
        DBTableModel(ArrayList pHeaders,ArrayList pData,ArrayList pTypes) {
            mHeaders = pHeaders;
            mData = pData;
            mTypes = pTypes;
            setDefaultViewSize();
        }
        
        /**
         * Caps the visible rows at 20, so 35 rows give 20 and 7 rows give 7.
         */
        private void setDefaultViewSize() {
            mViewNumber = mData.size() > 20 ? 20 : mData.size();
        }
        
        /**
         * Called from the slider listener; a structure change rather than a data change makes the
         * table rebuild its columns as well as its rows.
         */
        public void setViewNumber(int i) {
            mViewNumber = i;
            fireTableStructureChanged();
        }
        
        public String getColumnName(int pCol) {
            return (String)mHeaders.get(pCol);
        }
        
        /**
         * Count of all loaded rows, used for the slider range and by DBTableSorter, as opposed to
         * the visible count from getRowCount.
         */
        public int getMaxRowCount() {
            return mData.size();
        }
        
        public int getRowCount() {
            return mViewNumber;
        }
        
        public int getColumnCount() {
            return mHeaders.size();
        }
        
        public Object getValueAt(int pRow,int pCol) {
            return ((ArrayList)mData.get(pRow)).get(pCol);
        }
        
        public Class getColumnClass(int pCol) {
            return (Class)mTypes.get(pCol);
        }
        
        public boolean isCellEditable(int pRow,int pCol) {
            return false;
        }
        
        /**
         * Writes into the stored row list in place; isCellEditable is false, so only code calls
         * this, not the table editor.
         */
        public void setValueAt(Object value,
                               int pRow,
                               int pCol) {
            ArrayList row_array = (ArrayList)mData.get(pRow);
            row_array.set(pCol,value);
        }
        
        /**
         * Empties the seen-value set first, then reloads from empty text: with no lines the
         * question becomes null and headers, types and rows all become empty.
         */
        public void clear() {
            shown_so_far.clear();
            reloadFromText("");
        }
        
        /**
         * Expects text where, after a line starting with ':|:', come the question, a tab-separated
         * header line and a type line, then one data row per line until the next ':|:' line or the
         * end. A parse failure is printed and the rows read up to it remain. Text with no marker,
         * such as the 'No answer' fallback, leaves everything empty. It uses slider and sorter, so
         * init must have built both first.
         */
        public void reloadFromText(String pText) {
            try {
                BufferedReader br = new BufferedReader(new StringReader(pText));
                String line = br.readLine();
                while (line != null && !line.startsWith(":|:")) {
                    line = br.readLine();
                }
                // The question from the reply replaces the current one, so the next follow-up is
                // sent against it.
                question = br.readLine();
                mHeaders =
                        readStringList(br.readLine());
                mTypes = readTypes(br.readLine());
                line = br.readLine();
                // Cleared in place because the model keeps the same list object its constructor
                // was given.
                mData.clear();
                while (line != null && !line.startsWith(":|:")) {
                    ArrayList row = readDataList(line,mTypes);
                    mData.add(row);
                    // Adds to the seen-value set rather than resetting it, so values from earlier
                    // replies stay until Clear.
                    shown_so_far.add(row.get(unique_column));
                    line = br.readLine();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // Resets the slider range to the new row count; setDefaultViewSize sets mViewNumber
            // directly, so the view is right even when the slider value does not change and fires
            // no event.
            slider.setMaximum(getMaxRowCount());
            setDefaultViewSize();
            slider.setValue(getRowCount());
            // The structure event is fired with the sorter's immutable flag turned off, and the
            // flag is set back afterwards.
            sorter.setImmutable(false);
            fireTableStructureChanged();
            sorter.setImmutable(true);
        }
    }
    
    /**
     * Sorter whose rowCount reports every loaded row rather than the slider-limited count.
     */
    class DBTableSorter extends TableSorter {
        DBTableSorter(DBTableModel pModel) {
            super(pModel,true);
        }
        
        protected int rowCount() {
            return ((DBTableModel)model).getMaxRowCount();
        }
    }
    
    /**
     * StringTokenizer drops empty tokens, so 'a\t\tb' gives two entries; a null line gives an
     * empty list.
     */
    private ArrayList readStringList(String pList) {
        ArrayList a = new ArrayList();
        if (pList != null) {
            StringTokenizer st = new StringTokenizer(pList,"\t");
            while (st.hasMoreTokens()) {
                a.add(st.nextToken());
            }
        }
        return a;
    }
    
    /**
     * Unlike readStringList, String.split keeps inner empty fields ('a\t\tb' gives three) but
     * drops trailing ones, so a row can be shorter than the header list. Each field needs a type
     * at the same index in pTypes. An empty field becomes null unless its column is String. An int
     * column is parsed as a float and truncated, so '3.7' becomes 3 and '-2.9' becomes -2.
     */
    private ArrayList readDataList(String pList,ArrayList pTypes) {
        ArrayList a = new ArrayList();
        if (pList != null) {
            String[] fields = pList.split("\t");
            
            int c = 0;
            while (c < fields.length) {
                String tok = fields[c];
                Class type = (Class)pTypes.get(c++);
                
                if (tok.length() == 0 && !type.equals(String.class)) {
                    a.add(null);
                } else if (type.equals(Integer.class)) {
                    a.add(new Integer((int)new Float(tok).floatValue()));
                } else if (type.equals(Float.class)) {
                    a.add(new Float(tok));
                } else {
                    a.add(tok);
                }
            }
        }
        return a;
    }
    
    /**
     * Maps each tab-separated type name to a column class: 'int' to Integer, 'float' to Float and
     * any other name to String; a null line gives an empty list.
     */
    private ArrayList readTypes(String pList) {
        ArrayList a = readStringList(pList);
        if (pList != null) {
            for (int i = 0;i < a.size();i++) {
                Class type = null;
                String str_type = (String)a.get(i);
                if (str_type.equals("int")) {
                    type = Integer.class;
                } else if (str_type.equals("float")) {
                    type = Float.class;
                } else {
                    type = String.class;
                }
                a.set(i,type);
            }
        }
        return a;
    }
    
    /**
     * Builds everything at start-up: parameters override the default URLs and colors, the
     * 'headers', 'types' and numbered 'data' parameters fill the model, and then the table, slider
     * and tool panel are laid out in either a new frame or the applet pane.
     */
    public void init() {
        try {
            UIManager.setLookAndFeel
            (UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // ignore
        }
        
        
        if (getParameter("unique_field") != null) {
            unique_field = getParameter("unique_field");
        }
        if (getParameter("search_url_pre") != null) {
            search_url_pre = getParameter("search_url_pre");
        }
        if (getParameter("search_url_post") != null) {
            search_url_post = getParameter("search_url_post");
        }
        if (getParameter("resubmit_url_pre") != null) {
            resubmit_url_pre = getParameter("resubmit_url_pre");
        }
        if (getParameter("resubmit_url_post") != null) {
            resubmit_url_post = getParameter("resubmit_url_post");
        }
        
        if (getParameter("background") != null) {
            background = getParameter("background");
        }
        if (getParameter("foreground") != null) {
            foreground = getParameter("foreground");
        }
        Color bgcolor = Color.decode(background);
        Color fgcolor = Color.decode(foreground);
        
        ArrayList headers =
                readStringList(getParameter("headers"));
        ArrayList types =
                readTypes(getParameter("types"));
        
        ArrayList data = new ArrayList();
        // Rows come from data0, data1 and so on, stopping at the first missing number, so a gap
        // ends the list.
        String data_line = getParameter("data0");
        int c = 1;
        while (data_line != null) {
            ArrayList row = readDataList(data_line,types);
            data.add(row);
            shown_so_far.add(row.get(unique_column));
            data_line = getParameter("data" + c++);
        }
        
        JFrame frame = null;
        Container content;
        
        // A separate frame is used unless the window parameter is exactly 'false'.
        boolean new_window = getParameter("window") == null ||
                !getParameter("window").equals("false");
        question = getParameter("question");
        if (new_window) {
            frame = new JFrame(question);
            container = frame;
            content = frame.getContentPane();
        } else {
            container = this;
            content = getContentPane();
        }
        Color background = Color.black;
        content.setBackground(bgcolor);
        content.setForeground(fgcolor);
        
        content.setLayout(new BorderLayout());
        
        dbTableModel = new DBTableModel(headers,data,types);
        // The table views the sorter, not the model, so the row indices the table and its
        // selection listener see are sorter indices.
        sorter = new DBTableSorter(dbTableModel);
        table = new JTable(sorter);
        sorter.addMouseListenerToHeaderInTable(table);
        
        content.add(new JScrollPane(table),BorderLayout.CENTER);
        
        // Must come after the table is built because it reads the table's column model; it sets
        // unique_column.
        initUniqueListener();
        
        // The range runs from 0 to the full row count and starts at the default view size, so with
        // 50 rows it starts at 20.
        slider = new JSlider(JSlider.VERTICAL,0,dbTableModel.getMaxRowCount(),dbTableModel.getRowCount());
        slider.setOpaque(false);
        slider.setBackground(bgcolor);
        slider.setForeground(fgcolor);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                dbTableModel.setViewNumber(((JSlider)e.getSource()).getValue());
            }
        });
        // Tick spacing follows the total row count: under 10, every row; under 100, major every 10
        // and minor every 1; under 250, 20 and 5; otherwise a tenth and a fiftieth, so 600 rows
        // give 60 and 12. Snapping keeps the view count on these ticks.
        if (dbTableModel.getMaxRowCount() < 100) {
            slider.setMajorTickSpacing(
                    dbTableModel.getMaxRowCount() < 10 ? 1 : 10);
            slider.setMinorTickSpacing(1);
        } else if (dbTableModel.getMaxRowCount() < 250) {
            slider.setMajorTickSpacing(20);
            slider.setMinorTickSpacing(5);
        } else {
            slider.setMajorTickSpacing(dbTableModel.getMaxRowCount()/10);
            slider.setMinorTickSpacing((dbTableModel.getMaxRowCount()/10)/5);
        }
        slider.setPaintTicks(true);
        slider.setPaintLabels(true);
        slider.setSnapToTicks(true);
        // Inverted so the larger counts sit at the bottom of the vertical slider.
        slider.setInverted(true);
        content.add(slider,BorderLayout.WEST);
        
        // Two-by-two grid: the prompt label and a blank cell on top, then the question field with
        // its button, and the Clear button with the icon.
        JPanel tools = new JPanel(new GridLayout(2,2));
        JPanel button_bar = new JPanel();
        JPanel submit_bar = new JPanel();
        
        tools.setOpaque(false);
        button_bar.setOpaque(false);
        submit_bar.setOpaque(false);
        
        JLabel resub_label = new JLabel("    Ask a followup question about ratings, " +
                "performance, etc.");
        tools.add(resub_label);
        JLabel blank_label = new JLabel("");
        tools.add(blank_label);
        tools.add(submit_bar);
        tools.add(button_bar);
        
        JButton resubmit = new JButton(" Refine Query ");
        resubmit.setOpaque(false);
        resubmit.setForeground(fgcolor);
        resubmit.setBorder(BorderFactory.createEtchedBorder());
        
        // Shared by the button and the text field's Enter key. The title changes only in frame
        // mode and only when the seen-value set is empty, as after Clear. The fetch runs
        // synchronously between setting the wait cursor and restoring the default one.
        ActionListener resubmit_action = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (shown_so_far.size() == 0 &&
                        container instanceof JFrame)
                    ((JFrame)container).setTitle(
                            additional_question.getText());
                container.setCursor(Cursor.getPredefinedCursor(
                        Cursor.WAIT_CURSOR));
                dbTableModel.reloadFromText(getNewDataFromQF(
                        question,additional_question.getText()));
                container.setCursor(Cursor.getPredefinedCursor(
                        Cursor.DEFAULT_CURSOR));
                additional_question.setText("");
            }
        };
        
        resubmit.addActionListener(resubmit_action);
        additional_question.addActionListener(resubmit_action);
        
        additional_question.setBorder(BorderFactory.createLoweredBevelBorder());
        submit_bar.add(additional_question);
        submit_bar.add(resubmit);
        
        JButton clear = new JButton(" Clear Results ");
        // Empties the table and the seen-value set; reloadFromText then sets question to null from
        // the empty text.
        clear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                question = "";
                additional_question.setText("");
                dbTableModel.clear();
            }
        });
        clear.setOpaque(false);
        clear.setForeground(fgcolor);
        clear.setBorder(BorderFactory.createEtchedBorder());
        
        button_bar.add(clear);
        
        // The icon path is resolved against the applet's code base.
        URL codebase = getCodeBase();
        URL ImageUrl = null;
        try {
            ImageUrl = new URL(codebase, "uifiles/eksmall.gif");
        } catch (MalformedURLException e) {
        }
        ImageIcon ek_icon = new ImageIcon(ImageUrl);
        JLabel icon_label = new JLabel(ek_icon);
        button_bar.add(icon_label);
        
        content.add(tools,BorderLayout.NORTH);
        // Only a new frame needs packing and showing; in applet mode the content already belongs
        // to the applet's pane.
        if (new_window) {
            frame.pack();
            frame.show();
        }
    }
    
    /**
     * Looks up unique_field among the column headers; when it is absent getColumnIndex throws, and
     * no click-to-search listener is added.
     */
    private void initUniqueListener() {
        TableColumnModel column_model = table.getColumnModel();
        try {
            unique_column = column_model.getColumnIndex(unique_field);
        } catch (IllegalArgumentException ex) {
            // if the field is not set, then just cancel the click-to-search
            // behavior.
            return;
        }
        ListSelectionModel sel_model = table.getSelectionModel();
        sel_model.addListSelectionListener(new ListSelectionListener() {
            // Acts once per finished selection: adjusting events and empty selections are skipped.
            // The first selected row's unique value is read through the sorter model, URL-encoded
            // as UTF-8, placed between the search prefix and suffix and opened in the browser
            // window named unique_name. Clearing the selection afterwards fires another event with
            // no selected row, which the check ignores, and lets the same row be picked again.
            public void valueChanged(ListSelectionEvent e) {
                // Ignore extra messages.
                if (e.getValueIsAdjusting() ||
                        table.getSelectionModel().getMinSelectionIndex() < 0) {
                    return;
                }
                try {
                    URL url =
                            new URL(search_url_pre +
                                    URLEncoder.encode((String)table.getModel().
                                    getValueAt(
                                    table.getSelectionModel().
                                    getMinSelectionIndex(),
                                    unique_column),"UTF-8") + search_url_post);
                    getAppletContext().showDocument(url,"unique_name");
                    table.clearSelection();
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Joins the current question and the follow-up with ' :|: ', URL-encodes them as one query
     * value, then reads the whole reply as UTF-8, ending each line with a newline. On any failure
     * it prints the error and returns 'No answer', which holds no marker line, so reloadFromText
     * turns it into an empty table.
     */
    String getNewDataFromQF(String pQuestion,String pMore) {
        try {
            URL url = new URL(resubmit_url_pre + URLEncoder.encode(pQuestion + " :|: " + pMore,"UTF-8")
            + resubmit_url_post);
            String charSetName = CharacterEncoding.UTF_8().getCharset().name();
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream(), charSetName));
            StringBuffer sb = new StringBuffer();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "No answer";
    }
}
