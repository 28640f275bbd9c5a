/*
 * Wraps an Image, given directly or loaded by id, fetching Graphics for mutable images.
 */
import javax.microedition.lcdui.Image;

public final class ImageHolder
{
	Image image;
	
	public ImageHolder(Image image)
	{
		this.image = image;
		if(image.isMutable())
			image.getGraphics();
	}
	
	public ImageHolder(int id)
	{
		this(Storage.loadImage(id));
	}
}
