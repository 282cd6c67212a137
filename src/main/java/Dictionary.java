import java.util.Vector;

/**
 * Keys and values are parallel vectors, and an entry is the same index in both.
 */
public final class Dictionary {
  public Vector keys = new Vector();
  public Vector values = new Vector();

  /**
   * Null or empty keys are dropped. Duplicate keys are kept, and get() returns the first one.
   */
  private void put(String key, String name) {
    if (key != null && key.length() > 0) {
      this.keys.addElement(key);
      this.values.addElement(name);
    }
  }

  public final void clear() {
    this.keys.removeAllElements();
    this.values.removeAllElements();
  }

  public final String get(String key) {
    int idx = this.keys.indexOf(key, 0);
    String value = null;

    if (idx >= 0) {
      if (idx < this.values.size())
        value = (String) this.values.elementAt(idx);
    }

    return value;
  }

  /**
   * Reads key<sep>value<sep> pairs, where the separator is HelpTexts.encodedC. With "|" as the
   * separator, "a|1|b|2|" gives a=1 and b=2. A pair with no closing separator is dropped. A
   * separator at index 0 ends parsing because pos must be above 0.
   */
  public static final void parse(Dictionary dict, String data) {
    // parse pairs in the format: key<separator>value<separator>

    int pivot, start, pos, div = HelpTexts.encodedC.length();
    pos = 0;
    dict.clear();

    while (pos >= 0) {
      start = pos;

      // search for the separator after the key
      pos = data.indexOf(HelpTexts.encodedC, pos);

      if (pos > 0) {
        pivot = pos; // pivot is pointing at the separator after the key
        pos = data.indexOf(HelpTexts.encodedC, pos + div);

        if (pos > 0) {
          // the value is put into dictionary.
          dict.put(data.substring(start, pivot), data.substring(pivot + div, pos));

          // start next pair right after it.
          pos += div;
        }
      } else
        pos = -1;
    }
  }

  /**
   * Each key equal to the divider starts a new section, and that entry is put into the section
   * too. Entries before the first divider are dropped. Without any divider, the result is a single
   * section holding all entries.
   */
  public static Vector groupBySection(Dictionary dict, String divider) {
    Dictionary current = null;

    // sections: divides at given section-divider.
    Vector sections = new Vector();

    for (int i = 0, n = dict.keys.size(); i < n; i++) {
      String key = (String) dict.keys.elementAt(i);

      // all assignments following ...
      if (key.equals(divider)) {
        current = new Dictionary();
        sections.addElement(current);
      }

      if (current != null)
        current.put((String) dict.keys.elementAt(i), (String) dict.values.elementAt(i));
    }

    if (sections.size() == 0) {
      // special case. Dictionary without section-entries (divider). just copy this into the
      // section.
      current = new Dictionary();
      sections.addElement(current);

      for (int i = 0, n = dict.keys.size(); i < n; i++)
        current.put((String) dict.keys.elementAt(i), (String) dict.values.elementAt(i));
    }

    return sections;
  }

  public final static void dump(Dictionary dict, String name) {
    // dump all information in the format: key=value

    System.out.println("============================");
    System.out.println(name);
    System.out.println("----------------------------");

    for (int i = 0, n = dict.keys.size(); i < n; i++) {
      String key = (String) dict.keys.elementAt(i);
      String value = (String) dict.values.elementAt(i);
      String text = new StringBuffer().append(key).append("=").append(value).toString();

      System.out.println(text);
    }
  }
}
