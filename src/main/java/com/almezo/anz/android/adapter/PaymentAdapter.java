/*
 * Feeds an expandable list of payment methods. Each group row is a SellerPay from the given list,
 * and its child rows are the PayBank entries from that SellerPay's bank list. Group and child
 * views are inflated once, then reused through a holder kept in the view's tag, and every field is
 * refilled on each bind. Which rows show their selection marker is read from two maps that this
 * class only reads. Callers fill them through the two getters and must refresh the list to see a
 * change.
 */
package com.almezo.anz.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almezo.anz.android.R;
import com.almezo.anz.android.model.PayBank;
import com.almezo.anz.android.model.SellerPay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference as passed in; a null list yields no groups.
     */
    private List<SellerPay> datas;
    private Context mContext;
    /**
     * Selection flags per payment method, looked up by the SellerPay object itself. A missing
     * entry counts as not selected, and nothing in this class writes to it.
     */
    private Map<SellerPay,Boolean> stateMapGroup = new HashMap<SellerPay,Boolean>();
    /**
     * Selection flags per bank account, read by getChildView the same way as the group map.
     */
    private Map<PayBank,Boolean> stateMapChild = new HashMap<PayBank,Boolean>();

    public PaymentAdapter(Context context, List<SellerPay> datas) {
        mContext = context;
        this.datas = datas;
    }

    @Override
    public int getGroupCount() {
        return (datas==null) ? 0 : datas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null method or a null bank list gives zero children, so such a group expands to
        // nothing.
        SellerPay sp = datas.get(groupPosition);
        if (sp!=null) {
            List<PayBank> banks = sp.getPayBankLists();
            if (banks!=null) {
                return banks.size();
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return datas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No null checks here, so it relies on getChildrenCount having reported a child at this
        // position.
        return datas.get(groupPosition).getPayBankLists().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id; for example, group 2 and child 3 give 2*100+3 = 203.
        // Ids stay distinct only while every group has fewer than 100 children.
        return groupPosition*100+childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are built from positions, so they change whenever the data shifts and cannot be
        // declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

    	ViewHolderGroup vhg;
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_list_payment_item1, parent,false);
            vhg = new ViewHolderGroup();
            vhg.item_iv_payment = (ImageView) convertView.findViewById(R.id.item_iv_payment);
            vhg.item_tv_payment_name = (TextView) convertView.findViewById(R.id.item_tv_payment_name);
            vhg.item_tv_payment_desc = (TextView) convertView.findViewById(R.id.item_tv_payment_desc);
            vhg.item_rb_payment = (ImageView) convertView.findViewById(R.id.item_rb_payment);
            convertView.setTag(vhg);
        } else {
            vhg = (ViewHolderGroup) convertView.getTag();
        }
        SellerPay sellerPay = (SellerPay) getGroup(groupPosition);
        String payName = sellerPay.getPayName();
        vhg.item_tv_payment_name.setText(payName);
        vhg.item_tv_payment_desc.setText(sellerPay.getDetail());
        // Spaces are stripped before matching, and the first keyword that matches wins, in this
        // order. A name that matches none, or a null one, gets the layout's icon, as a new row.
        if (payName!=null && payName.replaceAll(" ", "").contains("银行")) {
        	vhg.item_iv_payment.setImageResource(R.drawable.payment1);
        } else if (payName!=null && payName.replaceAll(" ", "").contains("货到")) {
        	vhg.item_iv_payment.setImageResource(R.drawable.payment2);
        } else if (payName!=null && payName.replaceAll(" ", "").contains("赊账")) {
        	vhg.item_iv_payment.setImageResource(R.drawable.payment3);
        } else if (payName!=null && payName.replaceAll(" ", "").contains("在线")) {
        	vhg.item_iv_payment.setImageResource(R.drawable.payment4);
        } else {
        	// The fallback uses the same icon as the first keyword. Every branch sets an icon, so
        	// a reused row never keeps the previous one.
        	vhg.item_iv_payment.setImageResource(R.drawable.payment1);
        }
        
        // A missing entry or false hides the marker. INVISIBLE rather than GONE keeps its space,
        // so the row text does not shift when the selection changes.
        boolean selected = (stateMapGroup.get(sellerPay)!=null && stateMapGroup.get(sellerPay));
        vhg.item_rb_payment.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    	ViewHolderChild vhc;
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_list_payment_item2, parent,false);
            vhc = new ViewHolderChild();
            vhc.item_iv = (ImageView) convertView.findViewById(R.id.item_iv);
            vhc.item_tv_addr = (TextView) convertView.findViewById(R.id.item_tv_addr);
            vhc.item_tv_name = (TextView) convertView.findViewById(R.id.item_tv_name);
            vhc.item_tv_account = (TextView) convertView.findViewById(R.id.item_tv_account);
            vhc.item_tv_bank = (TextView) convertView.findViewById(R.id.item_tv_bank);
            convertView.setTag(vhc);
        } else {
            vhc = (ViewHolderChild) convertView.getTag();
        }

        PayBank pb = (PayBank) getChild(groupPosition, childPosition);
        vhc.item_tv_bank.setText(pb.getName());
        // Each detail gets a fixed label prefix. A null field is appended as the text "null" by
        // string concatenation.
        vhc.item_tv_name.setText("户    名："+pb.getAccountName());
        vhc.item_tv_account.setText("账    号："+pb.getAccountNum());
        vhc.item_tv_addr.setText("开户行："+pb.getAccountAddress());
        boolean selected = (stateMapChild.get(pb)!=null && stateMapChild.get(pb));
        vhc.item_iv.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on bank rows reach the list's child click listener.
        return true;
    }

    class ViewHolderGroup {
        public ImageView item_iv_payment;
        public TextView item_tv_payment_name;
        public TextView item_tv_payment_desc;
        public ImageView item_rb_payment;
    }

    class ViewHolderChild {
        public TextView item_tv_bank;
        public TextView item_tv_name;
        public TextView item_tv_account;
        public TextView item_tv_addr;
        public ImageView item_iv;
    }

    /**
     * Returns the live map rather than a copy, so flags set by callers are what getChildView reads
     * on the next bind.
     */
    public Map<PayBank, Boolean> getStateMapChild() {
		return stateMapChild;
	}

	public Map<SellerPay,Boolean> getStateMapGroup() {
        return stateMapGroup;
    }
}
