package de.dorvaza.quickandeasy.update;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enthält Informationen zu den Updates für alle bekannten Produkte.
 */
public final class UpdateInfo {
	/**
	 * Liste der Produkte
	 */
	public List<ProductUpdate> products = new ArrayList<ProductUpdate>();
	
	/**
	 * Liefert alle IDs der enthaltenen Produkte.
	 * @return IDs
	 */
	public Set<String> getProductIds() {
		// Duplicate product ids collapse into one entry.
		HashSet<String> ids = new HashSet<String>();
		for(ProductUpdate product: products)
			ids.add(product.productId);
		
		return ids;
	}
	
	/**
	 * Liefert den Updatestatus des ersten Produkts, ohne Produkte -1
	 * @return updateStatus
	 */
	public int getUpdateStatus() {
		// Only the first product's status is reported. With no products this gives -1, the same
		// value as a missing updateStatus attribute.
		return (products.size() == 0) ? -1 : products.get(0).updateStatus;
	}
	
	/**
	 * Fehlerinformation
	 */
	public UpdateError error = null;
	
	/**
	 * Gesamte Transfergröße aller Updates.
	 */
	public long transferSize;
	
	/**
	 * Gesamter benötigter Speicher für alle Updates.
	 */
	public long neededSize;
	
	/**
	 * Heruntergeladene Bytes
	 * @return Heruntergeladene Bytes
	 */
	public long getDownloadedBytes() {
		long bytes = 0;
		for(ProductUpdate product: products)
			bytes += product.downloadSize;
		
		return bytes;
	}
	
	/**
	 * Gesamte Transfergröße
	 * @return Gesamte Transfergröße
	 */
	public long getTotalTransferSize() {
		// Recomputed from the products, unlike the transferSize field, which the checker
		// accumulates.
		long bytes = 0;
		for(ProductUpdate product: products)
			bytes += product.transferSize;
		
		return bytes;
	}
}
