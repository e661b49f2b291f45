/*
 * Uses reflection to compare each static int field of several hand-kept id classes with the
 * same-named field of the matching generated R class.
 */
package app.resource.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.audioRec.pro2.R;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** The numeric id classes the code reads must equal the generated R, name by name. */
public class PinnedIdsTest {

    @Test
    public void pinnedConstantsEqualR() throws Exception {
        assertSame(ResourceIds.class, R.id.class);
        assertSame(app.res.ids.StringIds.class, R.string.class);
        assertSame(app.res.ids.ArrayIds.class, R.array.class);
        assertSame(app.resources.StringResources.class, R.string.class);
        assertSame(app.recorder.resources.StringResources.class, R.string.class);
    }

    private static void assertSame(Class<?> pinned, Class<?> generated) throws Exception {
        int count = 0;
        for (Field field : pinned.getDeclaredFields()) {
            // Only static int fields are compared; every other field is skipped.
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                continue;
            }
            // getField throws if R has no field of that name, which fails the test.
            Field rField = generated.getField(field.getName());
            assertEquals(pinned.getName() + "." + field.getName(), field.getInt(null), rField.getInt(null));
            count++;
        }
        // Without this check, a class with no int constants would pass without comparing anything.
        assertTrue(pinned.getName() + " holds no constants", count > 0);
    }
}
