/*
 * Draws rectangular regions of a shared image. A sprite loaded from a path holds a PNG, and the
 * region constructor reuses another sprite's image with a source offset and size. Mode 0 draws the
 * region unflipped, clipped by hand to the screen; mode 1 draws it mirrored with drawRegion; any
 * other mode draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public int srcX;
    public int srcY;
    public int width;
    public int height;
    
    public Image image;

    public Sprite(String path)
    {
        try
        {
            image = Image.createImage(path + ".png");
        }
        catch (Exception err)
        {
            System.out.println("Error loading png: " + path + ".png");
        }
    }

    public Sprite(int sourceX, int sourceY, int width, int height, Sprite source)
    {
        srcX = sourceX;
        srcY = sourceY;
        this.width = width;
        this.height = height;
        image = source.image;
    }


    public final void draw(Graphics g, int destX, int destY, int mode)
    {
        drawWithMode(g, destX, destY, mode, width);
    }


    /**
     * No sheet has palettes, so a palette override draws the region as it is.
     */
    public final void draw(Graphics g, int destX, int destY, int mode, int pal)
    {
        draw(g, destX, destY, mode);
    }


    public final void drawWithMode(Graphics g, int destX, int destY, int mode, int w)
    {
        int origX = srcX;
        int origY = srcY;
        int actualHeight;
        int actualWidth;
        
        switch (mode)
        {
        
            case 0:
            {

                // This image position puts source point (srcX, srcY) at the destination. It is
                // taken before trimming, so an off-screen edge cuts the region instead of shifting
                // it: destX -4 with w 16 leaves 12 visible pixels from x 0.
                int imageX = destX - origX;
                int imageY = destY - origY;
                actualWidth = w;
                
                if (destX < 0)
                {
                    actualWidth += destX;
                    destX = 0;
                }
                if (destX + actualWidth >= Screen.width)
                {
                    actualWidth = Screen.width - destX;
                }
                if (actualWidth <= 0)
                {
                    return;
                }
                actualHeight = height;
                if (destY < 0)
                {
                    actualHeight += destY;
                    destY = 0;
                }
                if (destY + actualHeight >= Screen.height)
                {
                    actualHeight = Screen.height - destY;
                }
                if (actualHeight <= 0)
                {
                    return;
                }
                g.setClip(destX, destY, actualWidth, actualHeight);
                g.drawImage(image, imageX, imageY, 0);
                // The clip is reset to the full screen, not to the caller's clip.
                g.setClip(0, 0, Screen.width, Screen.height);

                break;
            }
             
            case 1:
            {
                // Transform 2 is the MIDP mirror transform and anchor 20 is TOP|LEFT. This mode
                // draws to Screen.graphics rather than g and does no screen trimming.
                Screen.graphics.drawRegion(image, origX, origY, w, height, 2, destX, destY, 20);
                break;
            }
        }
    }


}
