/*
 * Shows a memo-type icon picked by type and checked state, and can flip around its vertical axis
 * to swap in a separate checked image halfway through the turn. init reads four icon resource ids
 * and the checked image from the theme, falling back to bundled drawables, and changeImage picks
 * among them. flip rotates the icon edge-on over 150 ms, then a delayed runnable swaps the image
 * and rotates it back. setFlipped cancels both animations and jumps straight to the final state.
 */
package org.raltazo.tasks.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.widget.Checkable;
import android.widget.ImageView;

import org.raltazo.tasks.R;
import org.raltazo.tasks.data.Memo;

public class IconMemoView extends ImageView implements Checkable {
    private int mNote;
    private int mList;
    private int mListChecked;
    private int mNoteChecked;
    private int mCheckedRes;
    /**
     * -1 matches no type, so the list icons show until setType is called.
     */
    private int mType = -1;
    private boolean mChecked;

    /**
     * Cleared by setFlipped so that a delayed swap still pending from flip does nothing.
     */
    private boolean mFlipping;
    private volatile boolean mFlipped;
    private ViewPropertyAnimator mAnimate;
    private ViewPropertyAnimator mSecondAnimation;

    public IconMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IconMemoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public void init(AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Each index below reads the attribute at the same position in this array, with a
            // bundled drawable as the default.
            a = getContext()
                    .getTheme()
                    .obtainStyledAttributes(
                            new int[]{R.attr.typeListDisabled,
                                    R.attr.typeListEnabled,
                                    R.attr.typeNoteDisabled,
                                    R.attr.typeNoteEnabled,
                                    R.attr.checkedIcon});
            mListChecked = a.getResourceId(0,
                    R.drawable.sticker_type_icon_check_light_disabled);
            mList = a.getResourceId(1,
                    R.drawable.sticker_type_icon_check_light_enabled);
            mNoteChecked = a.getResourceId(2,
                    R.drawable.sticker_type_icon_text_light_disabled);
            mNote = a.getResourceId(3,
                    R.drawable.sticker_type_icon_text_light_enabled);
            mCheckedRes = a.getResourceId(4, R.drawable.checked_light);
            a.recycle();
        } catch (Exception e) {
            if (a != null) {
                a.recycle();
            }
        }
        changeImage();
    }

    private void changeImage() {
        int image;
        // type 2 uses the note icons, any other type the list icons
        if (mType == Memo.Type.NOTE) {
            if (mChecked) {
                image = mNoteChecked;
            } else {
                image = mNote;
            }
        } else {
            if (mChecked) {
                image = mListChecked;
            } else {
                image = mList;
            }
        }
        // While flipped, the checked image overrides both type and checked state.
        if (mFlipped) {
            image = mCheckedRes;
        }
        setImageResource(image);
        invalidate();
    }

    /**
     * Each call turns toward the opposite face: unflipped shows the checked image, flipped
     * restores the type icon.
     */
    public void flip() {
        mFlipping = true;
        if (!mFlipped) {
            setRotationY(0);
            mAnimate = animate();
            mAnimate.rotationY(90);
            mAnimate.setDuration(150);
            mAnimate.start();

            // The delay equals the 150 ms duration, so the image changes just as the icon is
            // edge-on and its swap is never seen.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFlipping) {
                        // Restarting from -90 makes the icon keep turning the same way instead of
                        // reversing.
                        setRotationY(-90);
                        setImageResource(mCheckedRes);
                        mSecondAnimation = animate();
                        mSecondAnimation.rotationY(0);
                        mSecondAnimation.start();

                        mFlipping = false;
                        mFlipped = true;
                    }
                }
            }, 150);
        } else {
            setRotationY(0);
            mAnimate = animate();
            mAnimate.rotationY(-90);
            mAnimate.setDuration(150);
            mAnimate.start();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped if setFlipped ran during the first half, leaving the state it set.
                    if (mFlipping) {
                        int image;
                        if (mType == Memo.Type.NOTE) {
                            if (mChecked) {
                                image = mNoteChecked;
                            } else {
                                image = mNote;
                            }
                        } else {
                            if (mChecked) {
                                image = mListChecked;
                            } else {
                                image = mList;
                            }
                        }

                        setImageResource(image);
                        mSecondAnimation = animate();
                        mSecondAnimation.rotationY(0);
                        mSecondAnimation.start();

                        mFlipping = false;
                        mFlipped = false;
                    }
                }
            }, 150);
        }
    }

    /**
     * Stops both halves of any running flip and shows the requested state at once, with no
     * rotation.
     */
    public void setFlipped(boolean flipped) {
        mFlipped = flipped;
        mFlipping = false;
        if (mAnimate != null) {
            mAnimate.cancel();
        }
        if (mSecondAnimation != null) {
            mSecondAnimation.cancel();
        }
        setRotationY(0);
        changeImage();
    }

    public void setType(int type, boolean animation) {
        // An unchanged type skips the redraw; the animation flag has no effect here.
        if (mType != type) {
            mType = type;
            changeImage();
        }
    }

    public void setType(int type) {
        setType(type, false);
    }

    public int getType() {
        return mType;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only an actual change toggles, so repeated calls with the same value are no-ops.
        if (mChecked != checked) {
            toggle();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        // Only the flag changes; the icon shows the new state the next time changeImage runs.
        mChecked = !mChecked;
    }

}
