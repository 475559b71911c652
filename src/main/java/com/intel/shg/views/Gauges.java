/*
 * Square custom view that draws a gauge arc spanning 270 degrees from a 135-degree start, with a
 * background arc that can fade in, a coloured progress arc of sweepAngle degrees, an optional
 * translucent track arc, and in the middle either a gradient circle with a number or an indicator
 * drawable. Two listener inner classes copy redLimit, greenLimit and maxValue into the view,
 * choose red, yellow or green paints and drawables by comparing a value against those limits, and
 * start SweepAnimation. Each animation frame rewrites sweepAngle, extraSweep and the shown number,
 * then calls invalidate. onDraw reads the show flags to decide which layers to paint.
 */
package com.intel.shg.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.arris.securehomeplatform.R;
import com.intel.shg.notification.NetworkUtils;

/**
 * The gauge progress graphic.
 *
 */
public class Gauges extends View {

    private final Context context;
    private Paint progressPaint;
    private Paint arcPaint;
    private Paint trackPaint;
    private Paint centerPaint;
    private Paint bitmapPaint;
    private Paint knobPaint;

    private Paint textPaint;

    private RectF arcBounds;

    private float strokeWidth;
    /**
     * Degrees of the progress arc from the 135-degree start; both drawProgress and drawTrack begin
     * from it.
     */
    private float sweepAngle = 0;
    /**
     * Degrees drawn after sweepAngle on the track arc; only SweepAnimation sets it, and only while
     * showTrack is true.
     */
    private float extraSweep = 0;

    /**
     * Difference between currentAngle and targetSweep worked out in animateTo; advance adds it to
     * currentAngle after an increasing sweep.
     */
    private int progressDelta;
    /**
     * Base angle that track-mode sweeps add their progress to.
     */
    private int currentAngle = 0;
    /**
     * Target in degrees, equal to the requested value times 270 / maxValue, truncated.
     */
    private int targetSweep;
    /**
     * Alpha of the background arc during its fade-in; drawFadingArc raises it by 15 on each frame.
     */
    private int fadeAlpha;
    /**
     * Number drawn as text in the centre circle.
     */
    private int value = 0;

    /**
     * Read by the SweepAnimation constructor to pick its interpolator, so it must be set before an
     * animation is built.
     */
    private boolean increasing;
    private boolean atTarget;
    /**
     * While true, drawFadingArc keeps raising arcPaint's alpha and scheduling redraws.
     */
    private boolean animating = true;

    private Bitmap buffer;
    private float knobStrokeWidth;
    private float padding;
    /**
     * Side of the square set in onMeasure; drawFadingArc derives the arc bounds from it.
     */
    private int size;

    private float drawableSize;
    private Drawable indicatorDrawable;

    private boolean showTrack;
    private boolean showOverlay;
    private boolean showArc;
    private boolean showIndicator;

    private boolean useImage;
    private boolean hasKnob;

    /**
     * Colour strings are parsed with Color.parseColor in initPaints, so they must be in a form
     * that method accepts.
     */
    private String progressColor;
    private String arcColor;
    private String gradientStart;
    private String gradientEnd;
    private String knobColor;
    private String textColor;

    private float circleRadius;
    private float textSize;

    /**
     * Value bands: up to redLimit is red, above it up to greenLimit is yellow, above greenLimit is
     * green; maxValue maps to the full 270 degrees.
     */
    public int redLimit;
    public int greenLimit;
    public int maxValue;


    /**
     * Runs a delegate interpolator backwards: with the default accelerate-decelerate curve, input
     * 0 gives 1 and input 1 gives 0. SweepAnimation uses it for decreasing sweeps and tests for
     * this type to decide which number to show.
     */
    private class ReverseInterpolator implements Interpolator {

        private final Interpolator delegate;

        public ReverseInterpolator(Interpolator interpolator) {
            delegate = interpolator;
        }

        public ReverseInterpolator() {
            this(new AccelerateDecelerateInterpolator());
        }

        @Override
        public float getInterpolation(float input) {
            return 1 - delegate.getInterpolation(input);
        }
    }

    public Gauges(Context context) {
        // Reads no styled attributes, so every attribute-backed field keeps its Java default when
        // initPaints runs.
        super(context);
        this.context = context;
        initPaints();
    }

