/*
 * A checked IOException subtype that carries only a message string.
 */
package text.cache;

import java.io.IOException;

public final class CacheException extends IOException {
	public CacheException(String description) { super(description); }
}
