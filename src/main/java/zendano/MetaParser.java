/*
 * Turns an XML specification into a checked Specification. process parses the stream to a DOM, and
 * processSpec reads each section under the spec root, sending the text of the types and rules
 * sections to TypeParser and RuleParser. It then links each rule to its declared type, resolves
 * nonterminal references inside rule options, and rejects type declarations that name no rule.
 * Every problem surfaces as MetaParsingException.
 */
package zendano;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MetaParser
{
    private final DocumentBuilder builder;

    /**
     * Uses the given builder as is, without the external-entity settings that the no-argument
     * constructor applies.
     */
    public MetaParser(DocumentBuilder builder)
    {
	this.builder = builder;
    }

    public MetaParser()
	throws ParserConfigurationException
    {
	this(newSafeBuilder());
    }

    // builder that does not resolve external entities or DTDs
    private static DocumentBuilder newSafeBuilder()
	throws ParserConfigurationException
    {
	DocumentBuilderFactory factory;

	factory = DocumentBuilderFactory.newInstance();
	// setFeature throws ParserConfigurationException when the platform's factory does not support
	// a feature, and that exception leaves the no-argument constructor.
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	return factory.newDocumentBuilder();
    }

    public Specification process(InputStream in)
	throws MetaParsingException
    {
	Document doc;
	Element root;
	
	try {
	    doc = builder.parse(in);
	}
	catch (Throwable e) {
	    // Catching Throwable wraps I/O, XML syntax and runtime failures alike, so callers of
	    // process see only MetaParsingException, with the original as its cause.
	    throw new MetaParsingException("Cannot parse XML", e);
	}
	root = doc.getDocumentElement();
	return processSpec(root);
    }

    /**
     * Works in two phases: first every child element is read, then the cross-checks run, so types
     * and rules may appear in either order and a rule may refer to rules defined after it.
     */
    private Specification processSpec(Element root)
	throws MetaParsingException
    {
	Specification spec;
	Map<String, Type> types;
	// Each flag marks a section as seen so that a repeat is rejected; rules and types must appear,
	// while byte-order, bit-order and headers may be left out.
	boolean hasTypes, hasByteOrder, hasBitOrder, hasRules, hasHeader;

	// Null for both attribute lists means the spec root may carry no attributes at all.
	verify(root, "spec", null, null);
	spec = new Specification();
	types = new HashMap<String, Type>();
	hasTypes = hasByteOrder = hasBitOrder = hasRules = hasHeader
	    = false;
	// Only element children are examined, so whitespace and comments between sections are ignored,
	// while any unknown tag is an error.
	for (Element e : getElementChildren(root)) {
	    String tag;

	    tag = e.getTagName();
	    if (tag.equals("types")) {
		if (hasTypes) {
		    throw new MetaParsingException("Multiple 'types' elements");
		}
		// Types go into a local map keyed by rule name rather than into the spec; they are
		// attached to rules only after all sections are read.
		processTypes(e, types);
		hasTypes = true;
	    }
	    else if (tag.equals("rules")) {
		if (hasRules) {
		    throw new MetaParsingException("Multiple 'rules' elements");
		}
		processRules(e, spec);
		hasRules = true;
	    }
	    else if (tag.equals("byte-order")) {
		if (hasByteOrder) {
		    throw new MetaParsingException("Multiple 'byte-order' elements");
		}
		spec.setByteOrder(processByteOrder(e));
		hasByteOrder = true;
	    }
	    else if (tag.equals("bit-order")) {
		if (hasBitOrder) {
		    throw new MetaParsingException("Multiple 'bit-order' elements");
		}
		spec.setBitOrder(processBitOrder(e));
		hasBitOrder = true;
	    }
	    else if (tag.equals("headers")) {
		if (hasHeader) {
		    throw new MetaParsingException("Multiple 'headers' elements");
		}
		spec.setHeaders(processHeaders(e));
		hasHeader = true;
	    }
	    else {
		throw new MetaParsingException("Unrecognied element: " + tag);
	    }
	}
	if (!hasRules) {
	    throw new MetaParsingException("Missing rules element");
	}
	if (!hasTypes) {
	    throw new MetaParsingException("Missing types element");
	}
	// make sure the types and rules match.  ensure one-to-one
	// mapping between rules and types, and make sure formals match.
	// associate each rule in the specification with the type given in the
	// type declarations
	for (int i = 0; i < spec.getNumRules(); i++) {
	    Rule rule;
	    Type type;

	    rule = spec.getRule(i);
	    if (!types.containsKey(rule.getName())) {
		throw new MetaParsingException("Rule " + rule.getName() + " has no type");
	    }
	    type = types.get(rule.getName());
	    // A rule with no parameters needs a simple type; a parameterized rule needs a function
	    // type with the same parameter count, so two formals against a three-parameter function
	    // type fail.
	    if (rule.getNumParameters() == 0) {
		if (!type.isSimple()) {
		    throw new MetaParsingException("Simple rule has non-simple "
			    + "type: " + rule.getName());
		}
		rule.setType(type);
	    }
	    else {
		if (!type.isFunction()) {
		    throw new MetaParsingException("Parameterized rule has "
			    + "simple type: " + rule.getName());
		}
		if (type.getFunctionSelf().getNumParameters() != rule.getNumParameters()) {
		    throw new MetaParsingException("Number of formals does not "
			    + "match type: " + rule.getName());
		}
		rule.setType(type);
	    }
	}
	// make sure that all the nonterminals denote real rule names,
	// associate each nonterminal rule item to the rule it refers to,
	// and make sure all the types match up for switches
	for (int i = 0; i < spec.getNumRules(); i++) {
	    Rule rule;

	    rule = spec.getRule(i);
	    for (int j = 0; j < rule.getNumOptions(); j++) {
		RHS option;

		option = rule.getOption(j);
		for (int k = 0; k < option.getNumRuleItems(); k++) {
		    RuleItem item;

		    item = option.getRuleItem(k);
		    // Only value items can reference other rules; predicates and other non-value items
		    // need no resolving.
		    if (item.isValue()) {
			resolveValueItem(item.getValueSelf(), spec);
		    }
		}
	    }
	}
	// check for type declarations for nonexistent rules
	for (String name : types.keySet()) {
	    // Runs after all resolution, so an unused type declaration is reported only when every
	    // earlier check has passed.
	    if (spec.getRuleByName(name) == null) {
		throw new MetaParsingException("Type give for nonexistent rule: "
			+ name);
	    }
	}
	return spec;
    }

    /**
     * Recursively links every nonterminal inside a value item to its Rule, descending into list
     * inner items, switch cases and defaults, and subparse rules. setRule rejects a second link,
     * so each item must be reached only once per specification.
     */
    private void resolveValueItem(ValueRuleItem item, Specification spec)
	throws MetaParsingException
    {
	if (item.isNonterminal()) {
	    NonterminalRuleItem nt;
	    Rule rule;
	    
	    nt = item.getNonterminalSelf();
	    rule = spec.getRuleByName(nt.getName());
	    if (rule == null) {
		throw new MetaParsingException("Nonterminal names nonexistent rule: "
			+ nt.getName());
	    }
	    nt.setRule(rule);
	}
	else if (item.isList()) {
	    resolveValueItem(item.getListSelf().getInnerItem(), spec);
	}
	else if (item.isSwitch()) {
	    SwitchRuleItem sw;
	    ValueRuleItem def;
	    SimpleType type;
	    
	    sw = item.getSwitchSelf();
	    def = sw.getDefaultCase();
	    type = null;
	    // The default is resolved before its type is read, because a nonterminal's getType throws
	    // until its rule is set.
	    if (def != null) {
		resolveValueItem(def, spec);
		type = def.getType();
	    }
	    for (int i = 0; i < sw.getNumCases(); i++) {
		SwitchRuleItem.Case case_;
		
		case_ = sw.getCase(i);
		resolveValueItem(case_.rule, spec);
		// Each case is compared with the type before it, starting from the default if there is
		// one, so all cases and the default must share one type; an int default with a long case
		// fails.
		if (type != null && !case_.rule.getType().equals(type)) {
		    throw new MetaParsingException("Types do not agree for switch rule item: "
			    + type + " != " + case_.rule.getType());
		}
		type = case_.rule.getType();
	    }
	}
	else if (item.isSubparse()) {
	    resolveValueItem(item.getSubparseSelf().getRule(), spec);
	}
	// other items are complete in themselves
    }

    /**
     * The headers element takes no attributes, and its direct text is returned unchanged,
     * surrounding whitespace included.
     */
    private String processHeaders(Element e)
	throws MetaParsingException
    {
	verify(e, "headers", null, null);
	return getChildText(e).toString();
    }

    private void processTypes(Element e, Map<String, Type> types)
	throws MetaParsingException
    {
	verify(e, "types", null, null);
	StringBuilder text;
	Buffer buf;
	TypeParser parser;
	
	text = getChildText(e);
	buf = new Buffer(text);
	parser = new TypeParser(buf);
	parser.parseTypedecls(types);
    }

    private void processRules(Element e, Specification spec)
	throws MetaParsingException
    {
	Buffer buf;
	RuleParser parser;
	Rule start;

	// start is the only attribute allowed and it is required, so getAttribute below reads a value
	// that is present.
	verify(e, "rules", new String[] {"start"}, null);
	String startName = e.getAttribute("start");
	buf = new Buffer(getChildText(e));
	parser = new RuleParser(buf);
	parser.parseRules(spec);
	// The start rule is looked up only after all rules are parsed, and it must take no parameters.
	start = spec.getRuleByName(startName);
	if (start == null) {
	    throw new MetaParsingException("Start rule " + startName
		    + " does not exist");
	}
	else if (start.getNumParameters() != 0) {
	    throw new MetaParsingException("Start rule cannot be parameterized");
	}
	spec.setStartRule(start);
    }

    /**
     * Maps big to true and little to false; any other value, including a different case such as
     * Big, is rejected.
     */
    private boolean processByteOrder(Element e)
	throws MetaParsingException
    {
	verify(e, "byte-order", new String[] {"value"}, null);
	String value = e.getAttribute("value");
	if (value.equals("little")) {
	    return false;
	}
	else if (value.equals("big")) {
	    return true;
	}
	else {
	    throw new MetaParsingException("Element byte-order must have 'little' "
		    + "or 'big' as its value attribute");
	}
    }

    /**
     * Same mapping as processByteOrder: big gives true, little gives false.
     */
    private boolean processBitOrder(Element e)
	throws MetaParsingException
    {
	verify(e, "bit-order", new String[] {"value"}, null);
	String value = e.getAttribute("value");
	if (value.equals("little")) {
	    return false;
	}
	else if (value.equals("big")) {
	    return true;
	}
	else {
	    throw new MetaParsingException("Element bit-order must have 'little' "
		    + "or 'big' as its value attribute");
	}
    }

    /**
     * Concatenates only the direct text and CDATA children, in document order; text inside nested
     * elements and comment nodes is left out.
     */
    private StringBuilder getChildText(Element e)
    {
	StringBuilder sb;
	NodeList children;
	Node child;

	sb = new StringBuilder();
	children = e.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    child = children.item(i);
	    if (child instanceof Text) {
		sb.append(((Text)child).getData());
	    }
	    else if (child instanceof CDATASection) {
		sb.append(((CDATASection)child).getData());
	    }
	}
	return sb;
    }

    /**
     * Returns direct element children in document order, skipping text, comments and other node
     * kinds.
     */
    private List<Element> getElementChildren(Element e)
    {
	List<Element> children;
	NodeList nl;
	Node child;

	children = new ArrayList<Element>();
	nl = e.getChildNodes();
	for (int i = 0; i < nl.getLength(); i++) {
	    child = nl.item(i);
	    if (child instanceof Element) {
		children.add((Element)child);
	    }
	}
	return children;
    }

    /**
     * Checks the tag name exactly, then that every attribute is in the required or optional list,
     * then that each required one is present; null lists mean none, and an unknown attribute is
     * reported before a missing one.
     */
    private void verify(Element e, String tagname, String[] reqatts,
	    String[] optatts)
	throws MetaParsingException
    {
	NamedNodeMap map;
	Set<String> allowed;
	
	if (!e.getTagName().equals(tagname)) {
	    throw new MetaParsingException("Element has wrong tag name. "
		    + "Expected \"" + tagname + "\", found \"" + e.getTagName()
		    + "\"");
	}
	map = e.getAttributes();
	allowed = new HashSet<String>();
	if (reqatts != null) {
	    allowed.addAll(Arrays.asList(reqatts));
	}
	if (optatts != null) {
	    allowed.addAll(Arrays.asList(optatts));
	}
	for (int i = 0; i < map.getLength(); i++) {
	    Attr attr;

	    attr = (Attr) map.item(i);
	    if (!allowed.contains(attr.getName())) {
		throw new MetaParsingException("Attribute not allowed for "
			+ tagname + " element: " + attr.getName());
	    }
	}
	if (reqatts != null) {
	    for (String att : reqatts) {
		if (!e.hasAttribute(att)) {
		    throw new MetaParsingException("Element " + tagname + " is missing "
			    + "required attribute: " + att);
		}
	    }
	}
    }
}
