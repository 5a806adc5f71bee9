/*
 * Abstract panel that pairs a list of entries on the left with a stack of cards in the center, one
 * card per entry. Each card is built by the subclass's createNewCard and kept in card_hash under
 * its entry. Selecting a list entry shows its card, and addEntry, setModel and delete keep list,
 * cards and map in step and choose the visible card. The list and card area are hidden until
 * entries exist, and delete hides them again when the last entry goes; a toolbar carries the
 * delete action.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Kit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class OrderedCardPanel extends JPanel {
	public AbstractAction delete_action;
	public JToolBar toolbar = new JToolBar();
	public JMenuBar menubar = new JMenuBar();

	private JMenu edit_menu = new JMenu("Edit");

	protected final DynamicList part_list = new DynamicList();
	protected DynamicListModel model;

	public final CardPanel card_panel = new CardPanel();

	/**
	 * Lookups use the entry's equals and hashCode, so two equal entries share one key and the
	 * later card replaces the earlier in the map.
	 */
	private HashMap card_hash = new HashMap();

	public JScrollPane list_scrollpane = null;

	public JPanel main_panel = new JPanel();

	GridBagConstraints constraints = new GridBagConstraints();
	GridBagLayout gridbag = new GridBagLayout();

	public abstract Component createNewCard(Object pEntry);

	public DynamicListModel getModel() {
		return model;
	}

	public Component getSelectedItem() {
		return card_panel.getVisibleCard();
	}

	public Object[] getSelectedItems() {
		return part_list.getSelectedValues();
	}

	public void clear() {
		card_panel.clear();
		// Deleting from the last index down keeps every remaining index valid; with 3 entries the
		// loop deletes indexes 2, 1, 0.
		for (int i = model.getSize() - 1; i >= 0; i--) {
			model.delete(i);
		}
	}

	public OrderedCardPanel() {
		this(new ArrayList());
	}

	public void delete() {
		int list_index = part_list.getSelectedIndex();
		if (list_index >= 0) {
			Object entry = model.getElementAt(list_index);
			Component card = (Component) card_hash.get(entry);
			model.delete(list_index);
			card_panel.remove(card);

			// Selection moves to the entry that slid into the deleted index, else to the new last
			// entry: with 3 entries, deleting index 1 or index 2 both select index 1, and deleting
			// the only entry hides both panes.
			if (list_index < model.getSize()) {
				part_list.setSelectedIndex(list_index);
				Object next_entry = model.getElementAt(list_index);
				Component next_card = (Component) card_hash.get(next_entry);
				// The card is shown directly as well, so the view updates even if the selection
				// does not report a change.
				card_panel.showCard(next_card);
			} else if (model.getSize() > 0) {
				part_list.setSelectedIndex(list_index - 1);
				Object prev_entry = model.getElementAt(list_index - 1);
				Component prev_card = (Component) card_hash.get(prev_entry);
				card_panel.showCard(prev_card);
			} else {
				list_scrollpane.setVisible(false);
				card_panel.setVisible(false);
			}
		}
	}

	public OrderedCardPanel(List pList) {
		model = new DynamicListModel(pList);
		part_list.setModel(model);

		part_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events from an ongoing adjustment are skipped, and a null value means nothing is
				// selected, so the current card stays.
				if (!e.getValueIsAdjusting()) {
					Object entry = part_list.getSelectedValue();
					if (entry != null) {
						Component card = (Component) card_hash.get(entry);
						card_panel.showCard(card);
					}
				}
			}
		});

		ImageIcon delete_icon = new ImageIcon(ClassLoader
				.getSystemResource("toolbarButtonGraphics/general/Delete24.gif"));

		delete_action = new AbstractAction("Delete section", delete_icon) {
			public void actionPerformed(ActionEvent e) {
				try {
					// If assureUser throws, delete is not reached and the exception goes to
					// handleProgramException like any failure from delete itself.
					Kit.assureUser();
					delete();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};
		addAction(delete_action, "Delete");

		toolbar.setBorderPainted(false);

		list_scrollpane = new JScrollPane(part_list);
		list_scrollpane.setMinimumSize(new Dimension(75, 100));
		list_scrollpane.setMaximumSize(new Dimension(75, 500));
		list_scrollpane.setPreferredSize(new Dimension(100, 200));
		list_scrollpane.setVisible(false);
		card_panel.setVisible(false);

		JLabel banner = new JLabel("Entries ");
		banner.setFont(Kit.BOLD_FONT_14);

		setLayout(new BorderLayout());
		add(toolbar, BorderLayout.NORTH);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(list_scrollpane, BorderLayout.WEST);
		panel.add(card_panel, BorderLayout.CENTER);

		add(panel, BorderLayout.CENTER);
		// setModel must run after list_scrollpane exists, since it changes that pane's visibility;
		// it also builds cards for entries already in pList, and because it calls the abstract
		// createNewCard from this constructor, a subclass's implementation runs before that
		// subclass's own fields are initialized.
		setModel(model);

	}

	public void setModel(DynamicListModel pModel) {
		model = pModel;
		part_list.setModel(model);

		if (model.getSize() > 0) {
			list_scrollpane.setVisible(true);
			card_panel.setVisible(true);
			part_list.setModel(model);
			for (int i = 0; i < model.getSize(); i++) {
				Object entry = model.getElementAt(i);
				Component new_card = createNewCard(entry);
				card_panel.add(new_card);
				card_hash.put(entry, new_card);
			}
			// Every card is mapped before selecting, because the selection fires the listener,
			// which looks the card up in card_hash.
			part_list.setSelectedIndex(0);
		}
	}

	protected void addEntry(Object pNewEntry) {
		list_scrollpane.setVisible(true);
		card_panel.setVisible(true);
		model.add(pNewEntry);

		Component new_card = createNewCard(pNewEntry);
		card_panel.add(new_card);
		card_hash.put(pNewEntry, new_card);
		// Selecting the new last index makes the listener show the card that was just mapped.
		part_list.setSelectedIndex(model.getSize() - 1);
	}

	protected void addAction(AbstractAction pAction, String pTooltip) {
		// JToolBar.add builds a JButton from the action, so its icon and enabled state follow
		// pAction; border and margin are removed to keep it compact.
		JButton button = toolbar.add(pAction);
		button.setBorderPainted(false);
		button.setToolTipText(pTooltip);
		button.setMargin(new Insets(0, 0, 0, 0));
	}

}
