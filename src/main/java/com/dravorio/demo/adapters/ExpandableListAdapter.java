/*
 * Backs an ExpandableListView of categories: groups come from the header list, and each group's
 * children come from a map keyed by the header's toString() text. Every group row carries a button
 * that opens CategoryProductsActivity for that category, and the header label opens it too when
 * the category has few subcategories. The header list and the categories list are read at the same
 * index, so both must be in the same order, and the categories list must be at least as long.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.activites.CategoryProductsActivity;
import com.dravorio.demo.classes.Category;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = ShoppingCartAdapter.class.getSimpleName();

    private Context _context;
    /**
     * Supplies the id and name sent to CategoryProductsActivity; it is indexed by group position,
     * not looked up by title.
     */
    private List<Category> _categories;
    private List<Category> _listDataHeader; // header titles
    // child data in format of header title, child categories
    private HashMap<String, List<Category>> _listDataChild;

    Typeface font;


    public ExpandableListAdapter(Context context, List<Category> listDataHeader,
                                 List<Category> categories, HashMap<String, List<Category>> listChildData) {
        this._context = context;
        this._categories = categories;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        font = Typeface.createFromAsset(_context.getAssets(), "fontawesome-webfont.ttf");


    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The map must hold a key for every header's toString() text; a missing key returns null
        // here and the size() call throws.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).toString())
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).toString())
                .get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle;
        try {
            // If the group lookup fails, null is returned as the row view and the error is logged
            // with the parent view.
            headerTitle = getGroup(groupPosition).toString();
        } catch (Exception e) {
            Log.e(TAG,"No child cats, open cat browser, cat = "+parent.toString());
            return null;
        }

        // group views are always inflated fresh, convertView is not reused
        LayoutInflater infalInflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = infalInflater.inflate(R.layout.exp_item_group, parent, false);

        TextView lblListHeader = (TextView) view
                .findViewById(R.id.lblListHeader);

        Button openHeaderCategory = (Button) view.findViewById(R.id.btOpenHeaderCategory);
        openHeaderCategory.setTypeface(font);
        // Keeping the button unfocusable lets the group row itself still take taps, so expand and
        // collapse keep working alongside the button.
        openHeaderCategory.setFocusable(false);

        openHeaderCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent products = new Intent(_context, CategoryProductsActivity.class);

                // Extras are type "normal" plus the category id and name from _categories at this
                // group's position.
                products.putExtra("type", "normal");
                products.putExtra("product_category_id",_categories.get(groupPosition).getCategory_id());
                products.putExtra("product_category_name",_categories.get(groupPosition).getName());
                _context.startActivity(products);
            }
        });

        lblListHeader.setText(headerTitle);

        // The label gets its own open-products listener only when getSubCategories() has a length
        // of 2 or less; otherwise a tap on the label falls through to the row and expands or
        // collapses the group.
        if(_categories.get(groupPosition).getSubCategories().length() <= 2) {


            lblListHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent products = new Intent(_context, CategoryProductsActivity.class);

                    products.putExtra("type", "normal");
                    products.putExtra("product_category_id", _categories.get(groupPosition).getCategory_id());
                    products.putExtra("product_category_name", _categories.get(groupPosition).getName());
                    _context.startActivity(products);
                }
            });
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = getChild(groupPosition, childPosition).toString();

        // Child rows reuse convertView when one is given and only inflate a new exp_item_child
        // otherwise; the text shown is the child's toString().
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.exp_item_child, null);
        }

        TextView txtListChild = (TextView) convertView
                .findViewById(R.id.lblListItem);

        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row reports as selectable, so the list's child click callbacks fire for all
        // of them.
        return true;
    }
}
