/*
 * Draws a circular progress indicator: a light gray disc, an orange sector sweeping clockwise from
 * twelve o'clock in proportion to the progress, and a white circle image over the middle so the
 * sector shows as a ring. Two centred text lines sit on top, the percentage and a fixed label.
 * setmSubCurProgress stores the value and requests a redraw. onSizeChanged has CircleAttribute
 * recompute both ovals from the new size, and onDraw draws with those ovals and the paints
 * CircleAttribute holds.
 */
package com.priteza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.priteza.decorationmanager.R;

public class CircleProgress extends View {
    /** 类型 圆弧 */
    public final static int ARC = 0;
    /** 类型 扇形 */
    public final static int SECTOR = 1;
    /** 类型 圆角 */
    public final static int ROUND = 2;
    private int type = ARC;
    /** 最大进度 默认 100 */
    private int mMaxProgress = 100;
    /** 当前进度 */
    private int mSubCurProgress;
    /** 包含所绘制图形的 属性集合 */
    private CircleAttribute mCircleAttribute;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner attribute object calls getContext() for sp and dp conversion, which works here
        // because super has already run.
        defaultParam();
    }

    public CircleProgress(Context context) {
        this(context, null);
    }

    private void defaultParam() {
        mCircleAttribute = new CircleAttribute();
        mMaxProgress = 100;
        mSubCurProgress = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Progress maps to degrees as progress * 360 / max: 45 of 100 sweeps 162 degrees; nothing
        // clamps values above max.
        super.onDraw(canvas);
        // 设置显示的进度
        float sweepValue = mSubCurProgress * 360.f / mMaxProgress;
        //获取文字高度用于文字居中对齐
        Rect mRect1 = new Rect();
        String text = mSubCurProgress + "%";
        mCircleAttribute.mTextPaint.getTextBounds(text, 0, text.length(),mRect1);
        // Height of the percentage text measured with the small paint, used below to place both
        // lines around the centre.
        int textHeight = mRect1.bottom - mRect1.top;

        mCircleAttribute.mTextPaint.setColor(Color.parseColor("#e95412"));
        // 绘制底部背景
       canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360,mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
        // 绘制进度
        canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, sweepValue,mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
        //在内圈绘制白色圆形图片
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_circle);
        // Drawn after both arcs so the inner disc hides the sector's centre; the resource is
        // decoded again on every draw.
        canvas.drawBitmap(bitmap,null,mCircleAttribute.inRoundOval ,null);
        // 绘制进度文本
         canvas.drawText(mSubCurProgress + "%",mCircleAttribute.mRoundOval.centerX(),mCircleAttribute.mRoundOval.centerY() + textHeight / 2 - DensityUtil.dip2px(getContext(),mCircleAttribute.mTextSize)/2-5,mCircleAttribute.mTextPaintBig);
        // The percentage baseline sits above the centre and the label below, each shifted by half
        // the small text size in px plus 5 px; with textHeight 30 and a 50 px text size, they land
        // at centre - 15 and centre + 45.
        canvas.drawText("装修总进度" ,mCircleAttribute.mRoundOval.centerX(),mCircleAttribute.mRoundOval.centerY() + textHeight / 2  + DensityUtil.dip2px(getContext(),mCircleAttribute.mTextSize)/2 + 5,mCircleAttribute.mTextPaint);

    }

    /**
     * .设置进度
     * @param subCurProgress
     */
    public void setmSubCurProgress(int subCurProgress) {
        // invalidate schedules onDraw, so call this on the UI thread.
        this.mSubCurProgress = subCurProgress;
        // 更新视图
        invalidate();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 暂定宽高相同
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height spec is resolved against the width, so the view comes out square unless the
        // parent's height spec forces another size.
        setMeasuredDimension(resolveSize(measureWidth, widthMeasureSpec),resolveSize(measureWidth, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both ovals depend on the size, so they are recomputed here before the next draw.
        mCircleAttribute.autoFix(w, h);
    }

    // 绘图辅助类
    class CircleAttribute {

        /** 圆弧的画笔的起始起始 -90 为12时方向 */
        public int mDrawPos = -90;
        /** 绘制的圆角范围 */
        public RectF mRoundOval = new RectF();
        /** 在外圈圆环里面的小圆弧 */
        public RectF inRoundOval= new RectF();
        /** 圆弧是否连接圆心（扇形填充） */
        public boolean mBRoundPaintsFill = true;
        /** 进度圆弧画笔颜色 */
        public int mSubPaintColor = Color.rgb(234,84,19);
        /** 底层圆弧画笔颜色 */
        public int mBottomPaintColor = Color.rgb(238, 238, 238);
        // 最底层/主界面颜色（可用于全空心模式中）
        public int mMainPaintColor = Color.WHITE;
        /** 画笔的粗细 在本界面多用于计算 画笔粗细有多大 */
        public int mPaintWidth = 0;
        /** 画笔距离外圈的间距  */
        public int mSidePaintInterval = 26;
        /** 文本 画笔颜色 */
        public int mTextPaintColor = Color.rgb(234,84,19);
        /** 文本 进度文字横排 文本字体大小 sp*/
        public int mTextSize = 18;
        /** 文本 进度字体大小 sp*/
        public int mTextSizeBig = 34;
        /**  主界面背景 画笔*/
        public Paint mMainPaints = new Paint();
        /** 进度 画笔*/
        public Paint mSubPaint;
        /** 底层背景 画笔*/
        public Paint mBottomPaint;
        /** 文本 画笔*/
        public Paint mTextPaint;
        /** 文本 画笔*/
        public Paint mTextPaintBig;

        /**
         * Every paint fills, so stroke widths have no visible effect; text sizes are converted
         * from sp to px with the view's context.
         */
        public CircleAttribute() {
            // 初始化画笔
            mMainPaints.setAntiAlias(true); // 设置是否抗锯齿
            mMainPaints.setStyle(Paint.Style.FILL); // 设置填充样式
            mMainPaints.setStrokeWidth(mPaintWidth); // 设置画笔宽度
            mMainPaints.setColor(mMainPaintColor);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL);
            mSubPaint.setStrokeWidth(mPaintWidth);
            mSubPaint.setColor(mSubPaintColor);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.FILL);
            mBottomPaint.setStrokeWidth(mPaintWidth);
            mBottomPaint.setColor(mBottomPaintColor);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mTextPaintColor);
            mTextPaint.setTextSize(DensityUtil.sp2px(getContext(), mTextSize));
            mTextPaint.setTextAlign(Paint.Align.CENTER);

            mTextPaintBig = new Paint();
            mTextPaintBig.setAntiAlias(true);
            mTextPaintBig.setColor(mTextPaintColor);
            mTextPaintBig.setTextSize(DensityUtil.sp2px(getContext(), mTextSizeBig));
            mTextPaintBig.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * 根据View的大小进行自动适配
         * @param w 宽
         * @param h 高
         */
        public void autoFix(int w, int h) {
            // The inner oval is inset 26 dp from the view edges, ignoring padding, while the outer
            // oval is inset by padding only; a 300 px square view at density 2 without padding
            // gives outer 0..300 and inner 52..248, a 52 px visible ring.
            int yu = DensityUtil.dip2px(getContext(), mSidePaintInterval);
            //获得在外圈圆环里面的小圆弧的绘制范围
            inRoundOval.set(mPaintWidth / 2 + yu,mPaintWidth / 2 + yu, w - mPaintWidth / 2 - yu,h - mPaintWidth / 2 - yu);

            int mLeft = getPaddingLeft();
            int mRight = getPaddingRight();
            int mTop = getPaddingTop();
            int mBottom = getPaddingBottom();
            // 设置矩形位置
            mRoundOval.set(mPaintWidth / 2 + mLeft, mPaintWidth / 2 + mTop,w - mRight - mPaintWidth / 2, h - mBottom - mPaintWidth / 2);
        }

    }
}
