/*
 * Writes a JSON property name chosen by an integer index through Gson's JsonWriter. When the class
 * loads, a static block builds fifty name strings with decodeName and places each one in its slot
 * of names. Every slot from 0 to 49 is set exactly once. write only looks up names[index] and
 * hands it to JsonWriter.name, so valid indexes match the 0 to 49 codes that ApiCodeResolver
 * returns.
 */
package app.core;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class IndexedNameWriter implements IndexedWriter {
	/**
	 * Holds exactly 50 entries, so an index outside 0 to 49 passed to write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] names;
	/**
	 * decodeName reads entries from offset + 4 onward. The static block also samples single
	 * entries for start and length arguments.
	 */
	private static final byte[] encoded = new byte[]{116,31,82,-126,25,33,19,20,38,4,26,39,17,34,35,24,27,32,6,23,13,28,16,18,37,21,28,20,35,9,23,37,11,35,37,19,13,18,40,28,18,29,5,36,21,22,35,24,27,32,0,46,17,21,27,25,32,15,25,5,43,9,9,26,32,14,30,22,9,41,7,36,30,26,17,14,21,48,21,18,26,33,29,10,6,43,25,21,10,21,48,43,16,17,33,11,38,7,37,17,22,38,16,37,13,22,23,10,35,35,33,8,38,33,24,29,9,37,10,37,28,11,18,26,8,53,18,29,34,-41,13,35,16,17,42,21,12,23,42,36,23,30,9,33,30,33,11,25,34,17,23,41,21,7,43,13,30,23,35,24,27,32,6,23,19,26,39,17,34,36,22,24,26,23,17,20,41,20,9,38,26,27,11,18,-20,6,23,34,15,38,9,21,48,36,15,19,21,48,17,20,41,20,9,38,26,27,11,18,-19,12,39,17,20,41,20,9,38,26,27,11,18,-22,26,23,14,21,48,17,20,41,20,9,38,26,27,11,18,-21,21,20,27,25,37,25,12,37,21,25,9,21,48,36,23,30,22,21,21,35,24,27,32,6,23,-9,54,43,9,26,32,27,15,20,38,24,16,21,18,12,25,34,-55,39,12,25,34,-55,38,25,8,38,9,21,48,12,25,34,-55,40,12,25,34,-55,37,10,37,28,11,18,26,12,25,34,-55,36,17,30,13,27,13,28,16,39,24,20,21,18,22,43,13,30,23,29};
	/**
	 * Declared above the static block, which reads it as seed - 5 = 64, seed + 5 = 74 and seed &
	 * 0x3 = 1. Changing it after class loading does not alter names.
	 */
	private static int seed = 69;
	
	static {
		// Slots are filled out of index order, and the array becomes names only after all fifty
		// are set.
		String[] namePlaceholder = new String[50];
		// Argument order here is start, offset, length, unlike decodeKey's length, start, offset.
		namePlaceholder[35] = decodeName((byte)(encoded[9]-1),(short)encoded[50],(byte)encoded[111]);
		namePlaceholder[8] = decodeName((byte)encoded[50],(short)encoded[83],(byte)encoded[9]);
		namePlaceholder[39] = decodeName((byte)encoded[6],(short)encoded[22],(byte)encoded[29]);
		namePlaceholder[19] = decodeName((byte)encoded[50],(short)encoded[16],(byte)encoded[18]);
		namePlaceholder[46] = decodeName((byte)encoded[22],(short)encoded[14],(byte)(encoded[14]&0xe));
		namePlaceholder[31] = decodeName((byte)encoded[42],(short)encoded[11],(byte)(encoded[11]&0x1));
		namePlaceholder[32] = decodeName((byte)encoded[50],(short)encoded[134],(byte)encoded[83]);
		namePlaceholder[2] = decodeName((byte)encoded[23],(short)encoded[264],(byte)(encoded[264]&0xb));
		// Literal offset 58 makes decodeName begin reading at entry 62.
		namePlaceholder[47] = decodeName((byte)encoded[57],(short)58,(byte)encoded[9]);
		namePlaceholder[10] = decodeName((byte)encoded[57],(short)(seed-5),(byte)(encoded[9]-1));
		namePlaceholder[41] = decodeName((byte)encoded[23],(short)seed,(byte)(encoded[9]-1));
		namePlaceholder[16] = decodeName((byte)encoded[32],(short)(seed+5),(byte)encoded[9]);
		namePlaceholder[20] = decodeName((byte)encoded[23],(short)80,(byte)encoded[42]);
		namePlaceholder[40] = decodeName((byte)encoded[9],(short)(encoded[9]|0x53),(byte)encoded[9]);
		namePlaceholder[21] = decodeName((byte)encoded[12],(short)(encoded[12]|0x4c),(byte)(encoded[9]-1));
		namePlaceholder[15] = decodeName((byte)encoded[136],(short)98,(byte)encoded[29]);
		namePlaceholder[23] = decodeName((byte)encoded[42],(short)(encoded[42]|0x68),(byte)(encoded[9]-1));
		namePlaceholder[26] = decodeName((byte)encoded[23],(short)(encoded[23]|0x60),(byte)encoded[70]);
		namePlaceholder[4] = decodeName((byte)(encoded[9]-1),(short)(encoded[9]-1|0x78),(byte)((encoded[9]-1|0x78)&0x5));
		// The offset is the negation of a table entry, and the length is the low two bits of that
		// same negated value.
		namePlaceholder[36] = decodeName((byte)encoded[6],(short)-encoded[3],(byte)(-encoded[3]&0x3));
		// A literal short start is passed here. Elsewhere a byte from the table is passed, which
		// widens to the same short parameter.
		namePlaceholder[28] = decodeName((short)2,(short)130,(byte)(encoded[9]-1));
		namePlaceholder[30] = decodeName((short)2,(short)135,(byte)encoded[9]);
		namePlaceholder[18] = decodeName((byte)encoded[9],(short)(encoded[9]|0x89),(byte)encoded[9]);
		namePlaceholder[7] = decodeName((byte)(encoded[9]-1),(short)(encoded[9]-1|0x90),(byte)encoded[42]);
		namePlaceholder[44] = decodeName((byte)encoded[50],(short)(encoded[50]|0x9a),(byte)encoded[29]);
		namePlaceholder[24] = decodeName((short)2,(short)165,(byte)(encoded[9]-1));
		namePlaceholder[11] = decodeName((byte)encoded[32],(short)170,(byte)encoded[29]);
		namePlaceholder[1] = decodeName((byte)encoded[45],(short)181,(byte)encoded[18]);
		namePlaceholder[48] = decodeName((byte)encoded[42],(short)(encoded[42]|0xb8),(byte)(encoded[9]-1));
		namePlaceholder[42] = decodeName((byte)encoded[32],(short)194,(byte)encoded[29]);
		namePlaceholder[3] = decodeName((byte)encoded[136],(short)(encoded[136]|0xc1),(byte)encoded[50]);
		namePlaceholder[17] = decodeName((byte)encoded[32],(short)(encoded[32]|0xc4),(byte)encoded[29]);
		namePlaceholder[13] = decodeName((byte)encoded[136],(short)218,(byte)(encoded[9]-1));
		namePlaceholder[29] = decodeName((byte)encoded[32],(short)(encoded[32]|0xd4),(byte)encoded[29]);
		namePlaceholder[0] = decodeName((byte)encoded[70],(short)234,(byte)encoded[9]);
		namePlaceholder[37] = decodeName((byte)encoded[6],(short)240,(byte)encoded[42]);
		namePlaceholder[38] = decodeName((short)2,(short)247,(byte)encoded[9]);
		namePlaceholder[12] = decodeName((byte)encoded[50],(short)(encoded[50]|0xfd),(byte)encoded[65]);
		namePlaceholder[22] = decodeName((byte)encoded[6],(short)269,(byte)encoded[50]);
		namePlaceholder[14] = decodeName((byte)encoded[7],(short)271,(byte)encoded[50]);
		namePlaceholder[25] = decodeName((byte)encoded[6],(short)273,(byte)(encoded[9]-1));
		namePlaceholder[49] = decodeName((byte)encoded[6],(short)278,(byte)(encoded[9]-1));
		namePlaceholder[9] = decodeName((byte)encoded[6],(short)(encoded[6]|0x108),(byte)encoded[9]);
		namePlaceholder[6] = decodeName((byte)encoded[6],(short)289,(byte)(encoded[9]-1));
		namePlaceholder[43] = decodeName((byte)encoded[6],(short)294,(byte)(encoded[9]-1));
		namePlaceholder[34] = decodeName((byte)encoded[23],(short)299,(byte)encoded[9]);
		namePlaceholder[45] = decodeName((byte)encoded[6],(short)305,(byte)(encoded[9]-1));
		namePlaceholder[5] = decodeName((byte)encoded[7],(short)(encoded[7]|0x122),(byte)((encoded[7]|0x122)&0xb));
		namePlaceholder[27] = decodeName((byte)encoded[6],(short)314,(byte)(seed&0x3));
		namePlaceholder[33] = decodeName((byte)encoded[50],(short)(encoded[50]|0x13d),(byte)encoded[29]);
		names = namePlaceholder;
	}
	
	// Each character is the previous one shifted by the next table entry minus 24.
	private static String decodeName(short start,short offset,byte length) {
		// Produces length + 3 characters from length + 2 table entries, since the first character
		// needs no entry.
		byte[] chars = new byte[length+3];
		int index = offset + 4;
		// The first character code is 97 + start. With offset 130 the following entries come from
		// index 134 on.
		int value = 97 + start;
		for(int i = 0;i < chars.length; i++) {
			chars[i] = (byte)value;
			// Break after storing the final character so the index never advances past the entries
			// this name needs.
			if (i == chars.length - 1) {
				break;
			}
			value += (encoded[index] - 24);
			index++;
		}
		// hibyte 0 maps each byte to the char with the same low eight bits, with no charset
		// decoding.
		return new String(chars,0);
	}
	
	@Override
	public final void write(JsonWriter writer, int index) throws IOException {
		// Writes only the property name; the caller must write the matching value next, as
		// JsonWriter requires.
		writer.name(names[index]);
	}

}
