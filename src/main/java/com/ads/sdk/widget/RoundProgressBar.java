/*
 * Draws a countdown ring: a gray circle, a progress arc in the progress color, and the remaining
 * whole seconds in the center. progress and maxProgress count milliseconds. startProgress resets
 * the state and schedules a ProgressTask on a java.util.Timer that adds 1000 each second and stops
 * itself when it reaches the maximum. The timer thread and callers share progress, maxProgress,
 * timer and progressTask under this view's monitor. Redraws are requested with postInvalidate, so
 * updates from the timer thread are safe to post.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ads.sdk.tool.Tool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时圆形进度条
 *
 */
public class RoundProgressBar extends View {

    private Paint paint;
    private int circleColor;// 外圈的颜色
    private int circleProgressColor;// 圆环的颜色
    private int textColor;// 中间剩余秒数文字的颜色
    private float textSize;// 中间剩余秒数文字的字体大小
    private float roundWidth;// 圆环的宽度
    private int maxProgress;// 最大进度
    private int progress;// 当前进度
    private boolean showText;// 是否显示中间的进度
    private int style;// 圆环的样式 （空心或者实心）
    public static final int STYLE_STROKE = 0;
    public static final int STYLE_FILL = 1;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();

        // Defaults: gray ring, white arc and text, 10sp text, 8px stroke, and hollow style.
        circleColor = 0xff888888;
        circleProgressColor = 0xffffffff;
        textColor = 0xffffffff;
        textSize = Tool.spToPx(context, 10);
        roundWidth = 8;
        maxProgress = 15;
        showText = true;
        style = STYLE_STROKE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Center and radius come from the width alone, so the ring assumes the view is square.
        int centre = getWidth() / 2; // 获取圆心的x坐标
        // The radius is pulled in by half the stroke, so the stroke stays inside the view; for
        // example, width 100 and stroke 8 give center 50 and radius 46.
        int radius = (int) (centre - roundWidth / 2); // 圆环的半径
        paint.setColor(circleColor); // 圆环的颜色
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setAntiAlias(true); // 消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); // 画出圆环

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
        // The remaining time is turned into whole seconds, rounded down; for example, max 5000 and
        // progress 2000 leave 3000, which is drawn as "3". The text is skipped when nothing
        // remains or the style is fill.
        int remainingMillis = maxProgress - progress;
        int remainingSeconds = remainingMillis / 1000;
        float textWidth = paint.measureText(remainingSeconds + "");
        // 是否显示进度文字
        if (showText && remainingMillis != 0 && style == STYLE_STROKE) {
        	// 画出剩余秒数
            canvas.drawText(remainingSeconds + "", centre - textWidth / 2, centre
                    + textSize / 2, paint);
        }

        // 设置进度是实心还是空心
        paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
        paint.setColor(circleProgressColor); // 设置进度的颜色
        // The arc's bounding box is the square around the ring's circle.
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius); // 用于定义的圆弧的形状和大小的界限

        switch (style) {
            case STYLE_STROKE:
                paint.setStyle(Paint.Style.STROKE);
                if (maxProgress > 0) {
                    // The arc starts at 12 o'clock (-90 degrees) and sweeps clockwise. Integer
                    // math: progress 2000 of 5000 gives 360*2000/5000 = 144 degrees. The guard
                    // avoids dividing by zero.
                    canvas.drawArc(oval, -90, 360 * progress / maxProgress, false,
                            paint); // 根据进度画圆弧
                }
                break;
            case STYLE_FILL:
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // In fill style a pie wedge is drawn, and nothing at all when progress is zero.
                if (progress != 0 && maxProgress > 0)
                    canvas.drawArc(oval, -90, 360 * progress / maxProgress, true,
                            paint); // 根据进度画圆弧
                break;

            default:
                break;
        }
    }

    public synchronized void setMaxProgress(int max) {
        maxProgress = max;
    }

    /**
     * 设置当前进度，超过最大进度时取最大进度
     * @param currentProgress
     */
    public synchronized void setProgress(int currentProgress) {
        // Values above the maximum are clamped before they are stored.
        if (currentProgress > maxProgress) {
            currentProgress = maxProgress;
        }
        this.progress = currentProgress;
        postInvalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }
    
    /**
     * Runs on the timer thread while the lock is held; negative values throw, and values above the
     * maximum are clamped.
     */
    private synchronized void updateProgress(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }

        if (value > maxProgress) {
            value = maxProgress;
        }

        if (value <= maxProgress) {
            this.progress = value;
            postInvalidate();
        }
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleProgressColor(int color) {
        circleProgressColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setRoundWidth(float width) {
        roundWidth = width;
    }
    
    private Timer timer;
    private TimerTask progressTask;
    
    /**
     * Restarts the countdown from value toward max. A negative value resets both to zero, so no
     * timer is started. A value above max is clamped down to max.
     */
    public synchronized void startProgress(int value, int max) {
		if (value < 0) {
			value = 0;
			max = 0;
		}
		if (value > max) {
			value = max;
		}
		// Cancels any running countdown first, so only one task ever advances progress.
		stop();
		setProgress(value);
		setMaxProgress(max);
		if (max > 0) {
			// cancelTimer nulls the timer, and a cancelled java.util.Timer cannot schedule again,
			// so a fresh timer and task are created after each stop.
			if (null == timer) {
				timer = new Timer();
			}
			if (progressTask == null) {
				progressTask = new ProgressTask();
			}
			running = true;
			// First tick after 800ms, then every 1000ms.
			timer.schedule(progressTask, 800, 1000); // 定时更新
		}
		// Only INVISIBLE is turned visible; a GONE bar stays hidden.
		if (getVisibility() == View.INVISIBLE){
			setVisibility(View.VISIBLE);
		}
	}
    
    public void stop() {
		cancelTimer();
	}
    
    private boolean running = false;
    
    public boolean isRunning() {
        return running;
    }
    
    /**
     * Timer-thread task; it takes the view's lock, so it cannot interleave with startProgress,
     * setProgress or cancelTimer.
     */
    private class ProgressTask extends TimerTask {
        @Override
        public void run() {
            synchronized (RoundProgressBar.this) {
                // A task that was cancelled or replaced may still fire once, and this check makes
                // it do nothing.
                if (progressTask != this) {
                    return; // startProgress or stop replaced this task
                }
                // Each tick adds one second in milliseconds.
                progress += 1000;
                updateProgress(progress);
                // Once progress reaches the maximum, the timer and task are cancelled and running
                // becomes false.
                if(progress >= maxProgress) {
                    cancelTimer();
                }
            }
        }
    }

    /**
     * Cancels and drops both the timer and the task and clears running; it is safe to call when
     * nothing is scheduled.
     */
    public synchronized void cancelTimer() {
		if (null != timer){
			timer.cancel();
			timer = null;
		}
		if (null != progressTask){
			progressTask.cancel();
			progressTask = null;
		}
		running = false;
	}

}
