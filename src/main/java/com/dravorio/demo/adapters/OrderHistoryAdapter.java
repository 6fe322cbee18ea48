/*
 * Lists past orders in a RecyclerView, showing each order's number, client, status, date added,
 * product count and total. setList replaces the orders and rebinds every row. Each row has a view
 * button and a reorder button in the font from the fontawesome-webfont.ttf asset; a press reports
 * the button and row position to the matching ClickListener method, if a listener has been set.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.Order;

import java.util.Collections;
import java.util.List;

public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder> {
	private static final String TAG = AddressBookAdapter.class.getSimpleName();
	
	/**
	 * The empty default keeps getItemCount at 0 before setList is called.
	 */
	private List<Order> data = Collections.emptyList();
	private LayoutInflater inflater;
	Context ctx;
	View view;
	ClickListener clickListener;
	
	public OrderHistoryAdapter(Context ctx) {
		this.ctx = ctx;
		this.inflater = LayoutInflater.from(ctx);
	}
	
	public void setList(List<Order> data) {
		this.data = data;
		notifyDataSetChanged();
	}
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_list_order, parent, false);
		MyViewHolder holder = new MyViewHolder(view);
		return holder;
	}
	
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// String.valueOf turns these values into text; passing an int straight to setText would
		// make it be read as a string resource id.
		holder.orderId.setText(String.valueOf(data.get(position).getOrderId()));
		holder.client.setText(data.get(position).getClient());
		holder.status.setText(data.get(position).getStatus());
		holder.dataAdded.setText(data.get(position).getDateAdded());
		holder.products.setText(String.valueOf(data.get(position).getProducts()));
		holder.total.setText(data.get(position).getTotal());
	}
	
	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public int getItemCount() {
		return data.size();
	}
	
	class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		TextView orderId;
		TextView client;
		TextView status;
		TextView dataAdded;
		TextView products;
		TextView total;
		Button viewOrder;
		Button reOrder;
		
		MyViewHolder(View itemView) {
			super(itemView);
			// The font is loaded once per holder and used for both buttons, so their labels can
			// show glyphs from it.
			Typeface font = Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");
			orderId = (TextView) itemView.findViewById(R.id.tvOrderNo);
			client = (TextView) itemView.findViewById(R.id.tvOrderClient);
			status = (TextView) itemView.findViewById(R.id.tvOrderStatus);
			dataAdded = (TextView) itemView.findViewById(R.id.tvOrderDateAdded);
			products = (TextView) itemView.findViewById(R.id.tvOrderProducts);
			total = (TextView) itemView.findViewById(R.id.tvOrderTotal);
			viewOrder = (Button) itemView.findViewById(R.id.btOrderItemView);
			reOrder  = (Button) itemView.findViewById(R.id.btOrderItemReOrder);
			viewOrder.setTypeface(font);
			reOrder.setTypeface(font);
			// Only the two buttons listen for clicks; a tap elsewhere on the row does nothing.
			viewOrder.setOnClickListener(this);
			reOrder.setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {		
			// Compares by identity with the holder's own buttons to decide which callback gets the
			// press; a null listener means the press is ignored.
			if (v == viewOrder)  {
				if(clickListener != null){
					clickListener.viewOrderClicked(v, getPosition());
				}
			}else if (v == this.reOrder) {
				if(clickListener != null){
					clickListener.reOrderClicked(v, getPosition());
				}
			}
		}
	}
	
	/**
	 * viewOrderClicked and reOrderClicked each receive the pressed button and the row's adapter
	 * position.
	 */
	public interface ClickListener {
		void viewOrderClicked(View view, int position);
		void reOrderClicked(View view, int position);
	}
}
