/*
 * A SAX handler that fills one Settings instance as elements start, finding each target field by
 * reflection on the element's name. Callers parse with it and then read getSettings. An element
 * other than baseAppTheme that has no color attribute changes nothing.
 */
package com.evletix.dialer.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a theme's settings.xml: baseAppTheme from its value attribute, and every other element
 * into the Settings field of its name from its color attribute, an unsigned hex number.
 */
public class SettingsXMLHandler extends DefaultHandler {
    private final Settings mSettings = new Settings();

    public Settings getSettings() {
        return mSettings;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Falls back to qName when a parser that is not namespace-aware leaves localName empty.
        String name = localName == null || localName.length() == 0 ? qName : localName;
        if ("baseAppTheme".equals(name)) {
            // A missing value attribute sets baseAppTheme to null, replacing the default.
            mSettings.baseAppTheme = attributes.getValue("value");
        } else if (attributes.getValue("color") != null) {
            try {
                // Parsing as a long and then casting keeps the top bit: "ff000000" gives
                // 4278190080, which becomes -16777216, a value Integer.parseInt would reject. Text
                // that is not hex throws NumberFormatException out of the parse.
                Settings.class.getField(name).setInt(mSettings, (int) Long.parseLong(attributes.getValue("color"), 16));
            } catch (NoSuchFieldException e) {
                // An element this version does not know is skipped.
            } catch (IllegalAccessException e) {
                throw new SAXException(e);
            }
        }
    }
}
