package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.FamilyMemberNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the device-list file that clientJNI.TSV_C_Request_DeviceList writes:
 * <pre>
 * &lt;DeviceList&gt;
 *   &lt;Device id="GUID" name="Alarm host" online="1" admin="1" relation=""&gt;
 *     &lt;Member phone="13800000000" admin="1" relation="Dad" /&gt;
 *   &lt;/Device&gt;
 * &lt;/DeviceList&gt;
 * </pre>
 * one Device element per host bound to the user, and in it one Member per user bound to that
 * host; online and admin are 1 or 0.
 */
public class XmlParserBySax {

	public XmlParserBySax() {
	}

	/** The hosts in file order; an empty list when the file is missing or broken. */
	public List<DeviceNode> parseDeviceList(String filepath) {
		final List<DeviceNode> nodes = new ArrayList<DeviceNode>();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new File(filepath), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if ("Device".equals(qName) || "Device".equals(localName)) {
						DeviceNode node = new DeviceNode();
						node.setGUID(attributes.getValue("id"));
						node.setDeviceName(attributes.getValue("name"));
						String online = attributes.getValue("online");
						node.setOnline(online == null ? "0" : online);
						node.setAdmin("1".equals(attributes.getValue("admin")));
						node.setRelation(attributes.getValue("relation"));
						nodes.add(node);
					} else if ("Member".equals(qName) || "Member".equals(localName)) {
						nodes.get(nodes.size() - 1).getMembers().add(new FamilyMemberNode(attributes.getValue("phone"),
								attributes.getValue("admin"), attributes.getValue("relation")));
					}
				}
			});
		} catch (Exception e) {
			nodes.clear();
			Log.i("xml", "parseDeviceList " + filepath + ": " + e);
		}
		return nodes;
	}
}
