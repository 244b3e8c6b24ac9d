/*
 * Feeds an Android list with rows built from string maps, in one of three row kinds chosen by the
 * constructor's mode: category rows, nearby-partner rows and product rows. getView inflates and
 * binds a layout when no row is recycled, and rebinds the recycled row otherwise. Category and
 * partner rows start CatalogActivity with values from the map as extras. Product rows show name,
 * partner, price, stock and open state, plus a quantity field whose watcher writes the typed text
 * into JaldeTecApplication.allProducts at the same position. The global
 * JaldeTecApplication.viewPartnerBy, read on each product bind, decides whether a product row
 * takes quantity input or opens its partner's catalog.
 */
package com.jaldetec.customers.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldetec.customers.CatalogActivity;
import com.jaldetec.customers.FoodTabFragment;
import com.jaldetec.customers.JaldeTecApplication;
import com.jaldetec.customers.R;
import com.jaldetec.customers.model.Product;
import com.jaldetec.customers.utils.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each row's data is the map at the same index of productList, and product rows also rely on
 * JaldeTecApplication.allProducts having an entry at that index.
 */
public class ListViewAdapter extends BaseAdapter {
	/**
	 * Held as passed, not copied, and read by position on every bind and every click.
	 */
	private final List<Map<String, String>> productList;
	private ArrayList<Product> selectedProduct;
	private final Context context;
	/**
	 * Fixed for the adapter's life, so every row view, recycled or not, has this one mode's
	 * layout; the recycled branch relies on that when it looks up views without inflating.
	 */
	private final int mode;
	/**
	 * Reassigned on each product bind to the views of the row being bound and used only within
	 * that same call, so between calls they point at whatever row was bound last.
	 */
	private TextView subTextView, sub2TextView, sub3TextView;


	public ListViewAdapter(Context context, List<Map<String, String>> objects,
			int mode) {
		this.productList = objects;
		this.context = context;
		this.mode = mode;
		// Starts empty; getSelectedProducts hands out this same list.
		selectedProduct = new ArrayList<Product>();
	}

