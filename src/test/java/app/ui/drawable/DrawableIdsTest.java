/*
 * Checks the static ids of DrawableIds by reflection, reading every static field as an int and
 * checking its range, order and count.
 */
package app.ui.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;

public class DrawableIdsTest {

  @Test
  public void idsAreDistinctRisingAndInTheDrawableRange() throws Exception {
    // Starting at 0 and requiring each id to be strictly greater makes the ids positive, distinct
    // and rising in field order.
    int previous = 0;
    int count = 0;
    for (Field field : DrawableIds.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      int id = field.getInt(null);
      // Fields that the static block sets would read 0 if it had not run.
      assertEquals(field.getName(), 0x7f08, id >>> 16);
      assertTrue(field.getName() + " does not rise", id > previous);
      previous = id;
      count++;
    }
    assertEquals(181, count);
    assertEquals(0x7f0800cd, DrawableIds.design_password_eye);
  }
}
