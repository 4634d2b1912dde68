package com.cyvoria.eReader.viewer.epub;

import com.cyvoria.eReader.parser.XmlParser;
import com.cyvoria.eReader.parser.XmlParser.XmlParserListener;
import com.cyvoria.eReader.parser.data.XmlTagData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared EPUB lookups: where the container file of an unpacked book lies, and the book
 * information held in its package (OPF) file.
 */
public class EPubBaseStructure {
	public static final String META_FILE = "META-INF/container.xml";

	/**
	 * Book information from the OPF. cover is the cover image's href, relative to the OPF's
	 * directory ("" when there is none); orientation stays null unless the package declares one.
	 */
	public static class EpubInfo {
		public String title = "";
		public String creator = "";
		public String date = "";
		public String language = "";
		public String cover = "";
		public String orientation;
		public String version = "";
		public boolean isFX = false;
	}

	/**
	 * @return the path of META-INF/container.xml under rootDir, or null when the book has none
	 */
	public static String getMetaFilePath(String rootDir) {
		if (rootDir == null) {
			return null;
		}
		String path = rootDir.endsWith("/") ? rootDir + META_FILE : rootDir + "/" + META_FILE;
		return new File(path).exists() ? path : null;
	}

	/**
	 * Reads version, title, first creator, date, language, rendition orientation and layout, and
	 * the cover image (manifest item with property cover-image, or the item a
	 * &lt;meta name="cover"&gt; names). Returns null when the file does not exist.
	 */
	public static EpubInfo getEpubInfoFromOPF(String opfPath) {
		if (opfPath == null || !new File(opfPath).exists()) {
			return null;
		}
		final EpubInfo info = new EpubInfo();
		final Map<String, String> itemHrefs = new HashMap<String, String>();
		final String[] coverId = {null};
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("package", false);
		tags.put("dc:title", true);
		tags.put("dc:creator", true);
		tags.put("dc:date", true);
		tags.put("dc:language", true);
		tags.put("meta", true);
		tags.put("item", false);
		XmlParser.parseFile(opfPath, tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				String name = tagData.name;
				if (name.equals("package") && tagData.attrs.containsKey("version")) {
					info.version = tagData.attrs.get("version");
				} else if (name.equals("dc:title")) {
					if (info.title.equals("")) info.title = tagData.text;
				} else if (name.equals("dc:creator")) {
					if (info.creator.equals("")) info.creator = tagData.text;
				} else if (name.equals("dc:date")) {
					info.date = tagData.text;
				} else if (name.equals("dc:language")) {
					info.language = tagData.text;
				} else if (name.equals("meta")) {
					String property = tagData.attrs.get("property");
					if ("rendition:orientation".equals(property)) {
						info.orientation = tagData.text;
					} else if ("rendition:layout".equals(property)) {
						info.isFX = "pre-paginated".equals(tagData.text);
					} else if ("cover".equals(tagData.attrs.get("name"))) {
						coverId[0] = tagData.attrs.get("content");
					}
				} else if (name.equals("item") && tagData.attrs.containsKey("href")) {
					String href = tagData.attrs.get("href");
					String properties = tagData.attrs.get("properties");
					if (properties != null && properties.contains("cover-image")) {
						info.cover = href;
					}
					if (tagData.attrs.containsKey("id")) {
						itemHrefs.put(tagData.attrs.get("id"), href);
					}
				}
				return false;
			}
		});
		if (info.cover.equals("") && coverId[0] != null && itemHrefs.containsKey(coverId[0])) {
			info.cover = itemHrefs.get(coverId[0]);
		}
		return info;
	}
}
