package com.cyvoria.eReader;

/**
 * Build switches. The non-final ones are also flipped at run time by the debug commands typed
 * into the search box (SearchFragmentV5); HBApplication restores openLog and OPEN_CP_READER from
 * the "DEBUG_MODE" preferences those commands write.
 */
public class BuildFlag {
    /** Demo builds block missions, settings and outside links. */
    public static final boolean IS_DEMO_LIMIT_ON = false;
    /** AR books and their shelves. */
    public static final boolean SUPPORT_AR = true;

    public static boolean openLog = BuildConfig.DEBUG;
    /** Opens every EPUB in the CP (book life) reader. */
    public static boolean OPEN_CP_READER = false;
    /** On, PDFs go to another reader than this app's NewPurePdfActivity (none here): off. */
    public static boolean OPEN_NEW_PDF_READER = false;
    public static boolean OPEN_PRINT_SYNC_BOOK_LIST_MSG = false;
    public static boolean OPEN_SYNC_PUSH_LIST_MSG = false;
    /** Copies each finished download out where it can be inspected. */
    public static boolean IS_AUTO_COPY_FILE = false;
}
