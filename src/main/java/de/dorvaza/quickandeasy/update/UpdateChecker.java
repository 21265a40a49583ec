package de.dorvaza.quickandeasy.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import de.dorvaza.quickandeasy.KioskBuilder;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.database.UpdateStore;
import de.dorvaza.quickandeasy.util.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Klasse zur Prüfung, ob Updates für Produkte vorhanden sind.
 */
public class UpdateChecker extends AsyncTask<Void, Void, UpdateInfo> {

	private static final String TAG = "UpdateChecker";
	
	private Context context;
	private String productId = null;
	private boolean failOnAnyError = false;
	private UpdateRequest request;
	
	/**
	 * Konstruktor.
	 * @param context Context
	 * @param productId Produkt-ID für welches ein Updatecheck durchgeführt werden soll. Wenn <code>productId</code> leer ist, dann wird bei aktiviertem
	 * Kioskmodus für alle installierten, ansonsten für alle gültigen lokalen Produkte eine Abfrage durchgeführt.
	 * @param failOnAnyError Wenn <code>true</code> ist, dann wird nicht nur bei Fehler 6 abgebrochen, sondern bei jedem Fehler
	 */
	public UpdateChecker(Context context, String productId, boolean failOnAnyError) {
		this.context = context;
		this.productId = productId;
		this.failOnAnyError = failOnAnyError;
	}

	@Override
	protected UpdateInfo doInBackground(Void... params) {
		return checkForUpdates();
	}
	
	/**
	 * Holt die Updateinformationen vom Server.
	 * @return UpdateInfo
	 */
	public UpdateInfo checkForUpdates() {
		// Stops at the first failed request, at server error 6, or at any server error when
		// failOnAnyError is set. Products handled before that stay in info and in UpdateStore.
		Log.i(TAG, "Updateinformationen werden bezogen, productId=" + productId);

		
		UpdateInfo info = new UpdateInfo();
		List<Product> products = new ArrayList<>();
		// A non-empty productId checks only that product. Otherwise kiosk mode checks the
		// installed products and normal mode checks all valid local ones.
		if(!TextUtils.isEmpty(productId))
			products.add(ProductStore.getProductById(productId));
		else if(KioskBuilder.isKioskEnabled())
			products = ProductStore.getInstalledProducts();
		else
			products = ProductStore.getValidLocalProducts();
		
		//getUpdates.xml abholen
		request = new UpdateRequest(context);
		try {
			for(Product product: products) {
				// The same request object serves every product, so its id and version are
				// overwritten on each pass.
				request.productId=product.productId;
				request.productVersion = String.valueOf(product.currentVersion);

				ProductUpdate update = null;
				try {

					Log.i(TAG, "Prüfe Produkt auf Updates, productId=" + request.productId + ", productVersion=" + request.productVersion);
					update = new ProductUpdate();
					update.productId=request.productId;
					HttpRequest.ResponseCallback callback = new UpdateInfoDownloadCallback(update);
					
					HttpRequest httpRequest = new HttpRequest(request.buildUrl("getUpdates.xml"), request.createParams(), callback);
					httpRequest.execute();
					// The status is read right after execute(), so execute() must have finished
					// the request and the parsing by then.
					if(callback.statusCode!=200)
						throw new Exception("Server meldet Fehler beim Beziehen von Updateinformationen, statusCode=" + callback.statusCode);
				} catch(Exception ex) {
					// A failed request ends the whole check, whatever failOnAnyError says. The
					// error holds only the exception, and errorCode stays -1.
					info.error = new UpdateError();
					info.error.exception = ex;
					
					return info;
				}
				
				if(update.error != null) {
					Log.i(TAG, "Server meldet Fehler zum Produktupdate, productId=" + update.productId + 
							", errorMessage=" + update.error.message + ", errorCode=" + update.error.errorCode);
					// Any other server error skips the product and leaves its stored update entry
					// as it is.
					if(update.error.errorCode == 6 || failOnAnyError) {
						info.error = update.error;
						return info;
					}
					
					// ansonsten: Fehler ignorieren und fortfahren
				} else if(update.newVersion!=0 || update.updateStatus>0) {
					// A product counts as updatable when the server sends a new version or an
					// updateStatus above 0. A missing updateStatus is -1 and so never counts.
					Log.i(TAG, "Update vorhanden, productId=" + update.productId + ", newVersionDisplay=" + update.newVersionDisplay + ", fileSizeTransfer=" + update.transferSize +
							", type=" + update.patchType + ", UpdateStatus= " + update.updateStatus);
					// Sizes add up over all updatable products, e.g. 3 MB and 5 MB give a
					// transferSize of 8 MB.
					info.transferSize += update.transferSize;
					info.neededSize += update.neededSize;
					info.products.add(update);
					
					if(UpdateStore.hasUpdate(update.productId))
						UpdateStore.updateUpdate(update);
					else {
						// If insertUpdate returns -1 the check stops, and products already stored
						// stay stored.
						if(UpdateStore.insertUpdate(update)==-1) {
							info.error = new UpdateError();
							info.error.message = "Die Updateinformationen zum Produkt " + product.displayName + " konnten nicht verarbeitet werden. (Datenbankfehler) ";
							return info;
						}
					}
				} else {
					Log.i(TAG, "Es sind keine Updates für das Produkt vorhanden, productId=" + update.productId);
					// With no update, a previously stored entry is removed so the product is no
					// longer offered.
					if(UpdateStore.hasUpdate(update.productId))
						UpdateStore.deleteUpdate(update.productId);
					
				}				
			} 
		} catch (Exception e) {
			// Exceptions outside the per-request try end the loop here. info is then returned with
			// the products gathered so far and the exception as its error.
			e.printStackTrace();
			info.error = new UpdateError();
			info.error.exception = e;
		}
			
		return info;
	}


	
	/**
	 * Callback zur Umwandlung von getUpdates.xml in eine ProductUpdate-Instanz
	 */
	private class UpdateInfoDownloadCallback extends HttpRequest.ResponseCallback {
		
