/*
 * Callbacks for per-product progress and for the end of a feed update.
 */
package de.dorvaza.quickandeasy.feed;

import de.dorvaza.quickandeasy.database.ProductStore.Product;

public interface FeedUpdateListener {
	void onFeedUpdated(Product feed);
	void onUpdateFinished();
}
