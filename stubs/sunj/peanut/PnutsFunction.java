// Stand-in for the context-free function call of the old sunj.peanut package: it hands on to the
// Pnuts 1.2 interpreter (pnuts.lang) in the Context that Pnuts.eval uses.
package sunj.peanut;

public class PnutsFunction {
  public static Object call(String name, Object[] args) {
    return pnuts.lang.PnutsFunction.call(name, args, Pnuts.context);
  }
}
