/*
 * Immutable value object describing one piece of content by product, page, kind, file, title, note
 * and anchor. Instances come only from ContentInfoBuilder: callers in the package fill its fields,
 * and the private constructor copies them. toBuilder seeds a builder from an existing instance, so
 * a changed copy is made by editing that builder and calling build. equals and hashCode cover all
 * seven fields, and two null strings count as equal.
 */
package de.dorvaza.quickandeasy.content;

public final class ContentInfo {
	public final String productId;
	public final long pageId;
	public final String kind;
	public final String fileName;
	public final String title;
	public final long noteId;
	public final String anchor;

	/**
	 * Mutable staging holder; build may be called more than once, and each call gives a new
	 * ContentInfo from the field values at that moment.
	 */
	public final static class ContentInfoBuilder {
		String productId;
		long pageId;
		String kind;
		String fileName;
		String title;
		long noteId;
		String anchor;

		ContentInfoBuilder(ContentInfo info) {
			this.pageId = info.pageId;
			this.noteId = info.noteId;
			this.productId = info.productId;
			this.fileName = info.fileName;
			this.anchor = info.anchor;
			this.title = info.title;
			this.kind = info.kind;
		}
		
		public ContentInfoBuilder() {
			super();
		}
		
		public final ContentInfo build() {
			return new ContentInfo(this);
		}
	}
	
	public final ContentInfoBuilder toBuilder() {
		return new ContentInfoBuilder(this);
	}
	
	/**
	 * Throws if ever invoked, so the only working way to construct an instance is through the
	 * builder constructor below.
	 */
	private ContentInfo() {
		throw new AssertionError("ContentInfo needs to be initialized");
	}
	
	private ContentInfo(ContentInfoBuilder builder) {
		this.pageId = builder.pageId;
		this.noteId = builder.noteId;
		this.productId = builder.productId;
		this.fileName = builder.fileName;
		this.anchor = builder.anchor;
		this.title = builder.title;
		this.kind = builder.kind;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a ContentInfo only ever equals another ContentInfo.
		if (getClass() != obj.getClass())
			return false;
		ContentInfo other = (ContentInfo) obj;
		if (anchor == null) {
			if (other.anchor != null)
				return false;
		} else if (!anchor.equals(other.anchor))
			return false;
		if (noteId != other.noteId)
			return false;
		if (kind == null) {
			if (other.kind != null) {
				return false;
			}
		} else if (!kind.equals(other.kind)) {
			return false;
		}
		if (pageId != other.pageId)
			return false;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName)) {
			return false;
		}
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title)) {
			return false;
		}
		if (productId == null) {
			if (other.productId != null)
				return false;
		} else if (!productId.equals(other.productId)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((anchor == null) ? 0 : anchor.hashCode());
		// A long is folded into an int by xoring its high and low halves: noteId 0x100000005 gives
		// 5 ^ 1 = 4.
		result = prime * result + (int) (noteId ^ (noteId >>> 32));
		result = prime * result + ((kind == null) ? 0 : kind.hashCode());
		result = prime * result + (int) (pageId ^ (pageId >>> 32));
		result = prime * result
				+ ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result
				+ ((title == null) ? 0 : title.hashCode());
		result = prime * result
				+ ((productId == null) ? 0 : productId.hashCode());
		return result;
	}
}
