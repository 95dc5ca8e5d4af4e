package zero.util;

import java.util.List;

/**
 * Stand-in for the runtime's list type, a small replacement written for this module: a list of values, such as the
 * values of one mail header.
 *
 * @param <E> The element type.
 */
public interface FirstElementList<E> extends List<E> {
}
