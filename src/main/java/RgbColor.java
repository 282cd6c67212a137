/**
 * A colour as three channels 0..255. Packed values keep red in the low byte, as
 * TextRenderer.packColor builds them.
 */
public final class RgbColor {
   public int red;
   public int green;
   public int blue;

   public RgbColor(int red, int green, int blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
   }

   public RgbColor(int packed) {
      this(packed & 255, packed >> 8 & 255, packed >> 16 & 255);
   }

   // "#rrggbb", "0xrrggbb" or "rrggbb"; anything else gives black
   public RgbColor(String hex) {
      this(MessageHandler.parseColor(hex, 0));
   }

   public final int getPacked() {
      return TextRenderer.packColor(this.red, this.green, this.blue);
   }

   /**
    * Six lowercase hex digits, red first, with no "#": (255,128,0) gives "ff8000".
    */
   public final String toHex() {
      return Integer.toHexString(0x1000000 | this.red << 16 | this.green << 8 | this.blue).substring(1);
   }
}
