package com.cyvoria.eReader.data;

/**
 * One tab of a shelf or category list: its id, its title, an optional second line and the count
 * shown on its badge (0 shows none).
 */
public class BookShelfTabItem {

	public String typeId;
	public String typeName;
	public String typeSubName;
	public int tipsCount;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeSubName() {
		return typeSubName;
	}

	public void setTipsCount(int tipsCount) {
		this.tipsCount = tipsCount;
	}

}
