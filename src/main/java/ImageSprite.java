/*
 * Holds an image together with the vertical span it covers, from y to yEnd.
 */
import javax.microedition.lcdui.Image;

final class ImageSprite {

	public Image    image;
	public int      y;
	public int      yEnd;

	public ImageSprite(Main midlet, Image image, int y, int height)
	{
		this.image = image;
		this.y = y;
		this.yEnd = y + height;
	}

}
