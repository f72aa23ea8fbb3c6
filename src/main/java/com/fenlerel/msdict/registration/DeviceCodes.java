/*
 * Turns four key bytes into registration fields, hashes an identifier string into a 12-bit value,
 * and prints four key bytes as a grouped decimal code. decodeFields copies the key words into a
 * HashState, scrambles them with mix, then splits the four resulting bytes into the five counters.
 */
package com.fenlerel.msdict.registration;

import app.popup.Counter;

public class DeviceCodes {

	public static short version = 2;
	
	public static class KeyBuffer {
		short words[] = new short[4];
	}

	/**
	 * Holds the key words as ints, so shifts and sums can exceed 8 bits before each mask brings
	 * the word back to 0..255.
	 */
	static class HashState {
		public int word0;
		public int word1;
		public int word2;
		public int word3;

		public HashState(short word0, short word1, short word2, short word3) {
			this.word0 = word0;
			this.word1 = word1;
			this.word2 = word2;
			this.word3 = word3;
		}
		
		/**
		 * Each block ends by masking the updated word with 0xFF, so after mix all four words lie
		 * in 0..255.
		 */
		public void mix() {
			/* scramble the four key bytes */
			word3 ^= word2 >> 2;
			word3 = (word3 + word2) & 0xFF; 
			word3 = (word3 + word0) & 0xFF;
			word3 = (word3 + word1) & 0xFF;
			word2 ^= word1 >> 4;
			word2 = (word2 + word1) & 0xFF;
			word2 = (word2 + word3) & 0xFF;
			word2 = (word2 + word0) & 0xFF;
			word1 ^= word0 << 3;
			word1 = (word1 + word0) & 0xFF;
			word1 = (word1 + word3) & 0xFF;
			word1 = (word1 + word2) & 0xFF;
			word0 ^= word2 >> 1;
			word0 = (word0 + word2) & 0xFF;
			word0 = (word0 + word3) & 0xFF;
			word0 = (word0 + word1) & 0xFF;
			word3 ^= word2 >> 3;
			word3 = (word3 + word2) & 0xFF;
			word3 = (word3 + word0) & 0xFF;
			word3 = (word3 + word1) & 0xFF;
			word2 ^= word1 >> 2;
			word2 = (word2 + word1) & 0xFF;
			word2 = (word2 + word3) & 0xFF;
			word2 = (word2 + word0) & 0xFF;
			word1 ^= word0 << 4;
			word1 = (word1 + word0) & 0xFF;
			word1 = (word1 + word3) & 0xFF;
			word1 = (word1 + word2) & 0xFF;
			word0 ^= word2 >> 1;
			word0 = (word0 + word2) & 0xFF;
			word0 = (word0 + word3) & 0xFF;
			word0 = (word0 + word1) & 0xFF;
			word3 ^= word2 >> 2;
			word3 = (word3 + word2) & 0xFF;
			word3 = (word3 + word0) & 0xFF;
			word3 = (word3 + word1) & 0xFF;
			word2 ^= word1 >> 3;
			word2 = (word2 + word1) & 0xFF;
			word2 = (word2 + word3) & 0xFF;
			word2 = (word2 + word0) & 0xFF;
			word1 ^= word0 << 2;
			word1 = (word1 + word0) & 0xFF;
			word1 = (word1 + word3) & 0xFF;
			word1 = (word1 + word2) & 0xFF;
			word0 ^= word2 >> 3;
			word0 = (word0 + word2) & 0xFF;
			word0 = (word0 + word3) & 0xFF;
			word0 = (word0 + word1) & 0xFF;
		}
	}

	static public boolean decodeFields(
			KeyBuffer key,
			Counter serialCounter, 
			Counter groupCounter,
			Counter typeCounter,
			Counter nnnCounter, 
			Counter iiiCounter) {
		
		HashState state = new HashState(key.words[0], key.words[1], key.words[2], key.words[3]);

		state.mix();
		
		short serialNo = (short) state.word0;
		short byte1 = (short) state.word1; 
		short byte2 = (short) state.word2;
		short byte3 = (short) state.word3;

		// decompose fields
		serialCounter.value = serialNo;
		// The group takes bits 4-6 of the second byte and the type takes bits 0-3, so the two
		// fields do not overlap.
		groupCounter.value = byte1 >> 4 & 0x0007;
		typeCounter.value = byte1 & 0x000F;
		nnnCounter.value = byte2 >> 4;
		// The low nibble of the third byte becomes bits 8-11 above the fourth byte, giving
		// 0..4095; e.g. bytes 0xA5 and 0x3C give nnn 10 and iii 1340.
		iiiCounter.value = (byte2 & 0x000F) << 8 | byte3;
		return true;
	}
	
	/**
	 * The result is the low 12 bits (0..4095), and null gives 0. The final add of hash<<15 leaves
	 * the low 12 bits unchanged, so the result equals the low 12 bits after the >>11 step; e.g.
	 * "1" gives 201.
	 */
	public static short computeHash(String str) {
		long hash = 0;
		
		if (str == null)
			return (short) hash;
		
		for (int i=0; i<str.length(); i++)
			{
			hash += str.charAt(i);
			hash &= 0xFFFFFFFFL;
			hash += (hash << 10) & 0xFFFFFFFFL;
			hash &= 0xFFFFFFFFL;
			hash ^= hash >> 6;
			}
	
		hash += (hash << 3);
		hash &= 0xFFFFFFFFL;
		hash ^= hash >> 11;
		hash += (hash << 15);
		hash &= 0xFFFFFFFFL;
	
		return (short) (hash & 0x00000FFF);
		}

	/**
	 * Packs the four words big-endian into v, then emits ten decimal digits, least significant
	 * first, with '-' after the fifth. For example, words {0,0,0,1} give "10000-00000". The
	 * largest four-byte value, 4294967295, fits in ten digits.
	 */
	public static String formatCode(KeyBuffer in_words) {
		long v = 0;
		for (int i=0; i<4; i++) {
			v = (v << 8) | in_words.words[i];
		}
		StringBuilder s = new StringBuilder(11);
		for (int i=10; i>=0; --i) {
			if (i != 5) {
				char digit = (char) (v % 10);
				v /= 10;
				s.append((char) (digit + '0'));
			}
			else {
				s.append('-');
			}
		}
		return s.toString();
	}
}
