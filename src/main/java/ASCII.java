/*
 * Renders a formatted element tree as plain text on the inherited out stream. Most handlers only
 * recurse through processRuleChildren. The block handlers write newlines and reset position, and
 * text() wraps words at 70 columns. Two fields carry state from one text() call to the next:
 * position, the current output column, and sep, which records whether the previous text ended in
 * whitespace.
 */
import java.text.BreakIterator;

import ser.nexus.Backend;
import ser.nexus.Unit;

import textuality.lark.Element;
import textuality.lark.Text;

public class ASCII extends Backend {
  private static final int start = 0;
  private static final int end = 1;
  /**
   * Column of the next character on the current line; every handler that ends a line sets it back
   * to 0 so text() measures wrapping from the line start.
   */
  int position = 0;
  /**
   * Holds ' ' when the previous text ended in whitespace and 'X' otherwise; before the first text
   * call it holds the char default, which is not a space.
   */
  char sep;

  public void box(Element e,
                  Element p) {
    processRuleChildren(e,p);
  }
  
  public void character(Element e, Element p) {
    processRuleChildren(e,p);
  }

  /**
   * Index start holds what is written before the content and index end what is written after it.
   */
  private String[] characterStyles() {
    StringBuffer begin = new StringBuffer();
    StringBuffer end = new StringBuffer();

    return new String[] {begin.toString(),end.toString()};
  }

  public void display_group(Element e, Element p) {
    out.println("");
    String[] paraStyles = paragraphStyles();
    String[] charStyles = characterStyles();
    out.println(paraStyles[start] + charStyles[start]);
    processRuleChildren(e,p);
    out.println(charStyles[end] + paraStyles[end]);    
  }
  
  public void embedded_text(Element e,
                            Element p) {
    processRuleChildren(e,p);
  }

  public void external_graphic(Element e,
                               Element p) {
    processRuleChildren(e,p);
  }

  public void horizontal_rule(Element e,
                              Element p) {
    out.println("\n--------------------------------------------------------------------");
    // println leaves the cursor at the start of a new line, so the column count restarts.
    position = 0;
    processRuleChildren(e,p);
  }

  public void line_field(Element e,
                         Element p) {
    processRuleChildren(e,p);
  }

  public void link(Element e,
                   Element p) {
    processRuleChildren(e,p);
  }

  public void paragraph(Element e,
                        Element p) {
    String[] paraStyles = paragraphStyles();
    String[] charStyles = characterStyles();
    out.println(paraStyles[start] + charStyles[start]);
    out.println("");
    position = 0;
    processRuleChildren(e, p);
    out.println("");
    position = 0;
    out.println(charStyles[end] + paraStyles[end]);
  }


  private String[] paragraphStyles() {
    StringBuffer begin = new StringBuffer();
    StringBuffer end = new StringBuffer();

    // The value is lowercased before Unit parses it; if parsing throws, the exception is swallowed
    // and that side of the pair stays empty.
    String temp = (String)styles.getCurrent("space-before");
    if (temp != null) {
      temp = temp.toLowerCase();
      try {
        Unit when = new Unit(temp);
        if (when.getUnit() == Unit.em) {
          // The loop runs value plus one times, so a space-before of 2 writes three newlines;
          // values in units other than em are ignored.
          for (int i=0; i<=(int)when.getValue(); i++) {
            begin.append("\n");
          }
        }
      } catch (Exception e) {}
    }

    temp = (String)styles.getCurrent("space-after");
    if (temp != null) {
      temp = temp.toLowerCase();
      try {
        Unit when = new Unit(temp);
        if (when.getUnit() == Unit.em) {
          for (int i=0; i<=(int)when.getValue(); i++) {
            end.append("\n");
          }
        }
      } catch (Exception e) {}
    }

    temp = (String)styles.getCurrent("quadding");
    if (temp != null) {
      temp = temp.toLowerCase();
      if (temp.equals("center")) {
      }
    }
    
    return new String[] {begin.toString(),end.toString()};
  }

  public void paragraph_break(Element e,
                              Element p) {
    out.println("");
    position = 0;
    processRuleChildren(e,p);
  }

  public void score(Element e,
                    Element p) {
    processRuleChildren(e,p);
  }
  
  public void scroll(Element e,
                     Element p) {
    processRuleChildren(e,p);
  }

  public void sequence(Element e, Element p) {
    String[] charStyles = characterStyles();
    out.print(charStyles[start]);
    processRuleChildren(e,p);
    out.print(charStyles[end]);
  }

  public void simple_page_sequence(Element e,
                                   Element p) {
    processRuleChildren(e,p);
  }

  public void table(Element e,
                    Element p) {
    processRuleChildren(e,p);
  }

  public void table_border(Element e,
                           Element p) {
    processRuleChildren(e,p);
  }

  public void table_cell(Element e,
                         Element p) {
    processRuleChildren(e,p);    
  }

  public void table_column(Element e,
                           Element p) {
    processRuleChildren(e,p);
  }

  public void table_part(Element e,
                         Element p) {
    processRuleChildren(e,p);    
  }

  public void table_row(Element e,
                        Element p) {
    processRuleChildren(e,p);
  }

  /**
   * Writes the text word by word, wrapping lines at 70 columns.
   */
  public void text(Text t) {
    // Newlines and tabs become spaces so the word iterator sees one line; trim drops the outer
    // whitespace, which is judged separately from the untrimmed leader below.
    String text = t.toString().trim().replace('\n',' ').replace('\t',' ');
    if (text.length() == 0) return;
    // Word boundaries split the text into words and the runs of spaces between them, so spaces are
    // placed like words and counted in position.
    BreakIterator words = BreakIterator.getWordInstance();
    words.setText(text);
    int start = words.first();
    StringBuffer output = new StringBuffer();
    String leader = t.toString();

    /** can't handle a sep that's EOL yet... */
    if (sep != ' ' && Character.isWhitespace(leader.charAt(0))) {
      output.append(' ');
      position++;
    }
    
    for (int end = words.next();
         end != BreakIterator.DONE;
         end = words.next()) {
      String word = text.substring(start, end);
      // With position at 68, the five-character word hello gives 73, so the buffered words are
      // printed with a newline and hello starts at column 0.
      if (position+word.length() > 70) {
        output.append("\n");
        out.print(output.toString());
        output.setLength(0);
        position = 0;
      }
      output.append(word);
      position += word.length();
      start = end;
    }
    // The trailing whitespace is restored here and remembered in sep, so the next call does not
    // add a second space.
    if (Character.isWhitespace(leader.charAt(leader.length()-1))) {
      sep=' ';
      output.append(' ');
      position++;
    } else {
      sep = 'X';
    }
    out.print(output.toString());
    out.flush();
  }

  public void vertical_rule(Element e,
                            Element p) {
    processRuleChildren(e,p);
  }
}
