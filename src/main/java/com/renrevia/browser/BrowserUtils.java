package com.renrevia.browser;

import com.renrevia.browser.base.TreeFactory;
import com.renrevia.browser.models.index.IMLQueryTreeCellRenderer;
import com.renrevia.browser.models.index.IMLQueryTreeTableModel;
import com.renrevia.browser.models.trove.TIntObjectMapTableModel;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.swingx.JTableEx;
import com.renrevia.swingx.SwingUtils;
import com.renrevia.swingx.sun.JTreeTable;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.swingx.table.ListTableModel;
import com.renrevia.swingx.table.MapTableModel;
import com.renrevia.swingx.table.TableUtils;
import com.renrevia.util.ExceptionUtil;

import gnu.trove.TIntObjectHashMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import java.util.ServiceLoader;

/**
 * Various utility methods used by the Browser
 */
public abstract class BrowserUtils {

	/**
	 * Create a panel to show some text in
	 * @param text
	 * @return a panel with the text
	 */
	public static JPanel createPanel(String text) {
		// The text area is read-only and scrolls inside a panel whose center is filled by the
		// scroller.
		JScrollPane scroller = new JScrollPane();
		JTextArea atext = new JTextArea();
		atext.setEditable(false);
		atext.setText(text);
		scroller.setViewportView(atext);
		JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(scroller, BorderLayout.CENTER);
        
        return panel;
	}
    
    /**
     * Same as createPanel(String) but with the given font applied to the text area.
     */
    public static JPanel createPanel(String text, Font font) {
        JScrollPane scroller = new JScrollPane();
        JTextArea atext = new JTextArea();
        atext.setEditable(false);
        atext.setText(text);
        atext.setFont(font);
        scroller.setViewportView(atext);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(scroller, BorderLayout.CENTER);
        
        return panel;
    }
	
	/**
	 * Take a Swing component (like a tree) and put it in a panel.
	 * @param component
	 * @return a panel with the component
	 */	
	public static JPanel createPanel(Component component) {
		JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        
        return panel;
	}
    
    public static JPanel createPanel(TableModel model, TableCellRenderer renderer) {
        JPanel panel = new JPanel();
        JTableEx table = new JTableEx();
        panel.setLayout(new BorderLayout());
        // The model is always wrapped in a sorter here, so createSortablePanel wraps it twice.
        table.setModel(new TableSorter(model));
        // The renderer may be null, as passed by createPanel(TableModel).
        TableUtils.setCellRenderer(table, renderer);
        panel.add(SwingUtils.createScroller(table), BorderLayout.CENTER);
        
        return panel;
    }
    
    public static JPanel createSortablePanel(TableModel model, TableCellRenderer renderer) {
        return createPanel(new TableSorter(model), renderer);
    }
    
	public static JPanel createSortablePanel(TableModel model) {
		// Routes to createPanel(TableModel), which adds one more sorter around this one.
		return createPanel(new TableSorter(model));
	}
	public static JPanel createPanel(TableModel model) {
	    return createPanel(model, null);
	}
	
	public static JPanel createSortablePanel(Map data) {
		return createSortablePanel(new MapTableModel(data));
	}
	
	public static JPanel createPanel(Map data) {
	    return createPanel(new MapTableModel(data));
	}
	
	public static JPanel createPanel(List data) {
	    return createPanel(new ListTableModel(data));
	}
	
	
	/**
	 * Display the contents of a trove TIntObjectHashMap in a table.
	 * @param data
	 * @return a panel with the table in it
	 */
	public static JPanel createPanel(TIntObjectHashMap data) {
		JPanel panel = new JPanel();
		JTableEx table = new JTableEx();
		panel.setLayout(new BorderLayout());
		table.setModel(new TableSorter(new TIntObjectMapTableModel(data)));
		panel.add(SwingUtils.createScroller(table), BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 *  Display a throwable
	 */
	public static JPanel createPanel(Throwable th) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JTextArea text = new JTextArea();
		try {
            // Falls back to the throwable's toString when the stack trace cannot be written out.
            text.setText(ExceptionUtil.getStackTrace(th));
        } catch (IOException e) {
            // Just the exception message should do
            text.setText(th.toString());
        }
		panel.add(SwingUtils.createScroller(text), BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Display the contents of an IMLExpression in a tree table. 
	 * @param root
	 * @return a panel with the table in it
	 */
	public static JPanel createPanel(IMLExpression root) {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JTreeTable treeTable = new JTreeTable();
		// Each model row is a node of the IML expression tree rooted at root.
		treeTable.setModel(new IMLQueryTreeTableModel(root));
		treeTable.getTree().setCellRenderer(new IMLQueryTreeCellRenderer());
		panel.add(SwingUtils.createScroller(treeTable), BorderLayout.CENTER);
		
		return panel;
	}
	

	/**
	 * Find all of the tree factories using the Java Service Provider.
	 */
	@SuppressWarnings("unchecked")
    public static List findTreeFactories() {
		List list = new ArrayList();
		// Providers are found through META-INF/services entries for TreeFactory on the classpath
		// and instantiated lazily as the iterator advances.
		Iterator i = ServiceLoader.load(TreeFactory.class).iterator();
		while (i.hasNext()) {
			Object item = i.next();
			System.out.println("Found tree factory " + item);
			list.add(item);
		}
		return list;
	}
}
