package de.dorvaza.quickandeasy.update;

import de.dorvaza.quickandeasy.database.UpdateStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Beinhaltet Update-Informationen für ein Produkt
 */
public final class ProductUpdate extends UpdateStore.UpdateInfo {
	/** Produktbeschreibung */
	public String description = null;
	/** Patchart */
	public String patchType = "diff";
	/** Liste von Dateien aus Update */
	public List<UpdateFileInfo> files = new ArrayList<UpdateFileInfo>();
	/** Fehlerinformationen, falls Fehler aufgetreten */
	public UpdateError error = null;
	public long downloadSize = 0;
}
