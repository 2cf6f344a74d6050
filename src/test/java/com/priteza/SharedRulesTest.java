/*
 * Checks shared helpers directly, under Robolectric, with no server. The helpers covered are
 * emoticon spans in comment text, the pull-to-refresh list headers and footers, photo encoding,
 * sorting by time, the length limit on typed text, full-width conversion and the thumbnail cache.
 * Each test builds its own inputs, calls the helper and asserts the visible outcome. The two list
 * helpers, laidOut and drag, give the pull-to-refresh views a real size and a real touch gesture.
 */
package com.priteza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.bean.ImageInfo;
import com.priteza.decorationmanager.R;
import com.priteza.face.FaceConversionUtil;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.EtMaxLengthWatcher;
import com.priteza.util.FileUtil;
import com.priteza.util.ImageUtil;
import com.priteza.util.PullToRefreshListView;
import com.priteza.util.PullToRefreshListView_Both;
import com.priteza.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules of the shared classes that the jobs rest on and the jobs' own tests can't reach. */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
	/**
	 * The Robolectric application serves as the Context for every view and helper built here.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void emoticonCodesInACommentBecomePictures() {
		// Holds two bracket codes the emoticon table knows and one it does not, so both the span
		// and the no-span branches run.
		String text = "好[微笑]啊[不存在][发怒]";
		SpannableString shown = FaceConversionUtil.getInstace().getExpressionString(context, text);
		// Spans decorate the text without changing it, so span offsets can be read back against
		// the original string.
		assertEquals(text, shown.toString());
		List<String> pictured = new ArrayList<String>();
		for (ImageSpan span : shown.getSpans(0, shown.length(), ImageSpan.class)) {
			// Each ImageSpan's start and end cut out the code it covers. An unknown code has no
			// span and so never appears here.
			pictured.add(text.substring(shown.getSpanStart(span), shown.getSpanEnd(span)));
		}
		// Span order is not fixed, so the codes are sorted before they are compared with a sorted
		// expected list.
		pictured.sort(null);
		// 已知表情变成图片，未知代码保持文字
		assertEquals(List.of("[发怒]", "[微笑]"), pictured);
	}

	@Test
	public void pullingDownOrUpCallsTheListeners() {
		// Index 0 counts refreshes of the single-direction list, index 1 pull-downs of the two-way
		// list and index 2 its pull-ups.
		int[] calls = new int[3];
		PullToRefreshListView list = laidOut(new PullToRefreshListView(context));
		list.setonRefreshListener(() -> calls[0]++);
		// A 10 px drag stays below the pull threshold, so the listener must not fire.
		drag(list, 100, 110);	// 拉得不够远
		assertEquals(0, calls[0]);
		drag(list, 0, 3000);
		assertEquals(1, calls[0]);
		assertEquals("正在刷新...", tips(list, R.id.head_tipsTextView));
		list.onRefreshComplete();
		assertEquals("下拉刷新", tips(list, R.id.head_tipsTextView));

		PullToRefreshListView_Both both = laidOut(new PullToRefreshListView_Both(context));
		both.setOnRefreshListener(() -> calls[1]++, () -> calls[2]++);
		drag(both, 0, 3000);
		// The 3000 px pull-down on the two-way list fires only its first listener.
		assertArrayEquals(new int[] { 1, 1, 0 }, calls);
		both.onRefreshComplete();
		// Dragging from 3000 up to 0 is the pull-up gesture. It fires the second listener once the
		// earlier refresh has been completed.
		drag(both, 3000, 0);
		assertArrayEquals(new int[] { 1, 1, 1 }, calls);
		// After a pull-up the footer shows the loading text while the header has returned to its
		// idle text.
		assertEquals("正在加载...", tips(both, R.id.foot_tipsTextView));
		assertEquals("下拉刷新", tips(both, R.id.head_tipsTextView));
	}

	@Test
	public void photosAreSentAsBase64WithTheirTypeNewestFirst() throws Exception {
		File file = new File(context.getFilesDir(), "20260301.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes a real 30x20 JPEG, so the Base64 round trip below can be compared byte for
			// byte and decoded again.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertEquals(".jpg", FileUtil.getTypeFromPath(file.getPath()));
		byte[] sent = Base64.decode(FileUtil.bitmapToBase64(file.getPath()), Base64.DEFAULT);
		// The encoded string must hold the file's exact bytes, not a re-encoded bitmap.
		assertArrayEquals(Files.readAllBytes(file.toPath()), sent);
		assertEquals(30, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

		List<ImageInfo> images = new ArrayList<ImageInfo>();
		// The times are given out of order, so the sort has to move both the first and the last
		// entry.
		for (long time : new long[] { 1700000000L, 1800000000L, 1600000000L }) {
			ImageInfo info = new ImageInfo();
			info.setTime(time);
			images.add(info);
		}
		// The expected order is newest first: 1800000000 at index 0 and 1600000000 at index 2.
		ImageUtil.sortListDataforTime(images);
		assertEquals(1800000000L, images.get(0).getTime());
		assertEquals(1600000000L, images.get(2).getTime());
	}

	@Test
	public void typedTextIsCutAtTheMaximumAndShownFullWidth() {
		EditText edit = new EditText(context);
		// The watcher is bound to the same EditText with a limit of 5 characters.
		edit.addTextChangedListener(new EtMaxLengthWatcher(context, 5, edit));
		edit.setText("12345");
		// Appending a sixth character to "12345" must be cut back to five, and a toast names the
		// limit.
		edit.append("6");
		assertEquals("12345", edit.getText().toString());
		assertEquals("最多只能输入5个字", ShadowToast.getTextOfLatestToast());

		// Half-width letters, digits, the comma and the space all become full-width, while the CJK
		// characters pass through unchanged.
		assertEquals("水路Ａ１，ｏｋ　完成", TextUtil.toDBC("水路A1,ok 完成"));
	}

	@Test
	public void clearingThumbnailsSkipsOnesNeverCached() {
		AsyncImageLoaderThumbnails loader = new AsyncImageLoaderThumbnails(context);
		Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Only id "2" goes into the cache. Id "1" is left out on purpose so removal meets a miss.
		loader.addBitmapToCache("2", cached);
		List<ImageInfo> shown = new ArrayList<ImageInfo>();
		for (String id : new String[] { "1", "2" }) {
			ImageInfo info = new ImageInfo();
			info.setId(id);
			shown.add(info);
		}
		// The range 0 to 2 covers both rows. The uncached "1" must be skipped without failing, and
		// the cached "2" is still released.
		loader.removeBitmapCache(0, 2, shown);
		assertTrue(cached.isRecycled());
	}

	private static <T extends ListView> T laidOut(T list) {
		// The list needs an adapter with rows and a measured 480x800 layout before touch events
		// can reach its header logic.
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1,
				new String[] { "一", "二", "三" }));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Sends one gesture: down at fromY, a single move to toY and up at toY, all at x=10 and 10 ms
	 * apart.
	 */
	private static void drag(ListView list, int fromY, int toY) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	private static String tips(ListView list, int id) {
		// The tip TextView is found inside the list's own header or footer by id.
		return ((TextView) list.findViewById(id)).getText().toString();
	}
}
