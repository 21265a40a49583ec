/*
 * Plain holder for a category's sort order, title and product type; type 0 opens favorites.
 */
package de.dorvaza.quickandeasy.list;

public final class CategoryInfo {
	
	public int sortOrder;
	public String title;
	public int productType;
	
	public CategoryInfo(int sortOrder, String title, int productType) {
		this.sortOrder = sortOrder;
		this.title = title;
		this.productType = productType;
	}
	
}
