/*
 * Drives the settings screen: it shows the app version, stores the save-login flag, and asks for
 * confirmation before clearing history or resetting the app. It also picks a font size through a
 * context menu and lists deleted products so they can be restored. The font size is stored in
 * preferences as the configured pixel size, not as a label. onCreateView turns the stored size
 * back into a label by comparing it with the three configured sizes. The deleted-products list is
 * built once in onCreateView, and each restore shrinks that same list before
 * refreshDeletedProductList updates and possibly hides the section.
 */
package de.dorvaza.quickandeasy;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.DatabaseManager;
import de.dorvaza.quickandeasy.database.HistoryTable;
import de.dorvaza.quickandeasy.database.ProductStore;
import de.dorvaza.quickandeasy.database.ProductStore.Product;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends Fragment
{
  private final String TAG = SettingsFragment.class.getSimpleName();

  private TextView sizeLabel;


  /**
   * Relies on the adapter's list already having lost the restored product; the section is hidden
   * once the count reaches zero and is never shown again here.
   */
  private void refreshDeletedProductList() {

    ListView list = (ListView)getView().findViewById(R.id.deletedProductList);
    ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
    if (list.getAdapter().getCount() == 0)
      getView().findViewById(R.id.deleted_product_list_container).setVisibility(View.GONE);
  }

  private void setSizeLabel(String text) {

    sizeLabel.setText(text);
  }

  @Override
  public boolean onContextItemSelected (final MenuItem item) {

    // A menu item with any other id leaves fontsize at 0, and that 0 is then stored as the
    // preference.
    int fontsize = 0;

    if (item.getItemId() == R.id.small_sized)
      fontsize = XaverApplication.getConfiguration().settings.font.smallFont.size;
    else if (item.getItemId() == R.id.normal_sized)
      fontsize = XaverApplication.getConfiguration().settings.font.normalFont.size;
    else if (item.getItemId() == R.id.large_sized)
      fontsize = XaverApplication.getConfiguration().settings.font.largeFont.size;

    XaverApplication.preferences.edit().putInt("pref_font_size", fontsize).commit();
    // The label comes from the menu item's title, while onCreateView builds it from the fontsize
    // string resources.
    setSizeLabel(item.getTitle().toString());

    return true;
  }

  @Override
  public void onCreateContextMenu (final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

    // Only the text-size row gets this menu; it is registered in that row's click handler.
    if (v.getId() == R.id.textsize_selector_layout)
      getActivity().getMenuInflater().inflate(R.menu.change_textsize_settings_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.settings, container, false);

    ((TextView)result.findViewById(R.id.settingDivider)).setText(R.string.navigation_settings);
    ((TextView)result.findViewById(R.id.section_title)).setText(R.string.settings_group_restore_products);
    ((TextView)result.findViewById(R.id.main_text)).setText(R.string.version);
    // Kept as the shown version if the package lookup throws NameNotFoundException, which is
    // swallowed.
    String version = "1.0";
    try {
      version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA).versionName;
    }
    catch (PackageManager.NameNotFoundException e) {

    }
    ((TextView)result.findViewById(R.id.sub_text)).setText(version);

    CheckBox saveLoginData = (CheckBox)result.findViewById(R.id.save_login_data);

    saveLoginData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Attached before the initial setChecked, so restoring a stored true value fires this once
        // and commits the same value back.
        XaverApplication.preferences.edit().putBoolean("pref_save_logindata", isChecked).commit();
      }
    });

    saveLoginData.setChecked(XaverApplication.preferences.getBoolean("pref_save_logindata", false));

    result.findViewById(R.id.clear_history).setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {

        DialogButton negativeButton = new DialogButton(R.string.cancel, new NoOpListener());
        DialogButton positiveButton = new DialogButton(R.string.delete, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {

            HistoryTable.clearHistory(getActivity());
          }
        });

        MessageDialog dialog = new MessageDialog(R.string.clear_history_complete, null, positiveButton, negativeButton, null, null, true);
        ((MainActivity)getActivity()).showDialog(dialog);
      }
    });

    ((TextView)result.findViewById(R.id.select_text_size)).setText(R.string.choose_fontsize);
    result.findViewById(R.id.textsize_selector_layout).setOnClickListener(new View.OnClickListener() {

      public void onClick (View v) {

        // Registering and then simulating a long click makes a single tap open the context menu;
        // registration is repeated on each tap.
        registerForContextMenu(v);
        v.performLongClick();
      }
    });
    sizeLabel = (TextView)result.findViewById(R.id.current_text_size);

    // Defaults to the normal size; a stored size matching none of the three configured sizes, such
    // as 0, leaves the label empty.
    int fontsize = XaverApplication.preferences.getInt("pref_font_size", XaverApplication.getConfiguration().settings.font.normalFont.size);
    String currentfontoutput = "";
    if (XaverApplication.getConfiguration().settings.font.smallFont.size == fontsize)
      currentfontoutput = getString(R.string.fontsize_small);
    else if (XaverApplication.getConfiguration().settings.font.normalFont.size == fontsize)
      currentfontoutput = getString(R.string.fontsize_normal);
    else if (XaverApplication.getConfiguration().settings.font.largeFont.size == fontsize)
      currentfontoutput = getString(R.string.fontsize_large);
    setSizeLabel(currentfontoutput);

    result.findViewById(R.id.reset_application).setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {

        DialogButton negativeButton = new DialogButton(R.string.cancel, new NoOpListener());
        DialogButton positiveButton = new DialogButton(R.string.reset, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {

            // Finishes this activity and starts the splash activity with COMMAND=RESET, which
            // carries out the reset.
            getActivity().finish();
            Intent intent = new Intent(getActivity(), LoginSplashActivity.class);
            intent.putExtra("COMMAND", "RESET");
            startActivity(intent);
          }
        });

        MessageDialog dialog = new MessageDialog(R.string.app_reset_title, getString(R.string.app_reset_message), positiveButton, negativeButton, null, null, false);
        ((MainActivity)getActivity()).showDialog(dialog);
      }
    });

    View deletedProductsContainer = result.findViewById(R.id.deleted_product_list_container);
    List<Product> deletedProductList = new ArrayList<Product>();
    // One lookup per stored deleted id, so the list order follows the order of that id collection.
    for (String id : XaverApplication.getDeletedProductIds())
      deletedProductList.add(ProductStore.getProductById(id));
    DeletedProductAdapter productAdapter = new DeletedProductAdapter(getActivity(), deletedProductList);
    ((ListView)result.findViewById(R.id.deletedProductList)).setAdapter(productAdapter);
    if (deletedProductList.isEmpty())
      deletedProductsContainer.setVisibility(View.GONE);

    return result;
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  /**
   * Wraps the same list built in onCreateView, so removals in the click handler change getCount
   * directly; the item id is simply the position.
   */
  final class DeletedProductAdapter extends BaseAdapter
  {
    private Context context;

    private List<Product> products;

    public DeletedProductAdapter (Context context, List<Product> products) {

      this.context = context;
      this.products = products;
    }

    public final int getCount() {

      return products.size();
    }

    public final Object getItem(int position) {

      return products.get(position);
    }

    public final long getItemId(int position) {

      return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

      // Recycled rows are reused as is, so every field below is set again on each call, including
      // the icon visibility.
      if (convertView == null)
        convertView = LayoutInflater.from(context).inflate(R.layout.settings_product_item, null);

      final Product product = products.get(position);
      ((TextView)convertView.findViewById(R.id.title)).setText(product.displayName);
      ImageView icon = (ImageView)convertView.findViewById(R.id.productIcon);
      int visibility = View.VISIBLE;
      // Products with an iconUrl show a bitmap decoded from their local icon file; all others hide
      // the icon.
      if (!TextUtils.isEmpty(product.iconUrl)) {

        Bitmap bitmap = BitmapFactory.decodeFile(product.getIconFile().getAbsolutePath());
        icon.setImageBitmap(bitmap);
      }
      else
        visibility = View.GONE;
      icon.setVisibility(visibility);
      convertView.setOnClickListener(new View.OnClickListener() {

        public void onClick(View view) {

          // The id leaves the stored deleted set and this list before the refresh, so the count
          // seen by refreshDeletedProductList already reflects the restore. Products without a
          // feedUrl get an update check. Feed products get their feed tables
          // recreated and are resynced.
          XaverApplication.removeDeletedProductId(product.productId);
          products.remove(product);
          // A non-empty feedUrl for which hasFeedUrl() returns false takes neither branch; then
          // only the kiosk rebuild and list refresh run.
          if (TextUtils.isEmpty(product.feedUrl))
            ((MainActivity)getActivity()).checkUpdates(product.productId);
          else if (product.hasFeedUrl())
          {
            // The missing p<id>_feed tables are created before the running load is cancelled and a
            // forced sync starts.
            DatabaseManager.getInstance().createFeedTables();
            ((MainActivity)getActivity()).cancelLoadTask();
            ((MainActivity)getActivity()).syncProducts(true);
          }
          ((MainActivity)getActivity()).rebuildKiosk();
          refreshDeletedProductList();
        }
      });
      return convertView;
    }
  }
}
