/*
 * Draws upper-cased text from up to three glyph strips, each an image with its glyphs side by side
 * and a table of the characters it holds and their widths. load() fills parallel per-strip arrays
 * of characters, widths and x offsets. renderText() and getTextWidth() walk the text the same way,
 * taking each character from the first loaded strip that has it, so a measured width matches the
 * drawn advance. With useSystemFont set, the device default font is used instead.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont
{

    private Image[] glyphImages;
    /**
     * Left edge of each glyph in its strip image, a running sum of the widths before it: widths 5
     * and 7 give 0, 5, 12.
     */
    private int[][] glyphX;
    private byte[][] glyphWidths;
    public String[] glyphChars;
    /**
     * Pixels added after each glyph and each space; it is read per table, so the last strip read
     * sets it for all strips.
     */
    private int spacing = 0;
    private int loadedCount = 0;
    
    public boolean useSystemFont = false;

    /**
     * Loads up to three strips, font_0 to font_2, each a PNG with a .bin table of glyph strings
     * and widths. A strip that fails is skipped, and loadedCount counts only full table reads, so
     * a failure in strip 0 shifts the later ones down: the loaded strips fill slots 0 up.
     */
    public final void load(MIDlet midlet, String resourcePath)
    {
        if (useSystemFont) return;
        
        
        loadedCount = 0;
        glyphChars = new String[3];
        glyphImages = new Image[3];
        glyphX = new int[3][];
        glyphWidths = new byte[3][];
        
        for (int i = 0; i < glyphImages.length; i++)
        {
            try {
                glyphImages[loadedCount] = Image.createImage(resourcePath + ("font_" + i) + ".png");
                StringBuffer sb = new StringBuffer();
                DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath + ("font_" + i) + ".bin"));
                try
                {
                    byte count = dis.readByte();
                    spacing = dis.readByte();
                    
                    glyphX[loadedCount] = new int[count + 1];
                    glyphWidths[loadedCount] = new byte[count + 1];

                    for (int j = 0; j < count; j++)
                    {
                        // Each table entry is a UTF string, so glyph indexes line up with the
                        // width arrays only when every entry is one character.
                        sb.append(dis.readUTF());
                        glyphWidths[loadedCount][j] = dis.readByte();
                        glyphX[loadedCount][j + 1] = glyphX[loadedCount][j] + glyphWidths[loadedCount][j];
                    }
                    
                    glyphChars[loadedCount] = sb.toString();
                    loadedCount++;
                }
                catch (Exception ex) {}
                dis.close();
            }
            catch (Exception err)
            {
            }
        }
    }


    public final void drawText(String text, int x, int y, int paintProps)
    {
        renderText(Screen.graphics, text, x, y, paintProps);
    }


    public final void renderText(Graphics g, String text, int x, int y, int paintProps)
    {
        if (useSystemFont)
        {
            try
            {
                g.drawString(text, x, y, paintProps);
            }
            catch (Exception err) { }
            
            return;
        }
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();



        // paintProps holds MIDP anchor bits. HCENTER (1) and RIGHT (8) move x left by half or all
        // of the text width. VCENTER (2) and BOTTOM (32) move y up by half or all of the font
        // height. A 40-pixel text centred on 120 starts at 100.
        if ((paintProps & 0x1) == 1)
        {
            x -= getTextWidth(text) >> 1;
        }
        if ((paintProps & 0x8) == 8)
        {
            x -= getTextWidth(text);
        }
        if ((paintProps & 0x2) == 2)
        {
            y -= getFontHeight() >> 1;
        }
        if ((paintProps & 0x20) == 32)
        {
            y -= getFontHeight();
        }
        if (y + getFontHeight() < 0 || y >= Screen.height)
        {
            return;
        }
        
        
        int i = 0;
        int posX = x;
        text = text.toUpperCase();
        
        
        for (i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) != 32)
            {
                for (int fontIdx = 0; fontIdx < loadedCount; fontIdx++)
                {
                    // Strips are searched in load order and the first hit wins; a character in no
                    // strip draws nothing and does not advance posX.
                    int glyphIndex = glyphChars[fontIdx].indexOf(text.charAt(i));
                    if (glyphIndex != -1)
                    {
                        // Clip to this glyph's cell, then draw the whole strip shifted left by the
                        // glyph's offset so only that glyph shows, then restore the caller's clip.
                        g.clipRect(posX, y, glyphWidths[fontIdx][glyphIndex], glyphImages[fontIdx].getHeight());
                        g.drawImage(glyphImages[fontIdx], posX - glyphX[fontIdx][glyphIndex], y, 20);
                        g.setClip(clipX, clipY, clipW, clipH);
                        
                    
                        posX += glyphWidths[fontIdx][glyphIndex];
                        posX += spacing;
                        break;
                    }
                }
            } 
            else
            {
                // A space advances by the width of strip 0's first glyph plus spacing.
                posX += glyphWidths[0][0];
                posX += spacing;
            }
        }
    }


    public final int getFontHeight()
    {
        if (useSystemFont)
        {
            return Font.getDefaultFont().getHeight();
        }
        return glyphImages[0].getHeight();
    }


    public final int getTextWidth(String text)
    {
        if (useSystemFont)
        {
            return Font.getDefaultFont().stringWidth(text);
        }
        
        int totalLength = 0;
        int i = 0;
        text = text.toUpperCase();
        
        for (i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) != 32)
            {
                for (int fontIdx = 0; fontIdx < loadedCount; fontIdx++)
                {
                    int glyphIndex = glyphChars[fontIdx].indexOf(text.charAt(i));
                    if (glyphIndex != -1)
                    {
                        totalLength += glyphWidths[fontIdx][glyphIndex];
                        // Spacing also follows the last character: "AB" with widths 5 and 7 and
                        // spacing 1 measures 14.
                        totalLength += spacing;
                        break;
                    }
                }
            } 
            else
            {
                totalLength += glyphWidths[0][0];
                totalLength += spacing;
            }
        }
        
        return totalLength;
    }





}
