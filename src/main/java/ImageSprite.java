import javax.microedition.lcdui.Image;

final class ImageSprite {

	public Image    image;
	public int      x;
	public int      y;

	public ImageSprite(Main midlet, Image image, int x, int width)
	{
		this.image = image;
		this.x = x;
		this.y = x + width;
	}

}
