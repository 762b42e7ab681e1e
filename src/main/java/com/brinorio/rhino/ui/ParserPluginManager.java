/*
 * Contract for building a ViewItem from a DOM element with the given parser, which may throw
 * CodeError.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;

import org.w3c.dom.Element;

public interface ParserPluginManager {
    ViewItem loadItem(XmlViewParser parser, Element element) throws CodeError;
}
