package branobex.tools;

import java.util.Iterator;

/**
 * An iterator that holds resources until it is closed.
 */
public interface CloseableIterator<E> extends Iterator<E> {

	/**
	 * Callers close the iterator when they are done, even if they did not read every element.
	 */
	void close();
}
