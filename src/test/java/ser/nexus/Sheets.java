package ser.nexus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import textuality.lark.Element;
import textuality.lark.Handler;
import textuality.lark.Lark;
import textuality.lark.XmlInputStream;

/** Test help: documents and style sheets written to a new folder, run as docproc runs them. */
public class Sheets {

  /** A new folder holding the files, given as name and text pairs. */
  public static File folder(String... files) throws Exception {
    File dir = Files.createTempDirectory("docproc").toFile();
    // Names and texts alternate, so the array must have an even length.
    for (int i = 0; i < files.length; i += 2) {
      File f = new File(dir, files[i]);
      // Names may hold folders, as "g/main.xsl" does.
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), files[i + 1]);
    }
    return dir;
  }

  /** Runs Nexus on source as docproc joins it, with the -t, -m, -s and -g values given. */
  public static String run(File source, String backend, String mode, String sheet, String global)
      throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Nexus n = new Nexus();
    // A relative href in the document is looked for in the document's folder.
    n.setSourcePath(source.getParent());
    // null stands for an option that was not given.
    n.addGlobalPath(global);
    n.setStyleSheet(sheet);
    try (InputStream in = new FileInputStream(source)) {
      n.process(in, out, backend, mode);
    }
    return out.toString();
  }

  /** Runs the document body, which names doc.xsl, with the sheet's rules through the back end. */
  public static String run(String backend, String body, String rules) throws Exception {
    File dir = folder("doc.xml", "<?xml-stylesheet href=\"doc.xsl\"?>" + body,
                      "doc.xsl", "<xsl>" + rules + "</xsl>");
    return run(new File(dir, "doc.xml"), backend, null, null, null);
  }

  /** What the task prints on the standard output and error streams. */
  public static String printed(Callable task) throws Exception {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Output and error share one buffer, flushed at each println.
    PrintStream both = new PrintStream(buf, true);
    System.setOut(both);
    System.setErr(both);
    try {
      // Whatever the task throws still reaches the caller, after the streams are restored.
      task.call();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString();
  }

  public static Element parse(String xml) throws Exception {
    return new Lark().readXML(new Handler(),
        new XmlInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
  }
}
