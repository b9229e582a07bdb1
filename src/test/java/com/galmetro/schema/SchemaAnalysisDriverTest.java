/*
 * Runs SchemaAnalysisTest.main with System.out redirected to a buffer and checks the printed
 * report. The checks cover the roots heading, a classification type, the taxonPath reference with
 * its occurrence limits, the context population section and a closing Finished line. The test also
 * checks that page.analysis is written to the working directory.
 */
package com.galmetro.schema;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class SchemaAnalysisDriverTest {

  @Test
  public void driverAnalysesTheSchemaFolder() throws Exception {
    // The file is removed first so the final isFile check shows that this run wrote it.
    new File("page.analysis").delete();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is restored in finally, so a failing main cannot leave later tests writing into
    // the buffer.
    System.setOut(new PrintStream(printed, true));
    try {
      SchemaAnalysisTest.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Carriage returns are dropped so that expected text with \n line ends matches on any
    // platform.
    String text = printed.toString().replace("\r", "");
    assertTrue(text, text.contains("POssible roots metadata\n"));
    assertTrue(text, text.contains("Type is classificationType\nComplex or simple is 1\n"));
    assertTrue(text, text.contains("Name is taxonPath\nMax occurs is -1\nMin occurs is 1\n"));
    assertTrue(text, text.contains("About to populate contexts\nsource\ntaxon\n[identifier: null]\n"));
    // The check takes the last line of the trimmed output.
    assertTrue(text, text.trim().substring(text.trim().lastIndexOf('\n') + 1).startsWith("Finished "));
    assertTrue(new File("page.analysis").isFile());
  }
}
