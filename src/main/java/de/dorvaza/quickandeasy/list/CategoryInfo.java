package de.dorvaza.quickandeasy.list;

public final class CategoryInfo {
	
	public int sortOrder;
	public String title;
	public int categoryId;
	
	public CategoryInfo(int sortOrder, String title, int categoryId) {
		this.sortOrder = sortOrder;
		this.title = title;
		this.categoryId = categoryId;
	}
	
}
