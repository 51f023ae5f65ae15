/*
 * Builds the layered background of a MaterialButton from the shape, tint, stroke, ripple, inset
 * and elevation values held in its public fields, and keeps it up to date as those values change.
 * rebuildBackground assembles a new drawable stack and installs it on the button. getMaterialShape
 * and getTopLayerShape then reach back into that stack by layer index, so they and the update
 * methods rely on the exact layout rebuildBackground produces. updateShapeAppearance and
 * updateInsets store new values and then either rebuild the stack or patch the existing layers,
 * keeping the button's padding in step. While suppressUpdate is true, they store the values but do
 * not rebuild.
 */
package app.material;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleDrawableCompat;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public final class MaterialButtonHelper {
    /**
     * True on API 22 and below; there updateShapeAppearance rebuilds the whole background instead
     * of patching the existing shapes.
     */
    public static final boolean LEGACY_API;
    /**
     * Set to true without any condition, so rebuildBackground always builds the RippleDrawable
     * stack and getMaterialShape always unwraps the inset layer.
     */
    public static final boolean SUPPORTS_RIPPLE;
    public int cornerRadius;
    public ColorStateList backgroundTint;
    /**
     * Null until the first rebuildBackground, so every getter returns null before then. In the
     * ripple path this is the RippleDrawable itself, with the inset content at layer 0 and the
     * mask at layer 1.
     */
    public LayerDrawable backgroundLayer;
    public boolean backgroundEnabled;
    public boolean checkable;
    public Drawable rippleMask;
    public ColorStateList rippleColor;
    public ColorStateList strokeColor;
    public int strokeWidth;
    public PorterDuff.Mode tintMode;
    public final MaterialButton button;
    public ShapeAppearanceModel shapeAppearance;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public boolean useThemeTextColor;
    /**
     * While true, updateInsets and updateShapeAppearance store their values without calling
     * rebuildBackground.
     */
    public boolean suppressUpdate;
    public boolean inUpdate;
    /**
     * Applied to the background shape after each rebuild.
     */
    public int elevation;

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        SUPPORTS_RIPPLE = true;
        LEGACY_API = sdkInt <= 22;
    }

    public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeAppearance) {
        this.useThemeTextColor = false;
        this.suppressUpdate = false;
        this.inUpdate = false;
        this.backgroundEnabled = true;
        this.button = button;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * Returns the last shape layer: index 2 when there are three or more layers, index 1 when
     * there are exactly two, and null when there are fewer or no background. In the ripple stack,
     * index 1 is the rippleMask.
     */
    public final Shapeable getTopLayerShape() {
        Shapeable topLayerShape = null;
        if(this.backgroundLayer != null && this.backgroundLayer.getNumberOfLayers() > 1) {
            if(this.backgroundLayer.getNumberOfLayers() > 2) {
                Drawable thirdLayer = this.backgroundLayer.getDrawable(2);
                return (Shapeable)thirdLayer;
            }
            Drawable secondLayer = this.backgroundLayer.getDrawable(1);
            return (Shapeable)secondLayer;
        }
        return topLayerShape;
    }

    // The stroke-only shape sits at index 0 of the shape layers, the background shape at index 1
    public final MaterialShapeDrawable getMaterialShape(boolean strokeOnly) {
        MaterialShapeDrawable materialShape = null;
        if(this.backgroundLayer != null && this.backgroundLayer.getNumberOfLayers() > 0) {
            if(SUPPORTS_RIPPLE) {
                Drawable insetLayer = this.backgroundLayer.getDrawable(0);
                // Layer 0 is the InsetDrawable built in rebuildBackground, so it is unwrapped
                // twice (inset, then the inner LayerDrawable) before the shape index is applied.
                return (MaterialShapeDrawable)((LayerDrawable)((InsetDrawable)insetLayer).getDrawable()).getDrawable((!strokeOnly ? 1 : 0));
            }
            // In the non-ripple stack the two shapes are direct layers of backgroundLayer, with no
            // inset wrapper.
            Drawable shapeLayer = this.backgroundLayer.getDrawable(!strokeOnly ? 1 : 0);
            return (MaterialShapeDrawable)shapeLayer;
        }
        return materialShape;
    }

    public final void updateShapeAppearance(ShapeAppearanceModel shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        // setBackground inside rebuildBackground can change the view's padding, so the padding is
        // saved first and written back afterwards to keep the content in place.
        if(LEGACY_API && !this.suppressUpdate) {
            MaterialButton materialButton = this.button;
            int paddingStart = ViewCompat.getPaddingStart(materialButton);
            int paddingTop = materialButton.getPaddingTop();
            int paddingEnd = ViewCompat.getPaddingEnd(materialButton);
            int paddingBottom = materialButton.getPaddingBottom();
            this.rebuildBackground();
            ViewCompat.setPaddingRelative(materialButton, paddingStart, paddingTop, paddingEnd, paddingBottom);
        }
        else {
            // Patches the shapes in place. Each getter walks the stack again, and the null checks
            // cover the case where no background has been built yet.
            if(this.getMaterialShape(false) != null) {
                this.getMaterialShape(false).setShapeAppearanceModel(shapeAppearance);
            }
            if(this.getMaterialShape(true) != null) {
                this.getMaterialShape(true).setShapeAppearanceModel(shapeAppearance);
            }
            if(this.getTopLayerShape() != null) {
                this.getTopLayerShape().setShapeAppearanceModel(shapeAppearance);
            }
        }
    }

    public final void updateInsets(int top, int bottom) {
        MaterialButton materialButton = this.button;
        int paddingStart = ViewCompat.getPaddingStart(materialButton);
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = ViewCompat.getPaddingEnd(materialButton);
        int paddingBottom = materialButton.getPaddingBottom();
        int oldTop = this.insetTop;
        int oldBottom = this.insetBottom;
        this.insetBottom = bottom;
        this.insetTop = top;
        if(!this.suppressUpdate) {
            this.rebuildBackground();
        }
        // Shifts padding by the change in inset. Example: paddingTop 20 with insetTop going from 4
        // to 10 gives 26, so the content keeps its distance from the drawn edge. This runs even
        // when the rebuild is suppressed.
        ViewCompat.setPaddingRelative(materialButton, paddingStart, paddingTop + top - oldTop, paddingEnd, paddingBottom + bottom - oldBottom);
    }

    /**
     * Creates fresh drawables on every call rather than reusing the old ones. The old background
     * and rippleMask are replaced.
     */
    public final void rebuildBackground() {
        MaterialButton materialButton = this.button;
        MaterialShapeDrawable backgroundShape = new MaterialShapeDrawable(this.shapeAppearance);
        backgroundShape.initializeElevationOverlay(materialButton.getContext());
        DrawableCompat.setTintList(backgroundShape, this.backgroundTint);
        PorterDuff.Mode tintMode = this.tintMode;
        if(tintMode != null) {
            DrawableCompat.setTintMode(backgroundShape, tintMode);
        }
        float backgroundStrokeWidth = this.strokeWidth;
        ColorStateList backgroundStrokeColor = this.strokeColor;
        backgroundShape.setStroke(backgroundStrokeWidth, backgroundStrokeColor);
        MaterialShapeDrawable strokeShape = new MaterialShapeDrawable(this.shapeAppearance);
        // Tint 0 is transparent, so this shape draws only its stroke.
        strokeShape.setTint(0);
        float strokeShapeWidth = this.strokeWidth;
        // Transparent unless useThemeTextColor is set; in that case the color is resolved from the
        // button's theme via MaterialColors.getColor.
        int strokeShapeColor = this.useThemeTextColor ? MaterialColors.getColor(materialButton, 2130903330) : 0;
        ColorStateList strokeShapeColors = ColorStateList.valueOf(strokeShapeColor);
        strokeShape.setStroke(strokeShapeWidth, strokeShapeColors);
        Drawable background;
        if(SUPPORTS_RIPPLE) {
            this.rippleMask = new MaterialShapeDrawable(this.shapeAppearance);
            // -1 is opaque white in ARGB, so the mask covers the whole shape area.
            DrawableCompat.setTint(this.rippleMask, -1);
            ColorStateList rippleColors = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
            // This order puts the stroke shape at index 0 and the background shape at index 1;
            // getMaterialShape depends on it.
            LayerDrawable shapeLayers = new LayerDrawable(new Drawable[]{strokeShape, backgroundShape});
            // Only the shapes are inset; the mask is passed to the ripple without an inset.
            RippleDrawable rippleDrawable = new RippleDrawable(rippleColors, new InsetDrawable(shapeLayers, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom), this.rippleMask);
            background = rippleDrawable;
            this.backgroundLayer = rippleDrawable;
        }
        else {
            ShapeAppearanceModel shapeAppearance = this.shapeAppearance;
            RippleDrawableCompat rippleDrawable = new RippleDrawableCompat(shapeAppearance);
            this.rippleMask = rippleDrawable;
            DrawableCompat.setTintList(rippleDrawable, RippleUtils.sanitizeRippleDrawableColor(this.rippleColor));
            // Three layers here, so getTopLayerShape returns the RippleDrawableCompat at index 2.
            this.backgroundLayer = new LayerDrawable(new Drawable[]{strokeShape, backgroundShape, this.rippleMask});
            background = new InsetDrawable(this.backgroundLayer, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        }
        materialButton.setBackground(background);
        // Runs after setBackground so the new shape gets the elevation and the button's current
        // drawable state, such as pressed or checked.
        MaterialShapeDrawable materialShape = this.getMaterialShape(false);
        if(materialShape != null) {
            materialShape.setElevation(this.elevation);
            materialShape.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Reapplies the stroke width and colors to both existing shapes without a rebuild. The
     * stroke-only shape is updated only when the background shape is also present.
     */
    public final void updateStrokeColors() {
        int transparent = 0;
        MaterialShapeDrawable materialShape = this.getMaterialShape(false);
        MaterialShapeDrawable strokeOnlyShape = this.getMaterialShape(true);
        if(materialShape != null) {
            float materialStrokeWidth = this.strokeWidth;
            ColorStateList materialStrokeColor = this.strokeColor;
            materialShape.setStroke(materialStrokeWidth, materialStrokeColor);
            if(strokeOnlyShape != null) {
                float strokeOnlyWidth = this.strokeWidth;
                int strokeOnlyColor = this.useThemeTextColor ? MaterialColors.getColor(this.button, 2130903330) : transparent;
                ColorStateList strokeOnlyColors = ColorStateList.valueOf(strokeOnlyColor);
                strokeOnlyShape.setStroke(strokeOnlyWidth, strokeOnlyColors);
            }
        }
    }
}
