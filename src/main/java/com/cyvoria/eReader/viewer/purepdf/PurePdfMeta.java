/*
 * Reads meta.xml in the book's working directory and exposes its reading direction. parse stores
 * the text of the first direction element, and getDirection maps the number 0 to true and anything
 * else to false. ChapterStructure holds a chapter's page numbers in insertion order without
 * duplicates.
 */
package com.cyvoria.eReader.viewer.purepdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class PurePdfMeta {
	private String mBookId;
	private String pdfPath;
	public HashMap<Integer, ChapterStructure> chapterList;
	private String direction;

	public PurePdfMeta(String mBookId, String path) {
		super();
		this.mBookId = mBookId;
		this.pdfPath = path;
		chapterList = new HashMap<Integer, ChapterStructure>();
	}

	public boolean parse() {
		File f = new File(pdfPath + "/meta.xml");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities; ignore parsers that lack these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.parse(f);
			doc.getDocumentElement().normalize();

			// If the element or its text is missing, item(0) returns null, so the call throws; the
			// generic catch handles it and direction stays null.
			direction = doc.getElementsByTagName("direction").item(0).getChildNodes().item(0).getNodeValue();
		} catch (FileNotFoundException e) {
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	public boolean getDirection() {
		boolean retValue = false;
		try {
			// A null or non-numeric direction makes parseInt throw NumberFormatException, which
			// gives false.
			int d = Integer.parseInt(direction);
			if (d == 0) {
				retValue = true;
			}
		} catch (NumberFormatException e) {
			retValue = false;
		}
		return retValue;
	}

	public class ChapterStructure {
		public int chapter;
		public String chapterName;
		public ArrayList<Integer> pages = new ArrayList<Integer>();

		public void addPage(int page) {
			// contains is a linear scan, so each call costs time proportional to the pages already
			// added.
			if (!this.pages.contains(page)) {
				this.pages.add(page);
			}
		}
	}
}
