/*
 * Lists the buyer's shipping addresses and handles the row actions: marking an address as default,
 * editing it and deleting it. The adapter itself is the click and checked-change listener for
 * every row. Each row tags its checkbox and buttons with its address, so the shared handlers know
 * which one was touched. Edit and delete first ask for confirmation, then either open the edit
 * screen or call the server. Outcomes go to the registered OnOperateSuccessListener, if one is
 * set, which is left to update the data.
 */
package com.almezo.anz.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.almezo.android.library.base.BaseObjectAdapter;
import com.almezo.android.library.network.ResponseCallBack;
import com.almezo.android.library.network.VolleyErrorHelper;
import com.almezo.android.library.utils.AlertUtil;
import com.almezo.anz.android.Config;
import com.almezo.anz.android.R;
import com.almezo.anz.android.activity.AddressEditActivity;
import com.almezo.anz.android.api.UserApi;
import com.almezo.anz.android.model.BuyerAddressEntity;
import com.almezo.anz.android.tools.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddressAdapter extends BaseObjectAdapter implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Optional; while unset, successful operations are not reported anywhere.
     */
    private OnOperateSuccessListener mOnOperateSuccessListener;

    public ShippingAddressAdapter(Context context, ArrayList<BuyerAddressEntity> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_list_address_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.setValues((BuyerAddressEntity) getItem(position), position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Views without a tag, and ids other than edit and delete, are ignored.
        Object object = v.getTag();

        if (object != null) {
            BuyerAddressEntity buyerAddressEntity = (BuyerAddressEntity) object;

            switch (v.getId()) {
                case R.id.list_address_item_edit:
                    onEditClick(buyerAddressEntity);
                    break;

                case R.id.list_address_item_delete:
                    onDeleteClick(buyerAddressEntity);
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // Checking an address sends it to the server as the new default. Unchecking makes no call
        // and reports success at once.
        final BuyerAddressEntity  object = (BuyerAddressEntity) buttonView.getTag();
        if(isChecked){
        	UserApi.setDefaultAddress(mContext, object.getId(), new ResponseCallBack<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// Any response reaching this callback counts as success; the body is not
					// inspected.
					if (mOnOperateSuccessListener != null) {
                        mOnOperateSuccessListener.onOperateSuccess(object);
                    }
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					String msg = VolleyErrorHelper.getMessage(error);
	                AlertUtil.showToast(mContext, msg);
	                // The server kept its default, so the box is unchecked again.
	                buttonView.setChecked(false);
				}
			});
        }else{
        	 if (mOnOperateSuccessListener != null) {
                 mOnOperateSuccessListener.onOperateSuccess(object);
             }
        }
        
    }

    public void onEditClick(final BuyerAddressEntity object) {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.address_dialog_msg_edit)
                .setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle data = new Bundle();
                        // The edit screen receives the whole address under the key "address_info".
                        data.putSerializable("address_info", object);

                        // 跳转到新增或编辑页面
                        Utils.redirectAndPrameter(mContext, AddressEditActivity.class, data);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    public void onDeleteClick(final BuyerAddressEntity object) {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.address_dialog_msg_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is queued and the dialog closed right away; the outcome
                        // arrives later in these callbacks.
                        UserApi.deleteAddress(mContext, object.getId(), new ResponseCallBack<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									// Only a code equal to STATUS_SUCCESS reports the deletion.
									// Any other code shows the server's message instead.
									if(response.getInt("code")==Config.STATUS_SUCCESS){
										if (mOnOperateSuccessListener != null) {
					                        mOnOperateSuccessListener.onDeleteSuccess(object);
					                    }
									}else{
										AlertUtil.showToast(mContext, response.getString("message"));
									}
								} catch (JSONException e) {
									// A response lacking code or message ends here, with no
									// message to the user and no listener call.
									e.printStackTrace();
								}
								
							}

							@Override
							public void onErrorResponse(VolleyError error) {
								// Network or server failures show a readable message, and the
								// address stays in the list.
								String msg = VolleyErrorHelper.getMessage(error);
				                AlertUtil.showToast(mContext, msg);
							}
						});
                        

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    public void setOnOperateSuccessListener(OnOperateSuccessListener onOperateSuccessListener) {
        mOnOperateSuccessListener = onOperateSuccessListener;
    }

    private class ViewHolder extends BaseObjectAdapter.BaseViewHolder<BuyerAddressEntity> {

        private TextView mName;
        private TextView mPhone;
        private TextView mAddress;
        private CheckBox mCheckBox;
        private TextView mEdit;
        private TextView mDelete;

        public ViewHolder(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.list_address_item_name);
            mPhone = (TextView) view.findViewById(R.id.list_address_item_phone);
            mAddress = (TextView) view.findViewById(R.id.list_address_item_address);
            mCheckBox = (CheckBox) view.findViewById(R.id.list_address_item_default);
            mEdit = (TextView) view.findViewById(R.id.list_address_item_edit);
            mDelete = (TextView) view.findViewById(R.id.list_address_item_delete);
        }

        @Override
        public void setValues(BuyerAddressEntity object, int position) {
            mName.setText(object.getName());
            mPhone.setText(object.getPhone());
            mAddress.setText(object.getAddress());
            // detach the listener of a recycled row so binding does not count as a user change
            mCheckBox.setOnCheckedChangeListener(null);
            mCheckBox.setChecked(object.isdefault());
            // Tags carry the address to the shared listeners. They are reset on every bind, so a
            // recycled row never points at its previous address.
            mCheckBox.setTag(object);
            mEdit.setTag(object);
            mDelete.setTag(object);
            // Reattached only after setChecked and the tags, so the next change the listener sees
            // is a user's tap on this row's address.
            mCheckBox.setOnCheckedChangeListener(ShippingAddressAdapter.this);
            mEdit.setOnClickListener(ShippingAddressAdapter.this);
            mDelete.setOnClickListener(ShippingAddressAdapter.this);
        }
    }

    public interface OnOperateSuccessListener {
        /**
         * Called after the server accepts a new default, or right after an uncheck that made no
         * server call.
         */
        public void onOperateSuccess(BuyerAddressEntity object);

        /**
         * Called only once the server confirms a deletion; the adapter does not remove the row
         * itself.
         */
        public void onDeleteSuccess(BuyerAddressEntity object);
    }
}
