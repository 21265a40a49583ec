/*
 * Loads a product page stored in PagesTable as compressed and optionally encrypted bytes, and
 * turns it into HTML with search hits highlighted. load first checks that the page key exists.
 * readPageContent then rebuilds ContentInfo from the page row and reads the blob in chunks. Next
 * it decrypts if configured, checks a leading device byte if configured, inflates and decodes
 * UTF-8, and passes the text to filterByLanguage. Any exception on this path is caught in load and
 * replaced by a not-found page with placeholder info.
 */
package de.dorvaza.quickandeasy.content;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.XaverConfig;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.database.PagesTable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class PageLoader extends ContentPage {
	
	public static final String TAG = "PageLoader";
	
	/**
	 * Read by index in readPageContent: pagetitle at 1 and the id at 2.
	 */
	public static final String[] PROJECTION_COLUMNS = 
		new String[] {
			"pagename",
			"pagetitle",
			"id as _id"
	};
	
	public PageLoader(ContentInfo info) {
		super(info); 
	}

	private String readPageContent(Context context)
			throws IOException, IllegalAccessException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		Cursor cursor = PagesTable.queryByPagename(info.productId,
				PagesTable.withRequiredColumns(PROJECTION_COLUMNS), info.fileName);

		// The row is taken as present because load has already checked the page key.
		cursor.moveToFirst();
		String title = cursor.getString(1); // pagetitle		
		ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
		builder.pageId = cursor.getLong(2); // as _id
		builder.noteId = NotesTable.getIdByPagename(context, info.fileName);
		builder.productId = info.productId;
		builder.fileName = info.fileName;
		builder.anchor = info.anchor;
		builder.title = cursor.getString(1);
		// Both title and kind are set from the pagetitle column.
		builder.kind = title;
		info = builder.build();
		cursor.close();

		// the content is read in blocks of 1000000 bytes, positions start at 1
		int contentLength = PagesTable.getContentLength(info.productId, info.fileName);
		byte[] pageData = new byte[contentLength];
		// For a length of 2,500,000, the loop runs for i = 0, 1 and 2. It requests positions 1,
		// 1,000,001 and 2,000,001 and copies each block to offset 1,000,000 × i.
		for (int i = 0; i <= (contentLength / 1000000); i++) {
			byte[] block = PagesTable.getContentChunk(1000000 * i + 1,
					info.productId, info.fileName);

			System.arraycopy(block, 0, pageData, 1000000 * i,
					block.length);
		}
		
		// Decryption comes before the device byte check, so that byte lies inside the encrypted
		// data.
		if (XaverApplication.getConfiguration().settings.content.isEncrypted) {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, XaverApplication.secretKey);
			byte[] decrypted = new byte[cipher.getOutputSize(pageData.length)];
			// update writes most of the plaintext, and doFinal appends the final unpadded block
			// after it, starting at offset ctLength.
			int ctLength = cipher.update(pageData, 0, pageData.length, decrypted, 0);
			cipher.doFinal(decrypted, ctLength);
			pageData = decrypted;
		}

		int skip = 0;
		// When this check is enabled, the first byte must equal XaverApplication.databaseState and
		// is skipped before inflating. A mismatch throws, and load turns that into the not-found
		// page.
		if (XaverApplication.getConfiguration().settings.content.checkDeviceId) {
			skip = 1;
			if (pageData[0] != XaverApplication.databaseState) {
				throw new IllegalAccessException("Geräte-ID-Problem");			
			}
		}

		InputStream is = new ByteArrayInputStream(pageData, skip, pageData.length - skip);
		// The remaining bytes are a zlib stream. The inflater decompresses them, and the reader
		// decodes UTF-8 text, 512 chars per read.
		InflaterInputStream input = new InflaterInputStream(is);
		Reader reader = new InputStreamReader(input, "UTF-8");

		BufferedReader br = new BufferedReader(reader, 512);
		char[] data = new char[512];
		StringBuilder pageContent = new StringBuilder();
		int count = 0;
		while ((count = br.read(data)) != -1) {
			pageContent.append(data, 0, count);
		}
		br.close();
		
		return filterByLanguage(pageContent);
	}

	/**
	 * Checks purchases, not language: the page's comma-separated article numbers are matched
	 * against the purchased product ids. If the page lists at least one number and none is
	 * purchased, the content is returned unchanged. Otherwise, including when no numbers are
	 * listed, the body class is switched. For example, "A,B" with "B" purchased switches it.
	 */
	private String filterByLanguage(StringBuilder pageContent) {
		String artNr = PagesTable.getArtNr(info.productId, info.fileName);
		String[] artNrs = TextUtils.split(artNr, ",");
		ArrayList<String> purchasedProductIds = XaverApplication.getPurchasedProductIds();
		if (artNrs.length > 0) {
			boolean purchased = false;
			for (String id : artNrs) {
				if (purchasedProductIds.contains(id)) {
					purchased = true;
					break;
				}
			}
			if (!purchased) {
				return pageContent.toString();
			}
		}

		switchBodyClass(pageContent);

		return pageContent.toString();
	}

	/**
	 * Only the first class="body_h" is replaced by class="body_d"; a page without it is returned
	 * as is.
	 */
	private static void switchBodyClass(StringBuilder page) {
		String bodyTag = "class=\"body_h\"";
		int index = page.indexOf(bodyTag);
		String bodyDat = "class=\"body_d\"";
		if (index != -1) {
			page.replace(index, index + bodyTag.length(), bodyDat);
		}
	}

	@Override
	protected final void load(Context context) {
		this.html = null;
		try {
			// A key of -1 means no such page. Throwing here sends it to the same catch as read and
			// decryption failures.
			if (PagesTable.getPageKey(info.productId, info.fileName) == -1L) {
				throw new FileNotFoundException("Konnte Page nicht finden. ProductId: " 
						+ info.productId + ", PageName: " + info.fileName);
			}
			String pageContent = readPageContent(context);
			// Pages use the default search field and its splitter, whereas ArticleLoader uses the
			// configured searchFieldRef.
			XaverConfig.SearchField searchField = XaverApplication.getConfiguration().searchConfig.getDefaultSearchField();
			this.html = ContentPage.highlightSearchHits(pageContent, searchField, searchField.splitter);	
		} catch (Exception e) {			
			new StringBuilder("Konnte Artikel nicht laden, da Artikel nicht in Datenbank vorhanden, productId=")
				.append(info.productId)
				.append(", pagename=")
				.append(info.fileName);
			
			this.html = wrapXhtml(context.getString(R.string.page_load_error_page_not_found_message));
			// The placeholder keeps product, file name and anchor, but sets page and note ids to
			// zero.
			ContentInfo.ContentInfoBuilder builder = new ContentInfo.ContentInfoBuilder();
			builder.pageId = 0L;
			builder.noteId = 0L;
			builder.productId = info.productId;
			builder.fileName = info.fileName;
			builder.anchor = info.anchor;
			builder.title = context.getString(R.string.page_load_error_page_not_found_title);
			builder.kind = context.getString(R.string.page_load_error_page_not_found_title);
			info = builder.build();
		}
	}
	
}
