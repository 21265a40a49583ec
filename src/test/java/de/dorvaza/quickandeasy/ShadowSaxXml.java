/*
 * Makes android.util.Xml.parse run on the host by passing the stream to a SAX parser from the JDK.
 * The given ContentHandler receives every event.
 */
package de.dorvaza.quickandeasy;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host stand-in: Robolectric lacks the native Expat parser behind android.util.Xml.parse, so the
 * JDK's SAX parser does that work, namespace-aware as on a device.
 */
@Implements(Xml.class)
public class ShadowSaxXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        try {
            // newDefaultInstance takes the JDK's built-in parser, whatever parser other libraries
            // on the classpath may provide.
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            // Namespace-aware parsing gives the handler filled-in local names and URIs.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            InputSource source = new InputSource(in);
            // Xml.Encoding names use underscores, so UTF_8 becomes UTF-8 and ISO_8859_1 becomes
            // ISO-8859-1, the charset names the parser expects.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // The method may only throw IOException or SAXException, so a parser setup failure is
            // wrapped in a SAXException.
            throw new SAXException(e);
        }
    }
}
