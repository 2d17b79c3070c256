package com.ralnerel.common.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CHtmlConvertTest {

	@Test
	public void rendersALoopBlockOncePerRow() {
		CHtmlConvert hc = new CHtmlConvert();
		hc.convertSrc("<h1>[[%%TITLE%%]]</h1>\n[[%%LOOP_SEC NAME%%]]\n<li>[[%%NAME%%]]=[[%%VAL%%]]</li>\n[[%%ELOOP_SEC%%]]\n<p>end</p>");
		hc.addVar("TITLE", "List");
		hc.addVar("NAME", "a");
		hc.addVar("VAL", "1");
		hc.addVar("NAME", "b");
		hc.addVar("VAL", "2");
		String html = hc.doConvert();
		assertEquals("<h1>List</h1><li>a=1</li><li>b=2</li><p>end</p>", html.replaceAll("[\r\n]", ""));
	}
}
