/*
 * A manual check that prints its findings for a person to compare rather than asserting them. It
 * reuses ViewsTest's grid and column helpers at a chosen width, removes the view from its parent,
 * and reads Glide's private field by reflection.
 */
package com.valdelio.lgusanzaslmn;

import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Run by: mvn -q test -Pgrid -Dwidth=PIXELS
 * On a 1080 by 1920 pixel screen, a grid of ViewsTest.grid laid out at that width prints its
 * column count, then that its adapter is dropped once it leaves its parent; Glide started for the
 * app prints the decode format that GlideConfiguration set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GridExample {
  @Test
  public void grid() {
    // Integer.parseInt throws NumberFormatException when the width property is absent, so the run
    // needs -Dwidth.
    DetachingRecyclerView view = ViewsTest.grid(Integer.parseInt(System.getProperty("width")));
    System.out.println("screen " + DisplayUtils.getScreenWidth(view.getContext()) + " px, view " + view.getWidth() + " px: " + ViewsTest.columns(view) + " columns");
    ((ViewGroup) view.getParent()).removeView(view);
    System.out.println("detached: adapter " + view.getAdapter());
    System.out.println("Glide decode format: " + ReflectionHelpers.getField(Glide.get(view.getContext().getApplicationContext()), "decodeFormat"));
  }
}
