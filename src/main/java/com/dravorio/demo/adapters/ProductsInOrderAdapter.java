/*
 * Shows an order summary in a RecyclerView as a mixed list in which each ProductsInOrder entry's
 * getType() value, 1 to 5, picks the row kind: product line, total, payment information, confirm
 * button or agreement checkbox. Product, total and payment rows are filled in onBindViewHolder
 * from the entry's fields, while the button and agreement rows are wired up once in their holder
 * constructors and take no per-item data. Taps on the confirm button and on the two linked parts
 * of the agreement text go to the listeners set through setConfirmClickListener and
 * setAgreementsClickListener, and the checkbox state is kept in isAgreementsChecked for callers to
 * query.
 */
package com.dravorio.demo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravorio.demo.R;
import com.dravorio.demo.classes.ProductsInOrder;

import info.hoang8f.widget.FButton;

import java.util.Collections;
import java.util.List;

public class ProductsInOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PRODUCT_ITEM = 1;
    private static final int TYPE_TOTALS_ITEM = 2;
    private static final int TYPE_PAYMENT_INFO_ITEM = 3;
    private static final int TYPE_CONFIRM_BUTTON_ITEM = 4;
    private static final int TYPE_AGREEMENT_ITEM = 5;
    private LayoutInflater inflater;
    private List<ProductsInOrder> data = Collections.emptyList();
    ConfirmClickListener clickListener;
    AgreementsClickListener agreementsClickListener;
    Context ctx;
    /**
     * Written by the agreement checkbox listener and read through isAgreementsChecked(); it starts
     * false and, being a single field, holds the state from whichever agreement checkbox changed
     * last.
     */
    boolean isAgreementsChecked = false;

    public ProductsInOrderAdapter(Context context) {
        ctx = context;

        inflater = LayoutInflater.from(context);
    }

    public void setList(List<ProductsInOrder> items) {
        data = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Entry types 1 to 5 map one-to-one onto the view-type constants; any other value gives
        // -1, for which onCreateViewHolder creates no holder and returns null.
        return (data.get(position).getType() == 1) ? TYPE_PRODUCT_ITEM :
               (data.get(position).getType() == 2) ? TYPE_TOTALS_ITEM :
               (data.get(position).getType() == 3) ? TYPE_PAYMENT_INFO_ITEM :
               (data.get(position).getType() == 4) ? TYPE_CONFIRM_BUTTON_ITEM :
               (data.get(position).getType() == 5) ? TYPE_AGREEMENT_ITEM :
                -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder = null;

        if (viewType == TYPE_PRODUCT_ITEM) {
            view = inflater.inflate(R.layout.item_list_products_in_order, parent, false);
            holder = new MyViewHolder(view);
        } else if (viewType == TYPE_TOTALS_ITEM) {
            view = inflater.inflate(R.layout.item_list_products_in_order_totals, parent, false);
            holder = new TotalsHolder(view);
        } else if (viewType == TYPE_PAYMENT_INFO_ITEM) {
            view = inflater.inflate(R.layout.item_list_products_in_order_payment_information, parent, false);
            holder = new PaymentInfoHolder(view);
        } else if (viewType == TYPE_CONFIRM_BUTTON_ITEM) {
            view = inflater.inflate(R.layout.item_list_products_in_order_finish_shopping, parent, false);
            holder = new ConfirmButtonHolder(view);
        } else if (viewType == TYPE_AGREEMENT_ITEM) {
            view = inflater.inflate(R.layout.item_list_products_in_order_agreements, parent, false);
            holder = new AgreementHolder(view);
        }

        return holder;
    }

    public void setConfirmClickListener(ConfirmClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setAgreementsClickListener(AgreementsClickListener agreementsClickListener){
        this.agreementsClickListener = agreementsClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            MyViewHolder myViewHolder = (MyViewHolder)holder;
            // Four fixed phrases are removed case-insensitively wherever they occur in the name,
            // and the surrounding text, spaces included, is kept as is.
            String originalProductName = data.get(position).getProductName().replaceAll("(?i)vendora erkek", "");
            originalProductName = originalProductName.replaceAll("(?i)vendora bayan","");
            originalProductName = originalProductName.replaceAll("(?i)brandix erkek","");
            originalProductName = originalProductName.replaceAll("(?i)vendora unisex","");

            myViewHolder.productName.setText(originalProductName);
            myViewHolder.productOption.setText(data.get(position).getProductOption());
            myViewHolder.productCode.setText(data.get(position).getProductCode());
            myViewHolder.quantity.setText(String.valueOf(data.get(position).getQuantity()));
            myViewHolder.price.setText(data.get(position).getPrice());
            myViewHolder.total.setText(data.get(position).getTotal());
        } else if(holder instanceof TotalsHolder) {
            TotalsHolder totalsHolder = (TotalsHolder)holder;
            // Totals rows reuse the entry's product-name field as the label and its product-code
            // field as the value.
            totalsHolder.totalsName.setText(data.get(position).getProductName());
            totalsHolder.totalsValue.setText(data.get(position).getProductCode());
        } else if(holder instanceof PaymentInfoHolder) {
            PaymentInfoHolder paymentInfoHolder = (PaymentInfoHolder)holder;

            // Payment rows carry their whole text in the product-name field; escaped line breaks
            // are turned into real ones and "&nbsp;" into spaces before the text is split.
            String prettyHTML = unescape(data.get(position).getProductName());
            prettyHTML = prettyHTML.replace("&nbsp;", " ");

            // Splits on the platform line separator, which is "\n" on Android; the first line
            // becomes the upper-cased title and the second the subtitle, so the text needs at
            // least two lines or reading index 1 throws. Every later line joins the body followed
            // by "\n", and "<br />" is then removed, so "Bank\nBranch A\nAccount 1<br />" gives
            // title "BANK", subtitle "Branch A" and body "Account 1\n".
            String[] paymentInfoList = prettyHTML.split(System.getProperty("line.separator"));

            paymentInfoHolder.title.setText(paymentInfoList[0].toUpperCase());
            paymentInfoHolder.subtitle.setText(paymentInfoList[1]);

            String bodyText = "";
            for(int i = 2; i < paymentInfoList.length; i++) {
                bodyText += paymentInfoList[i] + "\n";
            }

            bodyText = bodyText.replace("<br />", "");

            paymentInfoHolder.text.setText(bodyText);
        }
    }

    // Turns literal "\n" sequences into real line breaks
    private String unescape(String description) {
        // The regex matches a backslash followed by n, and in the replacement the backslash
        // escapes the real newline character that follows it.
        return description.replaceAll("\\\\n", "\\\n");
    }

    // Callback for the confirm button
    public static interface ConfirmClickListener{
        public void confirmClicked();
    }

    /**
     * Receives taps on the two linked phrases of the agreement text, one method per phrase.
     */
    public static interface AgreementsClickListener{
        public void infoFormClicked();

        public void sellingAgreementClicked();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isAgreementsChecked() {
        return isAgreementsChecked;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView productName;
        TextView productOption;
        TextView productCode;
        TextView quantity;
        TextView price;
        TextView total;

        MyViewHolder(View itemView) {
            super(itemView);
            productName = (TextView) itemView.findViewById(R.id.tvPrevOrderProductName);
            productOption = (TextView) itemView.findViewById(R.id.tvPrevOrderProductOption);
            productCode = (TextView) itemView.findViewById(R.id.tvPrevOrderProductCode);
            quantity = (TextView) itemView.findViewById(R.id.tvPrevOrderProductQuantity);
            price = (TextView) itemView.findViewById(R.id.tvPrevOrderProductPrice);
            total = (TextView) itemView.findViewById(R.id.tvPrevOrderProductTotal);
        }
    }

    class TotalsHolder extends RecyclerView.ViewHolder {
        TextView totalsName;
        TextView totalsValue;

        TotalsHolder(View itemView) {
            super(itemView);
            totalsName = (TextView) itemView.findViewById(R.id.tvProductsInOrderTotalsName);
            totalsValue = (TextView) itemView.findViewById(R.id.tvProductsInOrderTotalsValue);
        }
    }

    class PaymentInfoHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        TextView text;

        PaymentInfoHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvPaymentInformationTitle);
            subtitle = (TextView) itemView.findViewById(R.id.tvPaymentInformationSubTitle);
            text = (TextView) itemView.findViewById(R.id.tvPaymentInformationText);
        }
    }

    /**
     * Fires confirmClicked only when the click comes from the confirm button and a listener has
     * been set; this row has no per-item binding.
     */
    class ConfirmButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FButton confirm;

        ConfirmButtonHolder(View itemView) {
            super(itemView);
            confirm = (FButton) itemView.findViewById(R.id.btProductsInOrderFinishShopping);
            confirm.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == confirm && clickListener != null) {
                clickListener.confirmClicked();
            }
        }
    }
    class AgreementHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView text;

        AgreementHolder(View itemView) {
            super(itemView);

            checkBox = (CheckBox) itemView.findViewById(R.id.cbAgreements);
            text = (TextView) itemView.findViewById(R.id.tvInfoForm);

            // The spans below use fixed character offsets into this string resource, so every
            // translation must keep its two link phrases at characters 0 to 22 and 27 to 52, and
            // the text must be at least 52 characters long for setSpan to accept the ranges.
            SpannableString ss = new SpannableString(ctx.getString(R.string.strAgreeTermsAndConditions));

            ClickableSpan infoForm = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (agreementsClickListener != null)
                        agreementsClickListener.infoFormClicked();
                }
            };

            ClickableSpan sellingAgreement = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (agreementsClickListener != null)
                        agreementsClickListener.sellingAgreementClicked();
                }
            };

            // Underline and link the two agreement parts of the text
            ss.setSpan(new UnderlineSpan(), 0, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new UnderlineSpan(), 27, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(infoForm, 0, 22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(sellingAgreement, 27, 52, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(ss);
            // LinkMovementMethod routes touches on the TextView to the ClickableSpans; without it
            // the two phrases would not respond to taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is only stored here and pushed nowhere; callers read it through
                    // isAgreementsChecked().
                    isAgreementsChecked = isChecked;
                }
            });
        }

    }

}
