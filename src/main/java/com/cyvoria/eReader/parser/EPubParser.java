package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.parser.XmlParser.XmlParserListener;
import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure.EpubInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an unpacked EPUB (2 or 3): container.xml to find the package file, the package's
 * manifest and spine (pages in reading order, reading direction), and the table of contents from
 * the EPUB 3 nav document or the EPUB 2 NCX. Chapters are numbered "1".."n" in TOC order; without
 * a TOC every spine page is a chapter. It also obfuscates the downloaded page files.
 */
public class EPubParser {
	private static final String TAG = "EPubParser";

	private String mPathRoot;
	/** OPF directory relative to the root, e.g. "OEBPS/"; "" for an OPF at the root. */
	private String mPathContents = "";
	private String mPathOPF;
	private String mPathToc;
	private boolean mTocIsNav = false;
	private String mDirection = "ltr";

	private EpubInfo mEpubInfo;
	private ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();
	/** Spine pages keyed "1", "2", ... in reading order. */
	private Map<String, String> mPageList = new HashMap<String, String>();
	private ArrayList<String> mContentImageList = new ArrayList<String>();

	private Map<String, String> mManifest = new HashMap<String, String>();
	private ArrayList<String> mSpineIds = new ArrayList<String>();
	private String mNcxId;
	private ChapterItem mCurrentChapter;
	private boolean mInTocNav = false;

	public EPubParser(String path) {
		path = path.trim();
		if (!path.endsWith("/")) {
			path += "/";
		}
		mPathRoot = path;
	}

	public boolean parse() {
		return parse(false);
	}

	/**
	 * @param isBookLife also collects each page's image (getContentImageList), for books whose
	 *                   pages are single pictures
	 * @return false when the container, the package file or every spine page is missing
	 */
	public boolean parse(boolean isBookLife) {
		mChapterList.clear();
		mPageList.clear();
		mContentImageList.clear();
		mSpineIds.clear();
		mManifest.clear();
		if (EPubBaseStructure.getMetaFilePath(mPathRoot) == null) {
			return false;
		}
		parseContainer();
		if (mPathOPF == null || !new File(mPathRoot + mPathOPF).exists()) {
			return false;
		}
		parseOPF();
		if (mPageList.size() == 0) {
			return false;
		}
		mEpubInfo = EPubBaseStructure.getEpubInfoFromOPF(mPathRoot + mPathOPF);
		if (mPathToc != null && new File(getContentPath() + mPathToc).exists()) {
			parseToc();
		}
		if (mChapterList.size() == 0) {
			for (int i = 1; i <= mPageList.size(); i++) {
				String page = mPageList.get(String.valueOf(i));
				mChapterList.add(new ChapterItem(String.valueOf(i), i, page, page, "", true));
			}
		}
		if (isBookLife) {
			for (int i = 1; i <= mPageList.size(); i++) {
				mContentImageList.add(findPageImage(mPageList.get(String.valueOf(i))));
			}
		}
		LogUtil.d(TAG, "parse " + mPathRoot + ": pages " + mPageList.size() + ", chapters " + mChapterList.size());
		return true;
	}

