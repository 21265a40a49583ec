package de.dorvaza.quickandeasy.update;

/**
 * Beinhaltet Informationen über Datei-Updates einer Updateinformation
 */
public final class UpdateFileInfo {
	/** Relativer Pfad der Datei */
	public String fileName;
	/** Erwartete Anzahl heruntergeladener Bytes */
	public long size;
	/**
	 * UpdateDownloader compares size, not compressedSize, with the bytes received.
	 */
	public long compressedSize;
	public long lastModified;
	/** Prüfsumme der Datei */
	public String checksum;
	public String url;
	/** Benötigter Speicherplatz nach dem Entpacken */
	public long neededSize;
	/** Version, auf die die Datei das Produkt bringt */
	public int newVersion;
	public String newVersionDisplay;
}
