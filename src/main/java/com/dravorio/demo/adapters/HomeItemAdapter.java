/*
 * Feeds a RecyclerView of home items in two layouts: items whose type is "CATEGORY" get an
 * expandable card with a nested ExpandableListView of subcategories, and every other item gets a
 * plain image card. setLists supplies the items and the categories together. While binding, each
 * category item's item-detail JSON gives a product_category_id, which is matched against the
 * categories, and that category's subcategory JSON string becomes the group and child lists for
 * ExpandableListAdapter. Tapping a child, or a card with no groups, starts
 * CategoryProductsActivity; tapping a card with groups animates its expanded area open or shut.
 * Images load through the shared Volley ImageLoader.
 */
package com.dravorio.demo.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dravorio.demo.R;
import com.dravorio.demo.activites.CategoryProductsActivity;
import com.dravorio.demo.classes.Category;
import com.dravorio.demo.classes.HomeItem;
import com.dravorio.demo.network.VolleySingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private static final String TAG = ShoppingCartAdapter.class.getSimpleName();

    /**
     * View-type codes: getItemViewType returns one of these, and onCreateViewHolder uses it to
     * pick the layout and holder class.
     */
    private static final int TYPE_EXPANDABLE_ITEM = 1;
    private static final int TYPE_NORMAL_ITEM = 2;
    
    /**
     * The empty defaults make getItemCount return 0 and the subData scan run zero times until
     * setLists is called.
     */
    private List<HomeItem> data = Collections.emptyList();
    private LayoutInflater inflater;
    private List<Category> subData = Collections.emptyList();
    /**
     * Used for inflating, and as the context that click handlers start CategoryProductsActivity
     * from.
     */
    Context ctx;
    /**
     * Set through setClickListener; only NormalViewHolder.onClick calls it.
     */
    ClickListener clickListener;

    public HomeItemAdapter(Context ctx) {
        this.inflater = LayoutInflater.from(ctx);
        this.ctx = ctx;
    }
    /**
     * Each category item is matched to its subData entry by product_category_id during binding.
     * Every row is rebound for the new count.
     */
    public void setLists(List<HomeItem> data, List<Category> subData) {
        this.data = data;
        this.subData = subData;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_EXPANDABLE_ITEM) {

            view = inflater.inflate(R.layout.item_expandable_list_home, parent, false);
            holder = new ExpandableViewHolder(view);

        } else if (viewType == TYPE_NORMAL_ITEM) {

            view = inflater.inflate(R.layout.item_normal_list_home, parent, false);
            holder = new NormalViewHolder(view);

        }
        return holder;
    }
    /**
     * Builds one id/name Category per array element, in array order. The name is translated_title
     * when it is non-empty and not the text "null", otherwise title. If translated_title is
     * absent, getString throws and the catch reads title instead. For example,
     * {"product_category_id":5,"translated_title":"null","title":"Shoes"} gives Category(5,
     * "Shoes"). A missing id or title throws JSONException to the caller.
     */
    private ArrayList<Category> getCategoryTitles(JSONArray jsonArray) throws JSONException {
        Category subCategory;
        ArrayList<Category> subCategories = new ArrayList<Category>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int category_id;
            String category_name;
            try {
                category_id = jsonObject.getInt("product_category_id");
                String translated_category_name = jsonObject.getString("translated_title");
                if(translated_category_name.length()>0 && !"null".equals(translated_category_name)){
                    category_name = translated_category_name;
                }else{
                    category_name = jsonObject.getString("title");
                }
            } catch (Exception e) {
                category_id = jsonObject.getInt("product_category_id");
                category_name = jsonObject.getString("title");
            }
            subCategory = new Category(category_id, category_name);
            subCategories.add(subCategory);
        }
        return subCategories;
    }
    /**
     * Uses the same name rule as getCategoryTitles but builds full Category objects, keeping each
     * element's "children" array as a JSON string so a later step can parse the next level.
     * Description, parent and status are fixed at "", 1 and true. The id is read outside the try,
     * so an element without product_category_id fails the whole call.
     */
    private ArrayList<Category> getSubCategoryList(JSONArray jsonArray) throws JSONException {
        Category subCategory;
        ArrayList<Category> subCategories = new ArrayList<Category>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int category_id = jsonObject.getInt("product_category_id");
            String category_name;
            try {
                String translated_category_name = jsonObject.getString("translated_title");
                if(translated_category_name.length()>0 && !"null".equals(translated_category_name)){
                    category_name = translated_category_name;
                }else{
                    category_name = jsonObject.getString("title");
                }
            } catch (Exception e) {
                category_name = jsonObject.getString("title");
            }
            String category_description ="";
            int category_parent = 1;
            boolean category_status = true;
            // Defaults to "[]" so that parsing it later with new JSONArray yields an empty array
            // rather than failing.
            String subSubCategories = "[]";

            // Categories without a "children" array keep an empty list
            try {
                subSubCategories  = jsonObject.getJSONArray("children").toString();
            } catch (Exception e) {

            }
            subCategory = new Category(category_id, category_name, category_description, category_parent, category_status, subSubCategories);
            subCategories.add(subCategory);
        }
        return subCategories;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The comparison is exact and case-sensitive: any other text, such as "category", gets the
        // normal layout.
        return (data.get(position).getType().equals("CATEGORY")) ? TYPE_EXPANDABLE_ITEM : TYPE_NORMAL_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ExpandableViewHolder) {
 
           final ExpandableViewHolder expandableHolder = (ExpandableViewHolder) holder;

            // Scans every subData entry and wires the nested list for each one whose id equals the
            // item's product_category_id. Any JSON error is caught per entry, logged, and the scan
            // goes on. With no match the list stays empty, so a tap opens the category itself.
            expandableHolder.homeSubCategories.setAdapter(new ExpandableListAdapter(ctx, new ArrayList<Category>(), new ArrayList<Category>(), new HashMap<String, List<Category>>()));
            for(int i = 0; i < subData.size(); i++){
                  try{
                      // The item detail is reparsed on every pass; if it is not valid JSON, each
                      // pass fails into the catch and the row keeps the empty adapter.
                      JSONObject item_detail = new JSONObject(data.get(position).getItemDetail());
                      final int category_id = item_detail.getInt("product_category_id");
                      if(subData.get(i).getCategory_id() == category_id ){

                          // Maps each second-level group's shown name (the one ExpandableListAdapter
                          // looks up) to its third-level categories. A group without "children"
                          // maps to an empty list. Two groups with the same name leave only the
                          // last one.
                          HashMap<String, List<Category>> listDataChild = new HashMap<String, List<Category>>();

                          JSONArray groupArray = new JSONArray(subData.get(i).getSubCategories());
                          // Element m of groupNames comes from element m of groupArray, because
                          // getCategoryTitles keeps the order and produces one entry per element;
                          // the map keys below rely on that.
                          ArrayList<Category> groupNames = getCategoryTitles(groupArray);
                          JSONObject groupObject;
                          for (int m = 0; m < groupArray.length(); m++) {
                              groupObject = groupArray.getJSONObject(m);
                              try{
                                  JSONArray subArray = groupObject.getJSONArray("children");
                                  listDataChild.put(groupNames.get(m).toString(), getCategoryTitles(subArray));
                              }catch (Exception e) {
                                  JSONArray subArray = new JSONArray();
                                  listDataChild.put(groupNames.get(m).toString(), getCategoryTitles(subArray));
                              }
                          }

                          // The same subcategory JSON is parsed once into id/name groups and once
                          // into Category objects that still carry each group's children string.
                          JSONArray jsonArray = new JSONArray(subData.get(i).getSubCategories());
                          ExpandableListAdapter listAdapter = new ExpandableListAdapter(ctx, getCategoryTitles(jsonArray), getSubCategoryList(jsonArray), listDataChild);
                          // Replaces the empty adapter set before the scan, so a tap on the card
                          // now sees a nonzero count and expands.
                          expandableHolder.homeSubCategories.setAdapter(listAdapter);
                          // The listener captures this row's category_id, so a child tap is
                          // resolved against the category that built the list.
                          expandableHolder.homeSubCategories.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                              @Override
                              public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                  // The tapped child's id and name are what the Intent carries;
                                  // the group lookups below do not change them.
                                  final Category clickedChild = (Category) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                                  // Scans subData again for the captured id, so each subData entry
                                  // with that id starts one activity.
                                  for (int j = 0; j < subData.size(); j++) {
                                    if(category_id ==  subData.get(j).getCategory_id()){
                                        try {                                           
                                            final Category clickedCategory = subData.get(j);
                                            ArrayList subCats = new ArrayList<Category>();
                                            JSONArray jsonArray = new JSONArray(clickedCategory.getSubCategories());
                                            subCats = getSubCategoryList(jsonArray);
                                            final Category clickedCat = (Category) subCats.get(groupPosition);
                                            JSONArray relJsonArray = new JSONArray(clickedCat.getSubCategories());
                                            ArrayList subSubCats = new ArrayList<Category>();
                                            subSubCats = getSubCategoryList(relJsonArray);                                           
                                            Intent intent = new Intent(ctx, CategoryProductsActivity.class);
                                            intent.putExtra("type", "normal");                                          
                                            intent.putExtra("product_category_id", clickedChild.getCategory_id());
                                            intent.putExtra("product_category_name", clickedChild.getName() + "");
                                            ctx.startActivity(intent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                  }
                                  // Returning false reports the click as not handled.
                                  return false;
                                }
                          });
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
            }

           expandableHolder.homeItemTitle.setText(data.get(position).getTitle());

           // Volley calls onResponse once right away with isImmediate true, and the bitmap is null
           // when it is not cached, so the image is cleared until the network answer arrives.
           String imageURL = data.get(position).getImageUrl();
           // The view keeps the URL it waits for, so a recycled row ignores a late answer for the
           // item it showed before.
           expandableHolder.homeItemImage.setTag(imageURL);

            // A null URL shows the error drawable at once, without a request.
            if(imageURL != null){
               VolleySingleton.getInstance().getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                   @Override
                   public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                       if (!imageURL.equals(expandableHolder.homeItemImage.getTag())) return;
                       expandableHolder.homeItemImage.setImageBitmap(response.getBitmap());
                   }

                   @Override
                   public void onErrorResponse(VolleyError error) {
                       if (!imageURL.equals(expandableHolder.homeItemImage.getTag())) return;
                       expandableHolder.homeItemImage.setImageResource(R.drawable.error);
                       expandableHolder.homeItemImage.setScaleType(ImageView.ScaleType.CENTER);
                   }
               });
           }else{
               expandableHolder.homeItemImage.setImageResource(R.drawable.error);
               expandableHolder.homeItemImage.setScaleType(ImageView.ScaleType.CENTER);
           }

           // The category id is stored as text; ExpandableViewHolder.onClick parses it back with
           // Integer.parseInt when the card has no groups to expand.
           expandableHolder.setTag(data.get(position).getCategory_id() + "");




        } else if (holder instanceof NormalViewHolder) {

           final NormalViewHolder normalHolder = (NormalViewHolder) holder;

           // Same tag guard as the expandable row: the listener below checks the URL before
           // touching the view.
           String imageURL = data.get(position).getImageUrl();
           normalHolder.homeItemImage.setTag(imageURL);

           if(imageURL != null){                
                VolleySingleton volleySingleton = VolleySingleton.getInstance();                         
                volleySingleton.getImageLoader().get(imageURL, new ImageLoader.ImageListener() {
                   @Override
                   public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                       if (!imageURL.equals(normalHolder.homeItemImage.getTag())) return;
                       normalHolder.homeItemImage.setImageBitmap(response.getBitmap());
                   }

                   @Override
                   public void onErrorResponse(VolleyError error) {
                       if (!imageURL.equals(normalHolder.homeItemImage.getTag())) return;
                       normalHolder.homeItemImage.setImageResource(R.drawable.error);
                       normalHolder.homeItemImage.setScaleType(ImageView.ScaleType.CENTER);
                   }
               });
           }else{
               normalHolder.homeItemImage.setImageResource(R.drawable.error);
               normalHolder.homeItemImage.setScaleType(ImageView.ScaleType.CENTER);
           }

           // Only the category id is kept; a tap on this row reports just the position to
           // clickListener.
           normalHolder.setTag(data.get(position).getCategory_id() + "");

        }

    }

    /**
     * Must be called before a normal row can be tapped, because NormalViewHolder.onClick calls the
     * listener without a null check.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The whole row is the click target, and a tap forwards the view and adapter position to
     * clickListener.
     */
    class NormalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView homeItemTitle;
        ImageView homeItemImage;

        String Tag;

        NormalViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            homeItemImage = (ImageView) itemView.findViewById(R.id.ivHomeItemImage);
        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            this.Tag = tag;
        }       

        @Override
        public void onClick(View v) {
            clickListener.itemClicked(v, getPosition());
        }
    }

    /**
     * Holds the card's image, title and nested subcategory list. The Tag field carries the
     * category id from onBindViewHolder to onClick.
     */
    class ExpandableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView homeItemTitle;
        ImageView homeItemImage;
        CardView homeImageAndTitle;
        ExpandableListView homeSubCategories;
        RelativeLayout homeItemExpandedArea;

        String Tag;
        ExpandableViewHolder(View itemView ) {
            super(itemView);
            itemView.setOnClickListener(this);

            homeItemTitle = (TextView) itemView.findViewById(R.id.tvHomeItemTitle);
            homeItemImage = (ImageView) itemView.findViewById(R.id.ivHomeItemImage);
            homeImageAndTitle = (CardView) itemView.findViewById(R.id.cvImageTitleHolder);
            homeSubCategories = (ExpandableListView) itemView.findViewById(R.id.lvSubCategories);
            homeItemExpandedArea = (RelativeLayout) itemView.findViewById(R.id.rlExpandArea);
        }

        @Override
        public void onClick(View v) {
            // getAdapter returns the flattened list of visible group and child rows. A count above
            // zero means there is at least one group to show, otherwise the tap opens the category
            // directly.
            if(homeSubCategories.getAdapter().getCount() > 0 ){
                animationUpAndDown(homeItemExpandedArea, homeSubCategories);
            } else {
                Intent intent = new Intent(ctx, CategoryProductsActivity.class);
                intent.putExtra("type", "normal");
                // Tag holds the category id set in onBindViewHolder; the card's title text becomes
                // the shown category name.
                intent.putExtra("product_category_id", Integer.parseInt(getTag()));
                intent.putExtra("product_category_name", homeItemTitle.getText().toString());
                ctx.startActivity(intent);
            }

        }

        public String getTag() {
            return Tag;
        }

        public void setTag(String tag) {
            this.Tag = tag;
        }


    }


    /**
     * Toggles the expanded area using isShown, which is true only when the area and all its
     * ancestors are visible. Opening makes the area visible and grows its height from 0 to the
     * measured total. Closing shrinks the height back to 0 while a 200 ms fade runs; at the fade's
     * end the area becomes INVISIBLE and disabled, so the next tap opens it again.
     */
    private void animationUpAndDown(final RelativeLayout homeItemExpandedArea, final ExpandableListView homeSubCategories) {
        ValueAnimator valueAnimator;
        if (!homeItemExpandedArea.isShown()) {
            homeItemExpandedArea.setVisibility(View.VISIBLE);

            homeItemExpandedArea.setEnabled(true);
            valueAnimator = ValueAnimator.ofInt(0, getTotalHeightofListView(homeSubCategories));
        } else {
            valueAnimator = ValueAnimator.ofInt(getTotalHeightofListView(homeSubCategories), 0);
            Animation fadeOut = new AlphaAnimation(1.00f, 0.00f); // Fade out

            fadeOut.setDuration(200);
            // Set a listener to the animation and configure onAnimationEnd                

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    homeItemExpandedArea.setVisibility(View.INVISIBLE);
                    homeItemExpandedArea.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {


                }
            });
            // Set the animation on the custom view                

            homeItemExpandedArea.startAnimation(fadeOut);
        }
        valueAnimator.setDuration(200);

        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Writing the height into the existing layout params changes nothing until
                // requestLayout asks the parent to lay the area out again on each frame.
                homeItemExpandedArea.getLayoutParams().height = value;
                homeItemExpandedArea.requestLayout();
            }

        });
        valueAnimator.start();
    }

    /**
     * Measures the first group's collapsed view with no size limit and adds that height groupCount
     * + 1 times. For example, 3 groups with a 48 px header give 4 × 48 = 192. The adapter must
     * already be set.
     */
    public int getTotalHeightofListView(ExpandableListView listView) {
        android.widget.ExpandableListAdapter mAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getGroupCount()+1; i++) {
            View mView = mAdapter.getGroupView(0, false, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();
            // Logs the running total after each step, under a tag that ends with the step index.
            Log.w("HEIGHT" + i, String.valueOf(totalHeight));
        }
        return totalHeight;
    }    


    /**
     * Implemented by the host to learn which normal row was tapped; expandable rows handle their
     * own taps.
     */
    public interface ClickListener {
        void itemClicked(View view, int position);
    }

}
