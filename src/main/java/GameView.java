import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game screen: the scene's title, its picture box (scene picture, panel, label, text box),
 * and below it the texts, the prompt and the list of choices, which scroll together; a message
 * over the scene; the softkey labels at the bottom. The script's commands fill it, GameCanvas
 * draws it and hands it the keys.
 */
public class GameView {
	public static GameCanvas canvas;
	public static String title;
	public static String subtitle;
	public static String hintText;
	public static Image loadingImage;

	public String statusText;
	public boolean statusVisible;
	public boolean loading;
	public boolean combineMode;
	public boolean bookMode;
	public int selectedId;
	public int useTargetId;
	public int scrollPos;

	private static final int PAPER = 0xFFFFFF;
	private static final int HIGHLIGHT = 0xF0C040;
	private int width;
	private int height;
	private int defaultBoxWidth;
	private int defaultBoxHeight;
	private boolean useTextCache;
	// The frame's pieces, as setLayer hands them: four corners (top-left, top-right,
	// bottom-left, bottom-right), then the top and bottom edge, then the side edge.
	private Vector layers = new Vector();
	private Image sprite;
	private Image panel;
	private String sceneTitle;
	private String label;
	private String prompt;
	private String message;
	private String boxText;
	private int boxX;
	private int boxId;
	private StringBuffer[] boxLines;
	private StringBuffer texts = new StringBuffer();
	private StringBuffer[] textLines;
	private int regionX;
	private int regionY;
	private int boxWidth;
	private int boxHeight;
	private Vector choices = new Vector();
	private Vector choiceNames = new Vector();
	private int selection;
	private boolean hidden;

	public GameView(int width, int height, int boxWidth, int boxHeight, boolean useTextCache) {
		this.width = width;
		this.height = height;
		defaultBoxWidth = boxWidth;
		defaultBoxHeight = boxHeight;
		this.useTextCache = useTextCache;
		open();
	}

	// level: where the piece goes; the game hands every piece of the message frame with 0.
	public void setLayer(int level, Image image) {
		layers.addElement(image);
	}

	public void setSprite(Image image) {
		sprite = image;
	}

	public void setPanel(Image image) {
		panel = image;
	}

	// A new game: nothing of the last one stays on the screen.
	public void open() {
		prepare();
		flush();
		combineMode = false;
		bookMode = false;
	}

	// The scene is ready: the loading status goes.
	public void clear() {
		loading = false;
		statusVisible = false;
	}

	// A fresh page for a scene: everything but the choices goes.
	public void prepare() {
		sceneTitle = null;
		label = null;
		prompt = null;
		message = null;
		boxText = null;
		boxLines = null;
		texts.setLength(0);
		textLines = null;
		sprite = null;
		panel = null;
		regionX = 0;
		regionY = canvas.getFontHeight(0) + 2;
		boxWidth = defaultBoxWidth;
		boxHeight = defaultBoxHeight;
		hidden = false;
	}

	// The choices go, and the list shows from its top; the texts stay.
	public void flush() {
		choices.removeAllElements();
		choiceNames.removeAllElements();
		selection = 0;
		scrollPos = 0;
	}

	// The book's page: the pictures and texts step aside for the list of entries.
	public void hide() {
		hidden = true;
		bookMode = true;
	}

	public void showAll() {
		hidden = false;
	}

	public void setTitle(String text) {
		sceneTitle = text;
	}

	// A text beside the picture, from x to the right edge; id names it, so that the same text
	// set again keeps its wrapped lines.
	public void setTextBox(int x, String text, int id) {
		if (id != boxId || boxText == null) {
			boxLines = null;
		}
		boxX = x;
		boxText = text;
		boxId = id;
	}

	public void addText(String text) {
		if (texts.length() > 0) {
			texts.append('\\');
		}
		texts.append(text);
		textLines = null;
	}

	public void showMessage(String text) {
		message = text;
	}

	// Where the picture box stands.
	public void setRegion(int x, int y) {
		regionX = x;
		regionY = y;
	}

	// How large the picture box is: the scene picture is cut to it.
	public void setBox(int boxWidth, int boxHeight) {
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
	}

	public void addChoice(int kind, String text, int id) {
		choices.addElement(new int[] { kind, id });
		choiceNames.addElement(text);
	}

	// The line above the choices; id is its text's number.
	public void setPrompt(String text, int id) {
		prompt = text;
	}

	// A caption on the foot of the picture box.
	public void showLabel(String text) {
		label = text;
	}

	// Combine mode: picking selectedId again looks at the item, picking useTargetId uses it here.
	public void setMark(int selectedId, int useTargetId) {
		this.selectedId = selectedId;
		this.useTargetId = useTargetId;
		combineMode = true;
	}

	private int lineHeight() {
		return canvas.getFontHeight(1) + 2;
	}

	private StringBuffer[] wrap(String text, int lineWidth) {
		return canvas.wrapText(new StringBuffer(text), lineWidth, 1);
	}

	private StringBuffer[] textLines() {
		if (hidden || texts.length() == 0) {
			return new StringBuffer[0];
		}
		if (textLines == null || !useTextCache) {
			textLines = wrap(texts.toString(), width - 4);
		}
		return textLines;
	}

