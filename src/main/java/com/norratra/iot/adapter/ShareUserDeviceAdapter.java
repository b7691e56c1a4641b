/*
 * Lists the users a device is shared with, each followed by their shared devices, as two row kinds
 * in one RecyclerView. A multi-type delegate maps each item's own view type to the user layout or
 * the device layout, and bindItem casts the item to the class that kind implies. An edit-mode
 * flag, changed through setEditMode, swaps each user row's expand indicator for a delete button.
 */
package com.norratra.iot.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.norratra.iot.R;
import com.norratra.iot.entity.DeviceInfos;
import com.norratra.iot.entity.IViewType;
import com.norratra.iot.entity.ShareUserInfo;

import java.util.List;

public class ShareUserDeviceAdapter extends BaseQuickAdapter<IViewType,BaseViewHolder>{

    /**
     * These are the view types that items return from getViewType. Each is registered to its
     * layout in the constructor, and bindItem switches on them.
     */
    public final static int ITEM_TYPE_USER = 0;
    public final static int ITEM_TYPE_DEVICE = 1;
    private boolean editMode;

    public ShareUserDeviceAdapter(List<IViewType> data) {
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<IViewType>() {
            @Override
            protected int getItemType(IViewType iViewType) {
                return typeOf(iViewType);
            }
            protected int typeOf(IViewType iViewType) {
                return iViewType.getViewType();
            }
        });

        getMultiTypeDelegate().registerItemType(ITEM_TYPE_USER, R.layout.item_share_user)
                .registerItemType(ITEM_TYPE_DEVICE, R.layout.item_share_device);
    }

    public void setEditMode(boolean mode){
        editMode = mode;

        // Redraws every row so that each user row shows or hides its delete button for the new
        // mode.
        notifyDataSetChanged();
    }

    public boolean isEditMode(){
        return editMode;
    }

    @Override
    protected void convert(BaseViewHolder viewHolder, IViewType iViewType) {
        bindItem(viewHolder, iViewType);
    }

    protected void bindItem(BaseViewHolder viewHolder, IViewType iViewType){
        switch (viewHolder.getItemViewType()){
            case ITEM_TYPE_USER:
                // This cast holds only if every item reporting the user type is a ShareUserInfo;
                // any other item throws ClassCastException.
                ShareUserInfo userInfo = (ShareUserInfo) iViewType;

                Context context = viewHolder.itemView.getContext();
                // In edit mode the delete button shows and the indicator becomes invisible but
                // keeps its place; outside edit mode it is the reverse. The count string is filled
                // with the user's shared-device count.
                viewHolder.setText(R.id.userName,userInfo.getNickname())
                        .setText(R.id.shareDeviceCount, context.getString(R.string.device_share_count,userInfo.getDeviceShareCount()))
                        .setGone(R.id.delete, editMode)
                        .setVisible(R.id.indicator,!editMode)
                        .addOnClickListener(R.id.delete);

                ImageView indicatorView = viewHolder.getView(R.id.indicator);
                // The indicator is turned 90 degrees while the user's entry is on and set back to
                // 0 otherwise. Both cases set the rotation, so a recycled row is reset.
                if(userInfo.isOn()){
                    indicatorView.setRotation(90);
                }else{
                    indicatorView.setRotation(0);
                }

                // The image field is decoded as Base64 bytes, not fetched. A null or empty value
                // clears the picture, so a recycled row does not show another user's.
                if(userInfo.getImageUrl()!=null && !userInfo.getImageUrl().isEmpty()){
                    byte[] bytes = Base64.decode(userInfo.getImageUrl(), Base64.DEFAULT);
                    ImageView imgView = viewHolder.getView(R.id.userPic);
                    // Using the current uptime as the signature gives every bind a new cache key.
                    // Glide therefore decodes the bytes again instead of reusing an earlier cached
                    // result.
                    RequestOptions options = new RequestOptions().circleCrop()
                            .signature(new ObjectKey(SystemClock.uptimeMillis()));
                    Glide.with(imgView).load(bytes).apply(options).into(imgView);
                }else{
                    viewHolder.setImageResource(R.id.userPic, 0);
                }
                break;
            case ITEM_TYPE_DEVICE:
                // This cast holds only if every item reporting the device type is a DeviceInfos.
                DeviceInfos deviceInfos = (DeviceInfos) iViewType;
                viewHolder.setText(R.id.deviceName,deviceInfos.getCustomName()).addOnClickListener(R.id.delete);
                break;
            default:
                break;
        }
    }
}
