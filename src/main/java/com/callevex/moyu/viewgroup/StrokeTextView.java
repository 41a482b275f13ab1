/*
 * Draws its text in two layers: first an outline in strokeColor, then the normal TextView text on
 * top. The outline uses a separate TextPaint that fills and strokes 3 px, centred across the width
 * at the baseline. The top layer can carry a vertical gradient. The typeface is loaded from the
 * fontPath asset on every measure and draw. A second TextView, fillView, is kept matching this
 * view's attributes, text, typeface, layout params, measure specs and bounds.
 */
package com.callevex.moyu.viewgroup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {
	public TextView fillView = null;
	public int strokeColor = Color.parseColor("#c1761e");
	public String fontPath = "fonts/FZPTYJW.TTF";
	public boolean strokeEnabled = true;
	public boolean gradientEnabled = false;
	public String gradientStartColor = "#fffe8f";
	public String gradientEndColor = "#f8a81c";

	public android.text.TextPaint strokePaint;

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillView = new TextView(context, attrs);
	}

	private void setGradient(TextView textView) {
		// 创建一个线性渐变，从顶部到底部，颜色从红色到黄色
		LinearGradient gradient = new LinearGradient(0, 0, 0, textView.getHeight(), new int[]{Color.parseColor(
				"#FF0000"), Color.parseColor("#FFFF00")}, new float[]{0, 1}, Shader.TileMode.CLAMP);
		// 设置TextView的渐变效果
		textView.getPaint().setShader(gradient);
		// 重新绘制TextView
		textView.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Loaded on every draw for the stroke paint, since onMeasure only sets the typeface when
		// the text changes.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
		// The gradient runs from gradientStartColor at the top edge to gradientEndColor at the
		// bottom; both strings must parse as colours or Color.parseColor throws.
		if (gradientEnabled) {
			// 创建一个从顶部到底部的线性渐变
			LinearGradient gradient = new LinearGradient(0, 0, 0, getHeight(), new int[]{Color.parseColor(
					gradientStartColor), Color.parseColor(gradientEndColor)}, new float[]{0, 1}, Shader.TileMode.CLAMP);
			// 设置TextView的渐变效果
			getPaint().setShader(gradient);
		} else {
			// The paint is reused between draws, so the shader must be cleared or an earlier
			// gradient would stay after the flag is turned off.
			getPaint().setShader(null);
		}
		if (strokeEnabled) {
			if (strokePaint == null) {
				strokePaint = new android.text.TextPaint();
			}
			android.text.TextPaint paint = getPaint();
			// Size, flags and alpha are copied from the main paint so the outline matches the
			// glyphs drawn over it.
			strokePaint.setTextSize(paint.getTextSize());
			strokePaint.setTypeface(typeface);
			strokePaint.setFlags(paint.getFlags());
			strokePaint.setAlpha(paint.getAlpha());
			strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);  //设置画笔样式
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(3);
			String content = getText().toString();  //获取TextView的文本
			float textWidth = strokePaint.measureText(content); //获取文本的宽度
			// For example, a view 300 px wide with text 200 px wide gets a left edge of 50.
			float leftpadding = (getWidth() - textWidth) / 2;  //计算文本左侧边距
			canvas.drawText(content, leftpadding, getBaseline(), strokePaint);
		}
		// The outline is drawn first, so the normal text covers its inside and only the stroked
		// rim shows.
		super.onDraw(canvas);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// fillView gets the same parent-relative bounds as this view.
		fillView.layout(left, top, right, bottom);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
		CharSequence cs = fillView.getText();
		// fillView's text, typeface and this view's typeface are only updated, and a redraw only
		// posted, when the text differs from fillView's.
		if (cs == null || !cs.equals(getText())) {
			fillView.setText(getText());
			fillView.setTypeface(typeface);
			setTypeface(typeface);
			postInvalidate();
		}
		fillView.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		fillView.setLayoutParams(params);
	}

}
