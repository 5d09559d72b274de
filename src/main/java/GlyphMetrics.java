// Where one glyph stands in a font sheet, and how wide it is.
public class GlyphMetrics {
	public byte srcX;
	public byte srcY;
	public byte width;
}
