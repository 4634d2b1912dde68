package com.cyvoria.eReader.server.data;

import java.util.List;

/**
 * Book description and chapter structure as the server sends it for one book.
 */
public interface IBookInfo {
    String getBook_id();

    String getDesc();

    String getHas_ar_images();

    String getModified_date_t();

    String getFormat();

    List<ServerChapterMask> getChapter_mask();

    List<ServerBookChapter> getBook_chapter();
}
