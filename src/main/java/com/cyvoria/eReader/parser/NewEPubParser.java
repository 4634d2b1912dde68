/*
 * Builds the chapter and page structure of an EPUB unpacked into a directory, for the reader's
 * viewer. It first tries a stored EPubInfo from BookLogic. Failing that, it reads the container
 * file to find the OPF, and the OPF to collect manifest items, spine refs and the nav/NCX path. It
 * then reads the table of contents, resolves the spine into pages, keeps only chapters whose files
 * exist, and stores the result back through BookLogic. These steps share the path and list fields,
 * so they must run in that order. parseCp does the same and then rebuilds the chapter list so
 * every spine page gets an entry.
 */
package com.cyvoria.eReader.parser;

import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.parser.XmlParser.XmlParserListener;
import com.cyvoria.eReader.parser.data.EPubChapterItem;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.parser.data.XmlTagData;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure.EpubInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewEPubParser {
	private EPubInfo mEPubInfo;
	/**
	 * Viewer-side copy of the metadata, filled once by convertEPubInfo and kept on later parses.
	 */
	private EpubInfo mOldEpubInfo;
	private ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();

	private String userId;
	private String bookId;
	private String mPathRoot;
	/**
	 * Stays empty when the OPF sits at the book root, so content paths then equal the root.
	 */
	private String mPathContents = "";
	private String mPathOPF;
	private String mPathChapter;
	private String mPathCover;

	/**
	 * Holds the NCX entry being built between its navPoint, text and content tags.
	 */
	private EPubChapterItem mCurrentParseChapter;
	/**
	 * Manifest items kept from the OPF: nav, NCX and XHTML entries, later searched by id and href.
	 */
	private ArrayList<XmlTagData> mContentFileList = new ArrayList<XmlTagData>();
	/**
	 * Spine itemref tags in reading order, resolved to pages by parseReadList.
	 */
	private ArrayList<XmlTagData> mContentReadList = new ArrayList<XmlTagData>();

	/**
	 * Trims the path and ends it with a slash so later string joins form valid paths. For example,
	 * " /books/a " becomes "/books/a/".
	 */
	public NewEPubParser(String userId, String bookId, String path) {
		this.userId = userId;
		this.bookId = bookId;
		path = path.trim();
		if (!path.endsWith("/")) {
			path += "/";
		}
		mPathRoot = path;
	}

	/**
	 * Returns true at once with a stored EPubInfo. Otherwise it parses the files and returns false
	 * when there is no meta file, no existing OPF, or no chapters or pages left after checking.
	 */
	public boolean parse() {
		mEPubInfo = BookLogic.getInstance().getEPubInfo(userId, bookId);
		if (mEPubInfo != null) {
			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}
			convertChapterList();
			return true;
		} else if (EPubBaseStructure.getMetaFilePath(mPathRoot) == null) {
			return false;
		} else {
			parseContainer();

			if (mPathOPF == null) {
				return false;
			}

			File opfFile = new File(mPathRoot + mPathOPF);
			if (!opfFile.exists()) {
				return false;
			}

			// From here on getContentPath returns this pathContents value.
			mEPubInfo = new EPubInfo();
			mEPubInfo.pathContents = mPathRoot + mPathContents;

			parseOPF();

			// The TOC file is read only if the OPF named one and it exists; otherwise chapters
			// come from the spine.
			if (mPathChapter != null) {
				File chapterFile = new File(getContentPath() + mPathChapter);
				if (chapterFile.exists()) {
					parseChapterList();
				}
			}

			// Must run after parseChapterList: it creates chapters only when the TOC produced
			// none.
			parseReadList();
			// Drops chapters whose files can't be found and renumbers the rest.
			checkChapterFile();

			if (mEPubInfo.chapterList.size() == 0 || mEPubInfo.pageList.size() == 0) {
				return false;
			}

			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}
			convertChapterList();

			// Delete then insert replaces any earlier stored entry for this user and book.
			BookLogic.getInstance().deleteEPubInfo(userId, bookId);
			BookLogic.getInstance().insertEPubInfo(userId, bookId, mEPubInfo);
			return true;
		}
	}

	/**
	 * Shares parse's steps up to the file check, then reshapes the chapter list into one entry per
	 * spine page, adding cover and colophon entries when the TOC lacks them.
	 */
	public boolean parseCp() {
		mEPubInfo = BookLogic.getInstance().getEPubInfo(userId, bookId);
		if (mEPubInfo != null) {
			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}
			convertChapterList();
			return true;
		} else if (EPubBaseStructure.getMetaFilePath(mPathRoot) == null) {
			return false;
		} else {
			parseContainer();

			if (mPathOPF == null) {
				return false;
			}

			File opfFile = new File(mPathRoot + mPathOPF);
			if (!opfFile.exists()) {
				return false;
			}

			mEPubInfo = new EPubInfo();
			mEPubInfo.pathContents = mPathRoot + mPathContents;

			parseOPF();

			if (mPathChapter != null) {
				File chapterFile = new File(getContentPath() + mPathChapter);
				if (chapterFile.exists()) {
					parseChapterList();
				}
			}

			parseReadList();
			checkChapterFile();

			int chapterCount = mEPubInfo.chapterList.size();
			int pageCount = mEPubInfo.pageList.size();
			if (chapterCount == 0 || pageCount == 0) {
				return false;
			}

			String page;
			// Finds the first spine page whose name has "p-cover". If no chapter points to it, a
			// cover entry goes to the front, and the loop ends after one insertion.
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				page = mEPubInfo.pageList.get(pageIndex);
				if (page.toLowerCase().contains("p-cover")) {
					boolean isContains = false;
					for (int chapterIndex = 0; chapterIndex < chapterCount; chapterIndex++) {
						EPubChapterItem chapterItem = mEPubInfo.chapterList.get(chapterIndex);
						if (chapterItem.filePath.toLowerCase().contains("p-cover")) {
							isContains = true;
							break;
						}
					}
					if (!isContains) {
						mEPubInfo.chapterList.add(0, new EPubChapterItem("1", "書封", page, "", true, -1));
						break;
					}
				}
			}
			for (int pageIndex = pageCount - 1; pageIndex >= 0; pageIndex--) {
				page = mEPubInfo.pageList.get(pageIndex);
				if (page.toLowerCase().contains("p-colophon")) {
					boolean isContains = false;
					for (int chapterIndex = mEPubInfo.chapterList.size() - 1; chapterIndex >= 0; chapterIndex--) {
						EPubChapterItem chapterItem = mEPubInfo.chapterList.get(chapterIndex);
						if (chapterItem.filePath.toLowerCase().contains("p-colophon")) {
							isContains = true;
							break;
						}
					}
					if (!isContains) {
						mEPubInfo.chapterList.add(new EPubChapterItem("" + (chapterCount + 1), "版權頁", page, "", true, -1));
						break;
					}
				}
			}
			// Records each chapter's TOC position so it carries into the rebuilt items below.
			for (int i = 0; i < mEPubInfo.chapterList.size(); i++) {
				EPubChapterItem chapterItem = mEPubInfo.chapterList.get(i);
				chapterItem.catalogOrder = i;
			}

			// For each spine page, the first chapter whose path contains the page name
			// (case-insensitive) is copied into the new list and removed from the old one. If the
			// next chapter also matches, the same page is handled again. For example,
			// "p-001.xhtml#a" and "p-001.xhtml#b" then both become entries, in order.
			ArrayList<EPubChapterItem> newChapterList = new ArrayList<EPubChapterItem>();
			int chapterIndex = 1;
			int chapterSize;
			for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
				String pageName = mEPubInfo.pageList.get(pageIndex);
				EPubChapterItem chapterItem = null;
				boolean isSameFilePath = false;
				int index = -1;
				chapterSize = mEPubInfo.chapterList.size();
				for (int c = 0; c < chapterSize; c++) {
					EPubChapterItem tempItem = mEPubInfo.chapterList.get(c);
					if (tempItem.filePath.toLowerCase().contains(pageName.toLowerCase())) {
						chapterItem = tempItem;
						index = c;
						break;
					}
				}
				if (chapterItem != null) {
					newChapterList.add(new EPubChapterItem(String.valueOf(chapterIndex++), chapterItem.chapterTitle, chapterItem.filePath,
							chapterItem.filePathTag, chapterItem.showInCatalog, chapterItem.catalogOrder));
					chapterSize = mEPubInfo.chapterList.size();
					if (index + 1 < chapterSize && mEPubInfo.chapterList.get(index + 1).filePath.toLowerCase().contains(pageName.toLowerCase())) {
						isSameFilePath = true;
					}
					mEPubInfo.chapterList.remove(index);
					if (isSameFilePath) {
						// the next chapter points to the same page, so handle this page again
						pageIndex--;
						continue;
					}
				} else {
					// Pages with no TOC entry get a generated title that is hidden from the
					// catalog. Here the three characters after the prefix are read as a number:
					// "p-fmatter-002.xhtml" gives 2 and the title "插圖2". A non-numeric value
					// leaves the title empty.
					if (pageName.toLowerCase().startsWith("p-fmatter-")) {
						String prefix = "p-fmatter-";
						int number = 0;
						String numStr = pageName.substring(prefix.length(), prefix.length() + 3);
						try {
							number = Integer.parseInt(numStr);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						String chapterName;
						if (number > 0) {
							chapterName = "插圖" + number;
						} else {
							chapterName = "";
						}
						newChapterList.add(new EPubChapterItem(String.valueOf(chapterIndex++), chapterName, pageName, "", false, -1));
					} else if (pageName.startsWith("p-titlepage")) {
						newChapterList.add(new EPubChapterItem(String.valueOf(chapterIndex++), "書名頁", pageName, "", false, -1));
					} else if (pageName.contains("p-") && pageName.length() > 4) {
						String prefix = "p-";
						int number = 0;
						int numStart = pageName.lastIndexOf(prefix) + prefix.length();
						String numStr = pageName.substring(numStart, Math.min(numStart + 3, pageName.length()));
						try {
							number = Integer.parseInt(numStr);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						String chapterName;
						if (number > 0) {
							chapterName = "內文頁" + number;
						} else {
							chapterName = "";
						}
						newChapterList.add(new EPubChapterItem(String.valueOf(chapterIndex++), chapterName, pageName, "", false, -1));
					}
				}
			}
			// Ids become 1..n in final list order.
			for (int i = 0; i < newChapterList.size(); i++) {
				EPubChapterItem item = newChapterList.get(i);
				item.id = String.valueOf(i + 1);
			}
			// Chapters never matched to a page are discarded here.
			mEPubInfo.chapterList.clear();
			mEPubInfo.chapterList = newChapterList;

			if (mOldEpubInfo == null) {
				convertEPubInfo();
			}
			convertChapterList();

			BookLogic.getInstance().deleteEPubInfo(userId, bookId);
			BookLogic.getInstance().insertEPubInfo(userId, bookId, mEPubInfo);
			return true;
		}
	}

	/**
	 * Copies the metadata fields into the viewer's info type, only when no copy exists yet.
	 */
	private void convertEPubInfo() {
		if (mEPubInfo != null && mOldEpubInfo == null) {
			mOldEpubInfo = new EpubInfo();
			mOldEpubInfo.isFX = mEPubInfo.isFX;
			mOldEpubInfo.creator = mEPubInfo.creator;
			mOldEpubInfo.title = mEPubInfo.title;
			mOldEpubInfo.cover = mEPubInfo.cover;
			mOldEpubInfo.date = mEPubInfo.date;
			mOldEpubInfo.language = mEPubInfo.language;
			mOldEpubInfo.orientation = mEPubInfo.orientation;
			mOldEpubInfo.version = mEPubInfo.version;
		}
	}

	/**
	 * Rebuilds mChapterList from the parsed chapters on each call, mapping chapterTitle to
	 * navLabel and filePath to content_src. With no chapters it returns early and leaves the
	 * previous list as it is.
	 */
	private void convertChapterList() {
		if (mEPubInfo == null || mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0) {
			return;
		}
		if (mChapterList.size() != mEPubInfo.chapterList.size()) {
			mChapterList.clear();
			mChapterList = new ArrayList<ChapterItem>();
		}
		mChapterList.clear();
		for (int i = 0; i < mEPubInfo.chapterList.size(); i++) {
			EPubChapterItem chapterItem = mEPubInfo.chapterList.get(i);
			ChapterItem item = new ChapterItem();
			item.id = chapterItem.id;
			item.navLabel = chapterItem.chapterTitle;
			item.content_src = chapterItem.filePath;
			item.filePathTag = chapterItem.filePathTag;
			item.showInCatalog = chapterItem.showInCatalog;
			mChapterList.add(item);
		}

	}

	/**
	 * The tags marked true are the ones whose text the callback reads. Direction defaults to "ltr"
	 * unless the spine gives page-progression-direction.
	 */
	private void parseOPF() {
		if (mPathOPF == null) {
			return;
		}
		File opfFile = new File(mPathRoot + mPathOPF);
		if (!opfFile.exists()) {
			return;
		}

		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("package", false);
		tags.put("item", false);
		tags.put("itemref", false);
		tags.put("meta", true);
		tags.put("dc:title", true);
		tags.put("dc:creator", true);
		tags.put("spine", false);
		mEPubInfo.direction = "ltr";
		XmlParser.parseFile(mPathRoot + mPathOPF, tags, new XmlParserListener() {

			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				if (tagData.name.equals("package") && tagData.attrs.containsKey("version")) {
					mEPubInfo.version = tagData.attrs.get("version");
				} else if (tagData.name.equals("meta") && tagData.attrs.containsKey("property")) {
					if (tagData.attrs.get("property").equals("rendition:orientation")) {
						mEPubInfo.orientation = tagData.text;
					} else if (tagData.attrs.get("property").equals("rendition:layout")) {
						mEPubInfo.isFX = "pre-paginated".equals(tagData.text);
					}
				} else if (tagData.name.equals("spine") && tagData.attrs.containsKey("page-progression-direction")) {
					mEPubInfo.direction = tagData.attrs.get("page-progression-direction");
				} else if (tagData.name.equals("dc:title")) {
					mEPubInfo.title = tagData.text;
				} else if (tagData.name.equals("dc:creator")) {
					// Once creator is non-empty, later dc:creator tags are ignored.
					if (mEPubInfo.creator.equals("")) mEPubInfo.creator = tagData.text;
				} else if (tagData.name.equals("item")) {
					// An EPUB3 nav item sets the TOC path whatever its order. An NCX item is used
					// only while no TOC path is set yet.
					if (tagData.attrs.containsKey("properties") && tagData.attrs.get("properties").equals("nav")) {
						mPathChapter = tagData.attrs.containsKey("href") ? tagData.attrs.get("href") : null;
						mContentFileList.add(tagData);
					} else if (mPathChapter == null && tagData.attrs.containsKey("id") && tagData.attrs.get("id").equals("ncx")) {
						mPathChapter = tagData.attrs.containsKey("href") ? tagData.attrs.get("href") : null;
						mContentFileList.add(tagData);
					} else if (tagData.attrs.containsKey("media-type")
							&& tagData.attrs.get("media-type").equals("application/xhtml+xml")) {
						mContentFileList.add(tagData);
					}
					// Takes the first cover, by cover-image property or id "images/cover", whose
					// file exists under the content path.
					if (mEPubInfo.cover.equals("")) {
						if (tagData.attrs.containsKey("properties") && tagData.attrs.get("properties").equals("cover-image")
								&& tagData.attrs.containsKey("href")) {
							File f = new File(getContentPath() + tagData.attrs.get("href"));
							if (f.exists()) {
								mEPubInfo.cover = tagData.attrs.get("href");
							}
						} else if (tagData.attrs.containsKey("id") && tagData.attrs.get("id").equals("images/cover") && tagData.attrs.containsKey("href")) {
							File f = new File(getContentPath() + tagData.attrs.get("href"));
							if (f.exists()) {
								mEPubInfo.cover = tagData.attrs.get("href");
							}
						}
					}
				} else if (tagData.name.equals("itemref")) {
					mContentReadList.add(tagData);
				}
				return false;
			}
		});
	}

	/**
	 * For EPUB2, a navPoint opens an entry, its text sets the title, and its content src completes
	 * and appends it. For EPUB3, each link with an href becomes a chapter, titled "封面" when the
	 * cover path contains it.
	 */
	private void parseChapterList() {
		if (mEPubInfo == null || mPathChapter == null || !new File(getContentPath() + mPathChapter).exists()) {
			return;
		}
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("a", true);
		tags.put("navPoint", false);
		tags.put("text", true);
		tags.put("content", false);
		tags.put("nav", false);
		XmlParser.parseFile(getContentPath() + mPathChapter, tags, new XmlParserListener() {
			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				if (!mEPubInfo.isEPub3()) {
					if (tagData.name.equals("navPoint") && tagData.attrs.containsKey("id")) {
						mCurrentParseChapter = new EPubChapterItem();
						mCurrentParseChapter.id = tagData.attrs.get("id");
					} else if (tagData.name.equals("text") && mCurrentParseChapter != null) {
						mCurrentParseChapter.chapterTitle = tagData.text;
					} else if (tagData.name.equals("content") && tagData.attrs.containsKey("src") && mCurrentParseChapter != null) {
						String src = tagData.attrs.get("src");
						mCurrentParseChapter.setContentSrc(src);
						mEPubInfo.chapterList.add(mCurrentParseChapter);
						mCurrentParseChapter = null;
					}
				} else {
					if (tagData.name.equals("a") && tagData.attrs.containsKey("href")) {
						String src = tagData.attrs.get("href");
						String chapterName = tagData.text;
						if (mEPubInfo != null && !mEPubInfo.cover.equals("")) {
							if (mEPubInfo.cover.contains(src)) {
								chapterName = "封面";
							}
						}
						mCurrentParseChapter = new EPubChapterItem();
						mCurrentParseChapter.chapterTitle = chapterName;
						mCurrentParseChapter.setContentSrc(src);
						mEPubInfo.chapterList.add(mCurrentParseChapter);
					} else if (tagData.name.equals("nav") && tagData.attrs.containsKey("epub:type") && !tagData.attrs.get("epub:type").equals("toc")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Walks the spine in order and resolves each idref to the manifest href, adding it to
	 * pageList. For example, idref "c1" with item id "c1" and href "text/c1.xhtml" gives page
	 * "text/c1.xhtml". When the TOC gave no chapters, each page also becomes a chapter titled by
	 * its id.
	 */
	private void parseReadList() {
		if (mEPubInfo == null || mContentReadList == null || mContentReadList.size() == 0 || mContentFileList == null
				|| mContentFileList.size() == 0) {
			return;
		}

		boolean addToChapter = false;
		if (mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0) {
			addToChapter = true;
		}
		if (addToChapter) {
			mEPubInfo.chapterList = new ArrayList<EPubChapterItem>();
		}
		for (int i = 0; i < mContentReadList.size(); i++) {
			XmlTagData data = mContentReadList.get(i);
			if (data.attrs.containsKey("idref")) {
				String idref = data.attrs.get("idref");

				for (int j = 0; j < mContentFileList.size(); j++) {
					XmlTagData fileData = mContentFileList.get(j);
					if (fileData.attrs.containsKey("id") && fileData.attrs.get("id").equals(idref) && fileData.attrs.containsKey("href")) {
						if (addToChapter) {
							EPubChapterItem item = new EPubChapterItem();
							item.id = fileData.attrs.get("id");
							item.chapterTitle = fileData.attrs.get("id");
							item.setContentSrc(fileData.attrs.get("href"));
							mEPubInfo.chapterList.add(item);
						}
						mEPubInfo.pageList.add(fileData.attrs.get("href"));
						break;
					}
				}
			}
		}
	}

	/**
	 * TOC links may be relative to the TOC file's folder, so each chapter is tried as given, then
	 * with that folder prefixed, then against manifest items whose id or href contains the path.
	 * Chapters found none of these ways are dropped; the rest get ids 1..n.
	 */
	private void checkChapterFile() {
		if (mEPubInfo == null || mEPubInfo.chapterList == null || mEPubInfo.chapterList.size() == 0 || mContentFileList == null
				|| mContentFileList.size() == 0) {
			return;
		}
		String chapterPath = "";
		if (mPathChapter != null) {
			// A trailing slash is stripped first so the folder is found. For example,
			// "nav/toc.ncx" gives "nav/", and "a/b/" gives "a/".
			if (mPathChapter.endsWith("/")) {
				chapterPath = mPathChapter.substring(0, mPathChapter.lastIndexOf("/"));
			} else {
				chapterPath = mPathChapter;
			}
			if (chapterPath.contains("/")) {
				int lastIndex = chapterPath.lastIndexOf("/");
				chapterPath = chapterPath.substring(0, lastIndex) + "/";
			}
		}
		ArrayList<EPubChapterItem> chapterItems = new ArrayList<EPubChapterItem>();
		for (int i = 0; i < mEPubInfo.chapterList.size(); i++) {
			EPubChapterItem chapterItem = mEPubInfo.chapterList.get(i);
			File file = new File(getContentPath() + chapterItem.filePath);
			if (file.exists()) {
				chapterItem.id = String.valueOf(chapterItems.size() + 1);
				chapterItems.add(chapterItem);
			} else if (new File(getContentPath() + chapterPath + chapterItem.filePath).exists()) {
				chapterItem.id = String.valueOf(chapterItems.size() + 1);
				chapterItem.filePath = chapterPath + chapterItem.filePath;
				chapterItems.add(chapterItem);
			} else {
				for (int j = 0; j < mContentFileList.size(); j++) {
					XmlTagData fileData = mContentFileList.get(j);
					if (fileData.attrs.containsKey("id") && fileData.attrs.containsKey("href")
							&& (fileData.attrs.get("id").contains(chapterItem.filePath) || fileData.attrs.get("href").contains(chapterItem.filePath))
							&& new File(getContentPath() + fileData.attrs.get("href")).exists()) {
						chapterItem.id = String.valueOf(chapterItems.size() + 1);
						chapterItem.filePath = fileData.attrs.get("href");
						chapterItems.add(chapterItem);
						break;
					}
				}
			}
		}
		mEPubInfo.chapterList = chapterItems;
	}

	/**
	 * Before an EPubInfo exists, the path is built from the root and the folder found by
	 * parseContainer.
	 */
	public String getContentPath() {
		return mEPubInfo != null ? mEPubInfo.pathContents : mPathRoot + mPathContents;
	}

	/**
	 * Uses the first rootfile with a full-path and strips a leading slash. Its folder becomes the
	 * content folder with a trailing slash, e.g. "OEBPS/content.opf" gives "OEBPS/". mPathOPF is
	 * set only when that file exists.
	 */
	private void parseContainer() {
		String metaFile = EPubBaseStructure.getMetaFilePath(mPathRoot);
		if (metaFile == null) {
			return;
		}
		Map<String, Boolean> tags = new HashMap<String, Boolean>();
		tags.put("rootfile", false);
		XmlParser.parseFile(metaFile, tags, new XmlParserListener() {

			@Override
			public boolean onGetStartTag(XmlTagData tagData) {
				if (tagData.name.equals("rootfile") && tagData.attrs.containsKey("full-path")) {
					String opf = tagData.attrs.get("full-path");
					if (opf.startsWith("/")) {
						opf = opf.substring(1);
					}
					File opfFile = new File(mPathRoot + opf);
					if (opfFile.exists()) {
						if (opf.contains("/")) {
							mPathContents = opf.substring(0, opf.lastIndexOf("/"));
							mPathContents = mPathContents.endsWith("/") ? mPathContents : mPathContents + "/";
						}
						mPathOPF = opf;
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Empty until a parse has produced chapters.
	 */
	public ArrayList<ChapterItem> getChapterItems() {
		return mChapterList;
	}

	public EpubInfo getEPubInfo() {
		return mOldEpubInfo;
	}

	public EPubInfo getCPEPubInfo() {
		return mEPubInfo;
	}
}
