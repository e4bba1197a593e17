/*
 * Holds one file entry as text fields plus a checked flag, read from and written back to DOM XML.
 * fromXml matches child elements by node name and stores their text, and toXml writes them under a
 * caller-chosen element name in one fixed namespace. Folder.fromXml and Folder.toXml call these
 * two methods for every "file" element, so the element names used here must stay the same in both
 * directions.
 */
package com.quameto.android.pos.model.multimedia;

import com.quameto.android.pos.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class File {

	/**
	 * Returns null only when the node is null; otherwise it returns a File even when no child
	 * matches. Children with other names are skipped, and a repeated element overwrites the value
	 * set by an earlier one.
	 */
	public static File fromXml(Node node) {
		if (node == null)
			return null;
		File toReturn = new File();

		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node child = nodes.item(i);
			if (child.getNodeName().equals("checked")) {
				// Only the exact text "true" sets the flag, so "TRUE" or "1" both give false.
				toReturn.setChecked(child.getFirstChild().getNodeValue().equals("true"));
			} else if (child.getNodeName().equals("id")) {
				toReturn.setId(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("name")) {
				toReturn.setName(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("description")) {
				toReturn.setDescription(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("path")) {
				// An empty element has no text child, so this guard leaves path null rather than
				// setting it; the same guard applies to each field handled below.
				if(child.getFirstChild()!=null)
				toReturn.setPath(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("localPath")) {
				if(child.getFirstChild()!=null)
				toReturn.setLocalPath(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("url")) {
				if(child.getFirstChild()!=null)
				toReturn.setUrl(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("size")) {
				if(child.getFirstChild()!=null)
				toReturn.setSize(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("type")) {
				if(child.getFirstChild()!=null)
				toReturn.setType(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("modified")) {
				if(child.getFirstChild()!=null)
				toReturn.setModified(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("tag")) {
				if(child.getFirstChild()!=null)
				toReturn.setTag(child.getFirstChild().getNodeValue());
			} else if (child.getNodeName().equals("blobb")) {
				if(child.getFirstChild()!=null)
				toReturn.setBlobb(child.getFirstChild().getNodeValue());
			}
		}
		return toReturn;
	}
	/**
	 * Fields are package-private because Folder.fromXml reads name directly to sort files into
	 * apps and plain files.
	 */
	String blobb;
	boolean checked;
	String description;
	String id;
	String localPath;
	String modified;
	String name;
	String path;
	/**
	 * Size is kept as text; Folder.getSizeComplete and Folder.okSizeFiles parse it as a decimal
	 * long.
	 */
	String size;
	String tag;
	String type;
	String url;

	public String getBlobb() {
		return blobb;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getModified() {
		return modified;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getSize() {
		return size;
	}

	public String getTag() {
		return tag;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setBlobb(String blobb) {
		this.blobb = blobb;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The tag parameter names the element to create and is separate from the tag field. The method
	 * returns null for a null document, a null tag, version -1 or any version other than 1.
	 */
	public Node toXml(Document document, int version,
			String tag) {
		if (document == null)
			return null;
		if (version == -1)
			return null;
		if (tag == null)
			return null;
		if (version == 1) {
			Node root = Utils.createElementNS(document, tag,
					"http://www.vendor.example/2006/1.0/kemyko");
			// id, name and description are left out when null, so fromXml leaves those fields
			// unset on the way back.
			if (getId() != null)
				root.appendChild(Utils.createTextElementNS(document, "id",
						getId(), "http://www.vendor.example/2006/1.0/kemyko"));
			if (getName() != null)
				root.appendChild(Utils.createTextElementNS(document, "name",
						getName(), "http://www.vendor.example/2006/1.0/kemyko"));
			if (getDescription() != null)
				root.appendChild(Utils.createTextElementNS(document,
						"description", getDescription(),
						"http://www.vendor.example/2006/1.0/kemyko"));
			// checked is always written, as "true" or "false", which matches the exact "true" test
			// in fromXml.
			root.appendChild(Utils.createTextElementNS(document, "checked",
					checked + "",
					"http://www.vendor.example/2006/1.0/kemyko"));
			// path, localPath, url and size are appended without a null check, unlike the optional
			// fields below.
			root.appendChild(Utils.createTextElementNS(document, "path", path,
					"http://www.vendor.example/2006/1.0/kemyko"));
			root.appendChild(Utils.createTextElementNS(document, "localPath",
					localPath, "http://www.vendor.example/2006/1.0/kemyko"));
			root.appendChild(Utils.createTextElementNS(document, "url", url,
					"http://www.vendor.example/2006/1.0/kemyko"));
			root.appendChild(Utils.createTextElementNS(document, "size", size,
					"http://www.vendor.example/2006/1.0/kemyko"));
			if (type != null)
				root.appendChild(Utils.createTextElementNS(document, "type",
						type, "http://www.vendor.example/2006/1.0/kemyko"));
			if (modified != null)
				root.appendChild(Utils.createTextElementNS(document, "modified",
						modified, "http://www.vendor.example/2006/1.0/kemyko"));
			// this.tag is needed here because the parameter named tag hides the field.
			if (this.tag != null)
				root.appendChild(Utils.createTextElementNS(document, "tag", this.tag,
						"http://www.vendor.example/2006/1.0/kemyko"));
			if (blobb != null)
				root.appendChild(Utils.createTextElementNS(document, "blobb",
						blobb, "http://www.vendor.example/2006/1.0/kemyko"));
			return root;
		}
		return null;
	}
}
