/*
 * A crawl start URL with its own cookies, an optional depth limit and two flags. It builds a
 * Cookie header value for requests to the start point's host and writes itself as a StartPoint XML
 * node. The default -1 for index and maxDepth means "not set"; unset values and false flags are
 * left out of the XML.
 */
package com.renrevia.content.javahttp;

import com.renrevia.config.models.XMLSerializable;
import com.renrevia.content.StartPoint;
import com.renrevia.request.CookieWrapper;
import com.renrevia.util.xml.Node;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import net.lanbebex.http.HttpTool;

/**
 * This class enhances the basic StartPoint with cookies
 */
public class HttpStartPoint extends StartPoint implements XMLSerializable {

	static {
		@SuppressWarnings("unused")
		String cvsId = "$Id: HttpStartPoint.java 42649 2012-06-18 16:26:55Z dev.b@corp.example $";
	}

	/**
	 * Keeps the serialized form compatible across builds of this class.
	 */
	private static final long serialVersionUID = 8100L;

	/**
	 * Starts as an empty Vector, so a point built from a URL never has null cookies unless
	 * setCookies(null) is called.
	 */
	private List cookies = new Vector();
	private int index = -1;
	private int maxDepth = -1;
	private boolean additionalDoc = false;
	private boolean isJump = false;

	/**
	 * If HttpTool.fixUrl throws, the raw URL is kept unchanged; a null cookie list keeps the empty
	 * default. A non-null list is stored as passed, not copied.
	 */
	public HttpStartPoint(String startPtUrl, List cookies) {
		try {
			// make sure that the startPoint is OK (e.g. has no spaces in path)
			// using the net.lanbebex.http.HttpTool
			this.startPtUrl = HttpTool.fixUrl(startPtUrl);
		} catch (Exception ex) {
			// OK -> try original param
			this.startPtUrl = startPtUrl;
		}
		if (cookies != null) {
			this.cookies = cookies;
		}
	}

	/**
	 * clone StartPoint to HttpStartPoint
	 */
	public HttpStartPoint(StartPoint startPt) {
		// A plain StartPoint keeps the defaults for cookies, depth and flags; index is not copied
		// by either copy constructor.
		super(startPt);
		if (startPt instanceof HttpStartPoint) {
			HttpStartPoint httpStart = (HttpStartPoint) startPt;
			// new Vector copies the list but shares its CookieWrapper objects with the source.
			cookies = new Vector(httpStart.getCookies());

			maxDepth = httpStart.getMaxDepth();
			additionalDoc = httpStart.isAdditionalDoc();
			isJump = httpStart.isJump();
		}
	}

	/**
	 *  copy constructor for deep copying
	 */
	public HttpStartPoint(HttpStartPoint startPt) {
		super(startPt);
		cookies = new Vector(startPt.getCookies());

		maxDepth = startPt.getMaxDepth();
		additionalDoc = startPt.isAdditionalDoc();
		isJump = startPt.isJump();
	}
	
	public void clear (){
		// Empties the current list in place, which also empties any list the caller passed in and
		// still holds.
		cookies.clear();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public boolean isAdditionalDoc() {
		return additionalDoc;
	}

	public void setAdditionalDoc(boolean additionalDoc) {
		this.additionalDoc = additionalDoc;
	}

	public boolean isJump() {
		return isJump;
	}

	public void setJump(boolean isJump) {
		this.isJump = isJump;
	}

	public List getCookies() {
		return cookies;
	}

	public void setCookies(List cookies) {
		this.cookies = cookies;
	}

	/**
	 * Returns a String with the cookies for a URL or null if no cookies exists
	 * for this URL
	 */
	public String cookiesForURL(URL u) {
		final String SEP = "; ";
		StringBuffer sb = new StringBuffer();

		if (cookies == null || cookies.isEmpty()) {
			return null;
		}

		// The host part is taken from the stored start URL, lowercased, and may still include port
		// and path.
		String srcHost = startPtUrl.substring(startPtUrl.indexOf("://") + 3)
				.toLowerCase();
		String destHost = u.getHost().toLowerCase();

		if (!srcHost.startsWith(destHost)
				|| (srcHost.length() > destHost.length()
						&& ":/?#".indexOf(srcHost.charAt(destHost.length())) < 0)) {
			return null;
		}

		for (int i = 0; i < cookies.size(); i++) {
			// Elements that are not CookieWrapper are skipped rather than causing an error.
			if (cookies.get(i) instanceof CookieWrapper) {
				CookieWrapper c = (CookieWrapper) cookies.get(i);
				sb.append(c.getKey() + "=" + c.getValue());
				sb.append(SEP);
			}
		}

		if (sb.length() > 0) {
			// Removes the trailing "; ", so two cookies give "a=1; b=2".
			return sb.substring(0, sb.length() - SEP.length());
		} else {
			return null;
		}
	}

	@Override
	public String toXML() {
		return toXMLNode().toString();
	}

	@Override
	public Node toXMLNode() {
		Node pointNode = new Node("StartPoint");

		if (getIndex() != -1)
			pointNode.putAttribute("index", String.valueOf(index));

		Node urlNode = new Node("url", getStartPointURL());
		pointNode.addChild(urlNode);

		List cookies = getCookies();
		if (cookies != null) {
			int size = cookies.size();
			for (int i = 0; i < size; i++) {
				CookieWrapper c = (CookieWrapper) cookies.get(i);
				// Writes each cookie's list position into the shared CookieWrapper object itself,
				// not into a copy.
				c.setIndex(i);
				pointNode.addChild(c.toXMLNode());
			}
		}

		// Flags are written only when true, and the depth only when set.
		if (additionalDoc) {
			Node additionalDocNode = new Node("additionalDoc",
					String.valueOf(additionalDoc));
			pointNode.addChild(additionalDocNode);
		}

		if (isJump) {
			Node isJumpNode = new Node("jump", String.valueOf(isJump));
			pointNode.addChild(isJumpNode);
		}

		if (getMaxDepth() != -1) {
			Node maxDepthNode = new Node("maxDepth", String.valueOf(maxDepth));
			pointNode.addChild(maxDepthNode);
		}

		return pointNode;

	}
}
