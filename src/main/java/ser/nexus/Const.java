package ser.nexus;

import textuality.lark.Element;

/** Const is a class representing the attributes that should be available
    as constants to the formula.
*/
public class Const {
    /**
     * Both references start null until their setters are called; the getters return whatever was
     * set last.
     */
    private Element current, this_element;

    public final Element getCurrentElement() { return current;}
    public final Element getThis() { return this_element;}

    public final void setCurrentElement(Element current) { this.current = current;}
    public final void setThis(Element this_element) { this.this_element = this_element;}
}
