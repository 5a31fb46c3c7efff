/*
 * Supplies a list of bitmaps to an AdapterView as image cells. A non-null bitmap is shown with a
 * remove icon; a null entry shows a placeholder background with no icon. Inflated cells are reused
 * through a ViewHolder kept in each view's tag. Tapping a remove icon reports the cell's position
 * to the ImagesListener given to setOnClickListener, and the adapter itself never changes the
 * list.
 */
package com.welreria.library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;

@SuppressLint("ViewHolder")
public class ImagesAdapter extends BaseAdapter
{
    /**
     * Holds the caller's list exactly as passed in; it may be null.
     */
    private ArrayList<Bitmap> list;
    private final Context mContext;
    private ImagesListener onClickListener;

    public ImagesAdapter(Context context, ArrayList<Bitmap> list)
    {
        mContext = context;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        // A null list counts as zero items.
        if(list != null)
            return list.size();
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end return null instead of throwing.
        if(list != null && position < list.size())
            return list.get(position);
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Inflates only when there is no view to reuse, so fonts are overridden once per new cell.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.cell_images, null);
            CustomImageView image = (CustomImageView) convertView.findViewById(R.id.iv_image);
            ImageView removeImage = (ImageView) convertView.findViewById(R.id.iv_remove_image);
            LinearLayout imageBg = (LinearLayout) convertView.findViewById(R.id.image_bg);
            holder = new ViewHolder(image, removeImage, imageBg);
            convertView.setTag(holder);
            FontManager.overrideFonts(convertView);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The framework only asks for positions below getCount, so list is non-null here.
        Bitmap bitmap = list.get(position);
        // For example, a list [bitmap, null] shows the photo with a remove icon in cell 0 and the
        // placeholder without the icon in cell 1.
        if(bitmap != null)
        {
            holder.image.setImageBitmap(bitmap);
            holder.removeImage.setVisibility(View.VISIBLE);
            holder.imageBg.setVisibility(View.GONE);
        }
        else
        {
            holder.image.setImageResource(R.drawable.bg_image_adapter);
            holder.removeImage.setVisibility(View.GONE);
            holder.imageBg.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind so that a reused cell reports its current position,
        // not the position it was first inflated for.
        holder.removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDeleteClick(position);
            }
        });

        return convertView;
    }

    public void setOnClickListener(ImagesListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    private void notifyDeleteClick(int position)
    {
        // With no listener set, the tap is ignored.
        if(onClickListener != null)
            onClickListener.onRemoveClick(this, position);
    }

    /**
     * Keeps the three child views so that reused cells skip findViewById.
     */
    public class ViewHolder
    {
        private final CustomImageView image;
        private final ImageView removeImage;
        private final LinearLayout imageBg;

        public ViewHolder(CustomImageView image, ImageView removeImage, LinearLayout imageBg)
        {
            this.image = image;
            this.removeImage = removeImage;
            this.imageBg = imageBg;
        }
    }
}