	@Override
	public int getCount() {
		// Row count is the size of the map list at the time of the call.
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed: every position yields null here and id 0 below, so row data
		// reaches the views only through getView reading productList.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means a fresh row: inflate the mode's layout, then bind. Otherwise
		// the recycled view already has that layout and is only rebound in the else branch.
		if (v == null) {

			// mode must equal one of the three case constants; for any other value nothing is
			// inflated or bound.
			switch (mode) {
			// Food Category
			case FoodTabFragment.MODE_MERCHANT_CATEGORY:

				v = mInflater.inflate(R.layout.listview_item_category, parent,
						false);
				RelativeLayout parentLayout =
						 (RelativeLayout)v.findViewById(R.id.listview_item_category_parent_layout);
				// Blocks the row's children from taking focus, leaving the row view itself as the
				// focus target.
				parentLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				TextView textView = (TextView) v
						.findViewById(R.id.food_category_list_item_textView);
				ImageView imageView = (ImageView) v
						.findViewById(R.id.food_category_list_item_imageView);
				textView.setText(productList.get(position).get("name"));
				Log.d("jaldetec","partnercat adapter "+productList.get(position).get("name"));
				// The image URL is Constants.rootUrl followed by the map's picture path;
				// fit().centerCrop() scales the image to fill the image view and crops the
				// overflow.
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(imageView);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								CatalogActivity.class);
						// The category row passes only its own list position and name;
						// CatalogActivity gets no partner extras from this row.
						intent.putExtra("selectedCategoryPosition", position);
						intent.putExtra(
								"categoryName",
								productList.get(position).get("name"));
						context.startActivity(intent);

					}
				});
				break;
			// Food Partner
			case FoodTabFragment.MODE_MERCHANT_NEARBY:
				v = mInflater.inflate(R.layout.listview_item_partner, parent,
						false);

				ImageView imageView1 = (ImageView) v
						.findViewById(R.id.partner_list_item_imageView);
				TextView textView1 = (TextView) v
						.findViewById(R.id.partner_list_item_title_textView);
				TextView textView2 = (TextView) v
						.findViewById(R.id.partner_list_item_sub1_textView);
				textView1.setText(productList.get(position).get("name"));
				textView2.setText(productList.get(position).get("location"));
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(imageView1);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								CatalogActivity.class);
						// For nearby partners the partner id comes from the map's userId key,
						// while product rows send partnerId. All six extras are the raw map
						// strings, so lat and lng arrive as strings, not numbers.
						intent.putExtra("partner_id", productList.get(position).get("userId"));
						intent.putExtra("name", productList.get(position).get("name"));
						intent.putExtra("location", productList.get(position).get("location"));
						intent.putExtra("lat", productList.get(position).get("lat"));
						intent.putExtra("lng", productList.get(position).get("lng"));
						intent.putExtra("isOpen",productList.get(position).get("isOpen"));
						context.startActivity(intent);

					}
				});
				break;
			// Food Products
			case CatalogActivity.MODE_MERCHANT_PRODUCTS:
				v = mInflater.inflate(R.layout.listview_item_product, parent,
						false);
				ImageView product_item_imageView = (ImageView) v
						.findViewById(R.id.product_list_item_imageView);
				TextView product_item_title_textView = (TextView) v
						.findViewById(R.id.product_list_item_title_textView);
				// These three go into the shared fields rather than locals; the field comment
				// gives their lifetime.
				subTextView = (TextView) v
						.findViewById(R.id.product_list_item_sub_textView);
				TextView product_item_price_textView = (TextView) v
						.findViewById(R.id.product_list_item_sub1_textView);
				sub2TextView = (TextView) v
						.findViewById(R.id.product_list_item_sub2_textView);
				sub3TextView = (TextView) v
						.findViewById(R.id.product_list_item_sub3_textView);
				// Final so the focus listener and the quantity watcher below can reach the field.
				final EditText product_item_quantity_editText = (EditText) v
						.findViewById(R.id.product_list_item_editText);
				
				
				
				Log.d("jaldetec","name: "+productList.get(position).get("name"));
				// Both keys must be present, since a missing available or isOpen value makes
				// toString throw. Only the exact text "0" disables input; otherwise a fresh row
				// keeps the layout's enabled state.
				if (productList.get(position).get("available").toString().equals("0") 
						|| productList.get(position).get("isOpen").toString().equals("0")){
					// No quantity input for unavailable products or closed merchants
					product_item_quantity_editText.setEnabled(false);
				}
				
				product_item_title_textView.setText(productList.get(position)
						.get("name"));
				
				subTextView.setText(productList.get(position).get("partnerName"));
				// The price is shown as the raw map text in the rupiah pattern: a price of "15000"
				// reads "Rp 15000,-".
				product_item_price_textView.setText("Rp " +
						productList.get(position).get("price")
						+ ",-");
				
				
				
				// The global viewPartnerBy decides the row role: CATEGORY hides the quantity field and
				// makes the row open its partner's catalog; any other value leaves the field and
				// sets no row click.
				if (JaldeTecApplication.viewPartnerBy == CatalogActivity.CATEGORY) {
					product_item_quantity_editText.setVisibility(View.GONE);
					Log.d("jaldetec","viewby 0");
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(context,
									CatalogActivity.class);
							// Unlike the partner row, this click takes partner id and name from
							// the product map's partnerId and partnerName keys.
							intent.putExtra("partner_id", productList.get(position).get("partnerId"));
							intent.putExtra("name", productList.get(position).get("partnerName"));
							intent.putExtra("location", productList.get(position).get("location"));
							intent.putExtra("lat", productList.get(position).get("lat"));
							intent.putExtra("lng", productList.get(position).get("lng"));
							intent.putExtra("isOpen",productList.get(position).get("isOpen"));
							context.startActivity(intent);
							// Reset to NEARBY after starting the activity, so product rows bound
							// from then on show the quantity field and set no row click.
							JaldeTecApplication.viewPartnerBy = CatalogActivity.NEARBY;

						}
					});
				}
				else
					Log.d("jaldetec","viewby 1");
				
				// Only "1" counts as in stock and gets the green label; any other text gets the
				// red one.
				if (productList.get(position).get("available").equals("1")){
					sub2TextView.setText("Masih ada");
					sub2TextView.setTextColor(context.getResources().getColor(R.color.green_medium));
				}
				else{
					sub2TextView.setText("Tidak tersedia");
					sub2TextView.setTextColor(Color.RED);
				}
				
				// An isOpen of "1" hides the closed notice; any other value shows it in red.
				if (productList.get(position).get("isOpen").equals("1"))
					sub3TextView.setVisibility(View.GONE);
				else{
					sub3TextView.setText("Merchant tutup");
					sub3TextView.setTextColor(Color.RED);
				}
				
				

				// Clearing a lone "0" on focus lets the user type a number without deleting first,
				// and restoring "0" when focus leaves an empty field keeps it from staying blank.
				// Each setText here also runs the quantity watcher, which stores "0" in both
				// cases.
				product_item_quantity_editText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									if (product_item_quantity_editText
											.getText().toString().equals("0"))
										product_item_quantity_editText
												.setText("");
								} else {
									if (product_item_quantity_editText
											.getText().toString().equals(""))
										product_item_quantity_editText
												.setText("0");
								}
							}
						});
				
				

				// Fires after every edit, setText calls included. position is the one captured at
				// this bind, so the watcher must be detached before the row shows another
				// position. Example: typing "3" stores "3"; deleting back to empty stores "0".
				TextWatcher quantityWatcher = new TextWatcher() {
							public void afterTextChanged(Editable s) {
								// Non-empty text other than "0" is written as typed; "0" or an
								// empty field stores "0", so a cleared quantity leaves the cart.
								if (!s.toString().equals("0") && 
										!s.toString().equals("")) {
									// Relies on JaldeTecApplication.allProducts matching productList
									// index for index; the quantity is stored as the raw typed
									// text.
									Product product = JaldeTecApplication.allProducts.get(position);
									
									product.setProduct_qty(s.toString());
									
									Log.d("jaldetec","kuantiti "+product_item_quantity_editText.getText().toString());
									JaldeTecApplication.allProducts.set(position, product);
								} else {
									JaldeTecApplication.allProducts.get(position).setProduct_qty("0");
								}
								
							}

							// The other two callbacks are required by TextWatcher and do nothing.
							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {

							}
						};
				// addTextChangedListener adds to the field's list of watchers rather than
				// replacing it, which is why each bind's watcher is kept for removal.
				product_item_quantity_editText.addTextChangedListener(quantityWatcher);
				// Kept on the field so a recycled row can drop it before binding another position.
				product_item_quantity_editText.setTag(quantityWatcher);

				Log.d("jaldetec","url: "+Constants.rootUrl
						+ productList.get(position).get("picture"));
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(product_item_imageView);
				break;
			}
		} else {
			// Rebinding a recycled row: each case sets every view again and replaces its
			// listeners, since the row may still show another position's data.
			switch (mode) {
			case FoodTabFragment.MODE_MERCHANT_CATEGORY:

				RelativeLayout parentLayout =
						 (RelativeLayout)v.findViewById(R.id.listview_item_category_parent_layout);
				parentLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				TextView textView = (TextView) v
						.findViewById(R.id.food_category_list_item_textView);
				ImageView imageView = (ImageView) v
						.findViewById(R.id.food_category_list_item_imageView);
				textView.setText(productList.get(position).get("name"));
				Log.d("jaldetec","partnercat adapter "+productList.get(position).get("name"));
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(imageView);
				// setOnClickListener replaces the listener from the earlier bind, so the click
				// uses this position.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								CatalogActivity.class);
						intent.putExtra("selectedCategoryPosition", position);
						intent.putExtra(
								"categoryName",
								productList.get(position).get("name"));
						context.startActivity(intent);

					}
				});
				break;
			case FoodTabFragment.MODE_MERCHANT_NEARBY:

				ImageView imageView1 = (ImageView) v
						.findViewById(R.id.partner_list_item_imageView);
				TextView textView1 = (TextView) v
						.findViewById(R.id.partner_list_item_title_textView);
				TextView textView2 = (TextView) v
						.findViewById(R.id.partner_list_item_sub1_textView);
				textView1.setText(productList.get(position).get("name"));
				textView2.setText(productList.get(position).get("location"));
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(imageView1);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								CatalogActivity.class);
						intent.putExtra("partner_id", productList.get(position).get("userId"));
						intent.putExtra("name", productList.get(position).get("name"));
						intent.putExtra("location", productList.get(position).get("location"));
						intent.putExtra("lat", productList.get(position).get("lat"));
						intent.putExtra("lng", productList.get(position).get("lng"));
						intent.putExtra("isOpen",productList.get(position).get("isOpen"));
						context.startActivity(intent);

					}
				});
				break;
			case CatalogActivity.MODE_MERCHANT_PRODUCTS:
				ImageView product_item_imageView = (ImageView) v
						.findViewById(R.id.product_list_item_imageView);
				TextView product_item_title_textView = (TextView) v
						.findViewById(R.id.product_list_item_title_textView);
				subTextView = (TextView) v
						.findViewById(R.id.product_list_item_sub_textView);
				TextView product_item_price_textView = (TextView) v
						.findViewById(R.id.product_list_item_sub1_textView);
				sub2TextView = (TextView) v
						.findViewById(R.id.product_list_item_sub2_textView);
				sub3TextView = (TextView) v
						.findViewById(R.id.product_list_item_sub3_textView);
				final EditText product_item_quantity_editText = (EditText) v
						.findViewById(R.id.product_list_item_editText);
				
				Log.d("jaldetec","name: "+productList.get(position).get("name"));
				// The watcher of the row's earlier position goes before the field shows this
				// product's quantity.
				product_item_quantity_editText.removeTextChangedListener((TextWatcher) product_item_quantity_editText.getTag());
				// Runs with no watcher attached, so showing the stored quantity writes nothing
				// back; a position past the end of allProducts shows "0".
				product_item_quantity_editText.setText(position < JaldeTecApplication.allProducts.size()
						? JaldeTecApplication.allProducts.get(position).getProduct_qty() : "0");
				// As for a fresh row, input is disabled when the product is unavailable or the
				// merchant is closed, and enabled again otherwise.
				if (productList.get(position).get("available").toString().equals("0") 
						|| productList.get(position).get("isOpen").toString().equals("0")){
					// No quantity input for unavailable products or closed merchants
					product_item_quantity_editText.setEnabled(false);
				} else {
					// Re-enabling is needed because the recycled field may have been disabled for
					// an unavailable product or closed merchant bound earlier.
					product_item_quantity_editText.setEnabled(true);
				}

				product_item_title_textView.setText(productList.get(position)
						.get("name"));
				
				subTextView.setText(productList.get(position).get("partnerName"));
				product_item_price_textView.setText("Rp " +
						productList.get(position).get("price")
						+ ",-");
				
				
				
				if (JaldeTecApplication.viewPartnerBy == CatalogActivity.CATEGORY) {
					// Set on every bind, since the same row may have been left VISIBLE by an
					// earlier bind.
					product_item_quantity_editText.setVisibility(View.GONE);
					Log.d("jaldetec","viewby 0");
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Intent intent = new Intent(context,
									CatalogActivity.class);
							intent.putExtra("partner_id", productList.get(position).get("partnerId"));
							intent.putExtra("name", productList.get(position).get("partnerName"));
							intent.putExtra("location", productList.get(position).get("location"));
							intent.putExtra("lat", productList.get(position).get("lat"));
							intent.putExtra("lng", productList.get(position).get("lng"));
							intent.putExtra("isOpen",productList.get(position).get("isOpen"));
							context.startActivity(intent);
							JaldeTecApplication.viewPartnerBy = CatalogActivity.NEARBY;

						}
					});
				}
				else {
					Log.d("jaldetec","viewby 1");
					// As in a fresh row: the field shows and the row itself takes no click.
					product_item_quantity_editText.setVisibility(View.VISIBLE);
					// Drops a row click that a CATEGORY-mode bind may have left on this recycled
					// view.
					v.setOnClickListener(null);
				}
				
				if (productList.get(position).get("available").equals("1")){
					sub2TextView.setText("Masih ada");
					sub2TextView.setTextColor(context.getResources().getColor(R.color.green_medium));
				}
				else{
					sub2TextView.setText("Tidak tersedia");
					sub2TextView.setTextColor(Color.RED);
				}
				
				if (productList.get(position).get("isOpen").equals("1"))
					sub3TextView.setVisibility(View.GONE);
				else{
					// VISIBLE must be set again because an earlier bind of an open merchant may
					// have hidden this notice.
					sub3TextView.setVisibility(View.VISIBLE);
					sub3TextView.setText("Merchant tutup");
					sub3TextView.setTextColor(Color.RED);
				}
				
				

				// Setting a focus listener replaces the earlier one, so unlike the watcher it
				// needs no removal; it reads only the field, not position.
				product_item_quantity_editText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									if (product_item_quantity_editText
											.getText().toString().equals("0"))
										product_item_quantity_editText
												.setText("");
								} else {
									if (product_item_quantity_editText
											.getText().toString().equals(""))
										product_item_quantity_editText
												.setText("0");
								}
							}
						});
				
				

				// Same logic as the fresh-row watcher, bound to this position; it takes the place
				// of the one removed above.
				TextWatcher quantityWatcher = new TextWatcher() {
							public void afterTextChanged(Editable s) {
								// As above, "0" and empty text store "0".
								if (!s.toString().equals("0") && 
										!s.toString().equals("")) {
									Product product = JaldeTecApplication.allProducts.get(position);
									
									product.setProduct_qty(s.toString());
									
									
									Log.d("jaldetec","kuantiti "+product_item_quantity_editText.getText().toString());
									JaldeTecApplication.allProducts.set(position, product);
								} else {
									JaldeTecApplication.allProducts.get(position).setProduct_qty("0");
								}
								
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {

							}
						};
				product_item_quantity_editText.addTextChangedListener(quantityWatcher);
				// Kept on the field so a recycled row can drop it before binding another position.
				product_item_quantity_editText.setTag(quantityWatcher);

				Log.d("jaldetec","url: "+Constants.rootUrl
						+ productList.get(position).get("picture"));
				// Picasso drops any earlier request for the same image view, so an image still
				// loading for the row's earlier position does not land here.
				Picasso.with(context)
						.load(Constants.rootUrl
								+ productList.get(position).get("picture"))
						.fit().centerCrop().into(product_item_imageView);
				break;
			}
		}

		return v;
	}

	class ViewHolder {
		EditText editText;

		public ViewHolder(EditText editText) {
			this.editText = editText;
		}
	}

	/**
	 * Returns the list created in the constructor, not a copy, so every caller shares the same
	 * instance.
	 */
	public ArrayList<Product> getSelectedProducts() {
		return selectedProduct;
	}
}
