/*
 * Loads a book's metadata from meta.xml in the working directory into the public string fields,
 * and can also rewrite that file or protect the book's PDF files. parserMeta first calls decrypt,
 * which opens meta.xml through FileCypto when the type is ENCRYPT_META and as a plain file
 * otherwise, and keeps the stream in decryptIns. parserMeta then reads that stream, parses it
 * under the pdfmeta root, copies matching element text into fields by reflection, closes the
 * stream and counts the numbered page files. saveDirection and obfuseBook work on the directory on
 * their own and do not need parsing first.
 */
package com.cyvoria.eReader.viewer.pdf;

import android.util.Xml;

import com.cyvoria.eReader.util.FileUtil;
import com.cyvoria.eReader.util.cypto.ContentProtecter;
import com.cyvoria.eReader.util.cypto.Cryptable;
import com.cyvoria.eReader.util.cypto.FileCypto;
import com.cyvoria.eReader.util.stream.StreamUtil;
import com.cyvoria.eReader.util.xmlparser.DomXmlParser;
import com.cyvoria.eReader.viewer.BookEnumType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlSerializer;

public class PDFMeta implements Cryptable {
    public static final String META_FILE_NAME = "meta.xml";
    private static final String META_ROOT = "pdfmeta";
    
    /**
     * setData fills each public field from the XML element with the same name, so the names of
     * these fields are the element names that are read.
     */
    public String bookname = "";
    public String author = "";
    public String publisher = "";
    public String pubtime = "";
    public String isbn = "";
    public String direction = "";
    public String language = "";
    public String copyright = "";
    
    /**
     * Stays 0 until parserMeta reaches countPages; package-private, so setData's reflection skips
     * it.
     */
    int pages = 0;
    protected BookEnumType.EncryptType mType;
    protected String bookID;

    
    private String workingDir;
    /**
     * Opened by decrypt and read then closed by parserMeta, so decrypt must succeed before
     * anything reads it.
     */
    private InputStream decryptIns;
    
    public PDFMeta(String bookID, String workingDir, BookEnumType.EncryptType type)
    {
        mType = type;
        this.bookID = bookID;
        this.workingDir = workingDir;
    }
    
    public PDFMeta(String bookID, String workingDir)
    {
        // With UNENCRPT, decrypt opens meta.xml as a plain file and ignores any key.
        this(bookID, workingDir, BookEnumType.EncryptType.UNENCRPT);
    }
    
