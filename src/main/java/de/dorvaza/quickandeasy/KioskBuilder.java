/*
 * Builds the kiosk HTML page from a downloaded template and the valid local products. It also
 * fetches the template and each product's icon and detail page from the server. build copies the
 * static parts around marker comments and cuts a category template and a product template out of
 * the dynamic region. appendCategories then fills these per product, grouped by categorySort.
 * template, output, categoryBuffer and the sub-templates carry state between build,
 * appendCategories and closeCategory, so one instance serves one build. buildInBackground uses a
 * fresh instance on its own thread.
 */
package de.dorvaza.quickandeasy;

import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.util.Download;
import de.dorvaza.quickandeasy.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KioskBuilder {

    private static final String LOG_TAG = "KioskBuilder";
    /**
     * With products, the text between these two markers and the markers themselves are left out of
     * the page; without products this region is kept.
     */
    private final String noKioskStartMarker = "<!--DT_NO_KIOSKDATA_START-->";
    private final String noKioskEndMarker = "<!--DT_NO_KIOSKDATA_END-->";
    /**
     * The dynamic region is replaced by generated categories: the text before the products marker
     * is the per-category template, and the text between the product markers is the per-product
     * template.
     */
    private final String dynamicStartMarker = "<!--DT_DYNAMIC_START-->";
    private final String dynamicEndMarker = "<!--DT_DYNAMIC_END-->";
    private final String dynamicProductsStartMarker = "<!--DT_DYNAMIC_PRODUCTS_START-->";
    private final String dynamicProductsEndMarker = "<!--DT_DYNAMIC_PRODUCTS_END-->";
    /**
     * Replaces the plain category class so that every category except categorySort 1 is hidden by
     * an inline style.
     */
    private final String categoryHiddenAttr = "class=\"kategorie\" style=\"display: none;\"";
    private final String categoryEnd = "</div>\n";
    /**
     * Text after the dynamic end marker; set only when products exist and appended once at the end
     * of build.
     */
    private String trailer;
    private String dynamicTemplate;
    private String productTemplate;
    private String template;
    private StringBuilder output;
    private StringBuilder categoryBuffer;

    /**
     * String.replace throws on a null replacement, so missing product fields become empty text
     * instead.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String replace(String needle, String replacement, String haystack) {
        return haystack.replace(needle, nonNull(replacement));
    }

    /**
     * Expects at least one product, since the final closeCategory uses categoryBuffer, and expects
     * equal categorySort values to be adjacent. Each change of categorySort closes the open block
     * and starts a new one from dynamicTemplate. Example: categorySort values 1, 1, 3 give two
     * blocks: a visible one with two products and a hidden one with one product.
     */
    private void appendCategories(List<ProductStore.Product> products) {
        int currentCategory = -1;

        for (ProductStore.Product p : products) {
            if (p.categorySort != currentCategory) {
                // -1 means no block is open yet, so the first product closes nothing.
                if (currentCategory != -1) {
                    closeCategory();
                }
                currentCategory = p.categorySort;
                categoryBuffer = new StringBuilder();
                String config = dynamicTemplate.replace("$KATEGORIE_ID$",
                        String.valueOf(p.categorySort))
                        .replace("$KATEGORIE_TITEL$",
                                nonNull(p.category));

                if (p.categorySort == 1) {
                    categoryBuffer.append(config);
                } else {
                    categoryBuffer.append(config.replace("class=\"kategorie\"",
                            categoryHiddenAttr));
                }
            }

            // Produktteil
            String appendValue = productTemplate;
            String productId = p.productId;
            appendValue = replace("$PRODUKT_ID$", productId, appendValue);
            String installed = (p.isInstalled() ? "installed" : "available");
            appendValue = replace("$PRODUKT_STATUS$", installed, appendValue);
            // Products without a description link get an empty link.
            String link = p.descriptionLink != null ?
                    "xaver" +
                            "://localhost/kioskDetailPage.xav?productid=" +
                            productId : "";
            appendValue = replace("$PRODUKT_LINK$", link, appendValue);
            // Rewrites backslash icon paths to the relative form unless the template already uses
            // the relative form.
            if (!appendValue.contains("../product_icons/")) {
                appendValue = appendValue
                        .replace("product_icons\\", "../product_icons/");
            }
            String iconFileName = p.getIconFileName();
            appendValue = replace("$PRODUKT_ICON$", iconFileName, appendValue);

            appendValue =
                    replace("$PRODUKT_TITEL$", p.displayName, appendValue);
            appendValue = replace("$CLASSIFICATION$",
                    nonNull(
                    p.classification), appendValue);
            appendValue =
                    replace("$PRODUKT_UNTERTITEL$", p.subDisplay, appendValue);
            categoryBuffer.append(appendValue);
        }
        closeCategory();
    }

    public static boolean isKioskEnabled() {
        XaverConfig config = XaverApplication.getConfiguration();
        return config.settings.kiosk.enabled;
    }

    public static File getKioskFile() {
        XaverConfig config = XaverApplication.getConfiguration();
        return new File(
                XaverApplication.staticDir,
                config.settings
                        .kiosk.buildFilename);
    }

    /**
     * Returns the text strictly between the first occurrence of before and the first occurrence of
     * after; for example, "x<a>mid<b>y" with "<a>" and "<b>" yields "mid".
     */
    private static String extractBetween(String before, String after,
                                         String template) {
        int startIdx = template.indexOf(before);
        int endIdx = template.indexOf(after);
        return template.substring(startIdx + before.length(), endIdx);
    }

    public static void buildInBackground() {
        final Thread t = new Thread("BuildKioskThread") {

            @Override
            public void run() {
                new KioskBuilder().build();
            }
        };
        t.start();
    }

    /**
     * Starts icon and detail-page downloads for all local products and puts first those whose icon
     * or detail file is missing. The list is reversed first. Example: local [A, B, C] with B
     * missing becomes [C, B, A]; inserting B at index 0 gives [B, C, A].
     */
    public static void downloadProductFiles() {
        List<ProductStore.Product> filtered = new ArrayList<ProductStore.Product>();
        List<ProductStore.Product> products = ProductStore.getLocalProducts();
        Collections.reverse(products);
        for (ProductStore.Product p : products) {
            boolean add = true;
            if (p.iconUrl != null) {
                if (!p.getIconFile().exists()) {
                    add = false;
                }
            }
            if (add && p.descriptionLink != null) {
                if (!p.getHtmlFile().exists()) {
                    add = false;
                }
            }
            if (add) {
                filtered.add(p);
            } else {
                // fehlende Dateien zuerst laden
                filtered.add(0, p);
            }
        }

        // Every product is downloaded, not only those with missing files; the ordering only
        // decides which go first.
        int count = 0;
        for (ProductStore.Product p : filtered) {
            count++;
            String log = "Lade Produkt-Icon & Detail Seite, productId=" +
                    p.productId + ", count=" +
                    count + ", anzahl=" + filtered.size();
            if (p.iconUrl != null) {
                Download download = new Download(p.iconUrl, p.getIconFile());
                download.start();
            }

            if (p.descriptionLink != null) {
                Download download = new Download(p.descriptionLink, p.getHtmlFile());
                download.start();
            }
        }
    }

    public static void downloadKioskPage() {
        XaverConfig config = XaverApplication.getConfiguration();
        XaverConfig.StaticsConfig updateServer = config.updates.statics;
        // Without a configured statics base URL the template is not fetched.
        if (updateServer != null && updateServer.baseUrl != null) {

            // The URL is the base URL, a slash and the local template file name, and the download
            // targets that same file.
            String urlString = updateServer.baseUrl + "/" + getTemplateFile().getName();

            Download download = new Download(urlString, getTemplateFile());
            download.start();
        }
    }

    private static File getTemplateFile() {
        XaverConfig config = XaverApplication.getConfiguration();
        return new File(XaverApplication.staticDir,
                config.settings.kiosk.templateFilename);
    }

    /**
     * Closes the open category's div and moves the finished block into the output.
     */
    private void closeCategory() {
        categoryBuffer.append(categoryEnd);
        output.append(categoryBuffer.toString());
    }

    /**
     * Any exception, for example a missing template file, ends the build silently before
     * writeFile, so no kiosk file is written in that run.
     */
    public final void build() {
        try {
            List<ProductStore.Product> products = ProductStore.getValidLocalProducts();
            output = new StringBuilder();
            template =
                    Utils.readToString(new FileInputStream(getTemplateFile()))
                            .toString();

            // With products the page is: head up to the no-kiosk start marker, text between the
            // no-kiosk end and dynamic start markers, the generated categories, then the trailer.
            if (!products.isEmpty()) {
                // Kopf bis zum Bereich ohne Kioskdaten
                output.append(template.substring(0,
                        template.indexOf(noKioskStartMarker)));

                // Teil zwischen dem Bereich ohne Kioskdaten und dem dynamischen Bereich
                output.append(extractBetween(noKioskEndMarker, dynamicStartMarker, template));

                // Vorlagen für Kategorie und Produkt herauslösen
                dynamicTemplate = extractBetween(dynamicStartMarker,
                        dynamicProductsStartMarker, template);
                productTemplate = extractBetween(dynamicProductsStartMarker,
                        dynamicProductsEndMarker, template);

                // OS Attribute über Android ersetzen
                productTemplate = productTemplate.replace("$SHOW_OS_SPINNER$", "show_android_spinner");

                // Fuß ohne dynamischen Bereich
                trailer = template.substring(
                        template.indexOf(
                                dynamicEndMarker) + dynamicEndMarker.length(),
                        template.length());


                appendCategories(products);
            } else {
                // Without products only the dynamic region and its markers are dropped, and the
                // no-kiosk-data region remains.
                int startDyn = template.indexOf(dynamicStartMarker);
                int endDyn = template.indexOf(dynamicEndMarker);

                // Alles außer dem dynamischen Bereich anhängen
                String header = template.substring(0, startDyn);
                String footer =
                        template.substring(endDyn + dynamicEndMarker.length(),
                                template.length());

                output.append(header + footer);
            }

            // Fuß anhängen
            if (trailer != null) {
                // trailer is null in the empty case, because that branch already appended the
                // footer.
                output.append(trailer);
            }

            Utils.writeFile(output.toString(), getKioskFile());
        } catch (Exception ex) {
            // Fehler beim Erstellen werden ignoriert
        }
    }

}
