package ser.nexus;

/**
 * Command line options in the manner of getopt(3). The option list holds the letters, and a letter
 * followed by ':' takes a value, either the rest of its argument (-tHTML) or the next argument
 * (-t HTML). Letters that take no value may share one argument (-ab).
 */
public class GetOpt {
  private String[] args;
  private String options;
  private int index = 0;      // the argument being read
  private int position = 1;   // the next letter within it
  private String opt_arg;

  public GetOpt(String[] args, String options) {
    this.args = args;
    this.options = options;
  }

  /**
   * Returns the next option letter, '?' for a letter not in the list or a missing value, and -1 at
   * the first argument that is not an option or after "--", which is stepped over.
   */
  public int getopt() {
    opt_arg = null;
    // Only at the start of an argument is it checked for being an option; within "-ab" the later
    // letters follow without that check.
    if (position == 1) {
      if ((index >= args.length) || (args[index].length() < 2) ||
          (args[index].charAt(0) != '-'))
        return -1;
      if (args[index].equals("--")) {
        index++;
        return -1;
      }
    }
    String arg = args[index];
    char letter = arg.charAt(position++);
    // A ':' in the argument is never taken as a letter, although the option list holds colons.
    int i = (letter == ':') ? -1 : options.indexOf(letter);
    boolean takes_value = (i != -1) && (i + 1 < options.length()) &&
                          (options.charAt(i + 1) == ':');
    if (takes_value) {
      // With no text after the letter and no next argument the value is missing, and '?' is
      // returned.
      if (position < arg.length())
        opt_arg = arg.substring(position);
      else if (index + 1 < args.length)
        opt_arg = args[++index];
      else
        i = -1;
    }
    // A value always ends its argument, as does its last letter; either way reading moves to the
    // first letter of the next argument.
    if (takes_value || (position >= arg.length())) {
      index++;
      position = 1;
    }
    return (i == -1) ? '?' : letter;
  }

  public String optArgGet() {
    return opt_arg;
  }

  public int optIndexGet() {
    return index;
  }
}
