/*
 * Holds one animation for a sprite bank: a list of steps, each a set of sprites drawn at offsets,
 * read from a binary stream and played one step per draw call. readFrom must run first, since it
 * sets bank and parts, and GameMain.frameSets for that bank must already hold the sprites because
 * readFrom reads their sizes. drawFrame draws a step, recomputes its bounds into minX, minY, width
 * and height, and returns the next step index, wrapping to 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrame
{

    /**
     * Header byte: its high bit means two signed origin bytes follow, and its low 7 bits give the
     * step count. Each step starts with a byte whose high bit makes it an alias of the step named
     * in its low 7 bits; otherwise that byte is a sprite count, followed by x, y and
     * sprite-reference shorts per sprite. The reference's low 15 bits index the bank and its high
     * bit is passed to the draw call. Bounds are taken from step 0 only.
     */
    public final void readFrom(byte bnk, DataInputStream dis)
        throws IOException
    {
        int len = dis.readUnsignedByte();
        bank = bnk;
        if((len & 0x80) != 0)
        {
            originX = dis.readByte();
            originY = dis.readByte();
            len &= 127;
        }
        parts = new short[len][];
        minY = minX = 32767;
        height = width = -32768;
        for(int i = 0; i < len; i++)
        {
            int n2;
            if(((n2 = dis.readUnsignedByte()) & 0x80) != 0)
            {
                // a single entry refers to another part by index
                parts[i] = new short[1];
                parts[i][0] = (short)(n2 & 127);
            } else
            {
                parts[i] = new short[n2 *= 3];
                for(int j = 0; j < n2; j += 3)
                {
                    short sx = (parts[i][j] = dis.readShort());
                    short sy = (parts[i][j + 1] = dis.readShort());
                    short sf = (parts[i][j + 2] = dis.readShort());
                    Sprite o = GameMain.frameSets[bank][sf & 0x7fff];
                    if(i == 0)
                    {
                        if(sx < minX)
                            minX = sx;
                        if(sy < minY)
                            minY = sy;
                        if(sx + o.width > width)
                            width = (short)(sx + o.width);
                        if(sy + o.height > height)
                            height = (short)(sy + o.height);
                    }
                }

            }
        }

        width -= minX;
        height -= minY;
    }

    public final int draw(Graphics g, int x, int y, int fi)
    {
        return drawFrame(g, x, y, fi, -1);
    }

    public final int drawFrame(Graphics g, int x, int y, int fi, int palOverride)
    {
        if(fi < 0)
            fi = 0;
        short part[];
        int nElem;
        // A single-entry step is an alias, drawn from the step it names.
        if((nElem = (part = parts[fi]).length) == 1)
            nElem = (part = parts[part[0]]).length;
        minY = minX = 32767;
        height = width = -32768;
        for(int i = 0; i < nElem; i += 3)
        {
            short sx = part[i];
            short sy = part[i + 1];
            short sf = part[i + 2];
            Sprite o = GameMain.frameSets[bank][sf & 0x7fff];
            // Bounds are recomputed even when GameLib.renderFrame turns drawing off.
            if(GameLib.renderFrame)
                if(palOverride != -1)
                    o.draw(g, x + sx, y + sy, (sf & 0x8000) >> 15, palOverride);
                else
                    o.draw(g, x + sx, y + sy, (sf & 0x8000) >> 15);
            if(sx < minX)
                minX = sx;
            if(sy < minY)
                minY = sy;
            if(sx + o.width > width)
                width = (short)(sx + o.width);
            if(sy + o.height > height)
                height = (short)(sy + o.height);
        }

        width -= minX;
        height -= minY;
        // Wrapping to 0 after the last step is the end signal that Actor.updateFrame checks.
        if(++fi >= parts.length)
            fi = 0;
        return fi;
    }

    /**
     * Draws step fi with every part cut to the first w pixels from x, as the bars' fill.
     */
    public final void drawPartial(Graphics g, int x, int y, int fi, int w)
    {
        short part[] = parts[fi];
        if(part.length == 1)
            part = parts[part[0]];
        for(int i = 0; i < part.length; i += 3)
        {
            Sprite o = GameMain.frameSets[bank][part[i + 2] & 0x7fff];
            // cut is how many pixels of this sprite lie within w: with w 30 and a 16 px sprite at
            // x 20, cut is 10. Sprites starting at or past w are skipped.
            int cut = w - part[i];
            if(cut > o.width)
                cut = o.width;
            if(cut > 0)
                o.drawWithMode(g, x + part[i], y + part[i + 1], 0, cut);
        }
    }

    public short parts[][];
    public short minX;
    public short minY;
    public short width;
    public short height;
    public byte bank;
    public short originX;
    public short originY;

    /**
     * bank stays -1 until readFrom assigns it.
     */
    public SpriteFrame()
    {
        bank = -1;
    }
}
