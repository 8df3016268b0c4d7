/*
 * Checks under Robolectric how AspectRatioImageView sizes itself. The side named by aspectMatch
 * takes the exact measure spec, and the other side follows the drawable's 2:1 ratio. A widthRatio
 * of a named ancestor caps the space available.
 */
package com.calrovio.freeringtonemetalgearsolid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

  /**
   * A real activity supplies the context. In the second test it also supplies a window whose root
   * ends the walk up through the ancestors.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * A view with a 200x100 drawable and the given attributes.
   */
  private AspectRatioImageView view(String aspectMatch, String widthRatio, String ratioParentId) {
    // Attribute values are given as they would be written in layout XML, flags and ids included.
    Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet()
     .addAttribute(R.attr.aspectMatch, aspectMatch);
    // The ratio and its parent id are only ever added together.
    if (widthRatio != null) {
      attributes.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParentId, ratioParentId);
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static void measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
     MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Test
  public void theDrawablesRatioSizesTheSideThatIsNotMatched() {
    AspectRatioImageView width = view("width", null, null);
    // The width of 300 is matched, so the height is 300 / 2 = 150, and the 1000 offered is
    // ignored.
    measure(width, 300, 1000);
    assertEquals(300, width.getMeasuredWidth());
    assertEquals(150, width.getMeasuredHeight());

    AspectRatioImageView height = view("height", null, null);
    // The height of 300 is matched, giving a width of 300 × 2 = 600.
    measure(height, 1000, 300);
    assertEquals(600, height.getMeasuredWidth());
    assertEquals(300, height.getMeasuredHeight());

    AspectRatioImageView both = view("width|height", null, null);
    // With both flags and a square spec, the width wins: 300 wide and 150 high.
    measure(both, 300, 300);
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());
  }

  @Test
  public void aFractionOfTheNamedAncestorCapsTheSpace() {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.recycler);
    // The ancestor is 400 pixels square, so half of it is 200.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent);
    AspectRatioImageView view = view("width", "0.5", "@id/recycler");
    parent.addView(view);

    measure(view, 300, 1000);
    // The space is capped at 0.5 × 400 = 200, so the 2:1 drawable gets 200 / 2 = 100 instead of
    // 150.
    assertEquals(100, view.getMeasuredHeight());

    // In a window with no such ancestor the walk ends at the root and the spec alone counts.
    AspectRatioImageView shown = view("width", "0.5", "@id/recycler");
    activity.setContentView(shown);
    measure(shown, 300, 1000);
    assertEquals(150, shown.getMeasuredHeight());
  }
}
