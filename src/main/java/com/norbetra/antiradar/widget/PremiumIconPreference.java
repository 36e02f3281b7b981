/*
 * Shows a premium menu row whose title uses a caller-chosen color and whose KonfettiView plays a
 * continuous star-shaped confetti effect in four theme colors. Each bind looks up the row's
 * KonfettiView, keeps it in a field and calls showConfetti. showConfetti stops the previous party
 * if it is still active and then starts a new one. Once a view has been bound, callers can also
 * call showConfetti directly to restart the effect. Dividers are suppressed and a middle-item
 * background is set on every bind.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.Rotation;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import unnamed.ShapeHelper;
import unnamed.ThemeAttrResolver;

public class PremiumIconPreference extends Preference {

    /**
     * Applied to the title on every bind. It stays 0 unless setTextColor2 is called, and 0 as an
     * Android color int is fully transparent.
     */
    private int textColor;
    /**
     * Replaced on each bind and null before the first one, in which case showConfetti returns at
     * once.
     */
    KonfettiView        konfettiView;
    /**
     * Kept so the next showConfetti call can stop this party before starting a replacement.
     */
    Party               party;

    public PremiumIconPreference(Context context) {
        this(context, null);
    }

    public PremiumIconPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PremiumIconPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PremiumIconPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.lay_pref_icon_premium);
    }

    public void setTextColor2(int color) {
        textColor = color;
    }

    public void showConfetti() {
        if (konfettiView == null) {
            return;
        }

        // Stopping first keeps a rebind from layering a second emitter on top of the running one.
        if (konfettiView.isActive() && party != null) {
            konfettiView.stop(party);
        }

        // The colors are resolved on each call, so a restart after a theme change uses the current
        // theme's values.
        int colorOne = ThemeAttrResolver.resolve(getContext(), R.attr.premiumMenuOne);
        int colorTwo = ThemeAttrResolver.resolve(getContext(), R.attr.premiumMenuTwo);
        int colorThree = ThemeAttrResolver.resolve(getContext(), R.attr.premiumMenuThree);
        int colorFour = ThemeAttrResolver.resolve(getContext(), R.attr.premiumMenuFour);

        Drawable drawable = ContextCompat.getDrawable(NavApplication.get(), R.drawable.ivc_star_four);
        Shape.DrawableShape shape = new Shape.DrawableShape(drawable, true);

        // Long-running emitter spraying star shapes in all directions
        EmitterConfig emitterConfig = new Emitter(100000, TimeUnit.SECONDS).perSecond(5);
        // At 5 particles a second for 100000 seconds the emitter keeps going as long as the view
        // lives. Each particle lives 20 * 100 = 2000 ms, starts at the horizontal middle and 30%
        // down the view, drifts slowly at a speed of 0.1 to 0.12 and fades out.
        party = new PartyFactory(emitterConfig)
                .angle(270)
                .fadeOutEnabled(true)
                .rotation(new Rotation(true, 0, 0, 0, 0))
                .spread(360)
                .shapes(ShapeHelper.of(shape))
                .sizes(new Size(8, 20000, 1), new Size(7, 11000, 1), new Size(5, 13000, 1), new Size(4, 18000, 1))
                .colors(Arrays.asList(colorOne, colorTwo, colorThree, colorFour))
                .setDamping(1)
                .setSpeedBetween(0.1f, 0.12f)
                .position(new Position.Relative(0.5, 0.3))
                .timeToLive(20 * 100)
                .build();

        konfettiView.start(party);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(true);
        holder.setDividerAllowedAbove(false);
        holder.setDividerAllowedBelow(false);
        TextView title   = (TextView) holder.findViewById(android.R.id.title);
        title.setTextColor(textColor);
        konfettiView = (KonfettiView) holder.findViewById(R.id.konfettiView);
        // The confetti restarts every time the row is bound, including rebinds of the same row.
        showConfetti();
        holder.itemView.setBackgroundResource(R.drawable.bg_pref_item_middle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        // Reads the XML default as an int, or 0 when absent; no value is restored from it.
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}
}
