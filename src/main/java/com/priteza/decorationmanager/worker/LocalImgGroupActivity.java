/*
 * Groups every local image by the name of its parent folder and shows one grid cell per folder,
 * with a cover thumbnail and an image count. Tapping a cell opens SelectImgActivity with that
 * folder's images and the "imgCount" extra passed in. When that screen returns RESULT_OK with
 * "selectImgs", this activity relays the same list to its own caller and finishes. Thumbnails load
 * per cell in AsynImgGroupTask. Each cell's ImageView carries the id of its latest requested cover
 * as a tag, so a recycled cell only shows the bitmap it last asked for.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.priteza.bean.FileInfo;
import com.priteza.bean.ImageInfo;
import com.priteza.bean.ImgGroupInfo;
import com.priteza.decorationmanager.R;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.ImageUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LocalImgGroupActivity extends Activity
{
	/**
	 * This request code marks results coming back from SelectImgActivity.
	 */
	private static final int CHOSE_PIC = 490;
	private static final int IS_NEW = 1005;
	private static final int IS_EDIT = 1006;

	private GridView imgGroupGridView;
	private LocalImgGroupAdapter adapter;
	private ImageView img_back;
	private TextView tvTitle;
	private String tab = "ImgActivity";
	
	private ArrayList<ImgGroupInfo> imgGroupInfos = new ArrayList<ImgGroupInfo>();
	/**
	 * Holds the folder names already turned into groups, so a new name can be told from a known
	 * one without scanning the list.
	 */
	private HashSet<String> imgGroupSet = new HashSet<String>();

	private int chosenSize;
	private int enterStatue;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_img);
		chosenSize = this.getIntent().getIntExtra("imgCount", 0);
		
		initView();

	}

	private void initView()
	{
		img_back = (ImageView) findViewById(R.id.imgBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgGroupGridView = (GridView) findViewById(R.id.localImg_grid);

		// All local images are queried right here in initView, before the grid is built.
		List<ImageInfo> imgInfos = ImageUtil
				.getAllLocalImages(LocalImgGroupActivity.this);

		for (ImageInfo info : imgInfos)
		{
			File filePath = new File(info.getFilePath());
			// Groups are keyed by folder name alone. For example, /a/Camera/x.jpg and
			// /b/Camera/y.jpg both land in one group "Camera" with a count of 2.
			String groupName = filePath.getParentFile().getName();
			
			if (imgGroupSet.contains(groupName))
			{
				// Because the set keeps names unique, this scan matches exactly one group and
				// appends the image to it.
				for (int i = 0; i < imgGroupInfos.size(); i++)
				{
					ImgGroupInfo tInfo = imgGroupInfos.get(i);
					if (tInfo.getGroupName().equals(groupName))
					{
						tInfo.getImgInfos().add(info);
					}
				}
			}else
			{
				// A group is only created together with its first image, so every group holds at
				// least one image. getView relies on this to pick a cover.
				ImgGroupInfo groupInfo = new ImgGroupInfo();
				
				groupInfo.setGroupName(groupName);
				groupInfo.setImgInfos(new ArrayList<ImageInfo>());
				groupInfo.getImgInfos().add(info);
				
				imgGroupSet.add(groupName);
				imgGroupInfos.add(groupInfo);
				Log.i(tab, "新建group");
			}
		}
		
		img_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LocalImgGroupActivity.this.finish();
			}
		});
		tvTitle.setText("本地相册");
		imgGroupGridView.setNumColumns(2);
		imgGroupGridView.setHorizontalSpacing(10);
		imgGroupGridView.setVerticalSpacing(10);
		adapter = new LocalImgGroupAdapter(imgGroupInfos);
		imgGroupGridView.setAdapter(adapter);
		
		showGridViewAnimation(imgGroupGridView);
		
		imgGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent intent = new Intent(LocalImgGroupActivity.this,SelectImgActivity.class);
				// The folder's image list is passed as a Serializable extra, together with the
				// count of images already chosen.
				intent.putExtra("ImgInfos", (Serializable) imgGroupInfos.get(position).getImgInfos());
				intent.putExtra("imgCount", chosenSize);
				startActivityForResult(intent, CHOSE_PIC);
			}
		});
	}
	
	/**
	 * 设置gridView动画
	 * 
	 * @param grid_anim
	 */
	private void showGridViewAnimation(View grid_anim)
	{
		// The set shares one interpolator across its animations. It fades from 30% to full opacity
		// over 500 ms and scales from 10% to full size around the centre over 600 ms. Both
		// animations hold their end state.
		AnimationSet set = new AnimationSet(true);
		Animation alpha = new AlphaAnimation(0.3f, 1.0f);
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		set.addAnimation(alpha);

		Animation scale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(600);
		scale.setFillAfter(true);
		set.addAnimation(scale);

		// setAnimation schedules the set to start when the grid is next drawn instead of starting
		// it at once.
		grid_anim.setAnimation(set);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancel, or a result without data, leaves this screen open so the user can pick another
		// folder.
		if (requestCode == CHOSE_PIC && resultCode == RESULT_OK)
		{
			if (data != null)
			{
				ArrayList<FileInfo> localImgPaths = (ArrayList<FileInfo>) data
						.getSerializableExtra("selectImgs");
				
				Intent intent = new Intent();
				// The selection is passed back under the same "selectImgs" key it arrived with.
				intent.putExtra("selectImgs", localImgPaths);
				LocalImgGroupActivity.this.setResult(RESULT_OK, intent);
				LocalImgGroupActivity.this.finish();
			}
		}
	}
	
	private class LocalImgGroupAdapter extends BaseAdapter
	{
		private ArrayList<ImgGroupInfo> infos;
		private AsyncImageLoaderThumbnails imgLoader;
		
		public LocalImgGroupAdapter(ArrayList<ImgGroupInfo> infos)
		{
			// The list is cloned only shallowly. Later additions to imgGroupInfos do not reach the
			// adapter, but the group objects themselves are shared.
			this.infos = (ArrayList<ImgGroupInfo>) infos.clone();
			imgLoader = new AsyncImageLoaderThumbnails(
					LocalImgGroupActivity.this);
		}

		@Override
		public int getCount()
		{
			
			return infos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return infos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled cells reuse the view holder stored in the tag, which skips the findViewById
			// lookups.
			ViewHolder viewHolder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(LocalImgGroupActivity.this)
						.inflate(R.layout.item_img_group_grid, null);
				viewHolder = new ViewHolder();
				
				viewHolder.itemImg = (ImageView) convertView
						.findViewById(R.id.item_imgGroup);
				viewHolder.tvGroupName = (TextView) convertView
						.findViewById(R.id.tv_groupName);
				viewHolder.tvGroupCount = (TextView) convertView
						.findViewById(R.id.tv_groupImgCount);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ImgGroupInfo info = infos.get(position);
			viewHolder.tvGroupName.setText(info.getGroupName());
			viewHolder.tvGroupCount.setText("(" + info.getImgInfos().size()
					+ ")");
			// The first image of the group serves as its cover.
			String id = info.getImgInfos().get(0).getId();
			viewHolder.itemImg.setTag(id);// 复用的格子只显示最后请求的封面
			// Every bind starts a new task, even for a recycled cell, and the tag set above
			// decides which result is kept.
			AsynImgGroupTask task =new AsynImgGroupTask(viewHolder.itemImg);
			task.execute(id);
			
			return convertView;
		}
		
		private class ViewHolder
		{
			ImageView itemImg;
			TextView tvGroupName;
			TextView tvGroupCount;
		}
		
		private class AsynImgGroupTask extends AsyncTask<String, Void, Bitmap>
		{
			private WeakReference<ImageView> imgViewReference;
			private String imgId;

			public AsynImgGroupTask(ImageView imageView)
			{
				imgViewReference = new WeakReference<ImageView>(imageView);
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				ImageView imgView = imgViewReference.get();
				// A grey placeholder fills the cell until the bitmap arrives.
				imgView.setImageResource(android.R.color.darker_gray);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			@Override
			protected Bitmap doInBackground(String... params)
			{
				// The id is kept so onPostExecute can compare it with the view's current tag.
				imgId = params[0];

				return imgLoader
						.loadBitmapByCache(imgId);
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				if (imgViewReference != null)
				{
					ImageView view = imgViewReference.get();
					// A late result is dropped if the cell has since been rebound. For example, a
					// cell tagged "12" and then rebound to "40" ignores the bitmap for "12". A
					// cleared weak reference is skipped the same way.
					if (view != null && imgId.equals(view.getTag()))
					{
						view.setImageBitmap(result);
						view.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				}
				super.onPostExecute(result);
			}

		}
	}
	
	
}
