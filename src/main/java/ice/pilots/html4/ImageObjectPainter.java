/*
 * Paints an AWT Image inside an ObjectBox and observes its loading. imageUpdate tracks progress:
 * first size information reflows the box, errors switch draw to a small placeholder with a red
 * cross, and frame or full completion records completedImage and requests repaints. A full load
 * also dispatches a LOAD DOM event. getWidth and getHeight cache the natural size once known,
 * while setSize forces a drawn size that scales the image when it differs. setImage resets all
 * this state and relays out the box if one has been set.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

class ImageObjectPainter implements ObjectPainter, ImageObserver
{
	private ObjectBox box;
	private Image image;

	/**
	 * Last image seen complete or on a finished frame; draw paints it under the current image
	 * while a newer one is still loading.
	 */
	private Image completedImage;

	/**
	 * -1 means not yet known; getWidth and getHeight keep asking the image until AWT reports a
	 * size.
	 */
	private int iwidth = -1;
	private int iheight = -1;

	private boolean flagError = false;
	private boolean flagDone = false;

	/**
	 * -1 means no forced size; both values are set together by setSize.
	 */
	private int forcedWidth = -1;
	private int forcedHeight = -1;

	static final int NOTFOUND_WIDTH = 10;
	static final int NOTFOUND_HEIGHT = 10;

	ImageObjectPainter(Image image)
	{
		this.image = image;
	}

	void setImage(Image im)
	{
		this.image = im;
		// The new image has its own size and state, so the box is laid out again for it.
		iwidth = iheight = -1;
		flagError = flagDone = false;
		// prepareImage returns true when the image is already fully prepared, so it can serve as
		// completedImage at once.
		if (Toolkit.getDefaultToolkit().prepareImage(im, -1, -1, this))
		{
			this.completedImage = im;
		}
		if (box != null)
		{
			box.invalidate();
			box.reqReflow();
		}
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void setBox(ObjectBox box)
	{
		this.box = box;
	}

	@Override
	public ObjectBox getBox()
	{
		return box;
	}

	@Override
	public void setSize(int width, int height)
	{
		this.forcedWidth = width;
		this.forcedHeight = height;
	}

	@Override
	public int getWidth()
	{
		// With no image, the forced width is reported, or the 10-pixel placeholder width when none
		// is forced. Image.getWidth returns -1 until the width is known, so the cache stays -1 and
		// is asked again on the next call.
		if (image == null)
		{
			if (forcedWidth < 0)
				return NOTFOUND_WIDTH;
			return forcedWidth;
		}
		else
		{
			if (iwidth < 0)
			{
				iwidth = image.getWidth(this);
			}
			return iwidth;
		}
	}

	@Override
	public int getHeight()
	{
		if (image == null)
		{
			if (forcedHeight < 0)
				return NOTFOUND_HEIGHT;
			return forcedHeight;
		}
		else
		{
			if (iheight < 0)
			{
				iheight = image.getHeight(this);
			}
			return iheight;
		}
	}

	@Override
	public void setForeground(Color color)
	{
	}

	@Override
	public void setBackground(Color color)
	{
	}

	@Override
	public void draw(Graphics g)
	{
		if (image == null || flagError)
		{
			g.setColor(Color.white);
			// The placeholder cross is always drawn at the fixed 10×10 size; a forced size only
			// adds the gray frame.
			g.fillRect(0, 0, NOTFOUND_WIDTH - 1, NOTFOUND_HEIGHT - 1);

			if (forcedWidth > 0 && forcedHeight > 0)
			{
				g.setColor(Color.gray);
				g.draw3DRect(0, 0, forcedWidth - 1, forcedHeight - 1, false);
			}
			g.setColor(Color.red);
			g.drawLine(2, 2, NOTFOUND_WIDTH - 3, NOTFOUND_HEIGHT - 3);
			g.drawLine(2, NOTFOUND_HEIGHT - 3, NOTFOUND_WIDTH - 3, 2);
		}
		else
		{
			// The completed image is drawn first with no observer, then the current image over it
			// with this observer, so partly loaded pixels cover the old picture.
			if (completedImage != null && completedImage != image)
			{
				if (forcedWidth >= 0 && forcedHeight >= 0 && (forcedWidth != iwidth || forcedHeight != iheight))
					g.drawImage(completedImage, 0, 0, forcedWidth, forcedHeight, null);
				else
					g.drawImage(completedImage, 0, 0, null);
			}

			if (forcedWidth >= 0 && forcedHeight >= 0 && (forcedWidth != iwidth || forcedHeight != iheight))
				g.drawImage(image, 0, 0, forcedWidth, forcedHeight, this);
			else
				g.drawImage(image, 0, 0, this);
		}
	}

	@Override
	public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height)
	{
		try
		{
			CSSBox box = this.box;

			// Updates for a replaced image, or any update before a box is set, change nothing.
			// Returning false stops them once loading has ended or failed, and true keeps them
			// coming.
			if (image != this.image || box == null)
			{
				if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR
						| ImageObserver.ALLBITS)) != 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}

			if ((infoflags & (ImageObserver.ABORT | ImageObserver.ERROR)) != 0)
			{
				flagError = true;
				return false;
			}

			// Reflow is requested only while the size is still uncached and before completion, so
			// later size reports do not relayout again.
			if ((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0
					&& (iwidth < 0 || iheight < 0) && !flagDone)
			{
				box.invalidate();
				box.reqReflow();
			}

			// Returning false after ALLBITS tells AWT this observer needs no further updates for
			// the image.
			if ((infoflags & ImageObserver.ALLBITS) != 0)
			{

				DNode node = box.getDomNode();
				if (node != null)
				{
					DOMEvent event = new DOMEvent(DOMEvent.LOAD, node);
					node.doc.processEvent(event);

				}
				flagDone = true;
				box.reqRepaint();
				completedImage = this.image;
				return false;
			}
			else if ((infoflags & ImageObserver.FRAMEBITS) != 0)
			{
				flagDone = true;
				completedImage = this.image;
				if (box.cssLayout.doImageAnimation)
					box.reqRepaint();
			}
		}
		catch (Exception e)
		{
			// Any exception stops further notifications for this image.
			return false;
		}
		return true;
	}
}