	private void parseContainer() {
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("rootfile", false);
		XmlParser.parseFile(EPubBaseStructure.getMetaFilePath(mPathRoot), tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				if (!tagData.attrs.containsKey("full-path")) {
					return false;
				}
				String opf = tagData.attrs.get("full-path");
				if (opf.startsWith("/")) {
					opf = opf.substring(1);
				}
				mPathOPF = opf;
				mPathContents = opf.contains("/") ? opf.substring(0, opf.lastIndexOf('/') + 1) : "";
				return true;
			}
		});
	}

	private void parseOPF() {
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("item", false);
		tags.put("spine", false);
		tags.put("itemref", false);
		XmlParser.parseFile(mPathRoot + mPathOPF, tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				Map<String, String> attrs = tagData.attrs;
				if (tagData.name.equals("item")) {
					String id = attrs.get("id");
					String href = attrs.get("href");
					if (id == null || href == null) {
						return false;
					}
					mManifest.put(id, href);
					String properties = attrs.get("properties");
					if (properties != null && properties.contains("nav")) {
						mPathToc = href;
						mTocIsNav = true;
					} else if (!mTocIsNav && "application/x-dtbncx+xml".equals(attrs.get("media-type"))) {
						mPathToc = href;
						mNcxId = id;
					}
				} else if (tagData.name.equals("spine")) {
					if (attrs.containsKey("page-progression-direction")) {
						mDirection = attrs.get("page-progression-direction");
					}
					String toc = attrs.get("toc");
					if (!mTocIsNav && toc != null) {
						mNcxId = toc;
					}
				} else if (tagData.name.equals("itemref") && attrs.containsKey("idref")) {
					mSpineIds.add(attrs.get("idref"));
				}
				return false;
			}
		});
		// An EPUB 2 package names its NCX on the spine; an EPUB 3 nav document takes precedence.
		if (!mTocIsNav && mNcxId != null && mManifest.containsKey(mNcxId)) {
			mPathToc = mManifest.get(mNcxId);
		}
		int index = 1;
		for (String idref : mSpineIds) {
			String href = mManifest.get(idref);
			if (href != null) {
				mPageList.put(String.valueOf(index++), href);
			}
		}
	}

	private void parseToc() {
		final String tocDir = mPathToc.contains("/") ? mPathToc.substring(0, mPathToc.lastIndexOf('/') + 1) : "";
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		if (mTocIsNav) {
			tags.put("nav", false);
			tags.put("a", true);
		} else {
			tags.put("navPoint", false);
			tags.put("text", true);
			tags.put("content", false);
		}
		mInTocNav = false;
		XmlParser.parseFile(getContentPath() + mPathToc, tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				Map<String, String> attrs = tagData.attrs;
				if (tagData.name.equals("nav")) {
					String type = attrs.get("epub:type");
					mInTocNav = type != null && type.contains("toc");
				} else if (tagData.name.equals("a")) {
					if (mInTocNav && attrs.containsKey("href")) {
						ChapterItem item = new ChapterItem();
						item.playOrder = mChapterList.size() + 1;
						item.navLabel = tagData.text == null ? "" : tagData.text.trim();
						addChapter(item, tocDir, attrs.get("href"));
					}
				} else if (tagData.name.equals("navPoint")) {
					mCurrentChapter = new ChapterItem();
					try {
						mCurrentChapter.playOrder = Integer.parseInt(attrs.get("playOrder"));
					} catch (NumberFormatException e) {
						mCurrentChapter.playOrder = mChapterList.size() + 1;
					}
				} else if (tagData.name.equals("text")) {
					if (mCurrentChapter != null) {
						mCurrentChapter.navLabel = tagData.text == null ? "" : tagData.text.trim();
					}
				} else if (tagData.name.equals("content")) {
					if (mCurrentChapter != null && attrs.containsKey("src")) {
						addChapter(mCurrentChapter, tocDir, attrs.get("src"));
					}
					mCurrentChapter = null;
				}
				return false;
			}
		});
	}

	private void addChapter(ChapterItem item, String baseDir, String src) {
		int index = src.indexOf('#');
		if (index >= 0) {
			item.filePathTag = src.substring(index + 1);
			src = src.substring(0, index);
		}
		item.content_src = resolve(baseDir, src);
		item.id = String.valueOf(mChapterList.size() + 1);
		mChapterList.add(item);
	}

	/**
	 * Joins a relative href to the directory it was found in, e.g. ("text/", "../img/a.png")
	 * gives "img/a.png".
	 */
	private static String resolve(String baseDir, String href) {
		ArrayList<String> parts = new ArrayList<String>();
		for (String part : (baseDir + href).split("/")) {
			if (part.equals("..")) {
				if (parts.size() > 0) parts.remove(parts.size() - 1);
			} else if (!part.equals(".") && part.length() > 0) {
				parts.add(part);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) sb.append('/');
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * @return the page's first image (img src or svg image href) relative to the content path,
	 *         or "" when the page shows none
	 */
	private String findPageImage(String page) {
		final String pageDir = page.contains("/") ? page.substring(0, page.lastIndexOf('/') + 1) : "";
		final String[] image = {""};
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("img", false);
		tags.put("image", false);
		XmlParser.parseFile(getContentPath() + page, tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				String src = tagData.name.equals("img") ? tagData.attrs.get("src") : tagData.attrs.get("xlink:href");
				if (src == null && tagData.name.equals("image")) src = tagData.attrs.get("href");
				if (src == null) {
					return false;
				}
				image[0] = resolve(pageDir, src);
				return true;
			}
		});
		return image[0];
	}

	/**
	 * Obfuscates every spine page (xhtml/html, the TOC document excepted) that the pack holds: a
	 * trial or chapter pack keeps the package file that names the pages it leaves out.
	 */
	public boolean obfuseAllFile() {
		for (int i = 1; i <= mPageList.size(); i++) {
			if (!obfusePage(mPageList.get(String.valueOf(i)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Obfuscates the spine pages of one chapter: the page its TOC entry points at and the pages
	 * after it up to the next chapter's page.
	 */
	public boolean obfuseChapterFile(int chapter) {
		String current = "";
		for (int i = 1; i <= mPageList.size(); i++) {
			String page = mPageList.get(String.valueOf(i));
			for (ChapterItem item : mChapterList) {
				if (page.equals(item.getContentSrc())) {
					current = item.getId();
					break;
				}
			}
			if (current.equals(String.valueOf(chapter)) && !obfusePage(page)) {
				return false;
			}
		}
		return true;
	}

	private boolean obfusePage(String page) {
		File file = new File(getContentPath() + page);
		String name = file.getName();
		if (!(name.endsWith(".xhtml") || name.endsWith(".html")) || page.equals(mPathToc) || !file.exists()) {
			return true;
		}
		ContentProtecter protecter = ContentProtecter.getInstance(file.getPath(), (int) file.length());
		return protecter.createDefuscateKeyFile() && protecter.obfuscate();
	}

	/** @return the directory of the package file, with a trailing slash */
	public String getContentPath() {
		return mPathRoot + mPathContents;
	}

	/** @return the package file's directory relative to the book root, e.g. "OEBPS" */
	public String getMediaPath() {
		return mPathContents.endsWith("/") ? mPathContents.substring(0, mPathContents.length() - 1) : mPathContents;
	}

	/** @return the spine's page-progression-direction, "ltr" when not given */
	public String getDirection() {
		return mDirection;
	}

	public EpubInfo getEPubInfo() {
		return mEpubInfo;
	}

	public ArrayList<ChapterItem> getChapterItems() {
		return mChapterList;
	}

	public Map<String, String> getPageList() {
		return mPageList;
	}

	public ArrayList<String> getContentImageList() {
		return mContentImageList;
	}
}
