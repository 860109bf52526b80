package harness.callgraph.graph;

/**
 * A function on the call stack, named {@code pkg.Cls.method(paramTypes)}.
 */
public final class StackNode {

    private StackNode() {
    }

    /**
     * The hash of a function's domain, its declaring class: {@code "pkg.Cls".hashCode()} for
     * {@code pkg.Cls.method(args)}.
     *
     * @param name     The name of a function, or of a domain.
     * @param isDomain Whether the name already is a domain, hashed as it is.
     */
    public static int domainHashCode(String name, boolean isDomain) {
        return (isDomain ? name : name.substring(0, name.lastIndexOf('.', name.indexOf('(')))).hashCode();
    }
}
