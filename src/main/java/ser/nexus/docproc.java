/*
 * Command-line entry point that turns the arguments into input and output streams and passes them
 * to a Nexus processor. Options are read through GetOpt until it returns -1. The required -t type
 * is then checked. Output falls back to standard output, and input to standard input when no
 * argument follows the options. Nexus is then given the source directory, global path and
 * stylesheet before process runs.
 */
package ser.nexus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class docproc {

  public static void main( String[] args ) {
    String usage = "USAGE: docproc (-[osgm]t [<xml source>])|(-h)";
    // Letters followed by a colon are exactly those whose branches below read optArgGet; h takes
    // no argument.
    GetOpt go = new GetOpt( args, "m:o:s:t:g:h");
    InputStream in = null;
    OutputStream out = null;
    String type = null;
    String styleFile = null;
    String globalPath = null;
    String mode = null;
    // Every branch either continues or returns, so an unknown option or -h ends main before any
    // processing.
    for( int opt;(opt = go.getopt()) != -1;) {
      if((char)opt == 'h') {
        System.out.println("Help:");
        System.out.println( usage );
        System.out.println("\t-o < file>    Write the output to < file>.  If this\n"+
                           "\t             is not specified the standard output "+
                           "will be used.\n"+
                           "\t-m <mode>    Process stylesheet in mode <mode>.\n" +
                           "\t-s < file>    Use style sheet < file>.  This "+
                           "overrides any <?xml-style?>\n"+
                           "\t             directive in the XML source.\n"+
                           "\t-t <type>    Set the output format to <type>.  "+
                           "This option is\n"+
                           "\t             required.\n"+
                           "\t-g <path>    Style files are searched for in "+
                           "the path of the source\n"+
                           "\t             file and in <path>.\n"+
                           "\t<xml source> Read the xml code from file <xml "+
                           "source>.  If this\n"+
                           "\t             argument is not supplied, the "+
                           "source will be read from\n"+
                           "\t             the standard input.\n"+
                           "\t-h           Display this help message");
        return;
      }
      if((char)opt == 'g') {
        globalPath = go.optArgGet();
        continue;
      }
      if((char)opt == 'm') {
        mode = go.optArgGet();
        continue;
      }
      if((char)opt == 'o') {
        try {
          // The file is created or truncated as soon as -o is read, before -t is checked or the
          // input is opened.
          out = new FileOutputStream( go.optArgGet() );
        } catch( IOException e ) {
          System.err.println("Output file \""+go.optArgGet()+
                             "\" could not be created!");
          return;
        }
        continue;
      }
      if((char)opt == 's') {
       styleFile = go.optArgGet();
       continue;
      }
      if((char)opt == 't') {
       type = go.optArgGet();
       continue;
      }
      System.out.println("Unrecognized option: "+(char)opt);
      System.err.println( usage );
      return;
    }
    // Checked only after the loop, so -t may appear anywhere among the options.
    if( type == null ) {
      System.err.println( usage );
      System.err.println("\tThe -t option is required." );
      return; // the output type is the only option that is required.
    }
    if( out == null ) out = System.out;
    File source = null;
    try {
      // Only the first argument after the options is used as the source; any further arguments are
      // ignored.
      if( go.optIndexGet() >= args.length ) in = System.in;
      else {
        source = new File( args[ go.optIndexGet() ] );
        in = new FileInputStream( source );
      }
    } catch( FileNotFoundException e ) {
      System.err.println("Input file \""+args[ go.optIndexGet() ]+
                         "\" could not be found!");
      return;
    } catch( IOException e ) {
      System.err.println("I had problems opening input file \""+
                         args[ go.optIndexGet() ]+"\".");
      return;
    }

    Nexus n = new Nexus();
    // no source file when reading from standard input
    n.setSourcePath( source == null ? null : source.getParent() );
    // Both values stay null when -g or -s is absent and are passed on unchanged.
    n.addGlobalPath( globalPath );
    n.setStyleSheet( styleFile );
    // Mode is null unless -m was given.
    n.process( in, out, type, mode );
    // Exits with status 0 whenever process returns normally.
    System.exit(0);
  }
}
