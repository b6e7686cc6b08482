/*
 * Reuses String instances for repeated character ranges through a fixed 512-slot table indexed by
 * hash, where a new string replaces whatever was in its slot.
 */
package text.cache;

final class StringCache {
	
	private final String[] strings = new String[512];
	
	public String intern(char[] chars, int start, int length) {
		int hash = 0;
		for (int i = start, end = start + length; i < end; ++i) hash = 31 * hash + chars[i];
		hash ^= (hash >>> 12) ^ (hash >>> 20);
		// The mask works because 512 is a power of two, and the shifts mix high hash bits into the
		// low nine bits that pick the slot.
		int idx = (hash ^ (hash >>> 7) ^ (hash >>> 4)) & (strings.length - 1);
		String cached = strings[idx];
		
		if (cached == null || cached.length() != length) {
			String result = new String(chars, start, length);
			strings[idx] = result;
			return result;
		}
		
		for (int i = 0; i < length; ++i) {
			if (cached.charAt(i) != chars[start + i]) {
				String result = new String(chars, start, length);
				strings[idx] = result;
				return result;
			}
		}
		
		return cached;
	}
	
}
