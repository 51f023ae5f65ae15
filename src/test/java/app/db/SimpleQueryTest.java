/*
 * Checks that SimpleQuery's toString wraps the SQL in angle brackets for type 1 and falls back to
 * Object's class-name-and-hash form for type 0.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleQueryTest {

    @Test
    public void typeOnePrintsSqlInAngleBracketsOtherTypesTheDefault() {
        assertEquals("<SELECT 1>", new SimpleQuery("SELECT 1", 1).toString());
        assertTrue(new SimpleQuery("SELECT 1", 0).toString().startsWith("app.db.SimpleQuery@"));
    }
}
