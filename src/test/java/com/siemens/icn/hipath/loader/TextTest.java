/*
 * Checks that a Text for language de reports de_DE and fills the two placeholders of one key in
 * order.
 */
package com.siemens.icn.hipath.loader;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TextTest {

	@Test
	public void parametersReplaceTheirPlaceholdersInTheLocaleServingTheRequest() {
		Text text = new Text("hlm.PageText", new Locale("de"));
		assertEquals("de_DE", text.getLocaleString());
		assertEquals("HTTP-Status 404 - /x", text.getString("errorReportValve.statusHeader", new String[] {"404", "/x"}));
	}
}
