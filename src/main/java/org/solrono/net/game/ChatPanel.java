/*
 * A Swing chat panel that shows a read-only, styled message log above a one-line input field, and
 * can also paint recent chat lines straight onto a Graphics. actionPerformed is the entry point:
 * typed text goes to GameSettings, while server, player and own-player events are appended to the
 * log through the addMessage variants. The two-String addMessage and addOwnMessage also record
 * each line in the messages Vector, which drawMessageArea reads. setupInterface must run before
 * any message is added, because it creates messageArea, registers the named styles and sets
 * lastTime through addTimeStamp.
 */
package org.solrono.net.game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.solrono.doc.ErrorDialog;
import org.solrono.doc.panel.StandardPanel;
import org.solrono.game.Game;

public class ChatPanel extends StandardPanel implements ActionListener {
	protected JTextField messageField;
	protected JTextPane messageArea;
	protected Font defaultFont = new Font(null, Font.PLAIN, 12);
	protected GameSettings settings;
	protected Vector messages = new Vector();
	/**
	 * Time of the last timestamp line. Incoming and own messages compare it with the current time
	 * and insert a new stamp after a gap of more than 120000 ms (two minutes). It is non-null once
	 * setupInterface has run.
	 */
	protected Date lastTime;

	/**
	 * One recorded chat line; self marks the local player's own lines, which drawMessageArea
	 * right-aligns.
	 */
	public class Message {
		public String name, message;
		public boolean self = false;
		public Message(String name, String message, boolean self) {
			this.name = name;
			this.message = message;
			this.self = self;
		}
	}
	
	public ChatPanel(int w, int h, GameSettings settings) {
		super(w, h);
		this.settings = settings;
		setupInterface();
	}

	/**
	 * Sets the colour on the default StyleContext's "default" style, which the document's
	 * "regular" style inherits from. It then reapplies that style over the whole text with replace
	 * set to false, so existing bold or size attributes are kept. The extra 1 in the length also
	 * covers the document's final implicit newline.
	 */
	public void setTextColor(Color c) {
		Style def = StyleContext.getDefaultStyleContext().getStyle("default");
		StyledDocument document = messageArea.getStyledDocument();
		
		StyleConstants.setForeground(def, c);
		document.setCharacterAttributes(0, document.getLength() + 1, def, false);
	}
	
	public void setupInterface() {
		super.setupInterface();

		messageArea = new JTextPane();
		messageArea.setEditable(false);
		messageArea.setFont(defaultFont);
		addStylesToDocument(messageArea.getStyledDocument());
		// addMessage appends its own "\n", so this hint is followed by an empty line. The "italic"
		// style exists only because addStylesToDocument ran on the line before.
		addMessage("Enter messages below\n", messageArea.getStyledDocument().getStyle("italic"), StyleConstants.ALIGN_CENTER);

		addTimeStamp();
		
		// c and gridBag are inherited layout helpers. A weight of 1 in both directions lets the
		// scroll pane take all spare space.
		c.insets = new Insets(2, 2, 2, 2);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = c.weighty = 1.0;
		JScrollPane chatPane = 
			new JScrollPane(messageArea,
					  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); 
		gridBag.setConstraints(chatPane, c);
		add(chatPane);

		// A vertical weight of 0 keeps the input field at its own height while the log grows.
		c.weighty = 0.0;
		messageField = createTextField(0);
		messageField.addActionListener(this);
		messageField.setFont(defaultFont);
	}

	// Add the necessary styles to a StyledDocument
	protected void addStylesToDocument(StyledDocument doc) {
		Style def = StyleContext.getDefaultStyleContext().getStyle("default");
		Style reg = doc.addStyle("regular", def);
		Style s = doc.addStyle("italic", reg);
		StyleConstants.setItalic(s, true);
		s = doc.addStyle("bold", reg);
		StyleConstants.setBold(s, true);
		s = doc.addStyle("small", reg);
		StyleConstants.setFontSize(s, 10);
		s = doc.addStyle("large", reg);
		StyleConstants.setFontSize(s, 16);
	}

