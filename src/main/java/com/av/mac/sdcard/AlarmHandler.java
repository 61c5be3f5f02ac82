package com.av.mac.sdcard;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the text of each col element, grouped by row, into a
 * ParsedAlarmDataSet. Table names and attributes are ignored.
 */
public class AlarmHandler extends DefaultHandler {

	// -----------------------------------------------------
	// Class variables
	// -----------------------------------------------------

	private boolean inTableTag = false;
	private boolean inRowTag = false;
	private boolean inColTag = false;
	private StringBuilder colText = new StringBuilder();
	private ParsedAlarmDataSet myParsedAlarmDataSet = new ParsedAlarmDataSet();
	boolean newRow = true;

	// -----------------------------------------------------
	// Constructor
	// -----------------------------------------------------
	public AlarmHandler() {
		super();
	}

	// -----------------------------------------------------
	// Method that is called to return a ParsedAlarmDataSet
	// -----------------------------------------------------
	public ParsedAlarmDataSet getParsedData() {
		return this.myParsedAlarmDataSet;
	}

	@Override
	public void startDocument() throws SAXException {
		// Starts a fresh data set for each document, so reusing the handler for another parse does
		// not mix rows.
		this.myParsedAlarmDataSet = new ParsedAlarmDataSet();
	}

	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}

	/**
	 * Gets called on opening xml tag eg: <table>
	 **/
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("table")) {
			this.inTableTag = true;
		} else if (localName.equals("row")) {
			this.inRowTag = true;
			// This must run before any col text arrives, because column values are added to the
			// list created here.
			this.myParsedAlarmDataSet.setNewRow();
		} else if (localName.equals("col")) {
			this.inColTag = true;
			this.colText.setLength(0);
		}
	}

	/**
	 * Gets called on closing xml tag eg: </table>
	 **/
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equals("table")) {
			this.inTableTag = false;
		} else if (localName.equals("row")) {
			this.myParsedAlarmDataSet.setEndRow();
			this.inRowTag = false;
		} else if (localName.equals("col")) {
			// An empty col adds nothing; the export writes a marker for empty values.
			if (this.colText.length() > 0)
				myParsedAlarmDataSet.setColInfo(this.colText.toString());
			this.inColTag = false;
		}
	}

	/**
	 * Gets called on the following structure: <tag>characters</tag>
	 **/
	public void characters(char ch[], int start, int length) {
		// Text outside col elements, such as whitespace between tags, is dropped. The parser may
		// split a col's text, for example at &amp;, so the pieces are joined until its end tag.
		if (this.inColTag) {
			this.colText.append(ch, start, length);
		}
	}

}
