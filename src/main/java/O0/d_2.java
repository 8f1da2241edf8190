package O0;

/**
 * Parameter checks for values that must not be null.
 */
public final class d_2 {
    public static void e(final Object value, final String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
