/*
 * A full-screen canvas that paints by storing its Graphics in a static field and calling
 * GameMain.paint(). It forwards input to GameLib: key presses and releases go through the locked
 * key queue, while pointer events and show/hide notifications write GameLib's static fields
 * directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas
{
    public static int width;
    public static int height;
    public static Graphics graphics;
    
    public Screen()
    {
        setFullScreenMode(true);
    }


    private static void renderGame()
    {
        GameMain.paint();
    }
    
    /**
     * Painting is forced synchronously, so paint() has run and graphics is set before this
     * returns.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
    

    public final void paint(Graphics g)
    {
        // graphics keeps the latest paint's Graphics, which drawText() and GameLib.run() also draw
        // through.
        graphics = g;
        renderGame();
    }
    

    /**
     * Draws with drawRGB with alpha on, so the top byte of c sets opacity: 0x80000000 draws
     * half-transparent black. One row buffer of w pixels is drawn h times.
     */
    public static final void fillRect(Graphics g, int x, int y, int w, int h, int c)
    {
        int i;
        int buf[] = new int[w];
        for (i = buf.length - 1; i >= 0; i--)
        {
            buf[i] = c;
        }
        for (i = h - 1; i >= 0; i--)
        {
            g.drawRGB(buf, 0, w, x, y + i, w, 1, true);
        }
    }
    
    /**
     * Returns platformRequest's result, true when the MIDlet must exit before the request is
     * handled, or false on any exception.
     */
    public static boolean openUrl(String url)
    {
        boolean ok = false;
        try
        {
            ok = GameLib.instance.platformRequest(url);
        } 
        catch (Exception ex) { }
        
        return ok;
    }
    
    public final void keyPressed(int keyCode)
    {
        GameLib.queueKeyEvent(keyCode, true);
    }

    public final void keyReleased(int keyCode)
    {
        GameLib.queueKeyEvent(keyCode, false);
    }
    
    public final void pointerPressed(int x, int y)
    {
        GameLib.pointerX = x;
        GameLib.pointerY = y;
        GameLib.pointerPressed = true;
    }

    public final void pointerDragged(int x, int y)
    {
        GameLib.pointerX = x;
        GameLib.pointerY = y;
    }
    
    public final void pointerReleased(int x, int y)
    {
        GameLib.pointerPressed = false;
        GameLib.pointerX = x;
        GameLib.pointerY = y;
    }
    
        public final void showNotify()
        {
            GameLib.paused = false;
        }

        public final void hideNotify()
        {
            GameLib.paused = true;
            GameMain.resetInput(); 
        }
        
}
