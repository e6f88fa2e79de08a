/*
 * Supplies banner pages for a view pager from a list holding drawable ids (Integer) or JSON banner
 * objects. The constructor drops JSON entries whose action is 3 and adds the banner1 drawable when
 * the list ends up empty. getView creates a new ImageView for each page; for JSON entries it
 * decodes the image field as a file path and attaches a click listener. A click posts message 103
 * with the entry's action and url to MainActivity's handler, unless action is 0.
 */
package com.fensatec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fensatec.carkemusi.R;
import com.fensatec.kemusi.MainActivity;
import com.fensatec.utils.ListUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePagerAdapter extends RecyclingPagerAdapter implements View.OnClickListener{

	private Context context;
	/**
	 * The constructor edits the caller's list in place, removing entries and possibly adding the
	 * fallback drawable.
	 */
	private List<Object> imageIdList;
	private int size;
	private boolean isInfiniteLoop;
    private static LayoutInflater inflater=null;
    private JSONObject list;


	public ImagePagerAdapter(Context context, List<Object> imageIdList) {
		this.context = context;
		this.imageIdList = imageIdList;
		this.size = ListUtils.getSize(imageIdList);
		isInfiniteLoop = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        list = new JSONObject();

        for (int i = 0; i < imageIdList.size(); i++) {
            // isInfiniteLoop is still false here, so getPosition(i) is i and the removal hits the
            // entry just checked. i-- rechecks the entry that shifts into slot i.
            if (!(imageIdList.get(getPosition(i)) instanceof Integer)) {
                try {
                    if (((JSONObject)imageIdList.get(getPosition(i))).getInt("action") == 3) {
                        imageIdList.remove(i);
                        i--;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (imageIdList.size() == 0) {
            imageIdList.add(R.drawable.banner1);
        }

        size = ListUtils.getSize(imageIdList);
	}
	
	/**
	 * In loop mode the pager sees Integer.MAX_VALUE pages so it can keep scrolling.
	 */
	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop ? Integer.MAX_VALUE : ListUtils.getSize(imageIdList);
	}

	/**
	 * get the real position in the image list
	 */
	private int getPosition(int position) {
        // Wraps looped positions onto the list; for example, position 7 in a 3-item list maps to
        // 1.
        return isInfiniteLoop ? position % imageIdList.size() : position;
    }
	
	static private class ViewHolder {
		ImageView imageView;
        JSONObject job;
    }

	@Override
	public View getView(int position, View view, ViewGroup container) {
        ViewHolder holder;

        // The recycled view argument is ignored, and each call builds a new ImageView.
        if (imageIdList.get(getPosition(position)) instanceof Integer) {
            holder = new ViewHolder();
            view = holder.imageView = new ImageView(context);
            view.setTag(holder);
            ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setImageResource((Integer) imageIdList.get(getPosition(position)));
        } else {
            try {
                JSONObject job = (JSONObject) imageIdList.get(getPosition(position));
                if (job.getInt("action") == 3) {
                    view = new ImageView(context);
                    ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ((ImageView)view).setImageResource(R.drawable.banner1);
                } else {
                    holder = new ViewHolder();
                    view = holder.imageView = new ImageView(context);
                    view.setTag(holder);
                    ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String img_url = job.getString("image");
                    // decodeFile returns null for an unreadable path, which leaves the page
                    // without an image.
                    Bitmap bitmap = BitmapFactory.decodeFile(img_url);
                    holder.imageView.setImageBitmap(bitmap);
                    // Only JSON pages get this listener and a holder with job set, so onClick
                    // always finds both.
                    holder.imageView.setOnClickListener(this);
                    holder.job = job;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


		return view;
	}

	/**
	 * @return the isInfiniteLoop
	 */
	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	/**
	 * @param isInfiniteLoop the isInfiniteLoop to set
	 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

    @Override
    public void onClick(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        JSONObject job = holder.job;

        try {
            int action = job.getInt("action");
            String url = job.getString("url");
            // Action 0 does nothing on click. Other actions go to MainActivity's handler with the
            // url in obj. The cast throws if context is not a MainActivity.
            if (action != 0) {
                Message msg = new Message();
                msg.what = 103;
                msg.arg1 = action;
                msg.obj = url;
                MainActivity ac = (MainActivity)context;
                ac.handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