	protected void addMessage(String msg, Style style) {
		StyledDocument doc = messageArea.getStyledDocument();
		try {
			doc.insertString(doc.getLength(), msg + "\n", style);
		} catch (BadLocationException ble) {
			ErrorDialog.showError(ble, "Couldn't insert message into chat panel.");
		}
		// Moving the caret to the last character scrolls the pane to the newest line. This happens
		// even when the insert failed and the error dialog was shown.
		messageArea.setCaretPosition(messageArea.getDocument().getLength()-1);
	}

	protected void addMessage(String msg, Style defaultStyle, int align) {
		StyledDocument doc = messageArea.getStyledDocument();
		Style oldStyle = doc.getLogicalStyle(doc.getLength());
		Style alignedStyle = defaultStyle;
		
		// Alignment is a paragraph attribute, so it is applied through the logical style at the
		// end of the text. setAlignment writes into the passed style object itself, not a copy.
		StyleConstants.setAlignment(alignedStyle, align);
		doc.setLogicalStyle(doc.getLength(), alignedStyle);

		try {
			doc.insertString(doc.getLength(), msg + "\n", alignedStyle);
		} catch (BadLocationException ble) {
			ErrorDialog.showError(ble, "Couldn't insert message into chat panel.");
		}
		// Restoring the earlier logical style keeps later paragraphs from inheriting this
		// alignment.
		doc.setLogicalStyle(doc.getLength(), oldStyle);
		messageArea.setCaretPosition(messageArea.getDocument().getLength()-1);
	}
	
	/**
	 * Each call records the line with self set to false. It then appends the name in bold,
	 * followed by the text in the regular style.
	 */
	protected void addMessage(String username, String message) {
		
		if(new Date().getTime() - lastTime.getTime() > 120000)
			addTimeStamp();
		
		messages.add(new Message(username, message, false));
		StyledDocument doc = messageArea.getStyledDocument();
		try {
			doc.insertString(doc.getLength(), username + " ", doc.getStyle("bold"));
			doc.insertString(doc.getLength(), message + "\n", doc.getStyle("regular"));
		} catch (BadLocationException ble) {
			ErrorDialog.showError(ble, "Couldn't insert message into chat panel.");
		}
		messageArea.setCaretPosition(messageArea.getDocument().getLength()-1);
	}

	protected void addOwnMessage(String username, String message) {
		if(new Date().getTime() - lastTime.getTime() > 120000)
			addTimeStamp();
		
		messages.add(new Message(username, message, true));

		StyledDocument doc = messageArea.getStyledDocument();
		Style oldStyle = doc.getLogicalStyle(doc.getLength());
		// The right alignment goes on a copy of the current logical style, so the stored style
		// stays unchanged. The text is inserted before the name, so the name ends up at the right
		// edge.
		Style style = (Style)oldStyle.copyAttributes();
		StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
		doc.setLogicalStyle(doc.getLength(), style);
		try {
			doc.insertString(doc.getLength(), message, doc.getStyle("regular"));
			doc.insertString(doc.getLength(), " " + username + "\n", doc.getStyle("bold"));
		} catch (BadLocationException ble) {
			ErrorDialog.showError(ble, "Couldn't insert message into chat panel.");
		}
		doc.setLogicalStyle(doc.getLength(), oldStyle);
		messageArea.setCaretPosition(messageArea.getDocument().getLength()-1);
	}

	protected void addTimeStamp() {
		Date d = new Date();
		// Formats a short time in the default locale. addMessage appends a second newline after
		// it.
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
		addMessage(df.format(d) + "\n", messageArea.getStyledDocument().getStyle("small"), StyleConstants.ALIGN_CENTER);
		lastTime = d;
	}
	
	protected void addMessage(String username, String message, Font f) {
		// Styled text is not drawn in the pane font, so the font goes into styles of this message's own.
		StyledDocument doc = messageArea.getStyledDocument();
		// Styles added with a null name are unnamed, so each call builds fresh ones. bold inherits
		// this message's font from regular. This variant neither records the line nor checks for a
		// timestamp.
		Style regular = doc.addStyle(null, doc.getStyle("regular")), bold = doc.addStyle(null, regular);
		StyleConstants.setFontFamily(regular, f.getFamily());
		StyleConstants.setFontSize(regular, f.getSize());
		StyleConstants.setBold(regular, f.isBold());
		StyleConstants.setItalic(regular, f.isItalic());
		StyleConstants.setBold(bold, true);
		try {
			doc.insertString(doc.getLength(), username + ": ", bold);
			doc.insertString(doc.getLength(), message + "\n", regular);
		} catch (BadLocationException ble) {
			ErrorDialog.showError(ble, "Couldn't insert message into chat panel.");
		}
		messageArea.setCaretPosition(messageArea.getDocument().getLength()-1);
	}
	
