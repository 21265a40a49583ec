/*
 * Deletes one or more products on a background thread. It stops any running word-lexicon build,
 * then deletes each product through ProductStore in list order. Afterwards it starts one lexicon
 * rebuild and, if needed, one login run with mode 2. forceDelete must be set before execute(),
 * because the loop reads it for every product. An empty list does nothing, and the task always
 * returns null.
 */
package de.dorvaza.quickandeasy;

import android.content.Context;
import android.os.AsyncTask;

import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.WordLexicon;
import de.dorvaza.quickandeasy.login.LoginTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Löscht in einem {@link android.os.AsyncTask} ein Produkt
 */
public class DeleteProductTask extends AsyncTask {

    /**
     * Last product handed to ProductStore.deleteProduct; written on the background thread and null
     * until the loop starts.
     */
    public ProductStore.Product currentProduct = null;
    /**
     * First value of the latest progress update, -1 until one arrives.
     */
    public int lastProgress = -1;
    public boolean forceDelete = false;
    private List<ProductStore.Product> products;
    private Context context;
    private static final String TAG = "DeleteProductTask";

    /**
     * Wraps the single product in a new list so doInBackground treats both constructors alike.
     */
    public DeleteProductTask(Context context, ProductStore.Product product) {
        this.context = context;
        products = new ArrayList<>();
        products.add(product);
    }

    /**
     * The given list is stored as-is, so changes made to it before the loop runs are seen by the
     * task.
     */
    public DeleteProductTask(Context context, List<ProductStore.Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        if (products.size() != 0) {
            // Stops a lexicon build in progress before products vanish; one rebuild follows after
            // the whole loop.
            WordLexicon.cancelBuild();
            boolean feedDeleted = false;
            boolean productInstalled = false;
            for (ProductStore.Product p : products) {
                String log = "Lösche Produkt, productId=" + p.productId +
                        ", validTo=" + new Date(p.validTo) + ", eraseOn=" +
                        new Date(p.eraseOn);
                // Because of the else-if, productInstalled is set only by installed products that
                // have no feed URL.
                if (p.hasFeedUrl()) {
                    feedDeleted = true;
                } else if (p.isInstalled()) {
                    productInstalled = true;
                }
                currentProduct = p;
                ProductStore.deleteProduct(context, p, forceDelete);
            }
            // True if any deleted product was a feed.
            WordLexicon.rebuild(feedDeleted);
            // The login is requested once after the loop, not per product, and only when the
            // statistics setting allows sending installed products.
            if (productInstalled && XaverApplication.getConfiguration().userStatistics.sendInstalledProducts) {
                new LoginTask(context, 2).startLogin();
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object[] progressParam) {
        // Progress values must arrive as Integer objects; only the first element is kept.
        Integer[] values = (Integer[]) progressParam;
        super.onProgressUpdate(values);
        lastProgress = values[0];
    }

}
