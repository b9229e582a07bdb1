/*
 * Checks that splitPath drops the empty steps left by leading, doubled and trailing slashes, and
 * turns null into an empty array.
 */
package com.galmetro.schema;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SchemaHelperTest {

  @Test
  public void splitPathSkipsEmptySteps() {
    assertArrayEquals(new String[] {"a", "b", "c"}, SchemaHelper.splitPath("/a//b/c/"));
    assertArrayEquals(new String[0], SchemaHelper.splitPath(null));
  }
}
