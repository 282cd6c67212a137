/*
 * Turns chat-style markup (HTML-like tags such as <b>, <font>, <fade>, <alt> and color names, plus
 * ESC "[" codes) into a RowBlock: a list of BuddyGroup rows, each holding string tokens whose
 * first letter is a tag and whose rest is the value, and each tracking its used width and tallest
 * height. layoutMarkup normalises line breaks to '\r', seeds one empty row, then lets parseMarkup
 * walk the text. parseMarkup emits style tokens and passes text through appendWithLinks,
 * appendLines, appendWrapped and appendTextSegment, which wrap rows at maxLineWidth using widths
 * measured by a TextRenderer. That renderer's style state is shared by every call, so a bold or
 * size tag changes how later text is measured. If parsing throws, layoutText lays the text out
 * with tags stripped.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextParser {
 private MidletMain midlet;

 private int scrollOffset = 0;
 /**
  * Background emitted in "G" tokens when a font tag closes, and the fallback when a bgcol value
  * does not parse.
  */
 private int defaultBgColor = -1;
 /**
  * When false, appendWithLinks skips the findSmiley search, so no "M" items are made and an
  * unspaced URL runs to the end of its segment as link text.
  */
 public boolean linkLookup = true;
 private boolean urlDetection = true;
 /**
  * Size written into the "S" token that a closing font tag emits.
  */
 private int defaultFontSize = 10;
 /**
  * Starting height of every new row; rows only grow from here as taller text or images are added.
  */
 private int defaultLineHeight = 10;
 /**
  * Pixel width a row may fill before appendWrapped or placeLink starts a new row; public so
  * callers can change it between layouts.
  */
 public int maxLineWidth = 200;

 private Graphics graphics;
 /**
  * The 1x1 image exists here only to supply a Graphics for the TextRenderer, which needs one to
  * measure strings.
  */
 private Image scratchImage;
 /**
  * Current bold, italic, underline, color and size state; it is consulted for widths and heights
  * as text is laid out.
  */
 private TextRenderer style;


 /**
  * Builds the measuring renderer on a scratch image; the midlet is kept for its keyword table used
  * by appendWithLinks.
  */
 public RichTextParser(MidletMain midlet1) {
  midlet = midlet1;
  scratchImage = Image.createImage(1, 1);
  graphics = scratchImage.getGraphics();
  style = new TextRenderer(graphics);
 }

 /**
  * Null-tolerant; drops the scratch graphics and releases the renderer, after which layout calls
  * on this instance have no renderer to use.
  */
 public static void dispose(RichTextParser parser) {
  if (parser != null) {
   parser.scratchImage = null;
   parser.graphics = null;
   TextRenderer.release(parser.style);
   parser.style = null;
  }
 }

 /**
  * Replaces CRLF first, then LF: doing LF first would turn "\r\n" into "\r\r" and add a blank
  * line. Example: "a\r\nb\nc" becomes "a\rb\rc".
  */
 public final RowBlock layoutMarkup(String s) {
  s = MessageHandler.replace(s, "\r\n", "\r");
  s = MessageHandler.replace(s, "\n", "\r");
  RowBlock rowBlock;
  try {
   // Resets the shared style so tags left open by an earlier call do not carry into this one.
   style.resetStyle();
   rowBlock = new RowBlock();
   BuddyGroup buddyGroup;
   (buddyGroup = new BuddyGroup()).width = 0;
   // Each row starts at x 0 with the default height; width holds the used width and
   // height the tallest item seen.
   buddyGroup.height = defaultLineHeight;
   rowBlock.addRow(buddyGroup);
   parseMarkup(s, rowBlock);
   rowBlock.compact();
  }
  catch (Exception ex) {
   // Any exception drops the partial result and relays out the already-normalised text as plain
   // text with tags stripped.
   rowBlock = layoutText(s, true);
  }
  return rowBlock;
 }

 /**
  * With flag true, markup and escape codes are removed before layout, e.g. "<b>Hi</b>" lays out as
  * "Hi"; with flag false the string is laid out exactly as given.
  */
 public final RowBlock layoutText(String s, boolean flag) {
  style.resetStyle();
  RowBlock rowBlock = new RowBlock();
  BuddyGroup buddyGroup;
  (buddyGroup = new BuddyGroup()).width = 0;
  buddyGroup.height = defaultLineHeight;
  rowBlock.addRow(buddyGroup);
  if (flag) {
   // strip markup tags and escape codes, keeping only the plain text
   StringBuffer stringBuffer = new StringBuffer();
   String original = s;
   // Matching runs on the lower-case copy while characters are copied from the original, so the
   // kept text keeps its case; both strings are cut by the same amount each pass.
   String lower = s.toLowerCase();
   while (lower.length() > 0) {
    int skip = 0;
    if (lower.startsWith("</font>")) {
     skip += 7;
    }
    else if (lower.startsWith("</fade>")) {
     skip += 7;
    }
    else if (lower.startsWith("</alt>")) {
     skip += 6;
    }
    else if (lower.startsWith("<b>")) {
     skip += 3;
    }
    else if (lower.startsWith("<u>")) {
     skip += 3;
    }
    else if (lower.startsWith("<i>")) {
     skip += 3;
    }
    else if (lower.startsWith("<u>")) {
     skip += 3;
    }
    else if (lower.startsWith("</b>")) {
     skip += 4;
    }
    else if (lower.startsWith("</i>")) {
     skip += 4;
    }
    else if (lower.startsWith("</u>")) {
     skip += 4;
    }
    else if (lower.startsWith("\u001b[1m")) {
     skip += 4;
    }
    else if (lower.startsWith("\u001b[2m")) {
     skip += 4;
    }
    else if (lower.startsWith("\u001b[3m")) {
     skip += 4;
    }
    else if (lower.startsWith("\u001b[4m")) {
     skip += 4;
    }
    else if (lower.startsWith("\u001b[x1m")) {
     skip += 5;
    }
    else if (lower.startsWith("\u001b[x2m")) {
     skip += 5;
    }
    else if (lower.startsWith("\u001b[x3m")) {
     skip += 5;
    }
    else if (lower.startsWith("\u001b[x4m")) {
     skip += 5;
    }
    else if (lower.startsWith("<font ")) {
     int n;
     if ((n = lower.indexOf(">")) > 0) {
      skip = n + 1;
     }
    }
    else if (lower.startsWith("<fade ")) {
     int n;
     if ((n = lower.indexOf(">")) > 0) {
      skip = n + 1;
     }
    }
    else if (lower.startsWith("<alt ")) {
     int n;
     if ((n = lower.indexOf(">")) > 0) {
      skip = n + 1;
     }
    }
    else {
     int n;
     // An ESC "[#" color code is skipped through the first 'm' after it.
     if (lower.startsWith("\u001b[#") && (n = lower.indexOf("m")) > 0) {
      skip = n + 1;
     }
    }
    // Nothing matched here, so one character is copied and the scan moves by one, which keeps the
    // loop advancing.
    if (skip == 0) {
     skip++;
     stringBuffer.append(original.substring(0, skip));
    }
    lower = lower.substring(skip);
    original = original.substring(skip);
   }
   appendLines(rowBlock, "T", stringBuffer.toString());
  }
  else {
   appendLines(rowBlock, "T", s);
  }
  rowBlock.compact();
  return rowBlock;
 }

 // Turns markup into row tokens: T text, L link, M matched item, C color,
 // G background, N font face, S font size, B/I/U/R style flags.
 private void parseMarkup(String text, RowBlock rowBlock) {
  // Tags are matched on a lower-case copy, while text is cut from the original so its case is
  // kept; the two share positions.
  String lower = text.toLowerCase();
  int pos = 0;
  int length = text.length();
  int steps = 0;
  // Each pass handles one construct; after 50 constructs in one call the loop prints a message and
  // stops, leaving any remaining text unlaid.
  do {
   if (pos >= length) {
    return;
   }
   int start = pos;
   steps++;
   // The colors are the lower-cased text between "<fade " and '>'. Example: "<fade x,y>hi</fade>"
   // gives colors "x,y" and body "hi", then pos jumps past the 7-character closing tag; an
   // unclosed body runs to the end of the text.
   if (lower.startsWith("<fade ", pos)) {
    int close;
    if ((close = lower.substring(pos).indexOf(">")) >= 0) {
     String colors = lower.substring(pos + 6, pos + close);
     int bodyStart = pos + (close + 1);
     int end;
     if ((end = lower.substring(bodyStart).indexOf("</fade>")) >= 0) {
      appendFade(text.substring(bodyStart, bodyStart + end), colors, rowBlock);
      pos = bodyStart + (end + 7);
     }
     else {
      String rest = text.substring(bodyStart);
      appendFade(rest, colors, rowBlock);
      pos = bodyStart + rest.length();
     }
    }
    else {
     // With no '>' anywhere after the tag, the rest of the text becomes plain text and the parse
     // ends.
     String rest = text.substring(pos);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   else if (lower.startsWith("<alt ", pos)) {
    int close;
    if ((close = lower.substring(pos).indexOf(">")) >= 0) {
     String colors = lower.substring(pos + 5, pos + close);
     int bodyStart = pos + (close + 1);
     int end;
     if ((end = lower.substring(bodyStart).indexOf("</alt>")) >= 0) {
      appendGradient(text.substring(bodyStart, bodyStart + end), colors, rowBlock);
      pos = bodyStart + (end + 6);
     }
     else {
      String rest = text.substring(bodyStart);
      appendGradient(rest, colors, rowBlock);
      pos = bodyStart + rest.length();
     }
    }
    else {
     String rest = text.substring(pos);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   else if (lower.startsWith("<font ", pos)) {
    int close;
    if ((close = lower.substring(pos).indexOf(">")) >= 0) {
     String attributes = lower.substring(pos + 6, pos + close);
     int bodyStart = pos + (close + 1);
     String rest = text.substring(bodyStart);
     String face = getAttribute(attributes, "face", "Arial", "");
     String size = getAttribute(attributes, "size", "10", "");
     String bgColor = getAttribute(attributes, "bgcol", String.valueOf(defaultBgColor), "");
     try {
      if (face.length() > 0) {
       appendToken(rowBlock, "N", face);
      }
      if (size.length() > 0) {
       style.setFontSize(MessageHandler.parseIntOr(size, 10));
       appendToken(rowBlock, "S", size);
      }
      if (bgColor.length() > 0) {
       style.setCursor(MessageHandler.parseColor(bgColor, defaultBgColor));
       appendNumber(rowBlock, "G", style.getCursor());
      }
     }
     catch (Exception ex) {}
     parseMarkup(rest, rowBlock);
     pos = bodyStart + rest.length();
    }
    else {
     String rest = text.substring(pos);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   else if (lower.startsWith("</font>", pos)) {
    // Closing a font tag emits the default size and background as tokens.
    appendNumber(rowBlock, "S", defaultFontSize);
    appendNumber(rowBlock, "G", this.defaultBgColor);
    pos += 7;
   }
   else if (lower.startsWith("\u001b[", pos)) {
    pos += 2;
    if (lower.startsWith("1m", pos)) {
     pos += 2;
     style.setBold(true);
     appendFlag(rowBlock, "B", true);
    }
    else if (lower.startsWith("2m", pos)) {
     pos += 2;
     style.setItalic(true);
     appendFlag(rowBlock, "I", true);
    }
    else if (lower.startsWith("3m", pos)) {
     pos += 2;
     // "R" is recorded only as a token; the renderer has no matching setting here, so it does not
     // change measurement.
     appendFlag(rowBlock, "R", true);
    }
    else if (lower.startsWith("4m", pos)) {
     pos += 2;
     style.setUnderlined(true);
     appendFlag(rowBlock, "U", true);
    }
    else if (lower.startsWith("x1m", pos)) {
     pos += 3;
     style.setBold(false);
     appendFlag(rowBlock, "B", false);
    }
    else if (lower.startsWith("x2m", pos)) {
     pos += 3;
     style.setItalic(false);
     appendFlag(rowBlock, "I", false);
    }
    else if (lower.startsWith("x3m", pos)) {
     pos += 3;
     appendFlag(rowBlock, "R", false);
    }
    else if (lower.startsWith("x4m", pos)) {
     pos += 3;
     style.setUnderlined(false);
     appendFlag(rowBlock, "U", false);
    }
    else if (lower.startsWith("30m", pos)) {
     pos += 3;
     style.setColor(0, 0, 0);
     appendNumber(rowBlock, "C", TextRenderer.packColor(0, 0, 0));
    }
    else if (lower.startsWith("31m", pos)) {
     pos += 3;
     style.setColor(0, 0, 255);
     appendNumber(rowBlock, "C", TextRenderer.packColor(0, 0, 255));
    }
    else if (lower.startsWith("32m", pos)) {
     pos += 3;
     style.setColor(0, 130, 132);
     appendNumber(rowBlock, "C", TextRenderer.packColor(0, 130, 132));
    }
    else if (lower.startsWith("33m", pos)) {
     pos += 3;
     style.setColor(132, 130, 132);
     appendNumber(rowBlock, "C", TextRenderer.packColor(132, 130, 132));
    }
    else if (lower.startsWith("34m", pos)) {
     pos += 3;
     style.setColor(0, 130, 0);
     appendNumber(rowBlock, "C", TextRenderer.packColor(0, 130, 0));
    }
    else if (lower.startsWith("35m", pos)) {
     pos += 3;
     style.setColor(255, 0, 132);
     appendNumber(rowBlock, "C", TextRenderer.packColor(255, 0, 132));
    }
    else if (lower.startsWith("36m", pos)) {
     pos += 3;
     style.setColor(132, 0, 132);
     appendNumber(rowBlock, "C", TextRenderer.packColor(132, 0, 132));
    }
    else if (lower.startsWith("37m", pos)) {
     pos += 3;
     style.setColor(255, 130, 0);
     appendNumber(rowBlock, "C", TextRenderer.packColor(255, 130, 0));
    }
    else if (lower.startsWith("38m", pos)) {
     pos += 3;
     style.setColor(255, 0, 0);
     appendNumber(rowBlock, "C", TextRenderer.packColor(255, 0, 0));
    }
    else if (lower.startsWith("39m", pos)) {
     pos += 3;
     style.setColor(132, 132, 0);
     appendNumber(rowBlock, "C", TextRenderer.packColor(132, 132, 0));
    }
    else if (lower.startsWith("#", pos) && pos + 8 < length) {
     String hex = lower.substring(pos + 1, pos + 7);
     pos += 8;
     appendNumber(rowBlock, "C", MessageHandler.parseColor(hex, 0));
    }
    else {
     // Unknown code: everything from the ESC (pos - 2) on becomes plain text, ending the parse.
     String rest = text.substring(pos - 2);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   else if (lower.startsWith("<b>", pos)) {
    pos += 3;
    style.setBold(true);
    appendFlag(rowBlock, "B", true);
   }
   else if (lower.startsWith("<i>", pos)) {
    pos += 3;
    style.setItalic(true);
    appendFlag(rowBlock, "I", true);
   }
   else if (lower.startsWith("<s>", pos)) {
    pos += 3;
    appendFlag(rowBlock, "R", true);
   }
   else if (lower.startsWith("<u>", pos)) {
    pos += 3;
    style.setUnderlined(true);
    appendFlag(rowBlock, "U", true);
   }
   else if (lower.startsWith("</b>", pos)) {
    pos += 4;
    style.setBold(false);
    appendFlag(rowBlock, "B", false);
   }
   else if (lower.startsWith("</i>", pos)) {
    pos += 4;
    style.setItalic(false);
    appendFlag(rowBlock, "I", false);
   }
   else if (lower.startsWith("</s>", pos)) {
    pos += 4;
    appendFlag(rowBlock, "R", false);
   }
   else if (lower.startsWith("</u>", pos)) {
    pos += 4;
    style.setUnderlined(false);
    appendFlag(rowBlock, "U", false);
   }
   else if (lower.startsWith("<black>", pos)) {
    pos += 7;
    style.setColor(0, 0, 0);
    appendNumber(rowBlock, "C", 0);
   }
   else if (lower.startsWith("<blue>", pos)) {
    pos += 6;
    style.setColor(0, 0, 255);
    appendNumber(rowBlock, "C", MessageHandler.rgb(0, 0, 255));
   }
   else if (lower.startsWith("<cyan>", pos)) {
    pos += 6;
    style.setColor(0, 64, 64);
    appendNumber(rowBlock, "C", MessageHandler.rgb(0, 64, 64));
   }
   else if (lower.startsWith("<gray>", pos)) {
    pos += 6;
    style.setColor(64, 64, 64);
    appendNumber(rowBlock, "C", MessageHandler.rgb(64, 64, 64));
   }
   else if (lower.startsWith("<green>", pos)) {
    pos += 7;
    style.setColor(0, 130, 0);
    appendNumber(rowBlock, "C", MessageHandler.rgb(0, 130, 0));
   }
   else if (lower.startsWith("<pink>", pos)) {
    pos += 6;
    style.setColor(255, 64, 255);
    appendNumber(rowBlock, "C", MessageHandler.rgb(255, 64, 255));
   }
   else if (lower.startsWith("<purple>", pos)) {
    pos += 8;
    style.setColor(64, 0, 64);
    appendNumber(rowBlock, "C", MessageHandler.rgb(64, 0, 64));
   }
   else if (lower.startsWith("<orange>", pos)) {
    pos += 8;
    style.setColor(255, 127, 0);
    appendNumber(rowBlock, "C", MessageHandler.rgb(255, 127, 0));
   }
   else if (lower.startsWith("<red>", pos)) {
    pos += 5;
    style.setColor(255, 0, 0);
    appendNumber(rowBlock, "C", MessageHandler.rgb(255, 0, 0));
   }
   else if (lower.startsWith("<yellow>", pos)) {
    pos += 8;
    style.setColor(64, 64, 0);
    appendNumber(rowBlock, "C", MessageHandler.rgb(64, 64, 0));
   }
   else if (lower.startsWith("</", pos)) {
    int close;
    if ((close = lower.substring(pos).indexOf(">")) >= 0) {
     pos += close + 1;
     style.setColorRgb(0);
     appendNumber(rowBlock, "C", 0);
    }
    else {
     String rest = text.substring(pos);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   else if (!lower.startsWith("<#", pos) || pos + 8 >= length) {
    // plain text up to the next tag or escape code; emoticons containing '<' are not tags
    String rest = lower.substring(pos);
    // The segment ends at the earliest ESC code or real '<'; the search starts at index 1 so a
    // lone '<' at the current position, which matched no tag, is taken as text.
    int end = rest.indexOf("\u001b[");
    int from = 1;
    int tag;
    while ((tag = rest.indexOf("<", from)) > 0) {
     boolean emoticon = false;
     String before;
     // A '<' that closes an emoticon such as ">:d<" or ":-<" is skipped and the search goes on.
     // Example: "ok :-< <b>x" yields the text "ok :-< " and leaves "<b>" for the next pass.
     if (tag >= 3 && ((before = rest.substring(tag - 3, tag + 1)).equals(">=d<")
       || before.equals("[-o<") || before.equals(">:d<"))) {
      from = tag + 1;
      emoticon = true;
     }
     String shortBefore;
     if (tag >= 2 && !emoticon && ((shortBefore = rest.substring(tag - 2, tag + 1)).startsWith("=-<")
       || shortBefore.startsWith(":-<"))) {
      from = tag + 1;
      emoticon = true;
     }
     if (emoticon) {
      continue;
     }
     // Emoticons that start with '<', such as "<:-p", are skipped by their four characters.
     if (rest.startsWith("<:-p", tag) || rest.startsWith("<):)", tag)
       || rest.startsWith("<=-p", tag) || rest.startsWith("<)=)", tag)) {
      from = tag + 4;
      continue;
     }
     if (tag < end || end < 0) {
      end = tag;
     }
     break;
    }
    // No tag or ESC code found (end is -1): the whole rest is one text segment.
    if (end <= 0) {
     end = rest.length();
    }
    appendWithLinks(text.substring(pos, pos + end), rowBlock);
    pos += end;
   }
   else {
    // "<#" form: the six characters after "<#" go to parseColor and pos moves past the first '>'.
    int close;
    if ((close = lower.substring(pos).indexOf(">")) >= 0) {
     String hex = lower.substring(pos + 2, pos + 8);
     style.setColorRgb(MessageHandler.parseColor(hex, 0));
     appendNumber(rowBlock, "C", style.getColor());
     pos += close + 1;
    }
    else {
     String rest = text.substring(pos);
     appendLines(rowBlock, "T", rest);
     pos += rest.length();
    }
   }
   // Stops parsing if a branch failed to move forward, which would otherwise loop without end.
   if (pos <= start) {
    System.out.println("Error " + toString() + ",Parser:Illegal step");
    return;
   }
  } while (steps != 50);
  System.out.println("Error " + toString() + ",Parser:To many stack");
 }

 private void appendWithLinks(String string, RowBlock rowBlock) {
  while (true) {
   int urlStart = -1;
   int matchStart = -1;
   String lower = string.toLowerCase();
   if (urlDetection) {
    if ((urlStart = lower.indexOf("www.")) < 0) {
     urlStart = lower.indexOf("ftp.");
    }
    if (urlStart < 0) {
     urlStart = lower.indexOf("http:");
    }
    if (urlStart < 0) {
     urlStart = lower.indexOf("wap:");
    }
    if (urlStart >= 0) {
     if (urlStart > 0) {
      appendWithLinks(string.substring(0, urlStart), rowBlock);
     }
     int end;
     // A URL ends at the first space after it; the remainder, starting with that space, goes round
     // the loop again.
     if ((end = lower.indexOf(" ", urlStart)) > urlStart) {
      appendLinkText(string.substring(urlStart, end), rowBlock);
      string = string.substring(end);
      continue;
     }
     LinkInfo linkInfo = new LinkInfo();
     if (linkLookup) {
      // findSmiley's result is used as the match position within the searched text, with
      // linkInfo.keyword giving the length of the match.
      end = midlet.smileys.findSmiley(lower.substring(urlStart), linkInfo);
     }
     if (end >= 0) {
      String before;
      // end counts from urlStart, as the search ran on the text from there
      if ((before = string.substring(urlStart, urlStart + end)).length() > 0) {
       appendLinkText(before, rowBlock);
      }
      placeLink(rowBlock, linkInfo);
      String after;
      if ((after = string.substring(urlStart + end + linkInfo.keyword.length())).length() > 0) {
       string = after;
       continue;
      }
      return;
     }
     // No space and no keyword after the URL start: the rest of the string is link text.
     appendLinkText(string.substring(urlStart), rowBlock);
     return;
    }
   }
   if (urlStart >= 0) {
    return;
   }
   LinkInfo linkInfo2 = new LinkInfo();
   if (linkLookup) {
    matchStart = midlet.smileys.findSmiley(lower, linkInfo2);
   }
   // No keyword left: the loop breaks and the remainder is laid out as ordinary text.
   if (matchStart < 0) {
    break;
   }
   String before;
   if ((before = string.substring(0, matchStart)).length() > 0) {
    appendWithLinks(before, rowBlock);
   }
   placeLink(rowBlock, linkInfo2);
   String after;
   if ((after = string.substring(matchStart + linkInfo2.keyword.length())).length() <= 0) {
    return;
   }
   string = after;
  }
  appendLines(rowBlock, "T", string);
 }

 /**
  * Switches to blue italic underline, emitting flag tokens only for the flags it changes, lays out
  * the text as "L" items measured in that style, then restores the saved color and turns off only
  * the flags it turned on.
  */
 private void appendLinkText(String string, RowBlock rowBlock) {
  int color = style.getColor();
  boolean italic = style.isItalic2();
  boolean underlined = style.isUnderlined2();
  style.setColor(0, 0, 255);
  appendNumber(rowBlock, "C", style.getColor());
  if (!style.isItalic2()) {
   style.setItalic(true);
   appendFlag(rowBlock, "I", true);
  }
  if (!style.isUnderlined2()) {
   style.setUnderlined(true);
   appendFlag(rowBlock, "U", true);
  }
  appendLines(rowBlock, "L", string);
  style.setColorRgb(color);
  appendNumber(rowBlock, "C", color);
  if (!italic) {
   style.setItalic(false);
   appendFlag(rowBlock, "I", false);
  }
  if (!underlined) {
   style.setUnderlined(false);
   appendFlag(rowBlock, "U", false);
  }
 }

 /**
  * Finds name= anywhere in the attribute string, case-insensitively. A quoted value ends at the
  * next quote, else space, else '>', else the string's end; an unquoted value ends at a space or
  * '>'. Example: face="Arial Black" size=12 gives "Arial Black" and "12"; an absent name gives the
  * fallback.
  */
 private static String getAttribute(String attributes, String name, String hint, String fallback) {
  String value = fallback;
  String lowerCase = attributes.toLowerCase();
  int start;
  if ((start = lowerCase.indexOf(name.toLowerCase() + "=")) >= 0) {
   String rest;
   if ((rest = attributes.substring(start + name.length() + 1)).startsWith("\"")) {
    String quoted;
    int end;
    if ((end = (quoted = rest.substring(1)).indexOf("\"")) >= 0) {
     value = quoted.substring(0, end);
    }
    else if ((end = quoted.indexOf(" ")) >= 0) {
     value = quoted.substring(0, end);
    }
    else if ((end = quoted.indexOf(">")) >= 0) {
     value = quoted.substring(0, end);
    }
    else {
     value = quoted;
    }
   }
   else {
    int end;
    if ((end = rest.indexOf(" ")) >= 0) {
     value = rest.substring(0, end);
    }
    else if ((end = rest.indexOf(">")) >= 0) {
     value = rest.substring(0, end);
    }
    else {
     value = rest;
    }
   }
  }
  return value;
 }

 // colors each non-space character in turn from the comma-separated color list
 private void appendGradient(String text, String colors, RowBlock rowBlock) {
  // Records the last row and its item count before parsing the body, so only items the body adds
  // are recolored.
  int firstRow = rowBlock.rows.size() - 1;
  int firstItem = RowBlock.rowAt(rowBlock, firstRow).items.size();
  parseMarkup(text, rowBlock);
  int lastRow = rowBlock.rows.size() - 1;
  int[] intList = parseIntList(colors);
  int colorIndex = 0;
  int colorCount = intList.length;
  for (int row = firstRow; row <= lastRow; row++) {
   Vector items = RowBlock.rowAt(rowBlock, row).items;
   int first = 0;
   if (row == firstRow) {
    first = firstItem;
   }
   int size = items.size();
   // Each "T" item is replaced by a "C" and single-character "T" pair per non-space character, and
   // a bare "T" per space; colors cycle through the list. Example: "ab c" with colors x,y gives Cx
   // Ta Cy Tb T(space) Cx Tc.
   for (int k = first; k < size; k++) {
    String item;
    if ((item = (String) items.elementAt(k)).startsWith("T")) {
     String chars = item.substring(1);
     // size grows by two per character, then drops by one for the removed item and one per space,
     // so the loop steps over the items it just inserted.
     size += chars.length() << 1;
     items.removeElementAt(k);
     size--;
     k--;
     int charCount = chars.length();
     for (int l = 0; l < charCount; l++) {
      String ch;
      if (!(ch = chars.substring(l, l + 1)).equals(" ")) {
       int color = intList[colorIndex % colorCount];
       colorIndex++;
       k++;
       items.insertElementAt("C" + color, k);
       k++;
       items.insertElementAt("T" + ch, k);
      }
      else {
       size--;
       k++;
       items.insertElementAt("T" + ch, k);
      }
     }
    }
   }
  }
 }

 // spreads interpolated colors between the listed colors over all non-space characters
 private void appendFade(String text, String colors, RowBlock rowBlock) {
  // Remembers where the body's items will start, parses the body, and gathers its text to count
  // the non-space characters that need a color.
  int firstRow = rowBlock.rows.size() - 1;
  int firstItem = RowBlock.rowAt(rowBlock, firstRow).items.size();
  StringBuffer stringBuffer = new StringBuffer("");
  parseMarkup(text, rowBlock);
  int lastRow = rowBlock.rows.size() - 1;
  for (int row = firstRow; row <= lastRow; row++) {
   int first = 0;
   if (row == firstRow) {
    first = firstItem;
   }
   collectText(RowBlock.rowAt(rowBlock, row).items, first, stringBuffer);
  }
  int[] entry = parseIntList(colors);
  int charCount = MessageHandler.replace(stringBuffer.toString(), " ", "").length();
  int colorCount = entry.length;
  // itemRef will hold one color per non-space character, built from interpolated runs between
  // neighbouring list colors.
  int[] itemRef = new int[charCount];
  int copyPos = 0;
  int fromColor = 0;
  int toColor = 0;
  // Nothing to color; the items are left as parsed.
  if (charCount <= 0) {
   return;
  }
  int step;
  // Characters per color run. Example: 10 characters and 3 colors give step 3: the first pass
  // fills indices 0..3 from color 0 to color 1, then the tail check fills 3..9 from color 1 to
  // color 2.
  if (charCount >= colorCount) {
   step = charCount / colorCount;
  }
  else {
   step = colorCount / charCount;
  }
  for (int l = 0; l < charCount; l += step) {
   if (l == 0) {
    fromColor = 0;
    itemRef[l] = entry[0];
   }
   else {
    itemRef[l] = entry[toColor];
    toColor++;
    int[] segment;
    System.arraycopy(segment = interpolateColors(entry[fromColor], entry[toColor], step), 0, itemRef, copyPos, segment.length);
    copyPos = l;
    fromColor = toColor;
   }
   // Once two more runs would reach the end, the rest is filled from the current color to the last
   // one, and the loop stops; with fewer characters than colors this gives just the first and last
   // colors at the ends.
   if (l + (step << 1) >= charCount - 1) {
    int[] segment;
    System.arraycopy(segment = interpolateColors(entry[fromColor], entry[colorCount - 1], charCount - 1 - l), 0, itemRef, copyPos, segment.length);
    break;
   }
  }
  int colorIndex = 0;
  for (int row = firstRow; row <= lastRow; row++) {
   Vector items = RowBlock.rowAt(rowBlock, row).items;
   int first = 0;
   if (row == firstRow) {
    first = firstItem;
   }
   int size = items.size();
   // Rewrites the "T" items the same way as appendGradient, taking colors in order from itemRef
   // instead of cycling the list.
   for (int index = first; index < size; index++) {
    String item;
    if ((item = (String) items.elementAt(index)).startsWith("T")) {
     String chars = item.substring(1);
     size += chars.length() << 1;
     items.removeElementAt(index);
     size--;
     index--;
     int length = chars.length();
     for (int k = 0; k < length; k++) {
      String ch;
      if (!(ch = chars.substring(k, k + 1)).equals(" ")) {
       int color = itemRef[colorIndex];
       colorIndex++;
       index++;
       items.insertElementAt("C" + color, index);
       index++;
       items.insertElementAt("T" + ch, index);
      }
      else {
       size--;
       index++;
       items.insertElementAt("T" + ch, index);
      }
     }
    }
   }
  }
 }

 /**
  * Concatenates the values of "T" items from start onward, skipping every other token.
  */
 private static void collectText(Vector vector, int start, StringBuffer stringBuffer) {
  int size = vector.size();
  for (int i = start; i < size; i++) {
   String item;
   if ((item = (String) vector.elementAt(i)).startsWith("T")) {
    stringBuffer.append(item.substring(1));
   }
  }
 }

 /**
  * Splits text on '\r'; each non-empty line is wrapped into the current row and each break starts
  * a new row. An empty line on an empty row gets an empty "T" item so startNewLine sees an item
  * and adds a row; otherwise repeated breaks would collapse. Example: "a\r\rb" gives rows [Ta],
  * [T], [Tb].
  */
 private void appendLines(RowBlock rowBlock, String tag, String text) {
  for (int index = text.indexOf('\r', 0); index >= 0; index = (text = text.substring(index + 1)).indexOf('\r', 0)) {
   String line;
   if ((line = text.substring(0, index)).length() > 0) {
    appendWrapped(rowBlock, tag, line);
   }
   else {
    int n = rowBlock.rows.size() - 1;
    if (RowBlock.rowAt(rowBlock, n).items.size() == 0) {
     appendTextSegment(rowBlock, "T", "");
    }
   }
   startNewLine(rowBlock);
  }
  if (text.length() > 0) {
   appendWrapped(rowBlock, tag, text);
  }
 }

 /**
  * Finds the longest prefix that fits the row's remaining width by dropping one character at a
  * time and re-measuring, adds it, then moves the rest to a new row. Wrapping is per character,
  * not per word. Example: with 50 px left and 10 px characters, "hello world" places "hello" and
  * sends " world" to the next row.
  */
 private void appendWrapped(RowBlock rowBlock, String tag, String text) {
  int n = rowBlock.rows.size() - 1;
  BuddyGroup buddyGroup = RowBlock.rowAt(rowBlock, n);
  boolean b = false;
  int length = text.length();
  while (length > 0) {
   String part = text.substring(0, length);
   int width = style.getStringWidth(part);
   if (buddyGroup.width + width > maxLineWidth) {
    length--;
    continue;
   }
   buddyGroup.width += width;
   appendTextSegment(rowBlock, tag, part);
   String rest;
   if ((rest = text.substring(length)).length() > 0) {
    startNewLine(rowBlock);
    appendLines(rowBlock, tag, rest);
   }
   b = true;
   break;
  }
  // Not even one character fit: the text moves to a fresh row and is tried again.
  if (!b && text.length() > 0) {
   startNewLine(rowBlock);
   appendLines(rowBlock, tag, text);
  }
 }

 /**
  * Adds a keyword image when its width fits the row, raising the row height to the image height if
  * taller; otherwise starts a new row and tries again.
  */
 private void placeLink(RowBlock rowBlock, LinkInfo linkInfo) {
  while (true) {
   boolean placed = false;
   int n = rowBlock.rows.size() - 1;
   BuddyGroup buddyGroup = RowBlock.rowAt(rowBlock, n);
   if (linkInfo.width + buddyGroup.width <= maxLineWidth) {
    buddyGroup.width += linkInfo.width;
    if (linkInfo.height > buddyGroup.height) {
     buddyGroup.height = linkInfo.height;
    }
    // The "M" token holds the numeric image id, which TextEntryList draws from its images.
    appendLines(rowBlock, "M", String.valueOf(linkInfo.imageId));
    placed = true;
   }
   if (placed) {
    return;
   }
   startNewLine(rowBlock);
  }
 }

 /**
  * Raises the row height to the current font height; the caller has already added the width.
  */
 private void appendTextSegment(RowBlock rowBlock, String tag, String text) {
  int fontHeight = style.getFontHeight();
  int n = rowBlock.rows.size() - 1;
  BuddyGroup buddyGroup = RowBlock.rowAt(rowBlock, n);
  if (fontHeight > buddyGroup.height) {
   buddyGroup.height = fontHeight;
  }
  appendToken(rowBlock, tag, text);
 }

 /**
  * Adds a row only when the current one has items, so repeated calls do not pile up empty rows.
  */
 private void startNewLine(RowBlock rowBlock) {
  int n = rowBlock.rows.size() - 1;
  BuddyGroup buddyGroup;
  if ((buddyGroup = RowBlock.rowAt(rowBlock, n)).items.size() > 0) {
   (buddyGroup = new BuddyGroup()).width = 0;
   buddyGroup.height = defaultLineHeight;
   rowBlock.addRow(buddyGroup);
  }
 }

 /**
  * Flags are stored as "1" or "0" after the tag letter, e.g. "B1" for bold on.
  */
 private void appendFlag(RowBlock rowBlock, String tag, boolean b) {
  if (b) {
   appendToken(rowBlock, tag, "1");
   return;
  }
  appendToken(rowBlock, tag, "0");
 }

 private void appendNumber(RowBlock rowBlock, String tag, int n) {
  appendToken(rowBlock, tag, String.valueOf(n));
 }

 /**
  * Tokens always go to the last row, as tag letter plus value, e.g. "S12".
  */
 private static void appendToken(RowBlock rowBlock, String tag, String text) {
  int n = rowBlock.rows.size() - 1;
  RowBlock.rowAt(rowBlock, n).items.addElement(tag + text);
 }

 /**
  * Splits a comma-separated color list; entries that parseColor rejects become 0.
  */
 private int[] parseIntList(String s) {
  String[] array = MessageHandler.split(s, ",");
  int length = array.length;
  int[] values = new int[length];
  for (int i = 0; i < length; i++) {
   values[i] = MessageHandler.parseColor(array[i], 0);
  }
  return values;
 }

 /**
  * Gives steps + 1 colors running from "from" to "to", both ends included. Example: 0 to 255 red over 2 gives 0,
  * 127, 255 red.
  */
 private static int[] interpolateColors(int from, int to, int steps) {
  int[] array = new int[steps + 1];
  // Zero steps gives just the start color, and one step gives both ends unchanged, without
  // splitting channels.
  if (steps == 0) {
   array[0] = from;
   return array;
  }
  if (steps == 1) {
   array[0] = from;
   array[1] = to;
   return array;
  }
  // Splits each packed color into channels so each channel can be interpolated on its own.
  RgbColor fromColor = new RgbColor(from);
  RgbColor toColor = new RgbColor(to);
  // Integer maths per channel, with the difference multiplied before the divide so that the last
  // step hits "to" exactly.
  for (int i = 0; i <= steps; i++) {
   array[i] = TextRenderer.packColor(fromColor.red + (toColor.red - fromColor.red) * i / steps,
     fromColor.green + (toColor.green - fromColor.green) * i / steps,
     fromColor.blue + (toColor.blue - fromColor.blue) * i / steps);
  }
  return array;
 }
}
