package ser.nexus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import textuality.lark.Attribute;
import textuality.lark.Element;
import textuality.lark.Entity;
import textuality.lark.Handler;
import textuality.lark.Lark;
import textuality.lark.XmlInputStream;

// We "fill the nexus" when we apply a stylesheet
// to an input source and we produce some document
// in some format.

/**
  This class is the entry point for using the Nexus XSL engine.
  
  Call Nexus.process() with these arguments:
  <BR>the input XML document stream
  <BR>the output stream
  <BR>the name of your backend class, which must extend ser.nexus.Backend
  <BR>optionally, a parameter passed on to the interpreter
*/

public class Nexus {

   protected String source_path;
   protected Vector global_path = new Vector();
   protected String style_sheet;

//
// The constructor sets the global path
// These paths are searched if stylesheet-includes can't
// locate the sheet by using the source_path
//
   public Nexus () {
      // Without xsl.path the global path starts empty; entries are comma separated and searched in
      // order.
      if (System.getProperty("xsl.path") == null)
         return;
      StringTokenizer st = new StringTokenizer(System.getProperty("xsl.path"),",");
      while (st.hasMoreTokens()) {
	 global_path.addElement(st.nextElement());
      }
   }

///
/**
  Prepend a new global path to the current paths
  @param gp the new paths separated by commas
*/
///
   public void addGlobalPath (String gp) {
      if (gp == null) {
	 return;
      }
      // Inserting at a rising index keeps the new entries in their given order, ahead of the old
      // ones: "a,b" added to [c] gives [a,b,c].
      StringTokenizer st = new StringTokenizer(gp,",");
      int i = 0;
      while (st.hasMoreTokens()) {
	 global_path.insertElementAt(st.nextElement(),i++);
      }
   }

   /**
    * Takes the text from the first letter after "href" up to the next quote, e.g. type="text/xsl"
    * href="doc.xsl" gives doc.xsl; null when "href" is absent.
    */
   static String getHref (String s) {
      int pos = s.indexOf("href");
      if (pos == -1) { return(null); }
      int start = pos + 4;
      while (! Character.isLetter(s.charAt(++start)) );
      int end = start;
      while ( (s.charAt(end) != '"') && (s.charAt(end) != '\'') ) end++;
      return(s.substring(start,end));
    }

   /**
    * Canonical paths resolve ".." and links, and the trailing separator keeps "/a/b" from
    * accepting "/a/bc/x". A null base stands for the working directory.
    */
   private static boolean isInside (String base, File f) throws IOException {
      String dir = new File(base, ".").getCanonicalPath();
      if (!dir.endsWith(File.separator)) { dir = dir + File.separator; }
      return(f.getCanonicalPath().startsWith(dir));
   }
 
// 
// Provide the document to process, the backend, 
// and any parameters
//
   static String style;

   public void process (InputStream in, OutputStream out, String be) {
      process(in, out, be, null);
   }

///
/**
  Processes the input XML document with the corresponding style
  sheet and write the processed output to the output stream.
  This method uses an internal method for determining which style-sheet
  to use.
  @param in the input XML document
  @param out  the output stream
  @param be the input backend class
  @param param passed on to the interpreter when evaluating, may be null
*/
///
   public void process (InputStream in, OutputStream out, String be, String param) {
      style = null;

      final PrintWriter pw = new PrintWriter(out);

//
// Instantiate a backend base on the string
//
      Backend backend;
      Script  script_interpreter;
      try {
	 Class c = Class.forName(be);
         backend = (Backend)c.newInstance();

         script_interpreter = new PnutsScript();
         script_interpreter.init();  //must do this early on!
         script_interpreter.setSourcePath(source_path);
         backend.setScript(script_interpreter);

//
// Set up a hash table for matching up IDs and elements
//
         final Hashtable ids = new Hashtable();
	 backend.setIDs(ids);

//
// Parse this source doc inline handling all the IDs using the
// Lark handler below
//
	Lark l = new Lark();
	l.buildTree(true);
	l.saveText(true);
	Handler h = new Handler () {
		public boolean doDoctype 
		    (Entity doc, String root, String pubid, String sysid) {
		    if (style != null) return (false);	// explicit style sheet
		    // Only a fallback: the document element name plus ".xsl", e.g. root "article" gives
		    // "article.xsl". An xml-stylesheet PI overrides it whether it comes before or after
		    // the doctype.
		    style = root + ".xsl";
		    return (false);
                }
		public boolean doPI (Entity doc, 
			String target, String data) {
		    if (target.equals("xml-stylesheet")) {
		       // The last xml-stylesheet PI wins, and one without "href" sets style back to null.
		       style = getHref(data);
		    }
		    return (false);
		}
		public boolean doSTag (Entity ent, Element el) {
                    if (el.attribute("id") != null) {
		       ids.put(el.attribute("id").value(),el);
		    }
		    return (false);
		}

	    };
	Element source = l.readXML(h,new XmlInputStream(in));

//
// See if a explicit style has been requested
//
	if (style_sheet != null) { style = style_sheet; }

//
// OK...we should have a stylesheet by now.  If we don't,
// then bail - not really much we can do without it.
//
	if (style == null) {
	   System.err.println("Couldn't find a style type in this XML document.");
	   return;
	}

//
// Now look for the style, first in the same place as
// the input source, then by traversing the global path
//

      String base = source_path;
      File sf = new File(base,style);
      Enumeration e = global_path.elements();
      // Tries source_path first, then each global path; a candidate counts only if it exists and
      // stays inside its base, so a style name with ".." cannot leave that directory.
      while (!(sf.exists() && isInside(base, sf)) && e.hasMoreElements()) {
	  base = (String)e.nextElement();
	  sf = new File(base,style);
      }

      if (!(sf.exists() && isInside(base, sf))) {
	  StringBuffer sb = new StringBuffer();
	  e = global_path.elements();
	  while (e.hasMoreElements()) {
	     sb.append(e.nextElement().toString());
	     if (e.hasMoreElements()) {
		sb.append(","); 
	     }
	  }
	  // The message lists source_path first, then the global paths.
	  throw new StyleNotFound(this,style + " in " + source_path + "," + sb.toString());
      }

//
// Parse the sheet 
//
	InputStream from = new FileInputStream(sf);
	Lark l1 = new Lark();
	l1.buildTree(true);
	l1.saveText(true);
	XSLInterpreter interp = new XSLInterpreter(backend);
	// The handler resolves each import element during this parse, so imported rules reach interp
	// before this sheet's own rules at importStyle below.
	xslHandler xh = new xslHandler(this,source_path,global_path,interp);
	Element style;
	try {
	   style = l1.readXML(xh,new XmlInputStream(from));
	} finally {
	   from.close();
	}

        try {
           // language comes only from an xsl-script-language PI in this sheet; when it is absent,
           // the class fails to load or it is not a Script, the PnutsScript set up above stays in
           // use.
           script_interpreter = (Script)(Class.forName(xh.language)).newInstance();
           script_interpreter.init();
           if (source_path != null)
              script_interpreter.setSourcePath(source_path);
           backend.setScript(script_interpreter);
        } catch (Exception e1) {
           //leave with standard scripting language
        }

	interp.importStyle(style);

//
// Now, we can finally process the source tree with this
// style
///
	interp.evaluate(source, backend, pw, param);
      } catch (StyleNotFound se) {
	// A missing sheet is reported on standard output; any other failure prints a stack trace. pw
	// is flushed in both cases.
	System.out.println(se.getMessage());
      } catch (Exception e) {
	e.printStackTrace();
      }
      // Flush any buffered characters in the PrintWriter
      pw.flush();
   }

