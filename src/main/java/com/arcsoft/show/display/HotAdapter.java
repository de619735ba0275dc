/*
 * Binds a list of PhotoInfo to square cells that show a thumbnail and a vote count. Cells are
 * inflated once and reused. getView tags each cell with its position and its image with the
 * thumbnail URL on every bind, so the click listener reports the right index and a late image load
 * can tell whether the cell still shows that photo. Thumbnails come from a RemoteImageCache set by
 * the caller: a cached bitmap shows at once, and otherwise a colour from ColorRandom fills the
 * cell until the cache's listener delivers the image.
 */
package com.arcsoft.show.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.show.Common;
import com.arcsoft.show.R;
import com.arcsoft.show.cache.ImageCacheListener;
import com.arcsoft.show.cache.ImageInfo;
import com.arcsoft.show.cache.RemoteImageCache;
import com.arcsoft.show.server.data.PhotoInfo;
import com.arcsoft.show.utils.MD5Utils;

import java.util.List;

public class HotAdapter extends BaseAdapter {
    private List<PhotoInfo> mData;
    private LayoutInflater mInflater;
    private OnPhotoSelectListener mListener;
    private Context mContext;
    private RemoteImageCache mRemoteImageCache;
    private ColorRandom mColor = new ColorRandom();

    public HotAdapter(Context context, List<PhotoInfo> list, OnPhotoSelectListener listener) {
        mContext = context;
        mData = list;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list without redrawing, so callers must call notifyDataSetChanged afterwards.
     */
    public void setData(List<PhotoInfo> list) {
        mData = list;
    }

    public void setRemoteImageCache(RemoteImageCache remoteImageCache) {
        mRemoteImageCache = remoteImageCache;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent);
        }

        // Set on every bind, because a reused cell may now stand at another position.
        convertView.setTag(position);
        PhotoInfo pi = mData.get(position);
        ImageView photo = (ImageView) convertView.findViewById(R.id.photo);
        // The URL tag lets the load listener ignore a bitmap for a photo this cell no longer
        // shows.
        photo.setTag(pi.getPicthumb());
        TextView count = (TextView) convertView.findViewById(R.id.count);
        count.setText(pi.getVotenum() + mContext.getString(R.string.piao));
        setImage(photo, pi);

        return convertView;
    }

    private View createView(ViewGroup parent) {
        if (parent == null) {
            return null;
        }

        View view = mInflater.inflate(R.layout.hot_item, parent, false);
        int w = (int) mContext.getResources().getDimension(R.dimen.spacing_hot_photos);
        // The cell side comes from the parent width, the column count and the spacing; when it is
        // 0, the inflated size stays.
        int width = Common.getEntryWidth(parent.getWidth(), Common.COLUMN_HOT_PHOTOS, w);
        if (width != 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = width;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Hot photos are reported as stream photos with no own-photo list, at the
                    // position tagged in getView.
                    mListener.onPhotoSelected(false, null, mData, (Integer) v.getTag());
                }
            }
        });

        return view;
    }

    private void setImage(final ImageView v, PhotoInfo pi) {
        if (v == null || pi == null) {
            return;
        }
        // A recycled cell drops the previous photo's bitmap, also when nothing is loaded for it.
        v.setImageDrawable(null);

        if (mRemoteImageCache == null) {
            return;
        }

        String picthumb = pi.getPicthumb();
        if (picthumb == null || picthumb.length() == 0) {
            return;
        }

        // The cache key is the MD5 of the thumbnail URL.
        String id = MD5Utils.getMD5(picthumb.getBytes());
        if (id == null || id.length() == 0) {
            return;
        }

        ImageInfo ii = new ImageInfo();
        ii.setId(id);
        ii.setImageUrl(picthumb);
        ii.setFormat(Bitmap.CompressFormat.JPEG);
        ii.setQuality(80);
        ii.setSample(false);
        ii.setListener(new ImageCacheListener() {
            public void onSuccess(ImageInfo imageInfo, Bitmap bitmap) {
                // Drops the bitmap if the view has been rebound to another URL in the meantime.
                if (v != null && v.getTag() != null
                        && ((String) v.getTag()).equals(imageInfo.getImageUrl())) {
                    v.setImageBitmap(bitmap);
                }
            }
        });

        Bitmap bit = mRemoteImageCache.getImage(ii);
        if (bit == null) {
            ColorDrawable cb = new ColorDrawable(mColor.getColor());
            v.setImageDrawable(cb);
        } else {
            v.setImageBitmap(bit);
        }
    }
}
