// Stand-in for the Lark XML parser's entity (textuality.lark), which no registry serves: the
// document being read, handed to each Handler call.
package textuality.lark;

public class Entity {
}
