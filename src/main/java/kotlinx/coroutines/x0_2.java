/*
 * At construction, caches whether some ancestor reached through l0 answers true to x(). x()
 * reports that cached value, and z() always answers true.
 */
package kotlinx.coroutines;

public abstract class x0_2 extends b1_2 implements q_2 {
    private final boolean b;

    /**
     * l0 runs only after J(parent), and b is final, so later changes among the ancestors never
     * change what x() returns.
     */
    public x0_2(v0_2 parent) {
        super(true);
        J(parent);
        b = l0();
    }

    // Walks up the parent chain and returns true as soon as an ancestor's x() is true.
    private final boolean l0() {
        // A node that is not an o_2, or an r() that yields null, ends the walk with false.
        a1_2 parentNode;
        n node = B();
        if (node instanceof o_2) {
            parentNode = (o_2) node;
        } else {
            parentNode = null;
        }
        if (parentNode == null) {
            return false;
        }
        b1_2 current = parentNode.r();
        if (current == null) {
            return false;
        }
        while (true) {
            if (current.x()) {
                return true;
            }
            n node2 = current.B();
            a1_2 p2;
            if (node2 instanceof o_2) {
                p2 = (o_2) node2;
            } else {
                p2 = null;
            }
            if (p2 == null) {
                return false;
            }
            current = p2.r();
            if (current == null) {
                return false;
            }
        }
    }

    @Override
    public boolean x() {
        return b;
    }

    @Override
    public boolean z() {
        return true;
    }
}
