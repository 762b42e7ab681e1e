package com.brinorio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Iterates the direct child elements of an element in document order, optionally only those
 * with one tag name. Text and comments are skipped.
 */
public class ElementIterator implements Iterable<Element> {
    /**
     * Filled once in the constructor, so later changes to the DOM are not seen here.
     */
    private final List<Element> elements = new ArrayList<Element>();

    public ElementIterator(Element parent) {
        this(parent, null);
    }

    public ElementIterator(Element parent, String tagName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Matched exactly against getTagName, so case and any namespace prefix count.
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                elements.add((Element) node);
            }
        }
    }

    @Override
    public Iterator<Element> iterator() {
        return elements.iterator();
    }

    /**
     * Returns null when the parent has no child with that tag.
     */
    public static Element getFirstChild(Element parent, String tagName) {
        Iterator<Element> children = new ElementIterator(parent, tagName).iterator();
        // The first matching child in document order.
        return children.hasNext() ? children.next() : null;
    }
}