    public Gauges(Context context, AttributeSet ats) {

        super(context, ats);
        this.context = context;
        final TypedArray attributes = context.obtainStyledAttributes(ats, R.styleable.Gauges, 0, 0);
        // The cast applies to density before the multiply, so a density of 2.625 gives a default
        // of 2 * 15 = 30 pixels.
        strokeWidth = attributes.getDimensionPixelSize(R.styleable.Gauges_arcStrokeWidth, (int) context.getResources().getDisplayMetrics().density * 15);

        hasKnob = attributes.getBoolean(R.styleable.Gauges_hasKnob, false);

        // Knob width and colour are read only when hasKnob is set; initPaints and drawProgress
        // check the same flag.
        if (hasKnob) {
            knobStrokeWidth = attributes.getDimensionPixelSize(R.styleable.Gauges_knobStrokeWidth, (int) context.getResources().getDisplayMetrics().density * 10);
            knobColor = attributes.getString(R.styleable.Gauges_knobColor);
        }

        useImage = attributes.getBoolean(R.styleable.Gauges_useImage, false);

        // useImage chooses between an indicator drawable and the centre circle with text; the
        // other group of fields keeps its defaults.
        if (useImage) {
            indicatorDrawable = attributes.getDrawable(R.styleable.Gauges_indicatorDrawable);
            drawableSize = attributes.getDimensionPixelSize(R.styleable.Gauges_indicatorSize, 0);
        } else {
            circleRadius = attributes.getDimensionPixelSize(R.styleable.Gauges_circleRadius, 0);
            textSize = attributes.getDimensionPixelSize(R.styleable.Gauges_textSize, 35);
        }

        arcColor = attributes.getString(R.styleable.Gauges_arcColor);

        progressColor = attributes.getString(R.styleable.Gauges_progressColor);

        gradientStart = attributes.getString(R.styleable.Gauges_gradientStart);

        gradientEnd = attributes.getString(R.styleable.Gauges_gradientEnd);

        textColor = attributes.getString(R.styleable.Gauges_textColor);
        attributes.recycle();
        // Called only after every attribute has been read, because it parses the colour strings
        // and uses the widths read above.
        initPaints();

    }

