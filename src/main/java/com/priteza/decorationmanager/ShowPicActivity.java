/*
 * Shows one image from the URL in the launching intent's "imgUrl" extra, and tapping the delete
 * icon closes the activity. AsyncImageLoader supplies the bitmap either as its return value or
 * later through its callback, and both paths set it on the TouchImageView.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.priteza.util.AsyncImageLoader;
import com.priteza.util.ImageUtil;
import com.priteza.util.TouchImageView;

public class ShowPicActivity extends Activity {
	private TouchImageView imgTaskPic;
	private ImageView imgDel;
	private String imgUrl = "";
	private AsyncImageLoader mAsyncImageLoader;

    
    @Override    
    protected void onCreate(Bundle savedInstanceState) {            
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_show_pic);            
        // Replaces the empty default, and getStringExtra yields null when the extra is missing.
        imgUrl = getIntent().getStringExtra("imgUrl");            
        mAsyncImageLoader = new AsyncImageLoader(getApplicationContext());            
        initView();                
    }         
	private void initView() {

		imgTaskPic = (TouchImageView)findViewById(R.id.imgTaskPic);
		imgDel =  (ImageView)findViewById(R.id.imgDel);
		imgDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});                
		// The image is set both from the return value below and inside the callback, because
		// either one may be the path that carries the bitmap.
		Bitmap bitmap =  mAsyncImageLoader.loadBitmap(imgUrl, ImageUtil.getSavePath(this, ""), 0, new AsyncImageLoader.ImageCallback() {                
		
			public void imageLoaded(Object imageDrawable, String imageUrl, int position) {                
				System.out.println("imageDrawable=" + imageDrawable);                
				// The loader hands over a plain Object, so it is null-checked and cast to Bitmap
				// before use.
				if (imageDrawable != null) {                        
					imgTaskPic.setImageBitmap((Bitmap)imageDrawable);                
				}                            
			}              
			
			}, null); // 已缓存的图片直接返回                
		if (bitmap != null) {      
			imgTaskPic.setImageBitmap(bitmap);
		}       
   
	}        
	
}
