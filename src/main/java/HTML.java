/*
 * Renders the formatted element tree as HTML markup on the inherited out stream. Handlers turn the
 * current style values into start/end tag pairs, printed before and after the children so nested
 * output stays balanced. Table output shares state across calls. table() clears the column counter
 * and styles, table_column records each column element by index, table_row resets current_column,
 * and table_cell looks up its column's attributes by that index. process_table_border limits
 * table_border's output to the moment table() is writing its opening TABLE tag.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import ser.nexus.Backend;
import ser.nexus.Binder;
import ser.nexus.Unit;

import textuality.lark.Attribute;
import textuality.lark.Element;

public class HTML extends Backend {
  private static final int start = 0;
  private static final int end = 1;

  private int column_counter = 0;
  private int current_column = 0;
  private Hashtable column_styles = new Hashtable();
  /**
   * True only while table() processes the table-border child, so table_border writes attributes
   * into the open TABLE tag and writes nothing when reached elsewhere.
   */
  private boolean process_table_border = false;

  /**
   * Shared pair returned when a style adds no markup.
   */
  private String[] EMPTY = new String[] {"",""};

  public void box(Element e,
                  Element p) {
    out.println("\n<TABLE BORDER=1><TR><TD>");
    processRuleChildren(e,p);
    out.println("\n</TD></TR></TABLE>");
  }
  
  public void character(Element e,
                        Element p) {
    String[] size = fontSize();
    String[] posture = fontPosture();
    String[] weight = fontWeight();
    String[] family = fontFamily();
    
    // Tags open in the order size, posture, weight, family and close in reverse, so they nest
    // properly.
    out.print(size[start]);
    out.print(posture[start]);
    out.print(weight[start]);
    out.print(family[start]);
    processRuleChildren(e,p);
    out.print(family[end]);
    out.print(weight[end]);
    out.print(posture[end]);
    out.print(size[end]);
  }
  
  public void display_group(Element e,
                            Element p) {
    String[] indent = startIndent();
    spaceBefore();
    out.print(indent[start]);
    quadding();
    // Children are dispatched one by one here so a <BR> can follow every element child; text
    // children get no break.
    Enumeration en = e.children().elements();
    while (en.hasMoreElements()) {
      Object o = en.nextElement();
      Binder.processAction(o,p,this);
      if (o instanceof Element) out.print("<BR>");
    }
    quadding();
    out.print(indent[end]);
    spaceAfter();
  }

  public void external_graphic(Element e, Element p) {
    Object url = styles.getCurrent("entity-system-id");
    if (url instanceof String) {
      // Written only when the style value is a String; the element's children are not processed.
      out.print("<IMG SRC=\"" + escapeAttribute((String)url) + "\">");
    }
  }

  private String[] fontFamily() {
    String family = (String) styles.getCurrent("font-family-name");
    if (family == null) return EMPTY;
    // Only the iso-monospace family maps to markup; any other family gives no tags.
    if (family.equals("iso-monospace")) {
      return new String[] {"<CODE>", "</CODE>"};
    }
    return EMPTY;
  }
  
  private String[] fontPosture() {
    Object p = styles.getCurrent("font-posture");
    if (p instanceof String) {
      String posture = (String)p;
      if (!posture.equals("upright") &&
          (posture.equals("oblique") ||
           posture.equals("italic"))) {
        return new String[] {"<I>","</I>"};
      }
    }
    return EMPTY;
  }

  private String[] fontSize() {
    Unit unit = styles.getUnit("font-size");
    if (unit == null) return EMPTY;
    // map point size onto the HTML font size range 1..7
    int pt = (int)unit.getpt();
    pt -= 6;
    pt /= 2;
    if (pt > 7) pt = 7;
    if (pt < 1) pt = 1;
    if (pt == 0) return EMPTY;
    return new String[] {"<FONT SIZE=\"" + pt +"\">", "</FONT>"};
  }

  private String[] fontWeight() {
    Object weight = styles.getCurrent("font-weight");
    if (weight instanceof String &&
        ((String)weight).equals("bold")) {
      return new String[] {"<B>","</B>"};
    }
    return EMPTY;
  }

  public void horizontal_rule(Element e,
                              Element p) {
    out.println("\n<HR>");
  }

  public void link(Element e, Element p) {
    Object destination = styles.getCurrent("destination");
    Object name = styles.getCurrent("name");
    if (destination != null) {
      // Spaces become underscores, so a destination of "part two" links to part_two. Destination
      // wins when both are set, and </A> is written only when one of the two opened an anchor.
      destination = ((String)destination).replace(' ','_');
    }
    if (name != null) {
      name = ((String)name).replace(' ','_');
    }
    if (destination instanceof String) {
      out.print("<A HREF=\"" + escapeAttribute((String)destination) + "\">");
    } else if (name instanceof String) {
      out.print("<A NAME=\"" + escapeAttribute((String)name) + "\">");
    }
    processRuleChildren(e,p);
    if (destination instanceof String ||
        name instanceof String) {
      out.print("</A>");
    }
  }

  public void paragraph(Element e,
                        Element p) {
    // The alignment DIV sits inside the indent lists, and character() adds the font tags innermost
    // around the content.
    String[] quad = quadding();
    String[] indent = startIndent();
    spaceBefore();
    out.print(indent[start]);
    out.print(quad[start]);
    character(e, p);
    out.print(quad[end]);
    out.print(indent[end]);
    spaceAfter();
  }
  
  public void paragraph_break(Element e,
                              Element p) {
    out.println("\n<BR>");
    processRuleChildren(e,p);
  }

  private String[] quadding() {
    Object quad = (String) styles.getCurrent("quadding");
    if (quad == null) return EMPTY;
    // center gives CENTER, page-outside or end gives RIGHT, and any other non-null value gives
    // LEFT.
    if (quad.equals("center")) {
      return new String[] {"<DIV ALIGN=\"CENTER\">","</DIV>"};
    } else {
      if (quad.equals("page-outside") || quad.equals("end")) {
        return new String[] {"<DIV ALIGN=\"RIGHT\">","</DIV>"};
      } else {
        return new String[] {"<DIV ALIGN=\"LEFT\">","</DIV>"};
      }
    }
  }

  public void scroll(Element e,
                     Element p) {

    out.println("<HTML>");
    out.println("<HEAD>\n<TITLE>" + "" + "</TITLE>");
    out.println("\n<META NAME=\"Generator\" CONTENT=\"docproc XML/XSL document processor Copyright 1997 Alex Mercer\">");
    out.println("\n</HEAD>");
    out.print("<BODY");
    // Body attributes are added only for String style values.
    Object it = styles.getCurrent("background-color");
    if (it instanceof String) out.print(" BGCOLOR=\"" + escapeAttribute((String)it) + "\"");
    it = styles.getCurrent("background-tile");
    if (it instanceof String) out.print(" BACKGROUND=\"" + escapeAttribute((String)it) + "\"");
    out.println(">");
    processRuleChildren(e,p);
    out.println("</BODY>");
    out.println("</HTML>");
  }
  
  public void sequence(Element e,
                       Element p) {
    character(e,p);
  }

  // one line break per 12pt of space; exactly 12pt becomes a paragraph tag
  private void space(Unit space) 
  {
    if (space == null) {
      out.println("\n<BR>");
      return;
    }

    // Worked: 12pt up to just under 24pt writes <P>; 24pt prints at 24, 12 and 0 and stops at -12,
    // giving three <BR> lines. The truncating cast keeps the loop going while pt is above -12, so
    // 5pt writes two and 0pt writes one.
    float pt = space.getpt();
    if ((int)(pt/12) == 1) {
      out.println("<P>");
      return;
    }

    while ((int)(pt/12) >= 0) {
      out.println("<BR>");
      pt -= 12;
    }
    return;
  }
  
  private void spaceAfter() {
    space(styles.getUnit("space-after"));
  }
  
  private void spaceBefore() {
    space(styles.getUnit("space-before"));  
  }

  private String[] startIndent() {
    Unit indent = styles.getUnit("start-indent");
    if (indent == null) return EMPTY;
    if (indent.getValue() == 0) return EMPTY;
    StringBuffer buf = new StringBuffer();
    StringBuffer buf2 = new StringBuffer();
    // One <UL> level per whole 12pt of indent: 36pt nests three lists, while 10pt yields empty
    // strings.
    for (int i=(int)(indent.getpt()/12); i>0; i--) {
      buf.append("<UL>");
      buf2.append("</UL>");
    }
    return new String[] {buf.toString(),buf2.toString()};
  }
  
  public void table(Element e,
                    Element p) {
    column_counter = 0;
    column_styles.clear();

    out.print("\n<TABLE WIDTH=\"");
    // Without a table-width style, or with one that yields no unit, the table spans the full
    // width.
    if (styles.getCurrent("table-width") == null) {
      out.print("100%");
    } else {
      Unit width = styles.getUnit("table-width");
      if (width == null) out.print("100%");
      else out.print(width.getin()*72);
    }
    out.print("\"");
    // The attributes table_border prints while this flag is set land inside the still-open TABLE
    // tag, before the closing >.
    process_table_border = true;
    processChild("table-border",e,p);
    process_table_border = false;
    // A table-border boolean style adds its own BORDER attribute after whatever table_border
    // wrote.
    Boolean tval = styles.getBoolean("table-border");
    if (tval instanceof Boolean) {
      if (Boolean.TRUE.equals(tval)) {
        out.print(" BORDER=2");
      } else {
        out.print(" BORDER=0");
      }
    }
    out.print(">");
    processRuleChildren(e,p);
    out.println("\n</TABLE>");
  }

  public void table_border(Element e,
                           Element p) {
    if (!process_table_border) return;
    Boolean border = styles.getBoolean("border-present");
    // A missing or false border-present turns borders off with zero spacing and padding 9.
    // Otherwise BORDER is written bare, or with the thickness from getin() times 72.
    if (!Boolean.TRUE.equals(border)) {
      out.print(" BORDER=0 CELLSPACING=0 CELLPADDING=9");
      return;
    }
    Unit thickness = styles.getUnit("line-thickness");
    out.print(" BORDER");
    if (thickness != null) {
      out.print("="+(int)(thickness.getin()*72));
    }
  }
  
  public void table_cell(Element e,
                         Element p) {
    // Post-increment, so the first cell of a row reads column 0 because table_row reset
    // current_column.
    Element columns = (Element)column_styles.get(new Integer(current_column++));

    out.print("<TD");
    // Column attributes act as defaults. background-color, display-alignment and quadding are
    // skipped when the cell has its own value, and every other attribute is copied as
    // name="value".
    if (columns != null) {
      Attribute[] attrs = columns.allAttributes();
      for (int i=0; i<attrs.length; i++) {
        String name = attrs[i].name();
        String val = attrs[i].value();
        if (name.equals("background-color") && e.attribute("background-color") == null) {
          out.print(" BGCOLOR=\"" + escapeAttribute(attrs[i].value()) + "\"");
        } else if (name.equals("display-alignment") && e.attribute("display-alignment") == null) {
          out.print(" VALIGN=\"");
          // start maps to TOP, end to BOTTOM and any other value to CENTER; quadding maps start to
          // LEFT and end to RIGHT the same way.
          if (val.equals("start")) out.print("TOP");
          else if (val.equals("end")) out.print("BOTTOM");
          else out.print("CENTER");
          out.print("\"");
        } else if (name.equals("quadding") && e.attribute("quadding") == null) {
          out.print(" ALIGN=\"");
          if (val.equals("start")) out.print("LEFT");
          else if (val.equals("end")) out.print("RIGHT");
          else out.print("CENTER");
          out.print("\"");
        } else if (!name.equals("background-color") && !name.equals("display-alignment") &&
                   !name.equals("quadding")) {
          out.print(" " + attrs[i].name() + "=\"" + escapeAttribute(attrs[i].value()) + "\"");
        }
      }
    }
    // The cell's own values are written after the column defaults.
    if (e.attribute("background-color") != null) {
      out.print(" BGCOLOR=\"" + escapeAttribute(e.attribute("background-color").value()) + "\"");
    }
    if (e.attribute("display-alignment") != null) {
      String val = e.attribute("display-alignment").value();
      out.print(" VALIGN=\"");
      if (val.equals("start")) out.print("TOP");
      else if (val.equals("end")) out.print("BOTTOM");
      else out.print("CENTER");
      out.print("\"");
    }
    if (e.attribute("quadding") != null) {
      String val = e.attribute("quadding").value();
      out.print(" ALIGN=\"");
      if (val.equals("start")) out.print("LEFT");
      else if (val.equals("end")) out.print("RIGHT");
      else out.print("CENTER");
      out.print("\"");
    }
    out.print(">");
    processRuleChildren(e,p);
    out.print("</TD>");
  }
  
  public void table_column(Element e,
                           Element p) {
    // Columns are numbered in the order they appear; table() resets the counter and the styles.
    column_styles.put(new Integer(column_counter++),e);
  }

  public void table_row(Element e,
                        Element p) {
    current_column = 0;
    out.print("<TR>");
    processRuleChildren(e,p);
    out.print("</TR>");
  }

  private static String escapeAttribute(String value) {
    // Null becomes an empty string; ampersand, angle brackets and both quote kinds become
    // entities, so a quote inside the value does not close the double-quoted attribute early.
    if (value == null) return "";
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<value.length(); i++) {
      char c = value.charAt(i);
      switch(c) {
      case '&': buf.append("&amp;"); break;
      case '<': buf.append("&lt;"); break;
      case '>': buf.append("&gt;"); break;
      case '"': buf.append("&quot;"); break;
      case '\'': buf.append("&#39;"); break;
      default: buf.append(c);
      }
    }
    return buf.toString();
  }

  public void text(String text) {
    // Whitespace-only text writes nothing.
    if (text.trim().length() == 0) return;
    // Starts as a non-whitespace char so the first character always prints. Only repeats of the
    // same whitespace character collapse, so "\n\n" becomes one newline but " \n" keeps both.
    char white = 'z';
    for (int i=0; i<text.length(); i++) {
      char prev = white;
      white = text.charAt(i);
      switch(white) {
      case '&':
        out.print("&amp;");
        break;
      case '<':
        out.print("&lt;");
        break;
      case '>':
        out.print("&gt;");
        break;
      case '"':
        out.print("&quot;");
        break;
      default:
        // collapse runs of the same whitespace character
        if (Character.isWhitespace(prev) && prev == white) {
          break;
        }
        out.print(white);
      }
    }
    out.flush();
  }

}
