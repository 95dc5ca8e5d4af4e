package zero.util;

import java.util.ArrayList;

/**
 * Stand-in for the runtime's list class, a small replacement written for this module: an {@link ArrayList} that is a
 * {@link FirstElementList}.
 *
 * @param <E> The element type.
 */
public class FirstElementArrayList<E> extends ArrayList<E> implements FirstElementList<E> {

    private static final long serialVersionUID = 1L;
}
