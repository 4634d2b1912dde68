/*
 * Stores a category id and derives categoryType from its second character.
 */
package com.cyvoria.eReader.db.book.data;

public class Categories {

	private String categoryId;
	public String categoryName;
	public int categoryType;

	public Categories(String categoryId) {
		super();
		this.categoryId = categoryId;
		
        // "U2" gives type 2 and "U1" or any other second character gives 1; an id shorter than two
        // characters throws here.
        if (categoryId.charAt(1) == '2'){ 
            //网文的categoryId是U2  普通文齐婴童的作品的categoryId是U1
        	categoryType = 2;
		}else{
			categoryType = 1;
		}
	}

	public String getCategoryId() {
		return categoryId;
	}
}
