/*
 * Checks CHtmlConvert expanding [[%%NAME%%]] placeholders and LOOP_SEC/ELOOP_SEC blocks from
 * values added with addVar, with the template given as a string or a stream.
 */
package com.ralnerel.common.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.jupiter.api.Test;

public class CHtmlConvertTest {

	@Test
	public void rendersALoopBlockOncePerRow() {
		CHtmlConvert hc = new CHtmlConvert();
		// The values added twice under NAME and VAL become two loop rows, taken in the order
		// added; TITLE, outside the loop, gets its one value.
		hc.convertSrc("<h1>[[%%TITLE%%]]</h1>\n[[%%LOOP_SEC NAME%%]]\n<li>[[%%NAME%%]]=[[%%VAL%%]]</li>\n[[%%ELOOP_SEC%%]]\n<p>end</p>");
		hc.addVar("TITLE", "List");
		hc.addVar("NAME", "a");
		hc.addVar("VAL", "1");
		hc.addVar("NAME", "b");
		hc.addVar("VAL", "2");
		String html = hc.doConvert();
		// Line breaks are stripped before comparing, so only content and order are checked.
		assertEquals("<h1>List</h1><li>a=1</li><li>b=2</li><p>end</p>", html.replaceAll("[\r\n]", ""));
	}

	@Test
	public void readsATemplateStreamToItsEnd() {
		CHtmlConvert hc = new CHtmlConvert();
		// The template arrives as two joined streams, so the conversion must read past the first
		// stream's end to reach </p>.
		hc.convertInputStream(new SequenceInputStream(new ByteArrayInputStream("<p>[[%%A%%]]".getBytes()), new ByteArrayInputStream("</p>".getBytes())));
		hc.addVar("A", "a");
		assertEquals("<p>a</p>", hc.doConvert());
	}

	@Test
	public void findsANestedLoopAfterALineWithAVariableFarRight() {
		CHtmlConvert hc = new CHtmlConvert();
		// The COL loop is nested inside ROW, so each row value repeats the whole inner block with
		// both COL values.
		hc.convertSrc("[[%%LOOP_SEC ROW%%]]\n<tr class='row'><th>[[%%ROW%%]]</th>\n[[%%LOOP_SEC COL%%]]\n<td>[[%%COL%%]]</td>\n"
				+ "[[%%ELOOP_SEC%%]]\n</tr>\n[[%%ELOOP_SEC%%]]\n<p>end</p>");
		hc.addVar("ROW", "r1");
		hc.addVar("ROW", "r2");
		hc.addVar("COL", "c1");
		hc.addVar("COL", "c2");
		assertEquals("<tr class='row'><th>r1</th><td>c1</td><td>c2</td></tr><tr class='row'><th>r2</th><td>c1</td><td>c2</td></tr><p>end</p>",
				hc.doConvert().replaceAll("[\r\n]", ""));
	}
}