    public Gauges(Context context, AttributeSet ats, int defStyle) {
        super(context, ats, defStyle);
        this.context = context;
        initPaints();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Gauges(Context context, AttributeSet ats, int defStyleAttr, int defStyleRes) {
        super(context, ats, defStyleAttr, defStyleRes);
        this.context = context;
        initPaints();
    }

    /**
     * Drives a gauge that already has a value: it shows the arc at once without fading, colours it
     * by band, and can later animate toward a new target.
     */
    public class LevelAnimationListener implements Animation.AnimationListener {

        public int value;
        int target;
        Context context;

        public LevelAnimationListener(Context context, int value, int redLimit, int greenLimit, int maxValue, int target) {
            this.context = context;
            // A value of -2 is treated as zero for both the value and the target.
            if (value == -2) {
                this.value = 0;
                this.target = 0;
            } else {
                this.value = value;
                this.target = target;
            }
            // Limits are written into the view before begin() runs, because applyRange and
            // updateIndicator compare against them.
            Gauges.this.redLimit = redLimit;
            Gauges.this.greenLimit = greenLimit;
            Gauges.this.maxValue = maxValue;
            begin();
        }

        private void begin() {
            Gauges.this.showIndicator = true;
            Gauges.this.showArc = true;
            Gauges.this.animating = false;
            Gauges.this.showTrack = false;
            applyRange(value, value + target);
            updateIndicator(value);
        }

        /**
         * Does nothing when initial is 0. A value equal to redLimit takes the first branch and
         * turns red. The angle is value * 270 / maxValue, truncated; for example, maxValue 100 and
         * value 50 gives 2.7 * 50 = 135 degrees.
         */
        private void applyRange(int initial, int end) {
            if (initial != 0) {
                if (initial <= redLimit) {
                    Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcRedColor))));
                } else if (initial >= redLimit && initial <= greenLimit) {
                    Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcYellowColor))));
                } else if (initial >= greenLimit) {
                    Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcGreenColor))));
                }
                final float sweep = 270.0f / maxValue;
                int angle = (int) (value * sweep);
                Gauges.this.sweepAngle = angle;
                Gauges.this.invalidate();
            }

        }

        /**
         * Uses the same bands as applyRange to pick the filled indicator drawable, then requests a
         * redraw.
         */
        private void updateIndicator(int initial) {
            if (initial <= redLimit) {
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_red);
                Gauges.this.invalidate();
            } else if (initial >= redLimit && initial <= greenLimit) {
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_yellow);
                Gauges.this.invalidate();
            } else if (initial >= greenLimit) {
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_green);
                Gauges.this.invalidate();
            }
        }

        /**
         * When the target equals currentAngle, nothing is animated; atTarget and the overlay are
         * set instead. On a decrease, currentAngle first drops to the target and the animation
         * then runs backwards. For example, from 135 to 81: delta 54, currentAngle becomes 81, and
         * the reversed sweep draws from 135 down to 81 over 100 ms.
         */
        private void animateTo(int angle) {
            final float sweep = 270.0f / maxValue;
            targetSweep = (int) (angle * sweep);
            if (currentAngle == targetSweep) {
                atTarget = true;
                progressDelta = targetSweep;
                showOverlay = true;
                Gauges.this.invalidate();
                return;
            }
            atTarget = false;

            if (targetSweep > currentAngle) {
                increasing = true;
                progressDelta = targetSweep - currentAngle;
            }

            if (targetSweep < currentAngle) {
                increasing = false;
                progressDelta = currentAngle - targetSweep;
                currentAngle = currentAngle - progressDelta;
            }

            final SweepAnimation sweepAnimation = new SweepAnimation(progressDelta, angle, 100);
            Gauges.this.startAnimation(sweepAnimation);
        }

        /**
         * Turns on the track and clears the overlay before recolouring; the sweep is animated only
         * when this listener's value is non-zero.
         */
        public void setValue(int value) {
            this.target = value;
            Gauges.this.showIndicator = true;
            Gauges.this.showArc = true;
            Gauges.this.animating = false;
            Gauges.this.showTrack = true;
            Gauges.this.showOverlay = false;
            applyRange(this.value, this.value + value);
            updateIndicator(this.value);
            if (this.value != 0) {
                animateTo(value);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        /**
         * Shows the track layer once any animation this listener is attached to finishes.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            Gauges.this.showTrack = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Plays an intro sequence: first an empty indicator with a hidden label and a fading
     * background arc, then the filled indicator, arc colour and an 800 ms sweep up to the value,
     * and finally the label.
     */
    public class IndicatorAnimationListener implements Animation.AnimationListener {

        final Context context;
        final int value;
        private ImageView icon;
        private boolean firstRun = true;
        boolean empty;
        private final TextView label;

        public IndicatorAnimationListener(Context context, TextView label, ImageView imageView, int value, int redLimit, int greenLimit, int maxValue) {
            this.label = label;
            this.icon = imageView;
            // The track stays off, so sweeps from this listener grow sweepAngle from zero instead
            // of adding to currentAngle.
            showTrack = false;
            if (value == -2) {
                this.value = 0;
            } else {
                this.value = value;
            }
            // empty is always true here, so start() always takes its empty branch on construction.
            this.empty = true;
            this.context = context;
            Gauges.this.redLimit = redLimit;
            Gauges.this.greenLimit = greenLimit;
            Gauges.this.maxValue = maxValue;
            start();
        }

        /**
         * In the empty state, sweepAngle and fadeAlpha are reset to 0 so the background arc fades
         * in from transparent.
         */
        private void start() {
            updateIndicator(value);
            if (empty) {
                Gauges.this.showIndicator = true;
                Gauges.this.showArc = false;
                Gauges.this.animating = true;
                label.setVisibility(View.INVISIBLE);
                Gauges.this.sweepAngle = 0.0f;
                Gauges.this.fadeAlpha = 0;
            } else {
                Gauges.this.showIndicator = true;
                Gauges.this.showArc = true;
                Gauges.this.animating = false;
                updateArcColor(value);
            }
        }

        /**
         * While empty, this picks the outlined variant of the band's drawable and returns without
         * invalidate; the next redraw shows it.
         */
        private void updateIndicator(int value) {
            if (value <= redLimit) {
                if (empty) {
                    Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_red_empty);
                    return;
                }
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_red);
                Gauges.this.invalidate();
            } else if (value >= redLimit && value <= greenLimit) {
                if (empty) {
                    Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_yellow_empty);
                    return;
                }
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_yellow);
                Gauges.this.invalidate();
            } else if (value >= greenLimit) {
                if (empty) {
                    Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_green_empty);
                    return;
                }
                Gauges.this.indicatorDrawable = context.getResources().getDrawable(R.drawable.icn_gauge_green);
                Gauges.this.invalidate();
            }

        }

        /**
         * Sets progressPaint to the band colour, then requests a redraw.
         */
        private void updateArcColor(int value) {
            if (value <= redLimit) {
                Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcRedColor))));
            } else if (value >= redLimit && value <= greenLimit) {
                Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcYellowColor))));
            } else if (value >= greenLimit) {
                Gauges.this.progressPaint.setColor(Color.parseColor("#" + Integer.toHexString(context.getResources().getColor(R.color.secondaryArcGreenColor))));
            }
            Gauges.this.invalidate();
        }

        /**
         * increasing is set first because the SweepAnimation constructor reads it to choose the
         * forward interpolator. The sweep runs for 800 ms; when it ends, the label is shown only
         * if NetworkUtils reports an available network.
         */
        private void animateSweep(int angle) {
            final float sweep = 270.0f / maxValue;
            int actualAngle = (int) (angle * sweep);
            increasing = true;
            final SweepAnimation sweepAnimation = new SweepAnimation(actualAngle, angle, 800);
            Gauges.this.startAnimation(sweepAnimation);
            sweepAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(NetworkUtils.isNetworkAvailable(context)) {
                        label.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The first call enables the fading arc and, after 400 ms, clears empty and calls this
            // method again, which then takes the else branch.
            if (empty) {
                Gauges.this.showIndicator = true;
                if(!firstRun){
                    animating = false;
                    invalidate();
                    animateSweep(value);
                }else {

                    Gauges.this.showArc = true;
                    Gauges.this.animating = true;
                    firstRun = false;
                    postDelayed(new Runnable() {
                        public void run() {
                            empty = false;
                            Gauges.this.invalidate();
                            // The AlphaAnimation only fills the parameter; this method does not
                            // read its argument.
                            onAnimationEnd(new AlphaAnimation(0.0f, 1.0f));
                        }
                    }, 400);
                }

            } else {
                // Shows the icon and colours the arc at once; the filled drawable and the sweep
                // start 800 ms later.
                icon.setVisibility(View.VISIBLE);
                updateArcColor(value);
                postDelayed(new Runnable() {
                    public void run() {
                        updateIndicator(value);
                        animateSweep(value);
                        if (!showArc) {
                            showArc = true;
                        }
                    }
                }, 800);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Animates a sweep of the given number of degrees over the given duration. value is the number
     * the centre text counts toward.
     */
    public class SweepAnimation extends Animation {

        final float sweep;
        final int value;

        public SweepAnimation(int degrees, int value, long duration) {
            sweep = degrees;
            this.value = value;
            setDuration(duration);
            if (increasing) {
                setInterpolator(new AccelerateDecelerateInterpolator());
            } else {
                setInterpolator(new ReverseInterpolator());
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Degrees reached so far; for example, a 135-degree sweep at interpolated time 0.5
            // gives 67.5.
            final float rawProgress = sweep * interpolatedTime;
            final float progressCurrentSweep = rawProgress + currentAngle;

            // Without the track, the progress arc grows from zero; with it, progress is measured
            // from currentAngle.
            final float animationSweep = !showTrack ? rawProgress : progressCurrentSweep;

            showOverlay = !showTrack ? false : true;
            final float angle = animationSweep >= 270 ? 270 : animationSweep;
            if (!showTrack) {
                sweepAngle = angle;
            } else {
                // When the track would pass 270 degrees, extraSweep is cut to the remainder; for
                // example, sweepAngle 200 with angle 100 gives 70.
                if (atTarget) {
                    extraSweep = sweep;
                } else if (sweepAngle + angle >= 270) {
                    extraSweep = 270 - sweepAngle;
                } else {
                    extraSweep = angle;
                }
            }

            // Counts the shown number up together with an increasing sweep; a decreasing one shows
            // the new value.
            Gauges.this.value = getInterpolator() instanceof ReverseInterpolator ? value : (int) (value * interpolatedTime);
            invalidate();
            // At the end of the sweep, advance() moves the base angle on for the next sweep.
            if (interpolatedTime >= 1.0f) {
                advance();
            }
        }
    }

    /**
     * After an increasing sweep, currentAngle gains progressDelta; for example, 0 with a delta of
     * 135 becomes 135. Decreasing sweeps already lowered currentAngle in animateTo, so nothing
     * changes here.
     */
    void advance() {
        if (currentAngle == targetSweep) {
            currentAngle = targetSweep;
        } else {
            if (increasing) {

                currentAngle += progressDelta;
            }
            return;
        }
    }

    private int getPreferredSize() {
        // Side in pixels used when the parent does not fix the size.
        return 300;
    }

    private void drawFadingArc(Canvas canvas) {
        // Sets padding and arcBounds, which drawProgress, drawTrack, drawCenter and drawIndicator
        // read, so this must run first in onDraw. The bounds are inset by one stroke width on
        // every side.
        padding = strokeWidth;
        arcBounds = new RectF();
        float right = size - strokeWidth;
        float bottom = size - strokeWidth;
        arcBounds.set(padding, padding, right, bottom);

        if (showArc) {
            if (animating) {
                // Rises by 15 per frame with a redraw every 100 ms; 17 steps take alpha from 0 to
                // 255, after which animating becomes false.
                fadeAlpha += 15;
                arcPaint.setAlpha(fadeAlpha);
                postInvalidateDelayed(100);
                animating = fadeAlpha < 255;
            }
            // Full background arc: 270 degrees clockwise from 135, ending at 45.
            canvas.drawArc(arcBounds, 135, 270, false, arcPaint);
        }


    }

    private void drawTrack(Canvas canvas) {
        Path path = new Path();
        path.moveTo(padding, padding);
        // forceMoveTo true starts the arc at its own start point rather than joining it to the
        // corner set by moveTo.
        path.arcTo(arcBounds, 135, extraSweep + sweepAngle, true);
        canvas.drawPath(path, trackPaint);
    }

    private void drawBuffer(Canvas canvas) {
        if (buffer != null) {
            canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
        }
    }

    /**
     * EXACTLY returns the given size, AT_MOST returns the smaller of the given size and 300, and
     * any other mode returns 300.
     */
    private int resolveSize(int specMode, int specSize, String dim) {
        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            return Math.min(specSize, getPreferredSize());
        } else {
            return getPreferredSize();
        }
    }

    private void initPaints() {

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        // The paints take their colours from the attribute strings read in the constructor.
        arcPaint.setColor(Color.parseColor(arcColor));
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor(progressColor));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);


        trackPaint = new Paint();
        // The resource colour is converted to hex text and parsed back with a leading '#'.
        String colorHex = Integer.toHexString(context.getResources().getColor(R.color.third_arc));
        trackPaint.setColor(Color.parseColor("#" + colorHex));
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        // Set after setColor, because setColor would replace the alpha; 140 of 255 leaves the
        // track partly see-through.
        trackPaint.setAlpha(140);

        // knobPaint exists only with hasKnob, and drawProgress draws the knob only under the same
        // flag.
        if (hasKnob) {
            knobPaint = new Paint();
            knobPaint.setColor(Color.parseColor(knobColor));
            knobPaint.setStrokeWidth(knobStrokeWidth);
            knobPaint.setStyle(Paint.Style.STROKE);
            knobPaint.setAntiAlias(true);
            knobPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        if (!useImage) {
            centerPaint = new Paint();


            // Vertical gradient from y 0 to circleRadius between the two gradient colours,
            // mirrored beyond that range.
            centerPaint.setShader(new LinearGradient(0f, 0f, 0f, circleRadius, Color.parseColor(gradientStart), Color.parseColor(gradientEnd), Shader.TileMode.MIRROR));
            centerPaint.setStyle(Paint.Style.FILL);
            centerPaint.setAntiAlias(true);
            centerPaint.setStrokeCap(Paint.Cap.ROUND);


            Paint circlePaint = new Paint();
            circlePaint.setColor(Color.parseColor(gradientStart));
            circlePaint.setStrokeWidth(35f);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);
            circlePaint.setStrokeCap(Paint.Cap.ROUND);


            textPaint = new Paint();
            textPaint.setColor(Color.parseColor(textColor));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.SANS_SERIF);
            // Centre alignment makes the x given to drawText the middle of the number.
            textPaint.setTextSize(textSize);
        }

    }

    /**
     * Draws the progress arc of sweepAngle degrees from 135, plus an optional knob at its end. The
     * knob centre is on a circle of radius half the bounds width around the bounds' centre, offset
     * by padding. knobAngle is the end angle minus a full turn; for example, sweepAngle 135 gives
     * -90, the top of the gauge. The radius-1 circle is stroked at the knob width, so it shows as
     * a dot of that width.
     */
    private void drawProgress(Canvas canvas) {
        Path progressPath = new Path();
        progressPath.moveTo(padding, padding);

        progressPath.arcTo(arcBounds, 135, sweepAngle, true);


        float x = arcBounds.width() / 2;
        canvas.drawPath(progressPath, progressPaint);
        float knobAngle = sweepAngle + 135 - 360;
        if (hasKnob && showArc) {
            canvas.drawCircle(arcBounds.width() / 2 + padding + (float) Math.cos(Math.toRadians(knobAngle)) * x, arcBounds.height() / 2 + padding + x * (float) Math.sin(Math.toRadians(knobAngle)), 1, knobPaint);
        }
    }

    private void drawCenter(Canvas canvas) {
        if (!useImage) {
            // A radius of 0 is replaced once by a third of the canvas width minus padding and kept
            // for later frames.
            if (circleRadius == 0) {
                circleRadius = ((canvas.getWidth() / 3.0f) - padding);
            }
            canvas.drawCircle(arcBounds.width() / 2 + padding, arcBounds.height() / 2 + padding, circleRadius, centerPaint);

            int xPos = (canvas.getWidth() / 2);
            // Subtracting half of ascent plus descent centres the glyphs vertically on the canvas
            // middle.
            int yPos = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
            canvas.drawText("" + value, xPos, yPos, textPaint);
        }
    }

    private void drawIndicator(Canvas canvas) {

        if (useImage) {
            // With no size given, the drawable sits inside the arc: left and top at padding + 3
            // strokes, right and bottom 4 strokes from the edges. Otherwise the left and top are
            // at padding + 2.4 strokes, and drawableSize is used as the right and bottom
            // coordinates, not as a width.
            if (drawableSize == 0) {
                indicatorDrawable.setBounds((int) (padding + strokeWidth * 3), (int) (padding + strokeWidth * 3), (int) (canvas.getWidth() - strokeWidth * 4), (int) (canvas.getHeight() - strokeWidth * 4));

            } else {
                indicatorDrawable.setBounds((int) (padding + strokeWidth * 2.4f), (int) (padding + strokeWidth * 2.4f), (int) drawableSize, (int) drawableSize);
            }
            indicatorDrawable.draw(canvas);
        }

    }

    /*
     * Create a bitmap buffer sized to the view.
     */
    private void createBuffer() {
        // The old bitmap is recycled before each size change replaces it.
        if (buffer != null) {
            buffer.recycle();
        }
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(buffer);

        bufferCanvas.scale(getWidth(), getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = resolveSize(specWidthMode, specWidthSize, "width");
        int height = resolveSize(specHeightMode, specHeightSize, "height");
        // The view is a square with the larger resolved side; for example, EXACTLY 400 wide and
        // AT_MOST 500 tall gives 400 and 300, so 400 by 400.
        size = Math.max(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        createBuffer();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Layers paint back to front: buffer, background arc (which also sets the bounds),
        // progress, and centre. Then come the optional indicator, the track, and the progress
        // again, so the overlay puts the progress arc above the track.
        drawBuffer(canvas);
        drawFadingArc(canvas);
        drawProgress(canvas);
        drawCenter(canvas);

        if (showIndicator) {
            drawIndicator(canvas);
        }
        if (showTrack) {
            drawTrack(canvas);
        }
        if (showOverlay) {
            drawProgress(canvas);
        }

    }

}
