/*
 * Hands out the JDK's default parser with namespace processing always on; unlike a standard
 * SAXParserFactory, calls such as setNamespaceAware or setValidating on this factory never reach
 * that parser.
 */
package com.av.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the host's SAX parser, used by the test run only (surefire sets
 * javax.xml.parsers.SAXParserFactory to this class). Android's parser reports each element's local
 * name, which AlarmHandler reads; the JDK's parser does so only with namespace processing on, so
 * this factory hands out the JDK's parser with it on.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        jdk.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdk.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
