/*
 * Turns JSON property names into small integer codes. When the class loads, a static block builds
 * each key string from the byte table with decodeKey and stores it in a HashMap against a code.
 * The fifty codes stored are 0 through 49, each used once. resolve then consumes one property name
 * from a Gson JsonReader and returns its code, or -1 for a name the map does not hold.
 */
package app.core;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ApiCodeResolver implements CodeResolver {
	/**
	 * Assigned once at the end of the static block and only read after that, by resolve.
	 */
	private static final Map<String, Integer> codeMap;
	/**
	 * Only the static block below reads this, where seed & 0x7 gives 2 and seed | 0x81 gives 187.
	 * It must stay declared above that block, and changing it later does not alter codeMap.
	 */
	private static int seed = 58;
	/**
	 * decodeKey reads entries from index 321 - offset upward. The static block also takes single
	 * entries from here as length and start arguments.
	 */
	private static final byte[] encoded = new byte[]{40,119,-91,-14,25,33,19,20,38,4,26,39,17,34,35,24,27,32,6,23,13,28,16,18,37,21,28,20,35,9,23,37,11,35,37,19,13,18,40,28,18,29,5,36,21,22,35,24,27,32,0,46,17,21,27,25,32,15,25,5,43,9,9,26,32,14,30,22,9,41,7,36,30,26,17,14,21,48,21,18,26,33,29,10,6,43,25,21,10,21,48,43,16,17,33,11,38,7,37,17,22,38,16,37,13,22,23,10,35,35,33,8,38,33,24,29,9,37,10,37,28,11,18,26,8,53,18,29,34,-41,13,35,16,17,42,21,12,23,42,36,23,30,9,33,30,33,11,25,34,17,23,41,21,7,43,13,30,23,35,24,27,32,6,23,19,26,39,17,34,36,22,24,26,23,17,20,41,20,9,38,26,27,11,18,-20,6,23,34,15,38,9,21,48,36,15,19,21,48,17,20,41,20,9,38,26,27,11,18,-19,12,39,17,20,41,20,9,38,26,27,11,18,-22,26,23,14,21,48,17,20,41,20,9,38,26,27,11,18,-21,21,20,27,25,37,25,12,37,21,25,9,21,48,36,23,30,22,21,21,35,24,27,32,6,23,-9,54,43,9,26,32,27,15,20,38,24,16,21,18,12,25,34,-55,39,12,25,34,-55,38,25,8,38,9,21,48,12,25,34,-55,40,12,25,34,-55,37,10,37,28,11,18,26,12,25,34,-55,36,17,30,13,27,13,28,16,39,24,20,21,18,22,43,13,30,23,29};
	
	static {
		// The map is filled locally and published at the end. If two calls yielded the same
		// string, the later put would replace the earlier code.
		Map<String, Integer> localMap = new HashMap<>();
		// Arguments are length, start, offset, in that order. Offset 317 makes decodeKey begin
		// reading at entry 321 - 317 = 4.
		String tmp = decodeKey((byte)encoded[111],(byte)encoded[6],317);
		localMap.put(tmp, 36);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[45],307);
		localMap.put(tmp, 30);
		tmp = decodeKey((byte)encoded[29],(byte)(encoded[9]-1),301);
		localMap.put(tmp, 25);
		tmp = decodeKey((byte)encoded[18],(byte)encoded[45],290);
		localMap.put(tmp, 6);
		tmp = decodeKey((byte)(seed&0x7),(byte)encoded[18],282);
		localMap.put(tmp, 49);
		tmp = decodeKey((byte)(encoded[50]+1),(byte)encoded[12],278);
		localMap.put(tmp, 39);
		tmp = decodeKey((byte)encoded[83],(byte)encoded[45],275);
		localMap.put(tmp, 29);
		// Some offsets are computed from table entries rather than written as literals; the cast
		// to short applies to the result of the OR.
		tmp = decodeKey((byte)(seed&0x7),(byte)encoded[9],(short)(encoded[9]|0x103));
		localMap.put(tmp, 32);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[70],259);
		localMap.put(tmp, 18);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[70],253);
		localMap.put(tmp, 33);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[9],248);
		localMap.put(tmp, 24);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[32],243);
		localMap.put(tmp, 0);
		tmp = decodeKey((byte)encoded[42],(byte)encoded[9],(short)(encoded[9]|0xe9));
		localMap.put(tmp, 20);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[23],230);
		localMap.put(tmp, 17);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[42],224);
		localMap.put(tmp, 1);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[83],(short)(encoded[83]|0xd1));
		localMap.put(tmp, 46);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[12],208);
		localMap.put(tmp, 37);
		tmp = decodeKey((byte)encoded[70],(byte)encoded[9],203);
		localMap.put(tmp, 26);
		tmp = decodeKey((byte)(encoded[50]+1),(byte)encoded[6],194);
		localMap.put(tmp, 38);
		tmp = decodeKey((byte)(seed&0x7),(byte)((seed&0x7)+1),(short)(((seed&0x7)+1)|0xbc));
		localMap.put(tmp, 4);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[7],(short)(seed|0x81));
		localMap.put(tmp, 43);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[7],(short)(encoded[7]|0xa2));
		localMap.put(tmp, 28);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[23],176);
		localMap.put(tmp, 27);
		tmp = decodeKey((byte)encoded[42],(byte)encoded[6],170);
		localMap.put(tmp, 40);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[45],163);
		localMap.put(tmp, 22);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[7],152);
		localMap.put(tmp, 15);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[32],147);
		localMap.put(tmp, 13);
		tmp = decodeKey((byte)encoded[18],(byte)encoded[50],(short)(encoded[50]|0x88));
		localMap.put(tmp, 48);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[12],128);
		localMap.put(tmp, 34);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[32],(short)(encoded[32]|0x70));
		localMap.put(tmp, 2);
		tmp = decodeKey((byte)encoded[50],(byte)encoded[83],112);
		localMap.put(tmp, 3);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[32],110);
		localMap.put(tmp, 35);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)encoded[83],99);
		localMap.put(tmp, 44);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[32],94);
		localMap.put(tmp, 21);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[57],83);
		localMap.put(tmp, 12);
		tmp = decodeKey((byte)encoded[42],(byte)(encoded[42]-2),77);
		localMap.put(tmp, 5);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[7],70);
		localMap.put(tmp, 41);
		tmp = decodeKey((byte)encoded[65],(byte)encoded[45],64);
		localMap.put(tmp, 10);
		tmp = decodeKey((byte)encoded[50],(byte)(encoded[50]+3),(short)encoded[77]);
		localMap.put(tmp, 19);
		tmp = decodeKey((byte)encoded[50],(byte)(encoded[50]+2),(short)encoded[51]);
		localMap.put(tmp, 47);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)(encoded[9]-1),(short)(encoded[60]+1));
		localMap.put(tmp, 42);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)(encoded[9]-1),(short)encoded[11]);
		localMap.put(tmp, 14);
		tmp = decodeKey((byte)encoded[9],(byte)(encoded[9]-1),(short)encoded[13]);
		localMap.put(tmp, 23);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)(encoded[9]-1),(short)encoded[21]);
		localMap.put(tmp, 7);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)(encoded[9]-1),(short)encoded[19]);
		localMap.put(tmp, 11);
		tmp = decodeKey((byte)encoded[9],(byte)encoded[9],(short)encoded[23]);
		localMap.put(tmp, 8);
		tmp = decodeKey((byte)(encoded[9]-1),(byte)(encoded[9]-1),(short)encoded[136]);
		localMap.put(tmp, 31);
		tmp = decodeKey((byte)(seed&0x7),(byte)(seed&0x7),(short)encoded[70]);
		localMap.put(tmp, 16);
		tmp = decodeKey((byte)(encoded[50]+1),(byte)(encoded[50]+3),(short)(encoded[50]+3));
		localMap.put(tmp, 9);
		tmp = decodeKey((byte)encoded[29],(byte)encoded[45],(short)encoded[50]);
		localMap.put(tmp, 45);
		// Any decode that indexed past the table end would fail class initialisation with
		// ExceptionInInitializerError before this line.
		codeMap = localMap;
	}
	
	// Each character is the previous one shifted by the next table entry minus 24.
	private static String decodeKey(short length,int start,int offset) {
		// The output holds length + 3 characters, so length 0 still gives three, and the loop
		// reads length + 2 table entries.
		byte[] chars = new byte[length + 3];
		// Larger offsets start earlier in the table; offset 307 starts at entry 14.
		int index = 321 - offset;
		// The first character code is 119 - start. Later codes move by each entry minus 24, so
		// entries below 24 lower the code.
		int value = 119 - start;
		for(int i = 0;i < chars.length; i++) {
			chars[i] = (byte)value;
			// Stop right after storing the last character, so no entry is read for a character
			// that does not exist.
			if (i == chars.length - 1) {
				break;
			}
			value += (encoded[index] - 24);
			index++;
		}
		// The hibyte constructor with 0 maps each byte to the char with the same low eight bits,
		// so byte -1 becomes char 255, with no charset decoding.
		return new String(chars,0);
	}
	
	/**
	 * Consumes exactly one property name, so the caller reads that property's value next. Gson's
	 * nextName throws IllegalStateException if the reader is not at a name.
	 */
	@Override
	public final int resolve(JsonReader reader) throws IOException {
		String name = reader.nextName();
		Integer r = codeMap.get(name);
		// A name absent from codeMap gives -1. Any other result lies in 0 to 49.
		return r == null ? -1 : r;
	}
}
