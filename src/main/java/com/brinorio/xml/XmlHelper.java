/*
 * Builds a DOM tree from SAX events itself, so a parse that stops early still leaves the nodes
 * read so far in the document. The error list is attached to the document before parsing and is
 * filled by the handler, so getErrors later returns that same list. Each error is created after
 * ParseTracer is pointed at the file and line, and parse clears the tracer when it finishes.
 */
package com.brinorio.xml;

import com.brinorio.CodeError;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lenient XML parsing. Errors are collected instead of thrown: the document keeps what was read
 * before a fatal error, and getErrors lists every problem with its file and line. Each element
 * carries its file and line as user data, for ParseTracer.
 */
public class XmlHelper {
    static final String FILE = "com.brinorio.xml.file";
    static final String LINE = "com.brinorio.xml.line";
    private static final String ERRORS = "com.brinorio.xml.errors";

    public static Document parse(InputStream in, String fileName) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        List<CodeError> errors = new ArrayList<CodeError>();
        // Attached before parsing begins, so the list stays reachable from the document even when
        // parsing stops part way.
        doc.setUserData(ERRORS, errors, null);
        DomBuilder builder = new DomBuilder(doc, fileName, errors);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            // The builder receives the locator first, then the element and text events in document
            // order, and tracks the open element in current.
            factory.newSAXParser().parse(new InputSource(in), builder);
        } catch (SAXParseException e) {
            // Already recorded by the handler; the partial document stays.
        } catch (SAXException e) {
            errors.add(builder.error(e.getMessage(), 0));
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } finally {
            // The error method leaves this thread's position set, so clearing it here keeps later
            // errors on the same thread from showing a stale file and line.
            ParseTracer.clear();
        }
        return doc;
    }

    @SuppressWarnings("unchecked")
    public static List<CodeError> getErrors(Document doc) {
        List<CodeError> errors = (List<CodeError>) doc.getUserData(ERRORS);
        // A document not made by parse has no list, and the fresh empty list returned for it is
        // not kept.
        return errors == null ? new ArrayList<CodeError>() : errors;
    }

    private static class DomBuilder extends DefaultHandler {
        private final Document doc;
        private final String fileName;
        private final List<CodeError> errors;
        private Node current;
        private Locator locator;

        DomBuilder(Document doc, String fileName, List<CodeError> errors) {
            this.doc = doc;
            this.fileName = fileName;
            this.errors = errors;
            this.current = doc;
        }

        CodeError error(String message, int line) {
            // CodeError reads its position from ParseTracer when it is constructed, so the
            // position has to be set before the constructor runs.
            ParseTracer.setSourcePosition(fileName, line);
            return new CodeError(message);
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            Element element = doc.createElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                element.setAttribute(attributes.getQName(i), attributes.getValue(i));
            }
            element.setUserData(FILE, fileName, null);
            // Without a locator, the element's line is recorded as 0.
            element.setUserData(LINE, locator == null ? 0 : locator.getLineNumber(), null);
            current.appendChild(element);
            current = element;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Because start and end events are matched, current is back at the document node once
            // the root element closes.
            current = current.getParentNode();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Whitespace outside the root element arrives here, and a Document node cannot take
            // text children.
            if (current != doc) {
                current.appendChild(doc.createTextNode(new String(ch, start, length)));
            }
        }

        @Override
        public void warning(SAXParseException e) {
            errors.add(error(e.getMessage(), e.getLineNumber()));
        }

        @Override
        public void error(SAXParseException e) {
            errors.add(error(e.getMessage(), e.getLineNumber()));
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            errors.add(error(e.getMessage(), e.getLineNumber()));
            // Rethrowing ends the parse, and parse catches the exception and returns the partial
            // tree.
            throw e;
        }
    }
}
