/*
 * Lets a worker enter a search keyword and send it back to the calling screen, or close the screen
 * without a result by tapping the outer area.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteza.decorationmanager.R;

/**
 * 
 * 搜索界面
 * */
public class SearchActivity extends Activity {

	private TextView vtSearch;
	private RelativeLayout relativeOut;
	private String keyword;
	private TextView tvKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_worker_search);
		initView();
	}

	private void initView() {
		vtSearch = (TextView) findViewById(R.id.vtSearch);
		tvKeyword = (TextView) findViewById(R.id.tvKeyword);
		relativeOut = (RelativeLayout) findViewById(R.id.relativeOut);
		// One listener class serves both views and chooses its action by view id.
		vtSearch.setOnClickListener(new MyOnClickListener());
		relativeOut.setOnClickListener(new MyOnClickListener());
	}

	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.vtSearch:
				keyword = tvKeyword.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("keyword", keyword);
				// The caller has to check for result code 99 and read the "keyword" extra; the
				// text is sent as typed, with no check for empty input.
				SearchActivity.this.setResult(99, intent);
				SearchActivity.this.finish();
				break;
			case R.id.relativeOut:
				// Closes without setResult, so the caller receives RESULT_CANCELED and no data.
				SearchActivity.this.finish();
				break;
			}
		}

	}
}
