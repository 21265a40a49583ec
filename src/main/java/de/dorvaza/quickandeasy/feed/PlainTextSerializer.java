/*
 * Serializes a SAX event stream to a string through the TagSoup XMLWriter and, in the same pass,
 * gathers the document's text into text. startDocument must run first, because it creates both
 * buffers and redirects output to writer. Starting or ending an element sets a flag, so the next
 * text run gets one leading space when text is not empty. Example: "<p>a</p><p>b</p>" collects "a
 * b". html and body produce no output and set no flag.
 */
package de.dorvaza.quickandeasy.feed;

import java.io.StringWriter;

import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XML serializer which writes the document (without XML declaration, in
 * UTF-8 encoding) into a string and additionally collects its textual content.
 * The html and body elements are skipped. Text that follows the start or end
 * of an element is separated from the collected text by a space character.
 */
public final class PlainTextSerializer extends XMLWriter {

	/**
	 * Stays null until startDocument runs, so characters fails if called before it.
	 */
	public StringBuilder text = null;
	
	/**
	 * Receives the serialized markup. A new instance replaces it on every startDocument.
	 */
	StringWriter writer = null;
	
	private boolean pendingStart = false;
	
	private boolean pendingEnd = false;
	
	public PlainTextSerializer() {
		this.setOutputProperty(XMLWriter.OMIT_XML_DECLARATION, "yes");
		this.setOutputProperty(XMLWriter.ENCODING, "utf-8");
	}

	@Override
	public final void characters(char[] buf, int offset, int len) throws SAXException {		
		// Both flags are cleared together, so several boundaries in a row still add only one
		// space. Example: "</b><i>" before "y" adds a single space.
		if(this.pendingStart || this.pendingEnd) {
			if(this.text.length() > 0) {
				this.text.append(" ");
			}
			this.pendingStart = false;
			this.pendingEnd = false;
		}
		
		this.text.append(buf, offset, len);

		super.characters(buf, offset, len);
	}

	@Override
	public final void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		if(!rawName.equals("html") && !rawName.equals("body")) { // just ignore html and body tags
			this.pendingEnd = true;			
			super.endElement(namespaceURI, localName, rawName);
		}
	}

	@Override
	public final void startDocument() throws SAXException {
		super.startDocument();
		this.text = new StringBuilder(7000);
		this.writer = new StringWriter(8000);
		this.setOutput(this.writer); // force writing to the specific string
		
		this.pendingStart = false;
		this.pendingEnd = false;
	}

	@Override
	public final void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException {
		if(!rawName.equals("html") && !rawName.equals("body")) { // just ignore html and body tags
			this.pendingStart = true;			
			super.startElement(namespaceURI, localName, rawName, atts);
		}
	}

}