		/**
		 * Filled in place, and checkForUpdates reads it after the request.
		 */
		final ProductUpdate item; 
		/**
		 * Local name of the last started element. It is cleared at end tags, so text after an
		 * element is not taken as its text.
		 */
		private String currentElement = null;
		
		public UpdateInfoDownloadCallback(ProductUpdate item) {
			this.item = item;
		}
		
		@Override
		public void onStream(final InputStream inputStream) throws IOException,	SAXException {
			ContentHandler handler = new DefaultHandler() {
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					super.characters(ch, start, length);
					
					// error must already have been created in startElement, because its message is
					// set here. The parser may deliver the text in several pieces.
					if(currentElement.equals("error"))
						item.error.message = (item.error.message == null ? "" : item.error.message) + new String(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					super.endElement(uri, localName, qName);
					currentElement = "";
				}

				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes atts) throws SAXException {
					super.startElement(uri, localName, qName, atts);
					
					currentElement = localName;
					
					if(localName.equals("getUpdates")) {
						// These are required numeric attributes: a missing or non-numeric value
						// throws NumberFormatException.
						item.transferSize = Long.parseLong(atts.getValue("fileSizeTransfer"));
						item.neededSize = Long.parseLong(atts.getValue("fileSizeNeeded"));
					} else if(localName.equals("error")) {
						item.error = new UpdateError();
						item.error.errorCode = Long.parseLong(atts.getValue("errorCode"));
					} else if(localName.equals("product")) {
						// The server's id overwrites the one set by the checker.
						item.productId = atts.getValue("id");
						// ohne updateStatus-Attribut: -1
						String updateStatus = atts.getValue("updateStatus");
						item.updateStatus = (updateStatus == null) ? -1 : Integer.parseInt(updateStatus);
					} else if(localName.equals("update")) {
						item.newVersion = Integer.parseInt(atts.getValue("newVersion"));
						item.newVersionDisplay = atts.getValue("newVersionDisplay");
						String type = atts.getValue("type");
						// Lowercased so the install step's comparison with "full" ignores case.
						// Without a type attribute, patchType keeps its previous value.
						if(type!=null)
							item.patchType = type.toLowerCase();

					} else if(localName.equals("file")) {
						UpdateFileInfo fileInfo = new UpdateFileInfo();
						fileInfo.fileName = atts.getValue("id");
						fileInfo.size = Long.parseLong(atts.getValue("fileSizeTransfer"));
						fileInfo.neededSize = Long.parseLong(atts.getValue("fileSizeNeeded"));
						fileInfo.checksum = atts.getValue("checksum");
						// Version fields are copied from the update element, so that element must
						// come before its file elements in the document.
						fileInfo.newVersion = item.newVersion;
						fileInfo.newVersionDisplay = item.newVersionDisplay;

						item.files.add(fileInfo);
					}
				}
			};
			
			Xml.parse(inputStream, Xml.Encoding.UTF_8, handler);
		} 
	}
}