	public void actionPerformed(ActionEvent ev) {
		// The event source carries the payload: the input field itself for typed text, a String
		// for server text, or a Player for the other two commands.
		if(ev.getSource() == messageField) {
			// The field is cleared only when settings accepts the text, so rejected input stays
			// for editing.
			if(settings.setMessage(messageField.getText()))
				messageField.setText("");
		} else if(ev.getActionCommand() == "SERVERMESSAGE") {
			// serverName is used when it is non-null and non-empty; otherwise serverStr is used.
			String servMesg = settings.serverStr; // Default
			if(settings.serverName != null && !settings.serverName.equals(""))
				servMesg = settings.serverName;
			addMessage(servMesg, (String)ev.getSource());
		} else if(ev.getActionCommand() == "ADDMESSAGE") {
			Player player = (Player)ev.getSource();
			addMessage(player.getName(), player.getMessage());
		} else if(ev.getActionCommand() == "ADDOWNMESSAGE") {
			Player self = (Player)ev.getSource();
			addOwnMessage(self.getName(), self.getMessage());
		}
	}

	public Dimension getMinimumSize() {
		// minSize is inherited. The height here fits only the input field plus 4 pixels.
		return new Dimension(minSize.width-4, 4 + messageField.getHeight());
	}
	
	public Dimension getPreferredSize() {
		return minSize;
	}

	public JTextPane getMessageArea() {
		return this.messageArea;
	}
	
	/**
	 * Paints recorded messages newest first, moving down from y. It stops when the messages run
	 * out or y comes within 24 pixels of the bottom of the area. It returns the y after the last
	 * drawn line. An align value of 4 swaps which pair of anchor values is passed to
	 * Game.drawMessage.
	 */
	public int drawMessageArea(Graphics g, int x, int y, int w, int h, int align) {
		int top = y;
		int sndalign = 1;
		int fstalign = 7;
		
		if (align == 4) {
			sndalign = 3;
			fstalign = 5;
		}
		
		Font serifBold = new Font("Serif", Font.BOLD, 12);
		Font serifPlain = new Font("Serif", Font.PLAIN, 12);

		Color oldColor = g.getColor();
		int alpha = 0;

		for (int i = messages.size()-1; 
			 i >= 0 
				&& y < top + h - 24; 
			 i--) {

			Message m = (Message)messages.get(i);

			// Older messages fade out
			alpha = 255 - 255 * 14 * (messages.size()-1-i) / h;
			// Older lines drive the value below zero. Color accepts only 0 to 255, so the value is
			// clamped.
			if(alpha < 0)
				alpha = 0;

			g.setColor(new Color(oldColor.getRed(), 
								 oldColor.getGreen(), 
								 oldColor.getBlue(), 
								 alpha));

			Rectangle2D nameBox;
			// Own lines draw the name against the right edge x + w. The message is passed through
			// Game.trim to the width left over and anchored just left of the name. Other lines
			// draw the name at x, with the message right after it.
			if(m.self) {
				nameBox = Game.drawMessage(g, " " + m.name, 
										   serifBold, 
										   x + w, 
										   y, 
										   sndalign);

				Game.drawMessage(g, Game.trim(m.message, g, 
											  serifPlain, 
											  (int)(w - nameBox.getWidth())), 
								 serifPlain, 
								 (int)(x + w - nameBox.getWidth()), 
								 y, sndalign);
								 
			} else {
				nameBox = Game.drawMessage(g, m.name + ": ", serifBold, x, y, fstalign);

				Game.drawMessage(g, Game.trim(m.message, g,serifPlain, (int)(w - nameBox.getWidth())), serifPlain, (int)(x + nameBox.getWidth()), y, fstalign);
			}
			
			// Rows advance by the height of the drawn name box.
			y = (int) (y + nameBox.getHeight());
		}

		// Restores the caller's colour, which the fading loop replaced.
		g.setColor(oldColor);
		return y;
	}

}
