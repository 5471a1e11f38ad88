/*
 * Walks the reply with a pull parser, keeping a stack of open element names; each attribute and
 * each text run is stored under the stack joined with '_'. Results live only in the public values
 * table, filled during construction.
 */
package app.scan;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Flattens an XML reply of the update server (info.xml, promotion messages) into name/value pairs.
 * A name is the element path joined with '_', followed by '_' and the attribute name for an
 * attribute: {@code <avupdate><product subscriptionexpires="1.1.2030"/>} gives
 * "avupdate_product_subscriptionexpires"; an element's text is stored under its path.
 */
public final class XmlInfoParser {
    public final Hashtable<String, String> values = new Hashtable<>();

    public XmlInfoParser(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document itself.
        parser.setInput(in, null);
        ArrayList<String> path = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                // The path grows on every start tag and shrinks on the matching end tag, so it
                // always lists the open elements.
                path.add(parser.getName());
                String prefix = join(path);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Repeated elements share a key and the last one wins: two sibling product
                    // elements leave only the second one's attributes.
                    values.put(prefix + "_" + parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                // Whitespace-only text is skipped; other text is trimmed, and a later text run of
                // the same element replaces an earlier one.
                values.put(join(path), parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                path.remove(path.size() - 1);
            }
        }
    }

    private static String join(ArrayList<String> path) {
        StringBuilder name = new StringBuilder();
        for (String element : path) {
            if (name.length() > 0) {
                name.append('_');
            }
            name.append(element);
        }
        return name.toString();
    }
}
