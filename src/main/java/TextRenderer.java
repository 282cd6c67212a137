/*
 * Wraps an LCDUI Graphics with font-style, color and size helpers, and adds static routines for
 * drawing a title bar, wrapping text to a width and drawing aligned strings or line lists. reset
 * binds a Graphics and a box, then restores plain black medium text. Each style setter rebuilds
 * the font from the current one, changing one attribute and keeping the rest. color is tracked
 * with red in the low byte, matching packColor, so getColor returns what was last set. wrapText
 * fills a Vector that drawAligned can draw in mode 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private Graphics graphics;
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * cursor is -1 after reset or resetStyle; otherwise it holds whatever setCursor stored.
     */
    private int cursor;
    private int color;

    public TextRenderer(Graphics graphics)
    {
        reset(graphics, 0, 0, 0, 0);
    }

    public final void reset(Graphics graphics, int x, int y, int width, int height)
    {
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        cursor = -1;
        color = 0;
        // A null graphics skips resetStyle, since every style helper calls into graphics.
        if (graphics != null)
        {
            resetStyle();
        }
    }

    public static void release(TextRenderer renderer)
    {
        if (renderer != null)
        {
            renderer.graphics = null;
        }
    }

    public final int getStringWidth(String value)
    {
        return graphics.getFont().stringWidth(value);
    }

    public final int getFontHeight()
    {
        return graphics.getFont().getHeight();
    }

    public final void setBold(boolean bold)
    {
        setFontStyle(graphics, bold, graphics.getFont().isItalic(), graphics.getFont().isUnderlined());
    }

    public final void setItalic(boolean italic)
    {
        setFontStyle(graphics, graphics.getFont().isBold(), italic, graphics.getFont().isUnderlined());
    }

    public final boolean isItalic2()
    {
        return graphics.getFont().isItalic();
    }

    public final void setUnderlined(boolean underlined)
    {
        setFontStyle(graphics, graphics.getFont().isBold(), graphics.getFont().isItalic(), underlined);
    }

    public final boolean isUnderlined2()
    {
        return graphics.getFont().isUnderlined();
    }

    public final void setColorRgb(int rgb)
    {
        // Red is read from the low byte: 0x0000FF gives red 255, green 0 and blue 0. This is the
        // layout packColor writes, so setColorRgb(packColor(r, g, b)) sets r, g and b.
        color = rgb & 0xffffff;
        int red = color % 256;
        int rest;
        int green = (rest = (color - red) / 256) % 256;
        int blue = (rest - green) / 256;
        graphics.setColor(red, green, blue);
    }

    public final void setColor(int red, int green, int blue)
    {
        color = packColor(red, green, blue);
        graphics.setColor(red, green, blue);
    }

    public final int getColor()
    {
        return color;
    }

    public final void setCursor(int cursorIndex)
    {
        cursor = cursorIndex;
    }

    public final int getCursor()
    {
        return cursor;
    }

    public final void setFontSize(int size)
    {
        Font font = graphics.getFont();
        // Font sizes 8, 0 and 16 are Font.SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE: below 10 is
        // small, 10 to 18 is medium and above 18 is large, so 12 gives medium.
        if (size < 10)
        {
            graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 8));
            return;
        }
        if (size >= 10 && size <= 18)
        {
            graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 0));
            return;
        }
        graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), 16));
    }

    public final void resetStyle()
    {
        setFontStyle(graphics, false, false, false);
        setColorRgb(0);
        // Size 10 selects the medium font.
        setFontSize(10);
        cursor = -1;
    }

    private static void setFontStyle(Graphics graphics, boolean bold, boolean italic, boolean underlined)
    {
        Font font = graphics.getFont();
        // Bits 1, 2 and 4 are Font.STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED, so bold plus
        // underlined gives 5; the face and size are kept from the current font.
        int style = 0;
        if (bold)
        {
            style++;
        }
        if (italic)
        {
            style += 2;
        }
        if (underlined)
        {
            style += 4;
        }
        graphics.setFont(Font.getFont(font.getFace(), style, font.getSize()));
    }

    public static final int packColor(int red, int green, int blue)
    {
        // Red takes bits 0 to 7, green bits 8 to 15 and blue bits 16 to 23, so packColor(255, 0,
        // 0) is 255. Inputs above 255 spill into the next channel.
        return red + (green << 8) + (blue << 8 << 8);
    }

    /**
     * Leaves the graphics font bold, and the color white when a title was drawn, so callers should
     * set their own font and color afterwards. The returned bar height, font height plus 2, tells
     * the caller where content starts.
     */
    public static int drawTitleBar(Graphics graphics, String title, int width)
    {
        Font font = graphics.getFont();
        graphics.setFont(Font.getFont(font.getFace(), 1, font.getSize()));
        int height = graphics.getFont().getHeight() + 2;
        graphics.setColor(11, 54, 157);
        graphics.fillRect(0, 0, width, height);
        if (title != null)
        {
            graphics.setColor(255, 255, 255);
            graphics.drawString(title, 2, 0, Graphics.TOP | Graphics.LEFT);
        }
        return height;
    }

    public static void wrapText(Graphics graphics, String text, Vector output, int maxWidth)
    {
        StringBuffer buffer = new StringBuffer();
        output.removeAllElements();
        String[] lines = MessageHandler.split(text, "\n");
        int count = lines.length;
        for (int lineIndex = 0; lineIndex < count; lineIndex++)
        {
            int len = lines[lineIndex].length();
            for (int charIndex = 0; charIndex < len; charIndex++)
            {
                String ch = lines[lineIndex].substring(charIndex, charIndex + 1);
                int width;
                // A character starts a new line when adding it would make the line reach maxWidth,
                // so lines stay narrower than maxWidth unless a single character is that wide.
                // With maxWidth 20 and 6-pixel characters, "abcd" gives "abc" and "d", since
                // "abcd" measures 24.
                if ((width = graphics.getFont().stringWidth(new StringBuffer(String.valueOf(buffer.toString())).append(ch).toString())) >= maxWidth)
                {
                    output.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(ch);
            }
            // Each source line ends its own last wrapped line; a zero-length line adds nothing to
            // output.
            if (buffer.length() > 0)
            {
                output.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
    }

    /**
     * Mode 0 draws content as one String; mode 1 draws a Vector of lines from startLine down, one
     * font height plus lineSpacing apart. Align 4, 1 and 8 are LEFT, HCENTER and RIGHT, and pick
     * the x anchor; any other value keeps x at left.
     */
    public static void drawAligned(Graphics graphics, Object content, int left, int top, int right, int bottom, int mode, int align, int lineSpacing, int startLine)
    {
        int lineHeight = graphics.getFont().getHeight() + lineSpacing;
        int x = left;
        int y = top;
        if (align == 4)
        {
            x = left;
        }
        else if (align == 1)
        {
            x = left + (right - left) / 2;
        }
        else if (align == 8)
        {
            x = right;
        }
        if (mode == 0)
        {
            // Mode 0 ignores bottom, lineSpacing and startLine; 0x10 is Graphics.TOP, so top is
            // the text's upper edge.
            graphics.drawString((String)content, x, top, 0x10 | align);
            return;
        }
        if (mode == 1)
        {
            Vector vector = (Vector)content;
            if (startLine < 0)
            {
                // Lines before startLine are skipped, and a negative startLine counts as 0.
                startLine = 0;
            }
            int size = vector.size();
            for (int index = startLine; index < size; index++)
            {
                // Lines whose top is at or below bottom are not drawn, but y keeps growing. With
                // font height 12, spacing 2, top 20 and bottom 50, the tops are 20, 34 and 48, and
                // a fourth line at 62 is skipped. A line that starts just above bottom can still
                // extend below it.
                if (y < bottom)
                {
                    graphics.drawString((String)vector.elementAt(index), x, y, 0x10 | align);
                }
                y += lineHeight;
            }
        }
    }
}
