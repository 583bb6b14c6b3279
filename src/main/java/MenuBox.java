/*
 * Holds lines of text with their font, color, alignment and the vertical span they cover.
 */
import javax.microedition.lcdui.Font;

final class MenuBox {

	public String[] lines;
	public Font font;
	public int color;
	public int y;
	public int yEnd;
	public int align;

	public MenuBox(Main midlet, String[] lines,
	Font font, int color, int y, int align)
	{
		this.lines = lines;
		this.font = font;
		this.color = color;
		this.y = y;
		// Each line takes the font height plus 2, so three lines in a 12-pixel font end at y + 42.
		this.yEnd = y + (font.getHeight() + 2) * lines.length;
		this.align = align;
	}

}