   public void setSourcePath (String s) {
      source_path = s;
   }

   public void setStyleSheet (String s) {
      style_sheet = s;
   }

/*
 * An xslHandler for handling imports
 */

   static class xslHandler extends Handler {

      /**
       * One handler per sheet; each import gets a fresh one, so a script-language PI inside an
       * imported sheet never reaches Nexus.
       */
      private final Nexus nexus;
      String source_path;
      String language;

      Vector global_path;
      XSLInterpreter interp;

      xslHandler (Nexus nexus, String sp, Vector gp, XSLInterpreter interp) {
	this.nexus = nexus;
	this.source_path = sp;
	this.global_path = gp;
	this.interp = interp;
      }
      public boolean doPI (Entity ent, String target, String pi) {
	if (target.equals("xsl-script-language")) {
	   language = pi.trim();
	}
	return (false);
      }
      public boolean doSTag (Entity ent, Element el) {
	try {
	  if (el.type().equals("import")) {
		Attribute a = el.attribute("href");
		// An import without href is ignored.
		if (a == null) return (false);
		String href = a.value();
                String base = source_path;
                File sf = new File(base,href);
                // Same search order as the main sheet, relative to source_path rather than the
                // directory of the importing sheet.
                if (!(sf.exists() && isInside(base, sf))) {
                   Enumeration global = global_path.elements();
                   while (!(sf.exists() && isInside(base, sf)) && global.hasMoreElements()) {
		      base = global.nextElement().toString();
		      sf = new File(base,href);
		   }
		   if (!(sf.exists() && isInside(base, sf))) {
		      StringBuffer sb = new StringBuffer();
		      Enumeration e = global_path.elements();
		      while (e.hasMoreElements()) {
			 sb.append(e.nextElement().toString());
			 if (e.hasMoreElements()) { sb.append(","); }
		      }
                      // The message names the last candidate tried.
                      throw new StyleNotFound(nexus,sf + " in " + source_path + "," + sb.toString());
		   }
	        }
	        InputStream from = new FileInputStream(sf);
	        Lark l1 = new Lark();
	        l1.buildTree(true);
	        l1.saveText(true);
	        xslHandler xh = new xslHandler(nexus, source_path,global_path,interp);
	        Element style;
	        try {
	           style = l1.readXML(xh,new XmlInputStream(from));
	        } finally {
	           from.close();
	        }
		// The imported sheet, its own imports already done, goes to interp as soon as its import
		// tag is seen.
		interp.importStyle(style);
	   }
         } catch (StyleNotFound se) {
	    System.err.println(se.getMessage());
	 } catch (FileNotFoundException fe) {
	    System.err.println(fe.getMessage());
	 } catch (ConformityException ce) {
	    System.err.println(ce.getMessage());
	 } catch (Exception e) {
	    System.err.println(e.getMessage());
	 }
         return(false);
      }
   }

/*
 *  An exception for when we can't find a style sheet
 */

   static class StyleNotFound extends Exception {

      private final Nexus nexus;

      public StyleNotFound(Nexus nexus, String msg) {
	 super("Style file not found.  Looked for style " + msg);
	 this.nexus = nexus;
      }
   }

}
