/*
 * Wraps json-simple parsing and writing, closing the stream in a finally block so it is closed on
 * failure too.
 */
package dorriria.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON reading and writing; each method closes the reader or writer it is given.
 */
public class JSONUtil {

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> readMap(Reader r) throws IOException, ParseException {
        try {
            // The cast checks only Map, so top-level JSON that is not an object throws
            // ClassCastException here; the reader is still closed.
            return (Map<K, V>) new JSONParser().parse(r);
        } finally {
            r.close();
        }
    }

    public static void writeObject(Writer w, Object o) throws IOException {
        try {
            // Writes maps, lists, strings, numbers, booleans and null as JSON text.
            JSONValue.writeJSONString(o, w);
        } finally {
            w.close();
        }
    }
}
