/*
 * Shows one product variant picked from a variant list passed in the starting Intent, lets the
 * user switch size and colour, and opens a map or a detail dialog for the current variant.
 * onCreate selects the variant whose EAN equals the "barcode" extra, fills the size, colour and
 * price labels, gathers the distinct sizes and colours across all variants, and builds an 11-row
 * attribute list behind sectionListAdapter. Each pick in the size or colour dialog updates
 * selectedSize or selectedColor. getSelectedErpProduct then looks up the variant with both values,
 * and changeDialogListInDialog rewrites the rows and prices by index. The rows therefore have to
 * be built before any pick is handled.
 */
package com.dravorio.demo.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.adapters.SectionListAdapter;
import com.dravorio.demo.classes.AttributeGroup;
import com.dravorio.demo.classes.ErpProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ErpProductActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = ErpProductActivity.class.getSimpleName();
    private Toolbar toolbar;
    private Button showErpProductOnMap;
    private Button showErpProductInfo;
    private CardView showErpProductSizes;
    private CardView showErpProductColors;
    private CardView showErpOnMap;

    private SectionListAdapter sectionListAdapter;
    private static final int TYPE_HEADER_ITEM = 0;
    /**
     * Row type codes handed to AttributeGroup; every row built in this class uses
     * TYPE_NORMAL_ITEM.
     */
    private static final int TYPE_NORMAL_ITEM = 1;

    private ArrayList<String> colors;
    /**
     * After onCreate these hold distinct values only, in HashSet iteration order rather than the
     * order of the variants.
     */
    private ArrayList<String> sizes;

    private ArrayList<ErpProduct> erpProducts;
    private String barcode;
    /**
     * Starts as the variant matching the barcode; later replaced whenever getSelectedErpProduct
     * finds a variant with both the picked colour and the picked size.
     */
    private ErpProduct selectedErpProduct;

    private TextView selectedSizeText;
    private TextView selectedColorText;

    private TextView priceText;
    private TextView crossedPriceText;

    private String selectedSize;
    /**
     * Together with selectedSize this can name a combination that no variant has; the labels show
     * it, but selectedErpProduct then keeps its previous value.
     */
    private String selectedColor;
    /**
     * Holds exactly 11 rows at indices 0 to 10 once setUpDialogListInDialog has run.
     */
    private ArrayList<AttributeGroup> listInDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erp_product);
        // The font file must be present in the app's assets; it is applied to the two buttons so
        // their text renders with that typeface.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        showErpProductOnMap = (Button) findViewById(R.id.ibShowErpProductNearStore);
        showErpProductInfo = (Button) findViewById(R.id.ibShowErpProductDetails);

        showErpProductSizes = (CardView) findViewById(R.id.cvSizes);
        showErpProductColors = (CardView) findViewById(R.id.cvColors);
        showErpOnMap = (CardView) findViewById(R.id.cvErpShowOnMap);

        selectedSizeText = (TextView) findViewById(R.id.tvErpChosenSize);
        selectedColorText = (TextView) findViewById(R.id.tvErpChosenColor);

        priceText = (TextView) findViewById(R.id.tvErpRealPrice);
        crossedPriceText = (TextView) findViewById(R.id.tvErpCrossedPrice);

        //assign ligature font to button
        showErpProductOnMap.setTypeface(font);
        showErpProductInfo.setTypeface(font);

        //set listeners for buttons

        showErpProductOnMap.setOnClickListener(this);
        showErpProductInfo.setOnClickListener(this);
        showErpProductSizes.setOnClickListener(this);
        showErpProductColors.setOnClickListener(this);
        showErpOnMap.setOnClickListener(this);

        sectionListAdapter = new SectionListAdapter(this);

        sizes = new ArrayList<>();
        colors = new ArrayList<>();

        listInDialog = new ArrayList<>();

        setSupportActionBar(toolbar);
        //setting of back button on toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get the Intent that started this activity and extract the products and barcode
        erpProducts = new ArrayList<ErpProduct>();
        Intent intent = getIntent();
        // Both extras are required: the loops below walk this list and compare the barcode against
        // each variant's EAN.
        erpProducts = intent.getParcelableArrayListExtra("product");
        barcode = intent.getStringExtra("barcode");

        // Every variant is checked, so if several share the barcode the last one wins. The barcode
        // must match at least one variant, because selectedErpProduct is read right after the
        // loop.
        for (int i = 0; i < erpProducts.size(); i++) {

            if (barcode.equals(erpProducts.get(i).getEan())) {
                selectedErpProduct = erpProducts.get(i);
            }

        }

        selectedSize = selectedErpProduct.getBeden();
        selectedColor = selectedErpProduct.getRenk();

        selectedSizeText.setText(selectedSize);
        selectedColorText.setText(selectedColor);

        // Prices are kept as strings, so the comparison below is on text, not on numeric value.
        priceText.setText(selectedErpProduct.getSatisFiyati());

        // show the tag price struck through only when it differs from the selling price
        if (selectedErpProduct.getSatisFiyati() == null || !selectedErpProduct.getSatisFiyati().equals(selectedErpProduct.getEtiketFiyati())) {
            // For example, a selling price "79,90" with a tag price "99,90" shows "99,90" struck
            // through, while equal texts leave this label blank. A null selling price also shows
            // the tag price.
            crossedPriceText.setText(selectedErpProduct.getEtiketFiyati());
            crossedPriceText.setPaintFlags(crossedPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            crossedPriceText.setText("");
        }

        getSupportActionBar().setTitle(selectedErpProduct.getMarka());
        getSupportActionBar().setSubtitle(selectedErpProduct.getName());

        // Every variant contributes its size and colour here, duplicates included; they are
        // deduplicated next.
        for (int i = 0; i < erpProducts.size(); i++) {
            sizes.add(erpProducts.get(i).getBeden());
            colors.add(erpProducts.get(i).getRenk());
        }

        Set<String> uniqueSizes = new HashSet<>();
        // Routing through a HashSet drops repeats, so sizes S, M, S, L become three entries; their
        // order then follows the set, not the input.
        uniqueSizes.addAll(sizes);
        sizes.clear();
        sizes.addAll(uniqueSizes);

        Set<String> uniqueColors = new HashSet<>();
        uniqueColors.addAll(colors);
        colors.clear();
        colors.addAll(uniqueColors);

        // Builds the rows once, now that selectedErpProduct is known, so that later picks can
        // overwrite them by position.
        setUpDialogListInDialog();

    }

    private void setUpDialogListInDialog() {
        // Row order is fixed here, and changeDialogListInDialog writes to the same indices in the
        // same order, so the two methods must stay in step.
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strModel), selectedErpProduct.getModel()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strName), selectedErpProduct.getName()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strMainCategory), selectedErpProduct.getAnakategori()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strCategory), selectedErpProduct.getKategori()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strBrand), selectedErpProduct.getMarka()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strColor), selectedErpProduct.getRenk()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strFabricMix), selectedErpProduct.getKumasKarisismi()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strTagPrice), selectedErpProduct.getEtiketFiyati()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strSellingPrice), selectedErpProduct.getSatisFiyati()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strEan), selectedErpProduct.getEan()));
        listInDialog.add(new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strSize), selectedErpProduct.getBeden()));
        // The adapter is given this same list object, which changeDialogListInDialog later mutates
        // and passes again.
        sectionListAdapter.setList(listInDialog);
    }

    /**
     * Replaces rows in place, so listInDialog must already hold the 11 rows built by
     * setUpDialogListInDialog. The price labels follow the variant too, as onCreate sets them.
     */
    private void changeDialogListInDialog(ErpProduct erpProduct) {
        listInDialog.set(0, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strModel), erpProduct.getModel()));
        listInDialog.set(1, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strName), erpProduct.getName()));
        listInDialog.set(2, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strMainCategory), erpProduct.getAnakategori()));
        listInDialog.set(3, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strCategory), erpProduct.getKategori()));
        listInDialog.set(4, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strBrand), erpProduct.getMarka()));
        listInDialog.set(5, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strColor), erpProduct.getRenk()));
        listInDialog.set(6, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strFabricMix), erpProduct.getKumasKarisismi()));
        listInDialog.set(7, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strTagPrice), erpProduct.getEtiketFiyati()));
        listInDialog.set(8, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strSellingPrice), erpProduct.getSatisFiyati()));
        listInDialog.set(9, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strEan), erpProduct.getEan()));
        listInDialog.set(10, new AttributeGroup(TYPE_NORMAL_ITEM, getString(R.string.strSize), erpProduct.getBeden()));
        sectionListAdapter.setList(listInDialog);

        // Same price rule as in onCreate: a struck-through tag price when the texts differ, a
        // blank label otherwise.
        priceText.setText(erpProduct.getSatisFiyati());
        if (erpProduct.getSatisFiyati() == null || !erpProduct.getSatisFiyati().equals(erpProduct.getEtiketFiyati())) {
            crossedPriceText.setText(erpProduct.getEtiketFiyati());
            crossedPriceText.setPaintFlags(crossedPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            crossedPriceText.setText("");
        }
    }

    /**
     * Scans all variants and keeps the last one whose colour and size both equal the current
     * picks. With no match the field is left as it was. For example, with variants (Red, S) and
     * (Blue, M), picking Blue while S is selected returns (Red, S) unchanged.
     */
    private ErpProduct getSelectedErpProduct() {

        for (int i = 0; i < erpProducts.size(); i++) {

            if (selectedColor.equals(erpProducts.get(i).getRenk()) && selectedSize.equals(erpProducts.get(i).getBeden())) {
                selectedErpProduct = erpProducts.get(i);
            }

        }

        return selectedErpProduct;
    }

    private void showSizeDialog(final ArrayList<String> sizes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.strSelectSize));
        // The array is built from the same list, so the index passed to onClick lines up with
        // sizes.get(which).
        final String[] arrayOfSizes = sizes.toArray(new String[sizes.size()]);

        builder.setItems(arrayOfSizes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label and field take the pick before the lookup, so they show it even when
                // no variant has this combination.
                selectedSizeText.setText(sizes.get(which));
                selectedSize = sizes.get(which);

                changeDialogListInDialog(getSelectedErpProduct());

            }
        });
        builder.show();
    }

    private void showColorDialog(final ArrayList<String> colors) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.strSelectColour));
        // Built from colors, so which indexes the same position in the colors list.
        final String[] arrayOfColors = colors.toArray(new String[colors.size()]);

        builder.setItems(arrayOfColors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As with size, the label follows the pick whether or not a matching variant
                // exists.
                selectedColorText.setText(colors.get(which));
                selectedColor = colors.get(which);

                changeDialogListInDialog(getSelectedErpProduct());
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_erp_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.shoppingCart) {
            // The cart screen is opened on top of this one; the call to super still runs
            // afterwards.
            Intent shoppingCartActivityIntent = new Intent(this, ShoppingCartActivity.class);
            startActivity(shoppingCartActivityIntent);
        } else if (id == android.R.id.home) {
            // The Up arrow behaves like the back key.
            ErpProductActivity.this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Buttons and cards share this listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.ibShowErpProductDetails:
                showProductDetailDialog();
                break;

            case R.id.ibShowErpProductNearStore:
                Intent showProductNearIntent = new Intent(this, MapActivity.class);
                // The EAN is looked up again from the current picks rather than read from the
                // field, so the map receives the variant for the latest size and colour.
                showProductNearIntent.putExtra("productOptionEan", getSelectedErpProduct().getEan());
                startActivity(showProductNearIntent);
                break;
            case R.id.cvSizes:
                showSizeDialog(sizes);
                break;
            case R.id.cvColors:
                showColorDialog(colors);
                break;
            // The map card uses the same MapActivity and "productOptionEan" extra as the
            // near-store button.
            case R.id.cvErpShowOnMap:
                Intent showOnMapIntent = new Intent(this, MapActivity.class);
                showOnMapIntent.putExtra("productOptionEan", getSelectedErpProduct().getEan());
                startActivity(showOnMapIntent);
                break;
        }
    }

    private void showProductDetailDialog() {
        final AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // The dialog lists the adapter's attribute rows with no item listener attached; the OK
        // button only closes it.
        builder.setAdapter(sectionListAdapter, null);
        builder.setPositiveButton(getString(R.string.strOkay), null);
        builder.show();
    }
}
