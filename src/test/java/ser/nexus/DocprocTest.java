/*
 * Runs docproc in a new JVM on a memo and its sheet, checks that leaving out -t prints the usage,
 * and traces GetOpt over three argument lists.
 */
package ser.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DocprocTest {

  @Test
  public void docprocWritesTheBackEndsOutputToTheFile() throws Exception {
    File dir = Sheets.folder("memo.xml", "<?xml-stylesheet href=\"memo.xsl\"?><memo>Closed on Friday.</memo>",
                             "memo.xsl", "<xsl><rule><root/><paragraph><children/></paragraph></rule></xsl>");
    File out = new File(dir, "out.txt");
    // The child JVM uses this JVM's java binary and class path. Merging its error stream into its
    // output lets anything it prints serve as the failure message when the exit code is not zero.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "ser.nexus.docproc",
        "-t", "ASCII", "-o", out.getPath(), new File(dir, "memo.xml").getPath())
        .redirectErrorStream(true).start();
    String printed = new String(p.getInputStream().readAllBytes());
    assertEquals(printed, 0, p.waitFor());
    assertEquals("\n\nClosed on Friday.\n\n", Files.readString(out.toPath()));
  }

  @Test
  public void withoutTypeDocprocPrintsTheUsage() throws Exception {
    String printed = Sheets.printed(() -> { docproc.main(new String[] { "memo.xml" }); return null; });
    assertTrue(printed, printed.contains("USAGE: docproc"));
    assertTrue(printed, printed.contains("The -t option is required."));
  }

  @Test
  public void getOptReadsOptionsUpToTheFirstArgument() {
    // Trace: "-tHTML" gives t with the rest of the argument, and "-o" takes the next argument.
    // "-x" is not in the list, so it gives '?', and "-h" takes no value. "--" ends the options and
    // is stepped over, leaving index 6 at "-s".
    String[] args = { "-tHTML", "-o", "out.html", "-x", "-h", "--", "-s", "doc.xml" };
    GetOpt go = new GetOpt(args, "m:o:s:t:g:h");
    assertEquals('t', go.getopt());
    assertEquals("HTML", go.optArgGet());
    assertEquals('o', go.getopt());
    assertEquals("out.html", go.optArgGet());
    assertEquals('?', go.getopt());
    assertEquals('h', go.getopt());
    assertEquals(-1, go.getopt());
    assertEquals(6, go.optIndexGet());

    go = new GetOpt(new String[] { "-m", "print", "doc.xml", "-h" }, "m:o:s:t:g:h");
    assertEquals('m', go.getopt());
    assertEquals("print", go.optArgGet());
    // "doc.xml" does not start with '-', so reading stops there at index 2 and the later "-h" is
    // left as an operand.
    assertEquals(-1, go.getopt());
    assertEquals(2, go.optIndexGet());

    go = new GetOpt(new String[] { "-t" }, "m:o:s:t:g:h");
    // "-t" needs a value but nothing follows, so '?' comes back and the index still moves past it,
    // making the next call return -1.
    assertEquals('?', go.getopt());
    assertEquals(-1, go.getopt());
  }
}
