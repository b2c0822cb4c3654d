// Stand-in for the context-free Pnuts calls of the old sunj.peanut package: each hands on to the
// Pnuts 1.2 interpreter (pnuts.lang, from the pnuts:pnuts package) through one shared Context.
package sunj.peanut;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import pnuts.lang.Context;
import pnuts.lang.PnutsException;

public class Pnuts {
  static final Context context = new Context();

  /** Returns the script's value, or null where the script fails. */
  public static Object eval(String script) {
    try {
      return pnuts.lang.Pnuts.eval(script, context);
    } catch (PnutsException e) {
      return null;
    }
  }

  /** The folder where the script's load() finds script files. */
  public static void setLoadPath(String path) {
    try {
      URL[] folder = new URL[] { new File(path).toURI().toURL() };
      context.setClassLoader(new URLClassLoader(folder, Pnuts.class.getClassLoader()));
    } catch (MalformedURLException e) {
      System.err.println(e.getMessage());
    }
  }
}
