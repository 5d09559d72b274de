/*
 * Holds one menu screen, turns its keys into ids and draws it. addItem fills items, and a kind 4
 * item also wraps its text into lines; from then until reset, select scrolls those lines instead
 * of moving the highlight, and draw shows them in place of the items. draw paints the picture, the
 * header, the body and the two softkey labels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A menu screen: the panel picture, a header, lines to pick (kind 2) or one long text
 * (kind 4, wrapped and scrolled), and the two softkey labels.
 */
public class Menu {
	private static final int PAPER = 0xFFFFFF;
	private static final int HIGHLIGHT = 0xF0C040;
	private GameCanvas canvas;
	private int width;
	private int height;
	/**
	 * Each item is {text, {id, kind, x}}.
	 */
	private Vector items = new Vector();
	/**
	 * Set only by a kind 4 item; while it is set, select and draw work on the wrapped text.
	 */
	private StringBuffer[] lines;
	private int scroll;
	private String header;
	private String buttonText;
	private String backText;
	/**
	 * Stays -1 until setBackItem, so back answers -1 on a menu without a back item.
	 */
	private int backId = -1;
	private Image image;
	// The highlighted line.
	public int selection;

	public Menu(GameCanvas canvas, int width, int height) {
		this.canvas = canvas;
		this.width = width;
		this.height = height;
	}

	// x moves the line off the centre.
	public void addItem(String text, int id, int kind, int x) {
		items.addElement(new Object[] { text, new int[] { id, kind, x } });
		if (kind == 4) {
			// A later kind 4 item replaces the lines of an earlier one.
			lines = canvas.wrapText(new StringBuffer(text), width - 8, 1);
		}
	}

	public void addItem(String text, int id, int kind) {
		addItem(text, id, kind, 0);
	}

	// The left softkey's label: that key picks the highlighted line, as fire does.
	public void addButton(String text, int id) {
		buttonText = text;
	}

	public void setBackItem(String text, int id) {
		backText = text;
		backId = id;
	}

	public void setHeader(String text) {
		header = text;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setText(String text, int id) {
		for (int i = 0; i < items.size(); i++) {
			Object[] item = (Object[]) items.elementAt(i);
			// Every item with that id takes the text, not only the first.
			if (((int[]) item[1])[0] == id) {
				item[0] = text;
			}
		}
	}

	public void reset() {
		items.removeAllElements();
		// Header, picture, softkey labels and back item outlive reset.
		lines = null;
		scroll = 0;
		selection = 0;
	}

	private int lineHeight() {
		return canvas.getFontHeight(1) + 2;
	}

	private int top() {
		return header == null ? 4 : canvas.getFontHeight(0) + 10;
	}

	private int textRows() {
		// Rows between the top and the softkey line, e.g. height 160, top 4 and line height 12
		// give (160 - 4 - 12 - 2) / 12 = 11.
		return (height - top() - lineHeight() - 2) / lineHeight();
	}

	// Answers the id of the line that fire picks, the back item's id on back, else -1.
	public int select(int action) {
		// Back is tested first, so it works in text mode too.
		if (action == 6) {
			return backId;
		}
		// In text mode fire picks nothing and falls through to -1; scrolling down stops once the
		// last line is on the bottom row.
		if (lines != null) {
			if (action == 1 && scroll > 0) {
				scroll--;
			} else if (action == 2 && scroll + textRows() < lines.length) {
				scroll++;
			}
		} else if (action == 1 && selection > 0) {
			selection--;
		} else if (action == 2 && selection < items.size() - 1) {
			selection++;
		} else if (action == 0 && selection < items.size()) {
			// On an empty menu the size test above keeps fire at -1 rather than reading past the
			// end.
			return ((int[]) ((Object[]) items.elementAt(selection))[1])[0];
		}
		return -1;
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(PAPER);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			// The picture is centred on the whole screen and drawn first, so the text lies over
			// it.
			g.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
		if (header != null) {
			canvas.drawText(0, g, header, width / 2, 4, 1);
		}
		int y = top();
		if (lines != null) {
			for (int i = scroll; i < lines.length && i < scroll + textRows(); i++) {
				canvas.drawText(1, g, lines[i].toString(), 4, y, 0);
				y += lineHeight();
			}
		} else {
			// Item rows use font 0 and are 4 pixels taller than its glyphs; the highlight starts 2
			// pixels above the text and leaves 8 pixels free on each side.
			int rowHeight = canvas.getFontHeight(0) + 4;
			for (int i = 0; i < items.size(); i++) {
				Object[] item = (Object[]) items.elementAt(i);
				if (i == selection) {
					g.setColor(HIGHLIGHT);
					g.fillRect(8, y - 2, width - 16, rowHeight);
				}
				canvas.drawText(0, g, (String) item[0], width / 2 + ((int[]) item[1])[2], y, 1);
				y += rowHeight;
			}
		}
		int bottom = height - lineHeight() + 2;
		if (buttonText != null) {
			canvas.drawText(1, g, buttonText, 2, bottom, 0);
		}
		if (backText != null) {
			canvas.drawText(1, g, backText, width - 2, bottom, 3);
		}
	}
}
