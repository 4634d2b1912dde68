package com.cyvoria.eReader.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bookshelf search matches a keyword's pinyin against the books' pinyin columns: Chinese
 * characters become toneless lower-case pinyin, anything else stays as typed.
 */
public class PinyinManagerTest {

    @Test
    public void keywordBecomesTonelessPinyin() {
        assertEquals("sanguoyanyi abc", PinyinManager.getInstance().getStringPinYin("三國演義 abc"));
    }
}
