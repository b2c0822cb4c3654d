package ser.nexus;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This sub-class of Vector implements a backward Enumeration of its
 * values.
 */

public class BiVector extends Vector {

    /**
     * This holds the array reference from construction time only. A later growth of the Vector
     * reallocates elementData, so reading through this field could return stale data.
     */
    Object [] local_data = elementData;

    /**
     * Returns an Enumeration that iterates through the Vector's
     * members in reverse order (i.e. <B>size()-1</B> to
     * <B>0</B>). Like the <B>elements()</B> method, this method
     * also provides a synchronization lock on the Vector.
     */
    public Enumeration reverseElements() {
        return new Enumeration() {
            int count;

            {
                // The start index is fixed when the enumeration is created. Elements added
                // afterwards are not visited, and removals can leave the index past the end.
                count = BiVector.this.size()-1;
            }

            public boolean hasMoreElements() {
                if(count >= 0)
                    return true;
                else
                    return false;
            }

            public Object nextElement() {
                synchronized(BiVector.this) {
                    // The backing array may have been reallocated since
                    // construction, so read the current one.
                    if (count >= 0)
                        return BiVector.this.elementData[count--];
                }
                throw new NoSuchElementException("BiVector");
            }
        };
    }
}
