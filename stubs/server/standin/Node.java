// Stand-in for the payment server: one element of its data file (services.xml), read with StAX.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/** An element of the data file: its name, attributes, text and child elements. */
public final class Node {
	public final String name;
	public final Map<String, String> attrs = new LinkedHashMap<String, String>();
	public final List<Node> children = new ArrayList<Node>();
	public String text = "";

	Node(String name) {
		this.name = name;
	}

	/** Reads a whole document and returns its root element. */
	public static Node parse(InputStream in) throws Exception {
		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(in);
		List<Node> stack = new ArrayList<Node>();
		Node root = null;
		while (r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				Node n = new Node(r.getLocalName());
				for (int i = 0; i < r.getAttributeCount(); i++) {
					n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
				}
				if (stack.isEmpty()) {
					root = n;
				} else {
					stack.get(stack.size() - 1).children.add(n);
				}
				stack.add(n);
			} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
				if (!stack.isEmpty()) {
					Node n = stack.get(stack.size() - 1);
					n.text = n.text + r.getText();
				}
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				Node n = stack.remove(stack.size() - 1);
				n.text = n.text.trim();
			}
		}
		r.close();
		return root;
	}

	public String attr(String key) {
		return attrs.get(key);
	}

	public String attr(String key, String def) {
		String v = attrs.get(key);
		return v == null ? def : v;
	}

	/** The children with this name. */
	public List<Node> all(String childName) {
		List<Node> result = new ArrayList<Node>();
		for (Node c : children) {
			if (c.name.equals(childName)) {
				result.add(c);
			}
		}
		return result;
	}

	/** The first child with this name, or null. */
	public Node first(String childName) {
		List<Node> l = all(childName);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The text of the first child with this name, or null. */
	public String childText(String childName) {
		Node c = first(childName);
		return c == null ? null : c.text;
	}

	/** The integer codes of a comma separated attribute such as mcc="310,311". */
	public List<Integer> codes(String key) {
		List<Integer> result = new ArrayList<Integer>();
		for (String s : attr(key, "").split(",")) {
			if (s.trim().length() > 0) {
				result.add(Integer.valueOf(s.trim()));
			}
		}
		return result;
	}

	/** The first child with this name whose code list holds the value, or null. */
	public Node withCode(String childName, String key, int value) {
		for (Node c : all(childName)) {
			if (c.codes(key).contains(value)) {
				return c;
			}
		}
		return null;
	}
}
