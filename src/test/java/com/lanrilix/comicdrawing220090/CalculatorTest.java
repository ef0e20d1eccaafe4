/*
 * Checks two Calculator results by their outputs only: the box findNewRect returns for one item
 * turned in each quadrant, and the size getFitImageSize gives a picture read through the
 * application's content resolver.
 */
package com.lanrilix.comicdrawing220090;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.lanrilix.comicdrawing.util.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The geometry that placing, hit-testing and fitting items rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorTest {
	@Test
	public void findNewRectBoundsTheRotatedItemInEachQuadrant() {
		Calculator c = new Calculator();
		// Only the angle changes between these calls (30, 135, 225, 315, one per quadrant), so
		// each expected box differs by the turn alone.
		assertArrayEquals(new int[] { -14, 20, 96, 113 }, c.findNewRect(30, 100, 50, 10, 20));
		assertArrayEquals(new int[] { -96, -15, 10, 90 }, c.findNewRect(135, 100, 50, 10, 20));
		assertArrayEquals(new int[] { -60, -86, 45, 20 }, c.findNewRect(225, 100, 50, 10, 20));
		assertArrayEquals(new int[] { 10, -50, 116, 55 }, c.findNewRect(315, 100, 50, 10, 20));
		// a negative angle is turned once round
		assertArrayEquals(new int[] { 10, -50, 116, 55 }, c.findNewRect(-45, 100, 50, 10, 20));
	}

	@Test
	public void getFitImageSizeFitsHalfTheScreenKeepingTheShape() throws Exception {
		android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// A 1000 by 500 photo on an 800 by 480 screen comes out 400 by 200: half of 800 across,
		// with the 2:1 shape kept.
		assertArrayEquals(new int[] { 400, 200 },
				Calculator.getFitImageSize(MainHarness.photo(Color.RED, 1000, 500).toString(), 800, 480, cr));
		// A path with no file behind it yields 0 by 0.
		assertArrayEquals(new int[] { 0, 0 }, Calculator.getFitImageSize("file:///missing.png", 800, 480, cr));
	}
}
