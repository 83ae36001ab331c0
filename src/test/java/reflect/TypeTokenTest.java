/*
 * Checks that an anonymous TypeToken subclass captures its full generic type argument. It must
 * equal, and hash like, a token built from the same Type or Class, and differ when any nested
 * argument differs.
 */
package reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TypeTokenTest {

    @Test
    public void capturesComparesAndPrintsGenericTypes() {
        TypeToken<Map<String, List<Integer>>> token = new TypeToken<Map<String, List<Integer>>>() {};
        assertEquals(Map.class, token.getRawType());
        assertEquals("java.util.Map<java.lang.String, java.util.List<java.lang.Integer>>", token.toString());

        TypeToken<?> same = TypeToken.ofType(token.getType());
        assertEquals(token, same);
        assertEquals(token.hashCode(), same.hashCode());
        assertNotEquals(token, new TypeToken<Map<String, List<Long>>>() {});
        assertEquals(TypeToken.of(String.class), new TypeToken<String>() {});
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void refusesATokenWithoutTypeArgument() {
        // A raw anonymous subclass has no type argument to read, so construction throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new TypeToken() {});
    }
}
