import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build tool: writes the code tables of com.ralnerel.common.charmap from the JDK's charsets
 * x-IBM937 (the host's EBCDIC, single bytes plus double bytes between SO 0x0E and SI 0x0F) and Big5.
 * Run from the project root: java tools/GenCharmap.java [directory]
 * EDBC_to_BIG5.tbl, BIG5_to_EDBC.tbl: CodeMap's layout (group count, lead byte + entry count per
 * group, then lead, second, target1, target2 per entry). asc_edbc.tbl: a count, then ASCII/EBCDIC
 * pairs. n2b.txt: TcpipCodeConvert's NHCHEX,BIG5HEX lines.
 */
public class GenCharmap {
	static final Charset HOST = Charset.forName("x-IBM937"), BIG5 = Charset.forName("Big5");

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "src/main/resources/com/ralnerel/common/charmap";
		new java.io.File(dir).mkdirs();
		TreeMap<Integer, Integer> e2b = new TreeMap<>(), b2e = new TreeMap<>();
		for (int c = 0x4040; c <= 0xFEFE; c++) {
			// The SO and SI bytes around the pair make the stateful host decoder read it as one
			// double-byte character; bare, the two bytes would decode as two single-byte
			// characters and fail the length check.
			byte[] b = convert(new byte[] { 14, (byte) (c >> 8), (byte) c, 15 }, HOST, BIG5);
			if (b != null && b.length == 2)
				e2b.put(c, (b[0] & 0xff) << 8 | (b[1] & 0xff));
		}
		for (int c = 0x8140; c <= 0xFEFE; c++) {
			byte[] b = convert(new byte[] { (byte) (c >> 8), (byte) c }, BIG5, HOST);
			// Only an SO, two-byte, SI result counts as a double-byte mapping; a single-byte
			// result is dropped.
			if (b != null && b.length == 4 && b[0] == 14 && b[3] == 15)
				b2e.put(c, (b[1] & 0xff) << 8 | (b[2] & 0xff));
		}
		writeMap(dir + "/EDBC_to_BIG5.tbl", e2b);
		writeMap(dir + "/BIG5_to_EDBC.tbl", b2e);

		List<byte[]> pairs = new ArrayList<>();
		for (int a = 0; a < 0x80; a++) {
			byte[] e = convert(new byte[] { (byte) a }, BIG5, HOST);
			// Bytes below 0x80 decode through Big5 as ASCII; SO and SI are kept out of the table.
			if (e != null && e.length == 1 && e[0] != 14 && e[0] != 15)
				pairs.add(new byte[] { (byte) a, e[0] });
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/asc_edbc.tbl"))) {
			out.writeShort(pairs.size());
			for (byte[] p : pairs)
				out.write(p);
		}

		try (PrintWriter out = new PrintWriter(dir + "/n2b.txt", "US-ASCII")) {
			for (Map.Entry<Integer, Integer> m : e2b.entrySet())
				out.printf("%04X,%04X\n", m.getKey(), m.getValue());
		}
		System.out.println(e2b.size() + " host to Big5, " + b2e.size() + " Big5 to host, " + pairs.size() + " ASCII");
	}

	// decodes src in one charset and encodes it in the other; null when either side has no mapping
	static byte[] convert(byte[] src, Charset from, Charset to) {
		try {
			// Fresh coders report rather than replace, so an unmappable byte or char throws and
			// yields null.
			CharBuffer cb = from.newDecoder().decode(ByteBuffer.wrap(src));
			// A code that decodes to several chars is not a one-to-one mapping and is skipped.
			if (cb.length() != 1)
				return null;
			ByteBuffer bb = to.newEncoder().encode(cb);
			byte[] b = new byte[bb.remaining()];
			bb.get(b);
			return b;
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	static void writeMap(String file, TreeMap<Integer, Integer> map) throws Exception {
		TreeMap<Integer, List<Integer>> groups = new TreeMap<>();
		for (int c : map.keySet())
			groups.computeIfAbsent(c >> 8, k -> new ArrayList<>()).add(c);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeShort(groups.size());
			// All group headers come before any entries, and entries follow in the same ascending
			// lead-byte order.
			for (Map.Entry<Integer, List<Integer>> g : groups.entrySet()) {
				out.writeByte(g.getKey());
				out.writeShort(g.getValue().size());
			}
			for (List<Integer> codes : groups.values())
				for (int c : codes) {
					// writeShort puts the lead byte first, then the second byte.
					out.writeShort(c);
					out.writeShort(map.get(c));
				}
		}
	}
}