	private int bodyTop() {
		return hidden ? regionY : regionY + boxHeight + 2;
	}

	private int bodyRows() {
		return (height - lineHeight() - bodyTop()) / lineHeight();
	}

	private int firstChoiceLine() {
		return textLines().length + (prompt != null ? 1 : 0);
	}

	public void drawFrame(Graphics g, int x, int frameWidth, int frameHeight) {
		int y = height - frameHeight;
		g.setColor(PAPER);
		g.fillRect(x, y, frameWidth, frameHeight);
		if (layers.size() < 6) {
			return;
		}
		Image edge = (Image) layers.elementAt(4);
		for (int i = 0; i < frameWidth; i += edge.getWidth()) {
			g.drawImage(edge, x + i, y, Graphics.TOP | Graphics.LEFT);
			g.drawImage(edge, x + i, height, Graphics.BOTTOM | Graphics.LEFT);
		}
		Image side = (Image) layers.elementAt(5);
		for (int i = 0; i < frameHeight; i += side.getHeight()) {
			g.drawImage(side, x, y + i, Graphics.TOP | Graphics.LEFT);
			g.drawImage(side, x + frameWidth, y + i, Graphics.TOP | Graphics.RIGHT);
		}
		g.drawImage((Image) layers.elementAt(0), x, y, Graphics.TOP | Graphics.LEFT);
		g.drawImage((Image) layers.elementAt(1), x + frameWidth, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage((Image) layers.elementAt(2), x, height, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage((Image) layers.elementAt(3), x + frameWidth, height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void draw(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(PAPER);
		g.fillRect(0, 0, width, height);
		int lineHeight = lineHeight();
		if (statusVisible) {
			canvas.drawText(1, g, statusText, width / 2, height / 2, 1);
		}
		if (loading) {
			return;
		}
		if (sceneTitle != null) {
			canvas.drawText(0, g, sceneTitle, width / 2, 1, 1);
		}
		if (!hidden) {
			g.setClip(regionX, regionY, boxWidth, boxHeight);
			if (sprite != null) {
				g.drawImage(sprite, regionX, regionY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, width, height);
			if (panel != null) {
				g.drawImage(panel, width - panel.getWidth(), regionY, Graphics.TOP | Graphics.LEFT);
			}
			if (boxText != null) {
				if (boxLines == null || !useTextCache) {
					boxLines = wrap(boxText, width - boxX);
				}
				for (int i = 0; i < boxLines.length; i++) {
					canvas.drawText(1, g, boxLines[i].toString(), boxX, regionY + i * lineHeight, 0);
				}
			}
			if (label != null) {
				canvas.drawText(1, g, label, regionX + boxWidth / 2, regionY + boxHeight - lineHeight, 1);
			}
		}
		StringBuffer[] lines = textLines();
		int first = firstChoiceLine();
		int total = first + choices.size();
		int y = bodyTop();
		int rows = bodyRows();
		for (int i = scrollPos; i < total && i < scrollPos + rows; i++) {
			String text;
			if (i < lines.length) {
				text = lines[i].toString();
			} else if (i < first) {
				text = prompt;
			} else {
				if (i - first == selection) {
					g.setColor(HIGHLIGHT);
					g.fillRect(0, y - 1, width, lineHeight);
				}
				text = (String) choiceNames.elementAt(i - first);
			}
			canvas.drawText(1, g, text, 2, y, 0);
			y += lineHeight;
		}
		if (message != null) {
			StringBuffer[] messageLines = wrap(message, width - 12);
			int frameHeight = (messageLines.length + 1) * lineHeight + 8;
			drawFrame(g, 0, width - 1, frameHeight);
			y = height - frameHeight + 4;
			for (int i = 0; i < messageLines.length; i++) {
				canvas.drawText(1, g, messageLines[i].toString(), 6, y, 0);
				y += lineHeight;
			}
			canvas.drawText(1, g, hintText, width / 2, y, 1);
		} else {
			canvas.drawText(1, g, title, 1, height - lineHeight + 2, 0);
			canvas.drawText(1, g, subtitle, width - 1, height - lineHeight + 2, 3);
		}
	}

	// Moving keys move the highlight, or scroll where it stands out of sight or at an end;
	// fire answers {kind, id} of the highlighted choice. A message on the screen takes the key.
	public int[] hitTest(int action) {
		if (message != null) {
			message = null;
			return null;
		}
		int count = choices.size();
		if (action == 0) {
			return count == 0 ? null : (int[]) choices.elementAt(selection);
		}
		int first = firstChoiceLine();
		int rows = bodyRows();
		int line = first + selection;
		boolean shown = line >= scrollPos && line < scrollPos + rows;
		if (action == 1 && shown && selection > 0) {
			selection--;
		} else if (action == 2 && shown && selection < count - 1) {
			selection++;
		} else {
			if ((action == 1 || action == 3) && scrollPos > 0) {
				scrollPos--;
			} else if ((action == 2 || action == 4) && scrollPos + rows < first + count) {
				scrollPos++;
			}
			return null;
		}
		line = first + selection;
		if (line < scrollPos) {
			scrollPos = line;
		} else if (line >= scrollPos + rows) {
			scrollPos = line - rows + 1;
		}
		return null;
	}
}