    private void setData(DomXmlParser domParser)
    {   
        // getFields returns only public fields, so pages, mType, bookID and workingDir are never
        // filled from the XML.
        Field[] fields = this.getClass().getFields();
        for (Field f : fields)
        {
            try {
                String value = domParser.getTextValue(0, f.getName());
                // A null result leaves the field as it was, which is the empty string unless an
                // earlier parse set it.
                if (value != null)
                {
                    f.set(this, value);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean parserMeta(String key)
    {
        // If decrypt fails, no stream is stored and nothing is parsed.
        if (!decrypt(key))
        {
            return false;
        }
        boolean ret = true;
        try {
            String metaInfo = StreamUtil.InputStreamToString(decryptIns, true);
            DomXmlParser domParser = new DomXmlParser(metaInfo, META_ROOT);
            setData(domParser);
            
            // A failed close makes the result false even though the fields have already been set.
            ret = closeDecryptIns();
            countPages(workingDir);
        } catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }
    
    private boolean closeDecryptIns()
    {
        try {
            if (decryptIns != null)
            {
                decryptIns.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Counts the files in the directory whose names are numbers.
     */
    private void countPages(String directory)
    {
        @SuppressWarnings("serial")
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                try {
                    Integer.parseInt(name);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        };
        // The filter keeps names that Integer.parseInt accepts: "1", "2", "10", "cover.jpg" and
        // "meta.xml" give 3, and "007" or "-1" would also count.
        pages = new File(directory).list(filter).length;
    }
    /**
     * Returns true only when the stored direction is the number 0.
     */
    public boolean getDirection()
    {
        boolean direction = false;
        try {
            // parseInt rejects surrounding spaces, so " 0" or an empty direction falls into the
            // catch and gives false.
            int dir = Integer.parseInt(this.direction);
            if (dir == 0)
            {
                direction = true;
            }
        } catch (NumberFormatException e) {
        }
        return direction;
    }

    public int getPages() {
        return pages;
    }
    
    @Override
    @Deprecated
    public boolean encrypt(String key) {
        // Passes meta.xml and the key to FileCypto and returns whatever its encrypt reports.
        File fileToEncrypt = new File(this.workingDir + "/" + META_FILE_NAME);
        FileCypto fileCypto = new FileCypto(fileToEncrypt, key);
        return fileCypto.encrypt();
    }
    
    @Override
    public boolean decrypt(String key) {
        File fileToEncrypt = new File(this.workingDir + "/" + META_FILE_NAME);
        InputStream ins = null;
        // Only ENCRYPT_META uses the key. For any other type the key is ignored.
        if(mType == BookEnumType.EncryptType.ENCRYPT_META){
            // A null or empty key fails before FileCypto is created, and the file is left alone.
            if (key == null || key.equals(""))
            {
                try {
                    throw new Exception("decrypt without key");
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            FileCypto fileCypto = new FileCypto(fileToEncrypt, key);
            ins = fileCypto.decrypt();
        }else{
            try {
                ins = new FileInputStream(fileToEncrypt);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        
        // ins is null both when decryption returns nothing and when the plain file is missing,
        // because the FileNotFoundException is only printed.
        if (ins == null)
        {
            return false;
        }
        decryptIns = ins;
        return true;
    }
    
    @SuppressWarnings("serial")
    public boolean obfuseBook()
    {
        /* Filter to select the pdf files in the working directory */
        FilenameFilter pdfFilter = new FilenameFilter(){
            public boolean accept(File dir, String filename){
                // The match is case-sensitive, so "A.PDF" is skipped.
                return filename.endsWith(".pdf");
            }
        };
        
        /* The content book's file list */
        String[] bookPdfs = new File(this.workingDir).list (pdfFilter);
        // File.list returns null when workingDir is not a readable directory, which gives false.
        // An empty array, with no PDFs, gives true.
        if (null != bookPdfs) {
            for (int i = 0; i < bookPdfs.length; i++) {
                String pageFile = bookPdfs[i];
                ContentProtecter protecter = ContentProtecter.getInstance(
                                    this.workingDir + File.separator + pageFile);
                if (!protecter.createDefuscateKeyFile()) {
                    return false;
                }
                if (!protecter.obfuscate()) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }
    
    /**
     * Replaces the whole of meta.xml with a document that holds only the direction element, so the
     * other metadata elements in that file are gone after this call.
     */
    public void saveDirection(String dir){
        /* An xml serializer object to create the metadata xml */
        XmlSerializer xmls = Xml.newSerializer();
        StringWriter writer = new StringWriter(); 
        FileWriter pdfMetaOut = null;

        try{
            xmls.setOutput(writer);
            // Emits a UTF-8 declaration marked standalone.
            xmls.startDocument("UTF-8", true);

            xmls.startTag("", META_ROOT);
            xmls.startTag("", "direction");
            xmls
                .text(dir);
            xmls.endTag("", "direction");
            
            
            xmls.endTag("", META_ROOT);
           
            xmls.endDocument();
            
            // The XML is fully built in the StringWriter before the file is opened, so a
            // serializer error never truncates meta.xml.
            pdfMetaOut = new FileWriter(this.workingDir + "/" + META_FILE_NAME);
            pdfMetaOut.write(writer.toString());
            pdfMetaOut.flush();
        }catch(Exception e){
            // Closes the writer, then rethrows as an unchecked exception, so callers get no
            // boolean failure result.
            FileUtil.safeClose(pdfMetaOut);
            throw new RuntimeException(e);
        }
        FileUtil.safeClose(pdfMetaOut);
       
    }
}
