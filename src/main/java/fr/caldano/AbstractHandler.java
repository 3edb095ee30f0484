package fr.caldano;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {

	private StringBuilder currentBuffer = null;
	private List<StringBuilder> buffers = new ArrayList<StringBuilder>();
	
	/**
	 * Called when stating to read tag. If you want do some logic, for example with attribute of tag, then
	 * overwrite this method instead of {@link DefaultHandler#startElement(String, String, String, Attributes)}
	 */
	public abstract void startElement(String uri, String localName, Attributes atts) throws SAXException;
	
	/**
	 * Called when all text inside tag is read. 
	 */
	public abstract void characters(String tagText) throws SAXException;
	
	/**
	 * Called when tag has been reading. If you want do some logic, for example depending on
	 * element name, then overwrite this method instead of
	 * {@link DefaultHandler#endElement(String, String, String)}
	 */
	public abstract void endElement(String uri, String localName) throws SAXException;
	
	// Use final to prevent this
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		currentBuffer = new StringBuilder(); // setup new Stringbuilder
		buffers.add(currentBuffer);

		startElement(uri, localName, attributes);
	}

	// Use final to prevent this
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		characters(currentBuffer.toString());
		try {
			// drop the finished element's buffer and go back to the parent's one
			buffers.remove(buffers.size() - 1);
			currentBuffer = buffers.get(buffers.size() - 1);
		}catch (Exception e) {
			currentBuffer = null;
		}
		endElement(uri, localName);
	}

	// Use final to prevent this
	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		if (length > 0) {
			currentBuffer.append(ch, start, length);
		}
	}

}
