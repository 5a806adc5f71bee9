package com.renrevia.workbench.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel showing one of its cards at a time. Cards are added as components and shown by
 * reference.
 */
public class CardPanel extends JPanel {

	private final CardLayout layout = new CardLayout();

	private int counter;

	public CardPanel() {
		setLayout(layout);
	}

	/**
	 * Adds a card; the first card added is shown.
	 */
	public Component add(Component card) {
		// CardLayout needs a name per card. The counter is never reused, so names stay unique
		// after removals, and every add(Component) call goes through here.
		super.add(card, "card" + (counter++));
		return card;
	}

	/**
	 * Shows the card, if it is one of this panel's.
	 */
	public void showCard(Component card) {
		if (card == null)
			return;
		Component[] cards = getComponents();
		for (int i = 0; i < cards.length; i++) {
			// CardLayout steps through cards in component order, so index i is also the card's
			// place in the layout.
			if (cards[i] == card) {
				// CardLayout moves card by card from the first one
				layout.first(this);
				for (int j = 0; j < i; j++)
					layout.next(this);
				return;
			}
		}
	}

	/**
	 * The card shown, or null when there is none.
	 */
	public Component getVisibleCard() {
		Component[] cards = getComponents();
		for (int i = 0; i < cards.length; i++) {
			// CardLayout keeps only the shown card visible.
			if (cards[i].isVisible())
				return cards[i];
		}
		return null;
	}

	/**
	 * Removes every card.
	 */
	public void clear() {
		removeAll();
		// Needed after removeAll so the removed cards disappear from the screen.
		revalidate();
		repaint();
	}
}
