/*
 * Holds text formatting choices: font name, size, style flags, format and effect modes, a font
 * color and a vector of effect colors. New instances default to Arial at size 10 in black, with
 * three effect colors that each have 180 in one channel. copy transfers one record's values into
 * another.
 */
import java.util.Vector;

public class FontSettings {
   public String fontName = "Arial";
   public int fontSize = 10;
   public boolean bold = false;
   public boolean italic = false;
   public boolean underline = false;
   public int formatMode = 0;
   public int effectMode = 0;
   public RgbColor fontColor;
   public Vector colorEffects;

   public FontSettings() {
      this.fontColor = new RgbColor(0, 0, 0);
      this.colorEffects = new Vector();
      this.colorEffects.addElement(new RgbColor(180, 0, 0));
      this.colorEffects.addElement(new RgbColor(0, 180, 0));
      this.colorEffects.addElement(new RgbColor(0, 0, 180));
   }

   public static void copy(FontSettings dest, FontSettings src) {
      if (dest != null && src != null) {
         dest.fontName = src.fontName;
         dest.fontSize = src.fontSize;
         dest.bold = src.bold;
         dest.italic = src.italic;
         dest.underline = src.underline;
         dest.formatMode = src.formatMode;
         dest.effectMode = src.effectMode;
         // Colors are rebuilt from their packed values, so dest shares no RgbColor with src; dest
         // keeps and refills its own vector.
         dest.fontColor = new RgbColor(src.fontColor.getPacked());
         dest.colorEffects.removeAllElements();
         int count = src.colorEffects.size();

         for(int i = 0; i < count; ++i) {
            RgbColor src2 = (RgbColor)src.colorEffects.elementAt(i);
            if (src2 != null) {
               dest.colorEffects.addElement(new RgbColor(src2.getPacked()));
            }
         }

         // keep the effect index within the copied list
         if (dest.effectMode >= dest.colorEffects.size()) {
            // For example, effectMode 5 with 3 copied colors becomes 2; with no colors it becomes
            // -1 here and then 0 below.
            dest.effectMode = dest.colorEffects.size() - 1;
         }

         if (dest.effectMode < 0) {
            dest.effectMode = 0;
         }

      }
   }
}
