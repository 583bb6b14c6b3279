import javax.microedition.lcdui.Font;

final class MenuBox {

	public String[] items;
	public Font font;
	public int x;
	public int y;
	public int yEnd;
	public int width;

	public MenuBox(Main midlet, String[] items,
	Font font, int x, int y, int width)
	{
		this.items = items;
		this.font = font;
		this.x = x;
		this.y = y;
		this.yEnd = y + (font.getHeight() + 2) * items.length;
		this.width = width;
	}

}
