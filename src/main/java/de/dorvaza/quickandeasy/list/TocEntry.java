/*
 * Immutable holder for one table-of-contents row: its id, page id, parent id, anchor and display
 * text, all fixed by the constructor.
 */
package de.dorvaza.quickandeasy.list;

/**
 * Ein Eintrag des Inhaltsverzeichnisses, wie ihn TocFragment.PROJECTION liefert.
 */
final class TocEntry {
	final int id;
	final int pageId;
	final int parent;
	final String anchor;
	final String display;

	TocEntry(int id, int pageId, int parent, String anchor, String display) {
		this.id = id;
		this.pageId = pageId;
		this.parent = parent;
		this.anchor = anchor;
		this.display = display;
	}
}
