/*
 * Robolectric tests that call the Db plug-in's execSQL, query and tables by reflection with JSON
 * params. The tests build a table and run bound and literal inserts, then check how query shows
 * integers, reals, text, blobs and NULLs. They also check that an empty statement and an SQL error
 * both answer code 1.
 */
package com.lt.plugin.db;

import static org.junit.Assert.assertEquals;

import core.Answers;
import core.PluginContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbTest {
    private final PluginContext ctx = Robolectric.buildActivity(PluginContext.class).setup().get();
    private final Db db = new Db();

    private Answers call(String method, String json) throws Exception {
        Answers a = new Answers();
        Db.class.getMethod(method, JSONObject.class, PluginContext.class, core.PluginCallback.class)
                .invoke(db, new JSONObject(json), ctx, a);
        return a;
    }

    @Test
    public void execSqlQueryAndTables() throws Exception {
        assertEquals(0, call("execSQL", "{s:'CREATE TABLE t (n INTEGER, f REAL, s TEXT, b BLOB)'}").lastCode());
        // Param a binds 7, 1.5 and 'x' to the three placeholders; X'0102ff' is a blob literal.
        assertEquals(0, call("execSQL", "{s:\"INSERT INTO t VALUES (?, ?, ?, X'0102ff')\", a:[7, 1.5, 'x']}").lastCode());
        assertEquals(0, call("execSQL", "{s:\"INSERT INTO t VALUES (1700000000123, 0.1, 'y', NULL)\"}").lastCode());
        Answers rows = call("query", "{s:'SELECT * FROM t WHERE n > ? ORDER BY n', a:[6]}");
        assertEquals(0, rows.lastCode());
        // The blob 01 02 FF comes back as Base64 "AQL/" with a trailing newline, escaped in JSON
        // as \/ and \n. The NULL column is left out of the second row, and 1700000000123 stays a
        // whole number rather than turning into a real.
        assertEquals("[{\"n\":7,\"f\":1.5,\"s\":\"x\",\"b\":\"AQL\\/\\n\"},{\"n\":1700000000123,\"f\":0.1,\"s\":\"y\"}]", rows.last());
        assertEquals("[\"t\"]", call("tables", "{}").last());
    }

    @Test
    public void missingSqlAndSqlErrorsAnswerCodeOne() throws Exception {
        for (String method : new String[]{"execSQL", "query"}) {
            Answers missing = call(method, "{s:''}");
            // An empty s answers code 1 with "missing sql" for both methods.
            assertEquals(1, missing.lastCode());
            assertEquals("missing sql", missing.last());
            Answers bad = call(method, "{s:'SELECT * FROM nowhere'}");
            assertEquals(1, bad.lastCode());
            // An SQL error answers code 1, and its text includes SQLite's message.
            assertEquals(true, bad.last().contains("no such table: nowhere"));
        }
    }
}
