/*
 * Shows a draggable round badge whose ring fills while the user keeps touching the web view, and
 * pays out a queue of timed rewards. A reward list parsed from JSON fills rewardQueue, and
 * prepareNextItem loads one item into currentItem and its duration into totalDuration. Each touch
 * forwarded to onWebViewTouched grants durationWithTouch seconds of counting. A 100 ms tick on the
 * main-thread handler spends that time by adding to accumulatedTime, saving it to preferences and
 * redrawing the ring. When the item's time is reached, the timer stops, a "+N" built from digit
 * bitmaps rises and fades, the next item loads and Unity is told.
 */
package com.tools.wb;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WBDragProgressView extends View {
    private static final String PREF_NAME = "wb_progress_pref";
    private static final String KEY_ACCUMULATED_TIME = "accumulated_time";

    /**
     * Holds the whole seconds counted for the current item, so a view built later resumes from the
     * saved value.
     */
    private SharedPreferences prefs;

    private int screenWidth;
    private int screenHeight;

    private float progress = 0f; // 0 ~ 1
    private int totalDuration = 10;
    private float accumulatedTime = 0f; // 当前累计时间（秒）
    private float residueTime = 0f; // 剩余累计时间（秒）
    private boolean isRunning = false;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tickRunnable;
    private float scale = 1.0f;
    private Bitmap bgBitmap;
    private Bitmap iconBitmap;
    private int limitWidth = 0;
    private int limitHeight = 0;
    private int margin = 0;

    private float lastX, lastY;
    /**
     * Seconds of counting each touch grants; the default 5 gives about 50 ticks of 0.1 s.
     */
    private int durationWithTouch = 5;
    private String _siteKey = "";

    /**
     * Position of the loaded item: prepareNextItem raises it from -1, so the first item is 0, and
     * sets it back to -1 when the queue runs out.
     */
    private int cur_index = -1;

    /**
     * Overlay state written by the showReward animator and read by onDraw; rewardOffsetY moves
     * from 0 to -200 px.
     */
    private String rewardText = null;
    private float rewardOffsetY = 0;
    private int rewardAlpha = 255;

    private ValueAnimator rewardAnimator;
    private final Map<Character, Bitmap> digitMap = new HashMap<>();

    private final List<RewardItem> rewardQueue = new ArrayList<>();
    private RewardItem currentItem = null;

    public WBDragProgressView(Context context) {
        super(context);
        setWillNotDraw(false);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }

        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The stored value is an int, so a saved 4.9 s comes back as 4.0.
        accumulatedTime = prefs.getInt(KEY_ACCUMULATED_TIME, 0);
        WBEmptyUtils.MobiLinkLog("accumulatedTimeaccumulatedTime" + accumulatedTime);
        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_bg);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progress_icon);

        // 应用 View 缩放
        this.setScaleX(scale);
        this.setScaleY(scale);

        // Glyphs for the reward overlay; any character without an entry here is skipped both when
        // the text is measured and when it is drawn.
        digitMap.put('+', BitmapFactory.decodeResource(getResources(), R.drawable.num_plus));
        digitMap.put('0', BitmapFactory.decodeResource(getResources(), R.drawable.num_0));
        digitMap.put('1', BitmapFactory.decodeResource(getResources(), R.drawable.num_1));
        digitMap.put('2', BitmapFactory.decodeResource(getResources(), R.drawable.num_2));
        digitMap.put('3', BitmapFactory.decodeResource(getResources(), R.drawable.num_3));
        digitMap.put('4', BitmapFactory.decodeResource(getResources(), R.drawable.num_4));
        digitMap.put('5', BitmapFactory.decodeResource(getResources(), R.drawable.num_5));
        digitMap.put('6', BitmapFactory.decodeResource(getResources(), R.drawable.num_6));
        digitMap.put('7', BitmapFactory.decodeResource(getResources(), R.drawable.num_7));
        digitMap.put('8', BitmapFactory.decodeResource(getResources(), R.drawable.num_8));
        digitMap.put('9', BitmapFactory.decodeResource(getResources(), R.drawable.num_9));
        // The view stays hidden until prepareNextItem finds an item to show.
        this.setVisibility(GONE);
    }

    // 切换到下一个任务
    private void prepareNextItem() {
        // On an empty queue the view hides after 1600 ms, the same length as the reward animation,
        // so the last "+N" can finish first.
        if (rewardQueue.isEmpty()) {
            // 所有任务完成
            postDelayed(() -> setVisibility(View.GONE), 1600);
            cur_index = -1;
            currentItem = null;
            return;
        }

        setVisibility(View.VISIBLE);
        // cur_index advances only here, so it counts the items loaded by this method.
        currentItem = rewardQueue.remove(0); // 取队列第一项
        cur_index += 1;
        setTotalDuration(currentItem.duration);
    }


    private void startTimer() {
        // Each run spends 0.1 s of the touch budget and counts 0.1 s toward the item. Once the
        // budget is spent, the run clears isRunning and does not repost, so the next touch must
        // start a fresh timer.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if (residueTime > 0) {
                    residueTime -= 0.1f;
                    accumulatedTime += 0.1f;
                    setProgress(accumulatedTime / totalDuration);

                    // Saved on every tick, truncated to whole seconds.
                    prefs.edit().putInt(KEY_ACCUMULATED_TIME, (int) accumulatedTime).apply();

                    // Example: totalDuration 10 with durationWithTouch 5 needs about two touches'
                    // worth of ticks, and the ring stands near 0.5 after the first.
                    if (accumulatedTime >= totalDuration) {
                        setProgress(1);
                        // The 100 ms delay lets the full ring draw before stop() resets it. This
                        // tick is not rescheduled. The delayed call goes through the same
                        // Handler, so stop() removes it too.
                        handler.postDelayed(this::finishCountdown, 100);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                } else {
                    isRunning = false;
                }
            }

            // Order matters: stop() zeroes the time and the ring, and the saved key is dropped so
            // a later view starts from zero. The reward uses the finished item before
            // prepareNextItem replaces currentItem. Unity then gets cur_index as it stands after
            // that switch, which is the new item's position, or -1 once the queue is empty.
            private void finishCountdown() {
                stop();
                prefs.edit().remove(KEY_ACCUMULATED_TIME).apply();
                showReward(currentItem.reward);
                prepareNextItem();
                UnityPlayer.UnitySendMessage(_siteKey, "OnCountdownDone", cur_index + "");
            }
        };
        // The first tick runs on a later pass of the main looper, not inline.
        handler.post(tickRunnable);
    }

    /**
     * Called on each touch-down on the web view. A touch only refills the budget and starts the
     * timer; it never finishes an item by itself.
     */
    public void onWebViewTouched() {
        // 检查是否有正在进行的任务
        if (currentItem == null && !rewardQueue.isEmpty()) {
            // 没有当前任务时，取出队列中的第一个任务并初始化
            currentItem = rewardQueue.remove(0); // 取出第一个任务
            // This branch takes an item without advancing cur_index and starts its count from
            // zero.
            setTotalDuration(currentItem.duration); // 初始化当前任务的持续时间
            accumulatedTime = 0; // 重置累计时间
            setProgress(0);
        }

        // 如果没有正在运行的计时器，启动一个新的计时器
        if (!isRunning && currentItem != null) {
            // isRunning is set before the timer starts, so touches during counting only refill
            // residueTime instead of starting a second chain of ticks.
            isRunning = true;
            startTimer(); // 开始计时
        }

        // 更新剩余时间
        residueTime = durationWithTouch;    // 触摸事件重置剩余时间
    }


    /**
     * Drags the badge by raw screen deltas. On release it slides in 200 ms to the nearer side edge
     * of the web view area and is clamped vertically inside that area.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - lastX;
                float deltaY = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();

                setX(getX() + deltaX);
                setY(getY() + deltaY);
                return true;

            case MotionEvent.ACTION_UP:
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float centerX = getX() + viewWidth / 2f;
                float topY = getY();

                // limitWidth / 2 is integer division; with limitWidth 1080 and margin 30, a 130 px
                // badge lands at x 30 or 920.
                float targetX = (centerX < limitWidth / 2) ? margin : limitWidth - viewWidth - margin;
                // The web view sits at the screen bottom, so its top is screenHeight -
                // limitHeight. Example: screenHeight 2000, limitHeight 800, margin 30 and a height
                // of 130 give yMin 1230 and yMax 1840.
                int yMin = screenHeight - limitHeight + margin;
                int yMax = screenHeight - (int) viewHeight - margin;
                // If yMin exceeds yMax, the outer max wins and the badge snaps to yMin.
                float targetY = Math.max(yMin, Math.min(topY, yMax));
                animate().x(targetX).y(targetY).setDuration(200).start();

                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws in a centred square of side min(width, height): background, then ring, then icon, then
     * the reward digits on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height);
        int cx = width / 2;
        int cy = height / 2;

        // 背景图绘制
        Rect bgRect = new Rect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        if (bgBitmap != null) canvas.drawBitmap(bgBitmap, null, bgRect, null);

        // 进度圆环
        if (progress > 0f) {
            // The arc is inset 5 px, so the 9 px stroke centred on it stays inside the square.
            Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(9f);
            ringPaint.setColor(Color.parseColor("#FFD004"));
            ringPaint.setAntiAlias(true);
            ringPaint.setDither(true);

            RectF arcRect = new RectF(
                    cx - size / 2f + 5, cy - size / 2f + 5,
                    cx + size / 2f - 5, cy + size / 2f - 5
            );

            // The arc starts at -90°, the top, and sweeps clockwise; progress 0.25 gives a 90°
            // quarter ring.
            float sweepAngle = 360f * progress;
            canvas.drawArc(arcRect, -90f, sweepAngle, false, ringPaint);
        }


        // 中心图标绘制
        if (iconBitmap != null) {
            int iconWidth = (int) (size * 0.5f);       // 图标宽度为圆环直径的一半
            float aspectRatio = (float) iconBitmap.getHeight() / iconBitmap.getWidth();
            int iconHeight = (int) (iconWidth * aspectRatio); // 等比例计算高度

            Rect iconRect = new Rect(
                    cx - iconWidth / 2, cy - iconHeight / 2,
                    cx + iconWidth / 2, cy + iconHeight / 2
            );

            canvas.drawBitmap(iconBitmap, null, iconRect, null);
        }

        // rewardAlpha goes negative late in the animation, and this test keeps those frames from
        // being drawn.
        if (rewardText != null && rewardAlpha > 0) {
            Paint overlayPaint = new Paint();
            overlayPaint.setAlpha(rewardAlpha);

            // The first pass sums the scaled widths and finds the tallest glyph so the string can
            // be centred on cx; the second pass draws the glyphs left to right.
            float digitScale = 0.3f;
            int baseY = cy + size / 2;
            int totalWidth = 0;
            int maxHeight = 0;
            for (int i = 0; i < rewardText.length(); i++) {
                char c = rewardText.charAt(i);
                Bitmap digit = digitMap.get(c);
                if (digit != null) {
                    totalWidth += (int) (digit.getWidth() * digitScale);
                    maxHeight = Math.max(maxHeight, (int) (digit.getHeight() * digitScale));
                }
            }
            int drawX = cx - totalWidth / 2;
            // The text is centred on the square's bottom edge and rises as rewardOffsetY turns
            // negative.
            int drawY = baseY - maxHeight / 2 + (int) rewardOffsetY;

            for (int i = 0; i < rewardText.length(); i++) {
                char c = rewardText.charAt(i);
                Bitmap digit = digitMap.get(c);
                if (digit != null) {
                    Rect destRect = new Rect(drawX, drawY,
                            drawX + (int) (digit.getWidth() * digitScale),
                            drawY + (int) (digit.getHeight() * digitScale));
                    canvas.drawBitmap(digit, null, destRect, overlayPaint);
                    drawX += (int) (digit.getWidth() * digitScale);
                }
            }
        }
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }


    public void setDurationWithTouch(int durationWithTouch) {
        this.durationWithTouch = durationWithTouch;
    }

    /**
     * Clamped to 0..1, so a count past totalDuration still draws a full ring.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();  // 触发重绘
    }

    /**
     * Missing fields default to reward 0 and duration 10, and a parse error leaves the queue as it
     * was. The first item loads at once, and the ring shows the time restored from preferences
     * against it; for example, 4 s saved of 10 gives 0.4.
     */
    public void setRewardQueueFromJson(String jsons) {
        try {
            JSONArray rewardArray = new JSONArray(jsons);
            List<RewardItem> tasks = new ArrayList<>();

            for (int i = 0; i < rewardArray.length(); i++) {
                JSONObject taskObj = rewardArray.getJSONObject(i);
                int reward = taskObj.optInt("reward", 0);
                int duration = taskObj.optInt("duration", 10);
                tasks.add(new RewardItem(reward, duration));
            }

            // 清空并重新设置任务队列
            rewardQueue.clear();
            // currentItem is cleared first so prepareNextItem replaces it. An empty array hides
            // the view and leaves totalDuration unchanged.
            rewardQueue.addAll(tasks);
            currentItem = null;
            prepareNextItem();
            setProgress(accumulatedTime / totalDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    public void resetProgress() {
        progress = 0f;
        invalidate();
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Cancels the pending tick or finish and zeroes the time and the ring. The saved key stays in
     * place.
     */
    public void stop() {
        if (tickRunnable != null) {
            handler.removeCallbacksAndMessages(null);
        }
        isRunning = false;
        accumulatedTime = 0;
        residueTime = 0;
        resetProgress();
    }

    /**
     * Builds the "+N" text; '+' and each digit have glyphs in digitMap.
     */
    public void showReward(int count) {
        showReward("+" + count);
    }

    public void showReward(String text) {
        rewardText = text;
        rewardOffsetY = 0;
        rewardAlpha = 255;

        // Any running animation is cancelled, so a new reward restarts from offset 0 at full
        // alpha.
        if (rewardAnimator != null) {
            rewardAnimator.cancel();
        }

        rewardAnimator = ValueAnimator.ofFloat(0, -200);
        rewardAnimator.setDuration(1600);
        rewardAnimator.addUpdateListener(animation -> {
            rewardOffsetY = (float) animation.getAnimatedValue();
            float ratio = animation.getAnimatedFraction();

            // Full alpha holds for the first 70% of 1600 ms, then fades linearly to 0 at 95%. At
            // fraction 0.825 alpha is 255 - 127 = 128, and past 0.95 it goes negative.
            if (ratio < 0.7f) {
                rewardAlpha = 255;
            } else {
                rewardAlpha = 255 - (int) ((ratio - 0.7f) / 0.25f * 255);
            }

            invalidate();
        });
        rewardAnimator.start();
    }

    public void setSiteKey(String siteKey) {
        this._siteKey = siteKey;
    }

    public void setWebViewLimitSize(int width, int height) {
        this.limitWidth = width;
        this.limitHeight = height;
    }

    /**
     * One queued reward: the amount shown on completion and the seconds of counting it needs.
     */
    public static class RewardItem {
        public int reward;
        public int duration;

        public RewardItem(int reward, int duration) {
            this.reward = reward;
            this.duration = duration;
        }
    }


}
