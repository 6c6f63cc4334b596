package org.solrono.net.game;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * The players, mirrored in listModel for the lists that show them. The model follows on the
 * event thread, as changes arrive from network threads.
 */
public class PlayerVector extends Vector {
	public DefaultListModel listModel = new DefaultListModel();

	// -1 when no player has this name and location
	public synchronized int indexOf(String name, String location) {
		// Synchronized, so the list does not change during the search.
		for (int i = 0; i < size(); i++)
			if (((Player)get(i)).getName().equals(name) && ((Player)get(i)).getLocation().equals(location))
				return i;

		return -1;
	}

	public synchronized boolean add(Object o) {
		super.add(o);
		// The model catches up later, in the same order as the vector changes, so it may lag
		// behind briefly.
		SwingUtilities.invokeLater(() -> listModel.addElement(o));
		return true;
	}

	public synchronized void insertElementAt(Object o, int index) {
		super.insertElementAt(o, index);
		SwingUtilities.invokeLater(() -> listModel.insertElementAt(o, index));
	}

	public synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
		// The index is captured now; because model updates run in order, the model then has the
		// same element at that index.
		SwingUtilities.invokeLater(() -> listModel.removeElementAt(index));
	}

	public synchronized void removeAllElements() {
		super.removeAllElements();
		SwingUtilities.invokeLater(() -> listModel.removeAllElements());
	}
}
