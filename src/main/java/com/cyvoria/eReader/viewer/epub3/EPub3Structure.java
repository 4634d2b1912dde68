package com.cyvoria.eReader.viewer.epub3;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.cypto.Cryptable;
import com.cyvoria.eReader.viewer.BookEnumType;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EPub3Structure implements Cryptable{

	String LOGTAG = this.getClass().getSimpleName();
	
    public static final String PACKAGE_DEFAULT_NAMESPACE = "http://www.idpf.org/2007/opf";
    public static final String CONTAINER_DEFAULT_NAMESPACE = "urn:oasis:names:tc:opendocument:xmlns:container";
    public static final String PACKAGE_DEFAULT_NAMESPACE_DC = "http://purl.org/dc/elements/1.1/";
    public static final String NCX_DEFAULT_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
    public static final String PACKAGE_XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
    
    protected String mRootDir = null;
	
	// parse data
    protected String mSourceDir = "";
    /**
     * Default reading direction, replaced by the spine's page-progression-direction attribute when
     * that value is longer than one character.
     */
    String mDirection = "ltr";

	String mOpfFileName = "";

	// For nav page.
	String mNavFileName = "";
	String mCoverFileName = "";
	
	/**
	 * Filled by parseNavFile in nav order, with ids "1", "2", ... assigned as each href anchor is
	 * read.
	 */
	ArrayList<ChapterItem> mChapterList = new ArrayList<ChapterItem>();
    /**
     * Keys are decimal strings of spine position starting at "1". Values are manifest hrefs, or
     * null when an itemref's idref has no manifest entry.
     */
    Map<String,String> pageList = new HashMap<String,String>();
    // next page number assigned while reading the spine
    int index = 1;
	
	private EPubBaseStructure.EpubInfo mEpubInfo;

	/**
	 * The three streams are opened by parse and closed in the finally block of the method that
	 * consumes each one.
	 */
	private InputStream containerIns;
	private InputStream OpfIns;
	private InputStream NavIns;

	/**
	 * @return the mNavFileName
	 */
	public String getNavFileName() {
		return mNavFileName;
	}

	/**
	 * @return the mDirection
	 */
	public String getmDirection() {
		return mDirection;
	}
	
	/**
	 * @return the book information read from the opf file
	 */
	public EPubBaseStructure.EpubInfo getEpubInfo(){
		return mEpubInfo;
	}
	
    /**
     * Only the root directory is stored; userName and fileType are not kept.
     */
    public EPub3Structure(String contentUrl, String userName, BookEnumType.EncryptType fileType) {
        super();
        mRootDir = contentUrl;
    }
    
    public EPub3Structure(String contentUrl) {
        this(contentUrl, null, BookEnumType.EncryptType.UNENCRPT);
    }
    
    /**
     * Returns false when the opf or nav file cannot be opened, lies outside the root, or the opf
     * fails to parse. Errors inside parseNavFile are caught there, so a malformed nav still
     * returns true with an empty or partial chapter list.
     */
    public boolean parse() {
		try {
			///// META-INF folder
			// META root link
			File containerFile = new File(EPubBaseStructure.getMetaFilePath(mRootDir));
			containerIns = new  FileInputStream(containerFile);
			// read and parse container.xml: rootfile element ---> fetch content.opf file label
			parseContainer();
		} catch (FileNotFoundException e) {
			// fall back to the default locations and go on
			if(mSourceDir == null || mSourceDir.length() == 0) mSourceDir = "OEBPS";
			if(mOpfFileName == null || mOpfFileName.length() == 0) mOpfFileName = "content.opf";
		} catch (Exception e) {
			if(mSourceDir == null || mSourceDir.length() == 0) mSourceDir = "OEBPS";
			if(mOpfFileName == null || mOpfFileName.length() == 0) mOpfFileName = "content.opf";
			e.printStackTrace();
		} 
		
		try{
			// mSourceDir from parseContainer starts with a slash, e.g. "/OEBPS". The joined text
			// is then root//OEBPS/content.opf, which java.io.File normalises to a single
			// separator.
			File packageFile = new File(mRootDir + "/" + mSourceDir + "/" + mOpfFileName);
			if (!isInsideRoot(packageFile))
				throw new FileNotFoundException(packageFile.getPath());
			OpfIns = new FileInputStream(packageFile);
			
			// escape bare '&' in content.opf so that it can be parsed, rewriting the file in place
			String opffileName = mRootDir + "/" + mSourceDir + "/" + mOpfFileName;
			StringBuffer opfsb = new StringBuffer();  
			BufferedReader readerOPF = null;
			try {  
				readerOPF = new BufferedReader(new FileReader(opffileName));  
				String temp;  
				while ((temp = readerOPF.readLine()) != null) {  
				    // Replaces each '&' that does not start one of the five named XML entities or
				    // a decimal or hex character reference. For example, "A & B" becomes "A &amp;
				    // B" and "&#38;" is unchanged, while "&nbsp;" becomes "&amp;nbsp;".
				    temp=temp.replaceAll("(&(?!(?:amp|lt|gt|quot|apos);|#[0-9]+;|#[xX][0-9A-Fa-f]+;))", "&amp;");
					// Lines are rejoined with "\n", so the rewritten file uses \n endings and ends
					// with a newline.
					opfsb.append(temp + "\n");
				    LogUtil.d("", "line: " + temp.toString());
				}  
			} catch (IOException e) {  
			} finally {  
				FileUtil.safeClose(readerOPF);
			}  
			
			BufferedWriter writerOPF = null;
			try {  
				// FileWriter truncates the file, so the whole file must be read into memory and
				// the reader closed before this point.
				writerOPF = new BufferedWriter(new FileWriter(opffileName),8192);  
				writerOPF.write(opfsb.toString());  
			} catch (IOException e) {  
			}finally {  
			    FileUtil.safeClose(writerOPF);
			}  
			
			// Parse the opf file in EPUB 3.0 format; this also finds the nav file name
			parseDotOpf();

			// escape the nav file the same way, then parse it
			BufferedReader readerNav = null;
			BufferedWriter writerNav = null;
			String NavfileName = mRootDir + "/" + mSourceDir + "/" + mNavFileName;
			if (!isInsideRoot(new File(NavfileName)))
				throw new FileNotFoundException(NavfileName);
			StringBuffer sb = new StringBuffer();  
			try {  
				readerNav = new BufferedReader(new FileReader(NavfileName));  
				String temp;  
				while ((temp = readerNav.readLine()) != null) {  
				    temp=temp.replaceAll("(&(?!(?:amp|lt|gt|quot|apos);|#[0-9]+;|#[xX][0-9A-Fa-f]+;))", "&amp;");
					sb.append(temp + "\n");
				    LogUtil.d("", "line: " + temp.toString());
				}  
			} catch (IOException e) {  
			} finally{  
				FileUtil.safeClose(readerNav);
			}  
			try {  
				writerNav = new BufferedWriter(new FileWriter(NavfileName),8192);  
				writerNav.write(sb.toString());  
			} catch (IOException e) {  
			}finally {  
			    FileUtil.safeClose(writerNav);
			}  
			
			File NavFile = new File(NavfileName);
			NavIns = new FileInputStream(NavFile);
			parseNavFile();

			// Book information is read from the opf as rewritten above.
			mEpubInfo = EPubBaseStructure.getEpubInfoFromOPF(mRootDir + "/" + mSourceDir + "/" + mOpfFileName);
			
		} catch (FileNotFoundException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}
    
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With root /books/a, the
     * file /books/a/../b/x.xhtml resolves to /books/b/x.xhtml and is rejected. Appending the
     * separator stops /books/ab from counting as inside /books/a. If resolving fails, the file is
     * treated as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            String base = new File(String.valueOf(mRootDir)).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the chapter list from the nav document. Only direct li > a children of the chosen
     * list are read, so nested ol entries are not visited. The toc list is used when present;
     * otherwise the page-list list is used.
     */
    public void parseNavFile() throws Exception
    {
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder builder;
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);

		try {
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(NavIns);
			NodeList result = doc.getElementsByTagName("nav");

			Node tocNav = null;
			Node pageNav = null;
			Node tocol = null;
			Node tul = null;
			
			for (int i = 0; i < result.getLength(); i++) {
				for (int j = 0; j < result.item(i).getAttributes().getLength(); j++) {
					// Any attribute value containing "toc" or "page-list" selects the nav, so
					// epub:type="toc" and id="toc" both qualify. "toc" is tested first for each
					// attribute, and a later matching nav replaces an earlier one.
					if(result.item(i).getAttributes().item(j).getNodeValue().contains("toc"))
					{
						tocNav = result.item(i);
						break;
					}
					else if (result.item(i).getAttributes().item(j).getNodeValue().contains("page-list")){
						pageNav = result.item(i);
						break;
					}
				}
			}
			
			NodeList nlol = null;
			if(tocNav != null)
			  nlol = tocNav.getChildNodes();
			
			if(nlol != null)
			{
				for(int i=0;i<nlol.getLength();i++)
				{
					// If several direct ol children exist, the last one is kept.
					if(nlol.item(i).getNodeName().equals("ol"))
					{
						tocol = nlol.item(i);
					}
				}
			}
			
			NodeList nlul = null;
			if(pageNav != null)
				nlul = pageNav.getChildNodes();
			if(nlul != null)
			{
				for(int i=0;i<nlul.getLength();i++)
				{
					if(nlul.item(i).getNodeName().equals("ul"))
					{
						tul = nlul.item(i);
					}
				}
			}
			
			if(tocol != null || tul != null)
			{
			
				int id = 1;
				NodeList nlli = null;
				if(tocol != null)
				{
					nlli = tocol.getChildNodes();
				}
				else if(tul != null)
				{
					nlli = tul.getChildNodes();
				}
				if(nlli != null)
				{
				for(int i=0;i<nlli.getLength();i++)
				{
					if(nlli.item(i).getNodeName().equals("li"))
					{
						NodeList nlnla = nlli.item(i).getChildNodes();
						for(int k=0;k<nlnla.getLength();k++)
						{
							if(nlnla.item(k).getNodeName().equals("a"))
							{
								
								for(int l=0;l<nlnla.item(k).getAttributes().getLength();l++)
								{
									
									// Each href attribute on an anchor yields one ChapterItem, and
									// the running id increases only here.
									if(nlnla.item(k).getAttributes().item(l).getNodeName().equals("href"))
									{
										ChapterItem NewChapterItem = new ChapterItem();
										// If the cover href contains this link's href as a
										// substring, the entry gets the fixed cover label instead
										// of the anchor text. For example, cover "cover.xhtml" and
										// href "cover.xhtml" match.
										if(mCoverFileName.contains(nlnla.item(k).getAttributes().item(l).getNodeValue()))
											NewChapterItem.navLabel = "封面";
										else
										NewChapterItem.navLabel = nlnla.item(k).getTextContent();
										NewChapterItem.id = String.valueOf(id);
										// The href is stored exactly as written. obfuseBook(int)
										// compares it with spine hrefs by string equality, so a
										// link such as "ch1.xhtml#s1" never matches "ch1.xhtml".
										NewChapterItem.content_src = nlnla.item(k).getAttributes().item(l).getNodeValue();
										mChapterList.add(NewChapterItem);
										id = id+1;
									}
								}
							}
						}
					}
				}
				}
			}
			
			for(ChapterItem chapter : mChapterList)
				LogUtil.d(LOGTAG, "mChapterList() Chapter " + chapter.id 
				 + ",content_src: " + chapter.content_src);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The nav stream is closed even when parsing fails.
			NavIns.close();
		}
    }
    
    /**
     * Uses android.sax listeners that fire as elements start. The manifest listener fills a local
     * id-to-href map that the itemref listener reads at that moment, so the manifest must come
     * before the spine in the document. Exceptions are rethrown after the stream is closed.
     */
    public void parseDotOpf() throws Exception{
    	
		RootElement root = new RootElement(PACKAGE_DEFAULT_NAMESPACE, "package");

		// <manifest> section
	    final Map<String, String> manifestMap = new HashMap<String, String>();
		Element manifest = root.getChild(PACKAGE_DEFAULT_NAMESPACE, "manifest");
		manifest.getChild(PACKAGE_DEFAULT_NAMESPACE,"item").setStartElementListener(
                new StartElementListener() {
                    public void start(Attributes attributes) {
                        // <item id="chapter-2.xhtml"
                        // href="chapter-2.xhtml" media-type="application/xhtml+xml"/>           	
                        // get media id
                        String id = attributes.getValue("id");
                        
                        // get href
                        String href = attributes.getValue("href");
                        String properties = attributes.getValue("properties");

                        // properties is compared whole, so a value such as "nav scripted" falls
                        // through to the generic branch. The nav and cover branches store the
                        // entry even when href is null.
                        if(properties != null && properties.equals("nav"))
                        {
                        	mNavFileName = href; //NavFileName
                        	manifestMap.put(id, href);
                        }
                        else if(properties != null && properties.equals("cover-index")){
                        	mCoverFileName = href;
                        	manifestMap.put(id, href);
                        }
                        else if (href != null && !href.equals(""))
                        {
                        	manifestMap.put(id, href);
                        }
                    }
                });
		
		// <spine> section
		Element spine = root.getChild(PACKAGE_DEFAULT_NAMESPACE, "spine");
		spine.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                String dir = attributes.getValue("page-progression-direction");
                
                if(dir != null && dir.length() > 1){
                    mDirection = dir;
                }
                
            	LogUtil.d(LOGTAG, "parseDotOpf() dir " + dir);
            }
        });
		
		// Each <itemref> is the next page in reading order
		// <itemref idref="cover"/>     
		Element itemref = spine.getChild(PACKAGE_DEFAULT_NAMESPACE, "itemref");
		itemref.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // <itemref idref="cover"/>           	
                // get media id
                String id = attributes.getValue("idref");
                // The index field is never reset, so calling this method again continues numbering
                // after the last page. For example, itemrefs cover then ch1 give {"1": cover's
                // href, "2": ch1's href}.
                pageList.put(String.valueOf(index), manifestMap.get(id));
            	LogUtil.d(LOGTAG, "parseDotOpf() PageNo " + index + ", " + manifestMap.get(id));
            	index++;
             }
        });
		
		try {
        	// Listeners fire only for elements in the opf namespace, and the input is read as
        	// UTF-8.
        	Xml.parse(OpfIns, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			OpfIns.close();
		}

    }

    public String getMediaPath(){
    	return mSourceDir;
    }

    
    public ArrayList<ChapterItem> getChapterItems(){
	return mChapterList;
    }

    public Map<String,String> getPageListMap(){
	return pageList;
    }

	/**
	 * Sets mSourceDir and mOpfFileName from each rootfile's full-path; with several rootfile
	 * elements, the last one wins. For example, "OEBPS/content.opf" splits into ["OEBPS",
	 * "content.opf"], giving mSourceDir "/OEBPS" and name "content.opf". "a/b/x.opf" gives "/a/b"
	 * and "x.opf", and a bare "x.opf" leaves mSourceDir empty.
	 */
	private void parseContainer() throws IOException, SAXException
    {
        RootElement root = new RootElement(CONTAINER_DEFAULT_NAMESPACE, "container");

        Element rootfiles = root.getChild(CONTAINER_DEFAULT_NAMESPACE, "rootfiles");
        Element rootfile = rootfiles.getChild(CONTAINER_DEFAULT_NAMESPACE, "rootfile");
        rootfile.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
               String path = attributes.getValue("full-path");
               StringTokenizer st = new StringTokenizer(path, "/");
               LogUtil.d(LOGTAG, "path = " + path);
               
               mSourceDir = "";
               mOpfFileName = "";
               String [] contents = path.split("/");
               if(contents.length>1){
                   int opfflag = contents.length;
                   int count = 0;
                   for(String str : contents){
                	   count++;
                	   if(count==opfflag)
                	      mOpfFileName = str;
                	   else
                	      mSourceDir += "/" + str;
                       }
               }
                   else mOpfFileName = path;
               LogUtil.d(LOGTAG, "mMediaDir = " + mSourceDir
            		   + ", mPackageFileName = " + mOpfFileName);
        	}
        });
        
        try {
            Xml.parse(containerIns, Xml.Encoding.UTF_8, root.getContentHandler());
        } finally {
            containerIns.close();
        }
    }
    
    @Override
    public boolean encrypt(String destDir) {
        return true;
    }
    
    public boolean obfuseBook() {
        obfuseBookPage();
        return true;
    }
    
    /***
     *  Obfuse the book Chapter with a chapterNo specified as "chapterId"
     */
    public boolean obfuseBook(int chapterId) {
        LogUtil.d(LOGTAG, "obfuseBook : mChapterList.size():" + mChapterList.size()
        		);
        if(mChapterList == null || pageList == null)
            return false;
        // kept across pages: pages without a chapter entry belong to the last matched chapter
        String result = "";
        // Relies on parseDotOpf's contiguous keys "1".."n"; a null value is skipped.
        for(int i=1;i<=pageList.size(); i++)
        {
            String path = pageList.get(String.valueOf(i));
            if(path != null)
            {
                for(ChapterItem chapter : mChapterList)
                {
            	    if(path.equals(chapter.getContentSrc()))
            	    {
            		    result = chapter.getId();
            	    }
                }
                // Integer.valueOf works here because parseNavFile assigns numeric id strings.
                if(!result.equals("") && Integer.valueOf(result) == chapterId)
                {
            	    LogUtil.d(LOGTAG, "obfuseBookChapter : page:" + path);
                    String sFileName = mRootDir + "/" + mSourceDir+File.separator+path;
                    File file = new File(sFileName);
                    if((file.getName().endsWith(".xhtml") || file.getName().endsWith(".html")) && !mNavFileName.contains(file.getName()) && isInsideRoot(file)){
                	    ContentProtecter protecter = ContentProtecter.getInstance(sFileName,(int) file.length());
                	    LogUtil.d(LOGTAG, "obfuseBookChapter : protecter" + protecter);
                	    if (!protecter.createDefuscateKeyFile())
                		    return false;
                	    if (!protecter.obfuscate())
                		    return false;
                    }
                }
            }
        }
        return true;
    }
    
    /***
     *  Obfuse every page of the page list
     */
    public boolean obfuseBookPage(){
    	if(pageList == null)
    		return false;
    	for(Map.Entry<String,String> s : pageList.entrySet())
    	{
    		String path = s.getValue();
        	String sFileName = mRootDir + "/" + mSourceDir + File.separator+path;
        	File file = new File(sFileName);
        	if((file.getName().endsWith(".xhtml") || file.getName().endsWith(".html")) && !mNavFileName.contains(file.getName()) && isInsideRoot(file)){
        		ContentProtecter protecter = ContentProtecter.getInstance(sFileName,(int) file.length());
        		LogUtil.d(LOGTAG, "obfuseBookPage : protecter" + protecter);
        		if (! protecter.createDefuscateKeyFile()) {
        			return false;
        		}
        		if (! protecter.obfuscate()) {
        			return false;
        		}
        	}
        }
    	return true;
    }
    
    public boolean obfuseBookPage(int pageNo){
    	if(pageList == null)
    		return false;
    	// Returns true without work when the page number has no entry or the file fails the filter
    	// below; a null protecter is also passed over.
    	String path = pageList.get(String.valueOf(pageNo));
    	if(path != null)
    	{
    	    String sFileName = mRootDir + "/" + mSourceDir + File.separator+path;
    	    File file = new File(sFileName);
    	    if((file.getName().endsWith(".xhtml") || file.getName().endsWith(".html")) && !mNavFileName.contains(file.getName()) && isInsideRoot(file)){
    		    ContentProtecter protecter = ContentProtecter.getInstance(sFileName,(int) file.length());
    		    if (protecter != null &&
    				    ! protecter.createDefuscateKeyFile()) {
    			    return false;
    		    }
    		    if (protecter != null &&
    				    ! protecter.obfuscate()) {
    			    return false;
    		    }
    		    LogUtil.d(LOGTAG, "obfuseBookPage : protecter " + protecter + ", success");
    	    }
    	}
    	return true;
    }
    
    @Override
    public boolean decrypt(String destDir) {
        return true;
    }
}
