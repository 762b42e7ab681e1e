/*
 * Builds a Schema from an XML schema document. The constructor chooses tag and attribute names for
 * the application's format. loadSchema(Element) walks the object elements in four passes: object
 * types with their fields, then relationship and belongs-to links, then has-many entries that name
 * existing links, then user notification settings. Each pass relies on what earlier passes
 * registered. A failure inside one object element is stored in the schema's error list and parsing
 * moves on. The schema field is shared lookup state for every load method, so it must be set, by
 * loadSchema(Element) or the two-argument constructor, before loadType or the relationship loaders
 * run.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.FormatString;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Primitive;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Schema;
import com.brinorio.schema.SingleChoiceBooleanType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.SingleChoiceStringType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;
import com.brinorio.xml.ParseTracer;
import com.brinorio.xml.XmlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlSchemaParser {
    /**
     * v3 switches to hyphenated tags and the newer type vocabulary. v3_1 is read separately and
     * switches to model and key naming.
     */
    private boolean v3;
    private boolean v3_1;
    private final String rootTag;
    private final String inverseOfTag;
    private final String belongsToTag;
    private final String hasManyTag;
    private final String fieldTag;
    private final String objectTag;
    private final String optionKeyTag;
    private final String relatedModelTag;
    /**
     * The schema under construction. It is replaced on each loadSchema(Element) call, and every
     * lookup of an object type by name goes through it.
     */
    private Schema schema;

    public static Schema loadSchema(Application application, InputStream in) throws IOException {
        XmlSchemaParser parser = new XmlSchemaParser(application);
        return parser.loadSchema(in);
    }

    /**
     * Turns any exception into a CodeError in the schema's list instead of propagating it, so one
     * bad element does not abort the load. It requires schema to be non-null.
     */
    private void error(Exception e) {
        if (e instanceof CodeError) {
            schema.getErrors().add((CodeError) e);
        } else {
            schema.getErrors().add(new CodeError(e));
        }
    }

    /**
     * Example: v3 true and v3_1 false gives root data-model, field tag field, object tag object,
     * option key value and related-model attribute type.
     */
    public XmlSchemaParser(Application application) {
        this.v3 = application.isV3();
        this.v3_1 = application.isV3_1();

        if (v3) {
            rootTag = "data-model";
            inverseOfTag = "inverse-of";
            belongsToTag = "belongs-to";
            hasManyTag = "has-many";
            fieldTag = "field";
        } else {
            rootTag = "schema";
            inverseOfTag = "inverse_of";
            belongsToTag = "belongs_to";
            hasManyTag = "has_many";
            fieldTag = "attribute";
        }

        if (v3_1) {
            objectTag = "model";
            optionKeyTag = "key";
            relatedModelTag = "model";
        } else {
            objectTag = "object";
            optionKeyTag = "value";
            relatedModelTag = "type";
        }
    }

    /**
     * Lets single elements be parsed against a schema that has already been built, without calling
     * loadSchema.
     */
    public XmlSchemaParser(Application application, Schema schema) {
        this(application);
        this.schema = schema;
    }

    /**
     * Errors collected by XmlHelper during XML parsing are inserted at the front of the list,
     * ahead of errors from building the schema, and loading still goes on. ParseTracer is cleared
     * in finally so its position state does not carry over into the next parse.
     */
    public Schema loadSchema(InputStream in) throws IOException {
        Schema schema;
        try {
            Document doc = XmlHelper.parse(in, "schema.xml");
            List<CodeError> errors = XmlHelper.getErrors(doc);
            schema = loadSchema(doc.getDocumentElement());
            schema.getErrors().addAll(0, errors);
        } finally {
            ParseTracer.clear();
        }
        return schema;
    }

    public Schema loadSchema(Element element) {
        schema = new Schema();
        // A wrong root element yields a schema holding only this error and no object types.
        if (!element.getTagName().equals(rootTag)) {
            error(new CodeError("<" + rootTag + "> root tag expected"));
        } else {
            // Pass one registers every object type with its fields. Each element's source position
            // is set first so that errors raised for it point at it.
            for (Element child : new ElementIterator(element, objectTag)) {
                ParseTracer.setSourcePosition(child);
                try {
                    ObjectType objectType = loadObjectType(child);
                    schema.addObjectType(objectType);
                } catch (Exception e) {
                    error(e);
                }
            }
            // Pass two runs only after all types exist, so a link may name a type declared later
            // in the file. A relationship element is registered on both its own type and the
            // foreign type. A belongs-to is registered only on its own type here.
            for (Element child : new ElementIterator(element, objectTag)) {
                ParseTracer.setSourcePosition(child);
                try {
                    String name = attribute(child, "name");
                    ObjectType objectType = schema.getObjectType(name);
                    for (Element relElement : new ElementIterator(child, "relationship")) {
                        Relationship rel = loadRelationship(objectType, relElement);
                        objectType.addRelationship(rel);
                        rel.getForeignType().addForeignRelationship(rel);
                    }
                    for (Element relElement : new ElementIterator(child, belongsToTag)) {
                        Relationship rel = loadBelongsTo(objectType, relElement);
                        objectType.addRelationship(rel);
                    }
                } catch (Exception e) {
                    error(e);
                }
            }
            // Pass three has to follow pass two, because loadHasMany finds its inverse among the
            // relationships that pass two attached. It registers that existing relationship with
            // the has-many owner as a foreign relationship.
            for (Element child : new ElementIterator(element, objectTag)) {
                ParseTracer.setSourcePosition(child);
                try {
                    String name = attribute(child, "name");
                    ObjectType objectType = schema.getObjectType(name);
                    for (Element relElement : new ElementIterator(child, hasManyTag)) {
                        Relationship rel = loadHasMany(objectType, relElement);
                        rel.getForeignType().addForeignRelationship(rel);

                    }
                } catch (Exception e) {
                    error(e);
                }
            }
            // Pass four comes last because a notification looks up a field and a relationship of
            // the type by name. Each notify-user element is passed to the setter in document
            // order.
            for (Element child : new ElementIterator(element, objectTag)) {
                ParseTracer.setSourcePosition(child);
                try {
                    String name = attribute(child, "name");
                    ObjectType objectType = schema.getObjectType(name);
                    for (Element notifyElement : new ElementIterator(child, "notify-user")) {
                        objectType.setNotificationConfiguration(loadNotificationConfiguration(notifyElement, objectType));
                    }
                } catch (Exception e) {
                    error(e);
                }
            }
        }
        return schema;
    }

    /**
     * Only field and display children are read here; relationship children are left to the later
     * passes. In v3_1 the display format is the element's text, and otherwise it is the format
     * attribute.
     */
    public ObjectType loadObjectType(Element element) throws CodeError {
        String name = attribute(element, "name");
        String label = attribute(element, "label");
        ObjectType objectType = new ObjectType(name, label);

        for (Element attr : new ElementIterator(element)) {
            if (attr.getTagName().equals(fieldTag)) {
                Variable attribute = loadVariable(attr);
                objectType.addAttribute(attribute);
            } else if (attr.getTagName().equals("display")) {
                if (v3_1) {
                    objectType.setDisplayFormat(attr.getTextContent());
                } else {
                    objectType.setDisplayFormat(attribute(attr, "format"));
                }
            }
        }
        return objectType;
    }

    /**
     * The message attribute becomes a FormatString. received-field is resolved as a field of the
     * type, and recipient-field as one of its relationships.
     */
    public NotificationConfiguration loadNotificationConfiguration(Element element, ObjectType type) {
        FormatString body = FormatString.construct(attribute(element, "message"));
        String receivedField = attribute(element, "received-field");
        String userField = attribute(element, "recipient-field");
        return new NotificationConfiguration(type, body,
                type.getAttribute(receivedField),
                type.getRelationship(userField));
    }

    /**
     * The name defaults to the foreign type's name, and the inverse name defaults to the owner's
     * name plus _set. Example: on type task, foreign="project" with no names gives relName project
     * and foreignName task_set.
     */
    public Relationship loadRelationship(ObjectType objectType, Element element)
            throws CodeError {
        String relName = attribute(element, "name");
        String foreignTypeName = attribute(element, "foreign");
        if (relName == null) relName = foreignTypeName;
        ObjectType otherType = schema.getObjectType(foreignTypeName);
        if (otherType == null) {
            throw new UndefinedError(foreignTypeName);
        }

        String foreignName = attribute(element, "foreign_name");
        if (foreignName == null) {
            foreignName = objectType.getName() + "_set";
        }

        return new Relationship(objectType, otherType, relName, foreignName);
    }

    /**
     * The foreign name is left null here; a has-many entry on the other model can set it later.
     */
    public Relationship loadBelongsTo(ObjectType objectType, Element element)
            throws CodeError {
        String relName = attribute(element, "name");
        String foreignTypeName = attribute(element, relatedModelTag);
        if (relName == null) relName = foreignTypeName;
        ObjectType otherType = schema.getObjectType(foreignTypeName);
        if (otherType == null) {
            throw new UndefinedError(foreignTypeName);
        }

        return new Relationship(objectType, otherType, relName, null);
    }

    /**
     * The element's owner is the foreign side here: the method returns a relationship already
     * stored on the named model that points back at the owner, after setting its foreign name, and
     * does not create a new one. Without the inverse-of attribute, the first match in the
     * iteration order of getRelationships is taken. Example: a project with has-many name tasks
     * and model task, where task belongs-to project, gives task.project the foreign name tasks.
     */
    public Relationship loadHasMany(ObjectType foreignType, Element element)
            throws CodeError {
        String foreignName = attribute(element, "name");
        String objectTypeName = attribute(element, relatedModelTag);
        ObjectType objectType = schema.getObjectType(objectTypeName);
        if (objectType == null) {
            throw new UndefinedError(objectTypeName);
        }

        Relationship rel = null;
        String inverseOf = attribute(element, inverseOfTag);
        if (inverseOf == null) {
            for (Relationship aRel : objectType.getRelationships().values()) {
                if (aRel.getForeignType().equals(foreignType)) {
                    rel = aRel;
                    break;
                }
            }
            if (rel == null) {
                throw new CodeError("No inverse for " + foreignType.getName() + "."
                        + foreignName);
            }
        } else {
            rel = objectType.getRelationship(inverseOf);
            if (rel == null) {
                throw new UndefinedError(objectTypeName + "." + inverseOf);
            }
        }
        // Overwrites any foreign name already on the relationship, including the _set default, and
        // sets null when the has-many has no name attribute.
        rel.setForeignName(foreignName);

        return rel;
    }

    /**
     * The type is resolved before the name is read, so a field without a type attribute fails with
     * "type is not defined".
     */
    public Variable loadVariable(Element element) throws CodeError {
        Type type = loadType(element);
        String name = attribute(element, "name");
        String attrLabel = attribute(element, "label");
        return new Variable(name, type, attrLabel);
    }

    /**
     * An absent attribute stays null, meaning no bound. Non-numeric text throws
     * NumberFormatException, which loadSchema's per-element catch wraps into a CodeError.
     */
    private static Integer getInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * The type attribute is required. v3 and older files use different type vocabularies, and any
     * name not matched falls through to loadType(String).
     */
    public Type loadType(Element element) throws CodeError {
        Type type;
        String typeName = attribute(element, "type");
        if (typeName == null) {
            throw new CodeError("type is not defined");
        }

        if (v3) {
            String subType = null;
            // A v3 type may carry a subtype after the first colon. Example: query:task splits into
            // typeName query and subType task. Without a colon, subType stays null.
            int colon = typeName.indexOf(':');
            if (colon >= 0) {
                subType = typeName.substring(colon + 1);
                typeName = typeName.substring(0, colon);
            }

            if (typeName.equals("query")) {
                ObjectType queriedType = schema.getObjectType(subType);
                if (queriedType == null) {
                    throw new UndefinedError(subType);
                }
                type = QueryType.from(queriedType);
            } else if (typeName.equals("single-choice-integer")) {
                SingleChoiceIntegerType singleChoiceInteger = new SingleChoiceIntegerType();
                type = singleChoiceInteger;
                // An option with a key must parse as an int. An option without a key is added with
                // its text only, and the integer type decides its value.
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText != null) {
                        try {
                            int value = Integer.parseInt(valueText);
                            singleChoiceInteger.addOption(value, optionText);
                        } catch (NumberFormatException e) {
                            // The NumberFormatException is kept as the cause so the original
                            // message survives.
                            throw new CodeError("Invalid option value: " + valueText, e);
                        }
                    } else {
                        singleChoiceInteger.addOption(optionText);
                    }
                }
            } else if (typeName.equals("single-choice")) {
                SingleChoiceStringType singleChoiceString = new SingleChoiceStringType();
                type = singleChoiceString;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText == null) {
                        throw new CodeError("Option value is required");
                    } else {
                        singleChoiceString.addOption(valueText, optionText);
                    }
                }
            } else if (typeName.equals("boolean")) {
                SingleChoiceBooleanType singleChoiceBoolean = new SingleChoiceBooleanType();
                type = singleChoiceBoolean;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    // Only the literal keys true and false are accepted; anything else, including
                    // a missing key, is an error.
                    if (valueText != null && valueText.equals("true")) {
                        singleChoiceBoolean.addOption(true, optionText);
                    } else if (valueText != null && valueText.equals("false")) {
                        singleChoiceBoolean.addOption(false, optionText);
                    } else {
                        throw new CodeError("Option value is required");
                    }
                }
                // A boolean field with no options gets the default No for false and Yes for true.
                if (singleChoiceBoolean.getOptions().size() == 0) {
                    singleChoiceBoolean.addOption(false, "No");
                    singleChoiceBoolean.addOption(true, "Yes");
                }
            } else if (typeName.equals("multiple-choice-integer")) {
                MultipleChoiceIntegerType multipleChoiceInteger = new MultipleChoiceIntegerType();
                type = multipleChoiceInteger;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText != null) {
                        try {
                            int value = Integer.parseInt(valueText);
                            multipleChoiceInteger.addOption(value, optionText);
                        } catch (NumberFormatException e) {
                            throw new CodeError("Invalid option value: " + valueText, e);
                        }
                    } else {
                        multipleChoiceInteger.addOption(optionText);
                    }
                }
            } else if (typeName.equals("multiple-choice")) {
                MultipleChoiceStringType multipleChoiceString = new MultipleChoiceStringType();
                type = multipleChoiceString;
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    String valueText = attribute(option, optionKeyTag);
                    if (valueText == null) {
                        throw new CodeError("Option value is required");
                    } else {
                        multipleChoiceString.addOption(valueText, optionText);
                    }
                }
            } else if (typeName.equals("attachment")) {
                String mediaType = attribute(element, "media");
                type = new AttachmentType(mediaType);
            } else if (typeName.equals("integer")) {
                // Either bound may be absent, and IntegerType.get receives null for it.
                Integer minValue = getInteger(attribute(element, "minValue"));
                Integer maxValue = getInteger(attribute(element, "maxValue"));
                type = IntegerType.get(minValue, maxValue);
            } else if (typeName.equals("text")) {
                type = StringType.withSubtype(subType);
            } else {
                type = loadType(typeName);
            }
        } else {
            // The older format. Enum options carry no keys; each option's text is added and the
            // type decides its value.
            Type result;
            if (typeName.equals("enum")) {
                SingleChoiceIntegerType singleChoiceInteger = new SingleChoiceIntegerType();
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    singleChoiceInteger.addOption(optionText);
                }
                result = singleChoiceInteger;
            } else if (typeName.equals("enum_set")) {
                MultipleChoiceIntegerType multipleChoiceInteger = new MultipleChoiceIntegerType();
                for (Element option : new ElementIterator(element, "option")) {
                    String optionText = option.getTextContent();
                    multipleChoiceInteger.addOption(optionText);
                }
                result = multipleChoiceInteger;
            } else if (typeName.equals("attachment")) {
                String mediaType = attribute(element, "media");
                result = new AttachmentType(mediaType);
            } else if (typeName.equals("int")) {
                Integer minValue = getInteger(attribute(element, "minValue"));
                Integer maxValue = getInteger(attribute(element, "maxValue"));
                // int and string return at once, so the array flag below never applies to them.
                return IntegerType.get(minValue, maxValue);
            } else if (typeName.equals("string")) {
                return StringType.withSpec(attribute(element, "spec"));
            } else {
                result = loadType(typeName);
            }

            String isArray = attribute(element, "array");
            // array="true" turns an object type into a query over it. On any other type the flag
            // is ignored.
            if (isArray != null && isArray.equals("true") && result instanceof ObjectType) {
                type = QueryType.from((ObjectType) result);
            } else {
                type = result;
            }
        }
        return type;
    }

    /**
     * Resolves a bare type name. v3 maps photo and signature to attachment types with fixed media
     * types, and the primitive table is chosen by format version. A name that is not primitive
     * must be an object type already in the schema, or UndefinedError is thrown.
     */
    public Type loadType(String name) throws CodeError {
        Type type;
        if (v3) {
            if (name.equals("photo")) {
                return new AttachmentType("image/jpeg");
            } else if (name.equals("signature")) {
                return new AttachmentType("image/svg+xml");
            } else {
                if (v3_1) {
                    type = Primitive.getType(name);
                } else {
                    type = Primitive.getType3_0(name);
                }
            }
        } else {
            type = Primitive.getTypeOld(name);
        }

        if (type == null) {
            ObjectType objectType = schema.getObjectType(name);
            if (objectType == null) {
                throw new UndefinedError(name);
            }
            return objectType;
        }
        return type;
    }

    /**
     * Returns null for an absent attribute, so callers can tell a missing attribute apart from one
     * that is present but empty.
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
