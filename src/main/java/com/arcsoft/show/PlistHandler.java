package com.arcsoft.show;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * SAX handler for an Apple plist: array becomes ArrayList<Object>, dict becomes
 * HashMap<String, Object> keyed by its key elements, string stays a String, integer and real
 * become Long and Double, true and false become Boolean. getArrayResult() returns the top array.
 */
public class PlistHandler extends DefaultHandler {
	private Object mRoot;
	/** Open arrays and dicts, innermost first. */
	private LinkedList<Object> mStack = new LinkedList<Object>();
	private String mKey;
	private StringBuilder mText = new StringBuilder();

	public Object getArrayResult() {
		return mRoot instanceof ArrayList ? mRoot : null;
	}

	/** The plist DTD is never fetched: the parser gets an empty document in its place. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() throws SAXException {
		mRoot = null;
		mStack.clear();
		mKey = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = elementName(localName, qName);
		mText.setLength(0);
		if (name.equals("array")) {
			open(new ArrayList<Object>());
		} else if (name.equals("dict")) {
			open(new HashMap<String, Object>());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = elementName(localName, qName);
		String text = mText.toString();
		mText.setLength(0);
		if (name.equals("array") || name.equals("dict")) {
			mStack.removeFirst();
		} else if (name.equals("key")) {
			mKey = text;
		} else if (name.equals("string") || name.equals("date") || name.equals("data")) {
			add(text);
		} else if (name.equals("integer")) {
			add(Long.valueOf(text.trim()));
		} else if (name.equals("real")) {
			add(Double.valueOf(text.trim()));
		} else if (name.equals("true") || name.equals("false")) {
			add(Boolean.valueOf(name));
		}
	}

	/** SAX may hand one text in several pieces, as it does with CJK text. */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		mText.append(ch, start, length);
	}

	private static String elementName(String localName, String qName) {
		return localName != null && localName.length() > 0 ? localName : qName;
	}

	private void open(Object container) {
		if (mStack.isEmpty()) {
			if (mRoot == null) {
				mRoot = container;
			}
		} else {
			add(container);
		}
		mStack.addFirst(container);
	}

	@SuppressWarnings("unchecked")
	private void add(Object value) {
		if (mStack.isEmpty()) {
			return;
		}
		Object parent = mStack.getFirst();
		if (parent instanceof ArrayList) {
			((ArrayList<Object>) parent).add(value);
		} else if (mKey != null) {
			((HashMap<String, Object>) parent).put(mKey, value);
			mKey = null;
		}
	}
}
